/*
 * Supplies payment-history rows to a list view, one per PaymentHistoryData.
 * UpdatePaymentHistoryData swaps in a whole new list and notifies the view. getView then binds
 * each row: the payment name, a localized label for the payment method, an in-use badge, the usage
 * period, the payment date, and title colors that change once the entry has expired. Every label
 * and color is looked up through the stored context, so the context must stay set while rows are
 * drawn. DestroyValues empties the list and drops the context and inflater.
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
import net.nordalor.karaoke.data.PaymentHistoryData;

public class PaymentHistoryListAdapter extends BaseAdapter {
    private final String TAG = "PHistoryListAdapter";

    private Context mContext = null;
    private LayoutInflater mInflater = null;

    private ArrayList<PaymentHistoryData> mPaymentHistoryDataList = null;

    public PaymentHistoryListAdapter(Context context) {
        Log.i(TAG, "PaymentHistoryListAdapter()");

        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The previous list is emptied before its reference is replaced, so any other holder of that
     * list sees it empty. The new list is kept by reference, not copied, and a null argument makes
     * getCount return zero.
     */
    public void UpdatePaymentHistoryData(ArrayList<PaymentHistoryData> paymentList) {
        if (mPaymentHistoryDataList != null) {
            mPaymentHistoryDataList.clear();
            mPaymentHistoryDataList = null;
        }

        mPaymentHistoryDataList = paymentList;

        notifyDataSetChanged();
    }
    
    /**
     * Call this only after the list stops drawing rows, because getView needs the inflater and
     * context released here.
     */
    public void DestroyValues() {
        if (mPaymentHistoryDataList != null) {
            mPaymentHistoryDataList.clear();
            mPaymentHistoryDataList = null;
        }

        if (mInflater != null) {
            mInflater = null;
        }
        if (mContext != null) {
            mContext = null;
        }
    }

    @Override
    public int getCount() {
        if (mPaymentHistoryDataList != null) {
            return mPaymentHistoryDataList.size();
        }

        return 0;
    }

    @Override
    public Object getItem(int position) {
        // No range check is made here. ArrayList.get throws IndexOutOfBoundsException for any
        // position outside the current list.
        if (mPaymentHistoryDataList != null) {
            return mPaymentHistoryDataList.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PaymentHistoryViewHolder holder = null;

        if (convertView == null) {
            // Inflate a new view and setup the view holder for future use
            convertView = mInflater.inflate(R.layout.item_payment_history, parent, false);

            // Each newly inflated row gets one holder for its five TextViews. The holder is stored
            // as the view tag and read back when the row is recycled.
            holder = new PaymentHistoryViewHolder();
            holder.mPaymentHistoryUseTextView = convertView.findViewById(R.id.text_payment_history_use);
            holder.mPaymentHistoryTitleTextView = convertView.findViewById(R.id.text_payment_history_title);
            holder.mPaymentHistoryPaymentTypeTextView = convertView.findViewById(R.id.text_payment_history_payment_type);
            holder.mPaymentHistoryUseDateTextView = convertView.findViewById(R.id.text_payment_history_use_date);
            holder.mPaymentHistoryDateTextView = convertView.findViewById(R.id.text_payment_history_date);

            convertView.setTag(holder);
        } else {
            holder = (PaymentHistoryViewHolder) convertView.getTag();
        }

        // Each field below is set in both branches of its condition, so a recycled row keeps no
        // text, visibility or color from the entry it showed before.
        holder.mPosition = position;

        PaymentHistoryData listData = mPaymentHistoryDataList.get(position);
        holder.mPaymentHistoryTitleTextView.setText(listData.GetPaymentName());

        String payment_string;
        // Method codes are matched exactly and case-sensitively against seven known values. Any
        // other code, for example "card" in lower case, falls through to the generic etc label.
        if (listData.GetPaymentMethod().equals("Coupon")) {
            payment_string = mContext.getString(R.string.payment_history_list_payment_type_coupon);
        } else if (listData.GetPaymentMethod().equals("Line")) {
            payment_string = mContext.getString(R.string.payment_history_list_payment_type_line);
        } else if (listData.GetPaymentMethod().equals("Prompt")) {
            payment_string = mContext.getString(R.string.payment_history_list_payment_type_prompt);
        } else if (listData.GetPaymentMethod().equals("Apple")) {
            payment_string = mContext.getString(R.string.payment_history_list_payment_type_apple);
        } else if (listData.GetPaymentMethod().equals("Card")) {
            payment_string = mContext.getString(R.string.payment_history_list_payment_type_credit_card);
        } else if (listData.GetPaymentMethod().equals("WeChat")) {
            payment_string = mContext.getString(R.string.payment_history_list_payment_type_wechat);
        } else if (listData.GetPaymentMethod().equals("Free")) {
            payment_string = mContext.getString(R.string.payment_history_list_payment_type_free);
        } else {
            payment_string = mContext.getString(R.string.payment_history_list_payment_type_etc);
        }

        // The chosen label is substituted into the payment_history_list_title format, so that
        // resource needs one string placeholder.
        holder.mPaymentHistoryPaymentTypeTextView.setText(String.format(mContext.getString(R.string.payment_history_list_title), payment_string));

        // Rows not in current use hide the badge with GONE, so it takes no space, and clear its
        // text.
        if (listData.IsCurrentUse()) {
            holder.mPaymentHistoryUseTextView.setVisibility(View.VISIBLE);
            holder.mPaymentHistoryUseTextView.setText(mContext.getString(R.string.payment_history_list_adapter_use));
        } else {
            holder.mPaymentHistoryUseTextView.setVisibility(View.GONE);
            holder.mPaymentHistoryUseTextView.setText("");
        }

        // The usage-period format receives the start time and then the end time as its two
        // arguments.
        holder.mPaymentHistoryUseDateTextView.setText(String.format(
                mContext.getString(R.string.payment_history_list_adapter_payment_date),
                listData.GetPaymentStartTime(), listData.GetPaymentEndTime()));

        holder.mPaymentHistoryDateTextView.setText(String.format(
                mContext.getString(R.string.payment_history_list_adapter_regist_date),
                listData.GetPaymentDate()));

        // Only the title and payment-type texts change color for expired entries; the two date
        // lines keep the color from the layout.
        if (listData.IsExpired()) {
            holder.mPaymentHistoryTitleTextView.setTextColor(mContext.getResources().getColor(R.color.item_payment_history_title_expired_text_color));
            holder.mPaymentHistoryPaymentTypeTextView.setTextColor(mContext.getResources().getColor(R.color.item_payment_history_title_expired_text_color));
        } else {
            holder.mPaymentHistoryTitleTextView.setTextColor(mContext.getResources().getColor(R.color.item_payment_history_title_text_color));
            holder.mPaymentHistoryPaymentTypeTextView.setTextColor(mContext.getResources().getColor(R.color.item_payment_history_title_text_color));
        }

        return convertView;
    }

    private class PaymentHistoryViewHolder {
        //현재 이용중인지 표시
        public TextView mPaymentHistoryUseTextView;
        //결제 이름
        public TextView mPaymentHistoryTitleTextView;
        //결제 수단
        public TextView mPaymentHistoryPaymentTypeTextView;
        //이용 기간
        public TextView mPaymentHistoryUseDateTextView;
        //결제 날짜
        public TextView mPaymentHistoryDateTextView;

        public int mPosition;
    }
}
