/*
 * Shows message box entries as rows with an image, a title, a description and a button whose label
 * comes from each entry. UpdateMessageBoxData copies entries into the adapter's own list and
 * refreshes. getView inflates each row once, caches its views in a holder kept as the tag, and
 * registers the adapter as the button's click listener.
 */
package net.nordalor.karaoke.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import java.util.ArrayList;

import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.MessageBoxItemData;

/**
 *  간략 설명 : AppCompatButton이 포함되어 있는 Adapter
 *           onClick이 오버라이딩 되어 있다.
 */
public class MessageboxListAdapter extends BaseAdapter implements View.OnClickListener {
    private Context mContext;
    /**
     * The adapter's own list, created here and never replaced, so getCount needs no null check.
     */
    private ArrayList<MessageBoxItemData> mMessageBoxDataList = new ArrayList<>();

    public MessageboxListAdapter(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * A null list is ignored and keeps the current rows. Otherwise the rows become a copy of
     * dataList, so later changes to the caller's list are not seen until the next update.
     */
    public void UpdateMessageBoxData(ArrayList<MessageBoxItemData> dataList) {
        if (dataList == null) {
            return;
        }

        if (mMessageBoxDataList != null) {
            mMessageBoxDataList.clear();
        }

        mMessageBoxDataList.addAll(dataList);
        notifyDataSetChanged();
    }

    public class MessageBoxViewHolder {
        ImageView mIvMessageBoxThumb;
        TextView mTvMessageBoxTitle;
        TextView mTvMessageBoxDesc;
        AppCompatButton mBtnMessageBox;
    }

    @Override
    public int getCount() {
        return mMessageBoxDataList.size();
    }

    @Override
    public MessageBoxItemData getItem(int position) {
        return mMessageBoxDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageBoxViewHolder holder = null;

        if(convertView == null) {
            holder = new MessageBoxViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_messagebox, parent, false);

            holder.mIvMessageBoxThumb = convertView.findViewById(R.id.iv_messagebox_item_thumb);
            holder.mTvMessageBoxTitle = convertView.findViewById(R.id.tv_messagebox_item_title);
            holder.mTvMessageBoxDesc = convertView.findViewById(R.id.tv_messagebox_item_desc);
            holder.mBtnMessageBox = convertView.findViewById(R.id.btn_messagebox);
            // Registered once per inflated row; recycled rows keep the listener.
            holder.mBtnMessageBox.setOnClickListener(this);

            convertView.setTag(holder);
        } else {
            holder = (MessageBoxViewHolder) convertView.getTag();
        }

        // The image resource is applied as the background, not as the image source.
        holder.mIvMessageBoxThumb.setBackgroundResource(mMessageBoxDataList.get(position).getMsgItemImageResId());
        holder.mTvMessageBoxTitle.setText(mMessageBoxDataList.get(position).getMsgItemTitle());
        holder.mTvMessageBoxDesc.setText(mMessageBoxDataList.get(position).getMsgItemDesc());
        holder.mBtnMessageBox.setText(mMessageBoxDataList.get(position).getMsgItemBtnText());
        return convertView;
    }

    @Override
    public void onClick(View view) {
        // Dispatches by the clicked view's id; the only view this listener is set on is the row
        // button.
        switch (view.getId()) {
            case R.id.btn_messagebox:
                break;
        }
    }
}
