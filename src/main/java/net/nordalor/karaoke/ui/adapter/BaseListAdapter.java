/*
 * Shows a list of strings as centered text rows for a dialog list, one TextView per row. getView
 * inflates a row only when no recycled view is given and keeps the row's TextView in a holder
 * stored as the view's tag, so recycled rows skip the lookup.
 */
package net.nordalor.karaoke.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.nordalor.karaoke.R;

public class BaseListAdapter extends BaseAdapter {

    private final String TAG = "BaseListAdapter";

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Must not be null, since getCount and getItem use it directly.
     */
    private ArrayList<?> mDataList;

    private int mListItemGravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;


    public BaseListAdapter(Context context, ArrayList<?> dataList) {
        Log.i(TAG, "BaseListAdapter()");
        mContext = context;
        mDataList = dataList;

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The new gravity takes effect on rows as they are next bound in getView.
     */
    public void SetTextGravity(int gravity) {
        mListItemGravity = gravity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseListViewHolder ViewHolder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_base_list_dialog, parent, false);
            ViewHolder = new BaseListViewHolder();

            ViewHolder.mItemTitle = convertView.findViewById(R.id.text_item_base_list_dialog);

            convertView.setTag(ViewHolder);
        } else {
            ViewHolder = (BaseListViewHolder) convertView.getTag();
        }

        // Gravity is set on every bind, because a recycled row may still carry an older setting.
        ViewHolder.mItemTitle.setGravity(mListItemGravity);
        // Every item is cast to String, so the list must hold only strings.
        ViewHolder.mItemTitle.setText((String) mDataList.get(position));

        return convertView;
    }

    public class BaseListViewHolder {
        public TextView mItemTitle;
    }
}
