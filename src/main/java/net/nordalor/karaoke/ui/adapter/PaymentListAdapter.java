/*
 * Lists purchasable passes, one row per PaymentData, each showing a name, an icon chosen from the
 * pass length in days, and a price. UpdatePaymentDataList replaces the whole list and notifies the
 * view. getView then binds rows through a holder kept as the view tag. DestroyValues releases the
 * list, context and inflater when the screen is done.
 */
package net.nordalor.karaoke.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.PaymentData;
import net.nordalor.karaoke.util.Utils;

public class PaymentListAdapter extends BaseAdapter {
    private final String TAG = "PaymentListAdapter";

    private Context mContext = null;
    private LayoutInflater mInflater = null;

    private ArrayList<PaymentData> mPaymentDataList = null;

    public PaymentListAdapter(Context context) {
        Log.i(TAG, "PaymentListAdapter()");

        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The old list is cleared before its reference is dropped, which empties it for any other
     * holder. The new list is stored as given, not copied.
     */
    public void UpdatePaymentDataList(ArrayList<PaymentData> paymentList) {
        if (mPaymentDataList != null) {
            mPaymentDataList.clear();
            mPaymentDataList = null;
        }

        mPaymentDataList = paymentList;

        notifyDataSetChanged();
    }
    
    public void DestroyValues() {
        if (mPaymentDataList != null) {
            mPaymentDataList.clear();
            mPaymentDataList = null;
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
        if (mPaymentDataList != null) {
            return mPaymentDataList.size();
        }

        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions must lie inside the list, since ArrayList.get throws for any index outside it.
        if (mPaymentDataList != null) {
            return mPaymentDataList.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PaymentViewHolder holder = null;

        if (convertView == null) {
            // Inflate a new view and setup the view holder for future use
            convertView = mInflater.inflate(R.layout.item_payment, parent, false);

            holder = new PaymentViewHolder();
            holder.mPaymentIconImageView = convertView.findViewById(R.id.img_payment_icon);
            holder.mPaymentTitleTextView = convertView.findViewById(R.id.text_payment_title);
            holder.mPaymentPriceTextView = convertView.findViewById(R.id.text_payment_price);

            convertView.setTag(holder);
        } else {
            holder = (PaymentViewHolder) convertView.getTag();
        }

        // A recycled holder now serves whichever entry the row shows, so the position is rewritten
        // on every bind.
        holder.mPosition = position;

        PaymentData listData = mPaymentDataList.get(position);
        holder.mPaymentTitleTextView.setText(listData.GetPaymentName());

        // Only exact day counts get a specific icon: 7, 30, 90, 180 or 365. For example, 30 shows
        // icon_voucher_1month, while 31 or 0 shows the generic icon_voucher.
        if (listData.GetPaymentExpire() == 7) {
            holder.mPaymentIconImageView.setBackgroundResource(R.drawable.icon_voucher_1week);
        } else if (listData.GetPaymentExpire() == 30) {
            holder.mPaymentIconImageView.setBackgroundResource(R.drawable.icon_voucher_1month);
        } else if (listData.GetPaymentExpire() == 90) {
            holder.mPaymentIconImageView.setBackgroundResource(R.drawable.icon_voucher_3month);
        } else if (listData.GetPaymentExpire() == 180) {
            holder.mPaymentIconImageView.setBackgroundResource(R.drawable.icon_voucher_6month);
        } else if (listData.GetPaymentExpire() == 365) {
            holder.mPaymentIconImageView.setBackgroundResource(R.drawable.icon_voucher_1year);
        } else {
            holder.mPaymentIconImageView.setBackgroundResource(R.drawable.icon_voucher);
        }

        // The price arrives as a string and must parse as a whole number: "12000" becomes 12000
        // before Utils.AddNumberComma, and the result fills activity_ticket_price. A decimal or
        // non-numeric string makes Integer.parseInt throw NumberFormatException.
        holder.mPaymentPriceTextView.setText(String.format(mContext.getString(R.string.activity_ticket_price), Utils.AddNumberComma(Integer.parseInt(listData.GetPaymentPrice()))));

        return convertView;
    }

    private class PaymentViewHolder {
        //이용권 아이콘
        public ImageView mPaymentIconImageView;
        //이용권 제목
        public TextView mPaymentTitleTextView;
        //이용권 가격
        public TextView mPaymentPriceTextView;

        public int mPosition;
    }
}
