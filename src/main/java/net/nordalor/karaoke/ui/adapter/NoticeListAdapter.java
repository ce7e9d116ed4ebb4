/*
 * Feeds a list view with notice rows, each showing a title and a registration date taken from
 * NoticeData. Batches arrive through AddNoticeData, which appends them to a list created on first
 * use. ClearNoticeData drops that list. Both calls notify the view so it queries getCount and
 * getView again. DestroyValues releases the context and inflater once the screen is done with the
 * adapter.
 */
package net.nordalor.karaoke.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.NoticeData;

public class NoticeListAdapter extends BaseAdapter {
    private final String TAG = "NoticeListAdapter";

    private Context mContext = null;
    private LayoutInflater mInflater = null;

    private ArrayList<NoticeData> mNoticeDataList = null;

    private int mTotalDataSize = 0;

    public NoticeListAdapter(Context context) {
        Log.i(TAG, "PlayListAdapter()");

        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Call this only once the list draws no more rows, since getView inflates new rows through
     * mInflater.
     */
    public void DestroyValues() {
        if (mInflater != null) {
            mInflater = null;
        }
        if (mContext != null) {
            mContext = null;
        }
    }

    //공지사항 데이터
    public void AddNoticeData(ArrayList<NoticeData> dataList) {
        // The list is created here on first use, and again after ClearNoticeData has set it back
        // to null.
        if (mNoticeDataList == null) {
            mNoticeDataList = new ArrayList<NoticeData>();
        }

        // Items are appended after the rows already held, so repeated calls grow the list. A null
        // or empty batch adds nothing but still sends the change notification.
        if (dataList != null && dataList.size() > 0) {
            for (int i = 0; i < dataList.size(); i ++) {
                mNoticeDataList.add(dataList.get(i));
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Leaves the list null, so the next AddNoticeData starts a fresh one. A change notification
     * is sent here.
     */
    public void ClearNoticeData() {
        if (mNoticeDataList != null) {
            mNoticeDataList.clear();
            mNoticeDataList = null;
        }

        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy. It is null before the first AddNoticeData and
     * after a clear.
     */
    public ArrayList<NoticeData> GetNoticeDataList() {
        return mNoticeDataList;
    }

    /**
     * Stored independently of getCount, which reports only the rows loaded so far.
     */
    public void SetTotalDataSize(int datasize) {
        mTotalDataSize = datasize;
    }

    public int GetTotalDataSize() {
        return mTotalDataSize;
    }

    @Override
    public int getCount() {
        if (mNoticeDataList != null) {
            return mNoticeDataList.size();
        }

        return 0;
    }

    @Override
    public Object getItem(int position) {
        // A position at or past the current size gives null instead of throwing.
        if (mNoticeDataList != null && mNoticeDataList.size() > position)
            return mNoticeDataList.get(position);

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NoticeListViewHolder holder = null;

        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        if (convertView == null) {
            // Inflate a new view and setup the view holder for future use
            convertView = mInflater.inflate(R.layout.item_notice, parent, false);

            // The holder is stored as the row's tag, so a recycled row reaches its TextViews
            // through getTag without new lookups.
            holder = new NoticeListViewHolder();

            holder.mNoticetTitleTextView = convertView.findViewById(R.id.text_item_notice_title);
            holder.mNoticeListRegdateTextView = convertView.findViewById(R.id.text_item_notice_regdate);

            holder.mPosition = position;

            convertView.setTag(holder);
        } else {
            holder = (NoticeListViewHolder) convertView.getTag();
        }

        if (holder != null) {
            NoticeData tempData = mNoticeDataList.get(position);
            holder.mNoticetTitleTextView.setText(tempData.GetNoticeTitle());
            holder.mNoticeListRegdateTextView.setText(tempData.GetNoticeRegdate());
        }

        return convertView;
    }

    private class NoticeListViewHolder {
        //공지글 제목
        public TextView mNoticetTitleTextView;
        //공지글 날짜
        public TextView mNoticeListRegdateTextView;

        public int mPosition;
    }
}
