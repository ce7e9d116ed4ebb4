/*
 * Shows friends as checkable rows with a thumbnail loaded through Glide, a nickname and a level.
 * Tapping anywhere on a row flips its checkbox, and the result is kept in a position-keyed
 * SparseBooleanArray that getView reads back, so recycled rows show the right state. Every data
 * update copies the new list in and clears all checks. The current tab value can be read and set,
 * and setting it refreshes the rows.
 */
package net.nordalor.karaoke.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.util.SparseBooleanArray;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.FriendsInfoData;

/**
 *  간략 설명 : 친구 정보 Adapter, 체크박스를 포함하고 있으며 onClick이 오버라이딩 되어 있다.
 */

public class FriendsInfoListAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Tab values; the constructor starts on TAB_MALIBOX_SEND_RUBY.
     */
    public static final int TAB_MALIBOX_SEND_RUBY = 1;
    public static final int TAB_MALIBOX_REQUEST_RUBY = 2;

    private Context mContext;
    /**
     * The adapter's own list, filled by copying in UpdateFriendsData.
     */
    private ArrayList<FriendsInfoData> mFriendsDataList = new ArrayList<>();
    /**
     * Keys are row positions; a position never tapped reads as false.
     */
    private final SparseBooleanArray mCheckedStates = new SparseBooleanArray();

    private int mCurrentTab;

    public FriendsInfoListAdapter(Context con) {
        mContext = con;
        mCurrentTab = TAB_MALIBOX_SEND_RUBY;
    }

    public int getmCurrentTab() {
        return mCurrentTab;
    }

    public void setmCurrentTab(final int mCurrentTab) {
        this.mCurrentTab = mCurrentTab;
        notifyDataSetChanged();
    }

    /**
     * A null list is ignored, keeping the current rows and checks. Otherwise the rows are replaced
     * by a copy of dataList and every check is cleared, since old positions would now point at
     * different friends.
     */
    public void UpdateFriendsData(ArrayList<FriendsInfoData> dataList) {
        if (dataList == null) {
            return;
        }

        if (mFriendsDataList != null) {
            mFriendsDataList.clear();
        }
        mCheckedStates.clear();

        mFriendsDataList.addAll(dataList);
        notifyDataSetChanged();
    }

    public class FriendsInfoViewHolder {
        ImageView mIvFriendsThumb;
        TextView mTvFriendsNickname;
        TextView mTvFriendsLevel;
        CheckBox mCheckbox;
        int mPosition;
    }

    @Override
    public int getCount() {
        return mFriendsDataList.size();
    }

    @Override
    public FriendsInfoData getItem(int position) {
        return mFriendsDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FriendsInfoViewHolder holder = null;
        final View view;

        if (convertView == null) {
            holder = new FriendsInfoViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.item_friends_list_ruby, parent, false);

            holder.mIvFriendsThumb = view.findViewById(R.id.iv_friends_thumbnail);
            holder.mTvFriendsNickname = view.findViewById(R.id.tv_friends_nickname);
            holder.mTvFriendsLevel = view.findViewById(R.id.tv_friends_level);
            holder.mCheckbox = view.findViewById(R.id.cb_friends);
            // The whole row is the click target; onClick finds the holder through this same tag.
            view.setOnClickListener(this);

            view.setTag(holder);
        } else {
            holder = (FriendsInfoViewHolder) convertView.getTag();
            view = convertView;
        }

        // For a missing URL, loading null into the view replaces any earlier Glide request on this
        // recycled view before the image is cleared and the default thumbnail is set as
        // background.
        if(mFriendsDataList.get(position).getmUserImgUrl() == null) {
            Glide.with(mContext).load((String) null).into(holder.mIvFriendsThumb);
            holder.mIvFriendsThumb.setImageDrawable(null);
            holder.mIvFriendsThumb.setBackgroundResource(R.drawable.img_friends_thumbnail_default);
        } else {
            Glide.with(mContext).load(mFriendsDataList.get(position).getmUserImgUrl()).into(holder.mIvFriendsThumb);
        }
        holder.mTvFriendsNickname.setText(mFriendsDataList.get(position).getmUserNickName());
        holder.mTvFriendsLevel.setText("Level : " + mFriendsDataList.get(position).getmUserLevel());
        holder.mPosition = position;
        // Recycled rows keep the previous friend's checkbox state, so it is always reset from the
        // map, e.g. false for a position never tapped.
        holder.mCheckbox.setChecked(mCheckedStates.get(position));
        return view;
    }

    @Override
    public void onClick(View view) {
        FriendsInfoViewHolder holder = (FriendsInfoViewHolder) view.getTag();

        // The checked state is kept per position in the adapter. FriendsInfoData is not updated
        // here.
        holder.mCheckbox.setChecked(!holder.mCheckbox.isChecked());
        // mPosition is the position this row was last bound to in getView.
        mCheckedStates.put(holder.mPosition, holder.mCheckbox.isChecked());
    }
}
