/*
 * Purchase prompt for one battle item. It shows the item's thumbnail, name, description, price
 * with its currency icon, and how many the player already holds. Buy hands the item data to an
 * ItemStoreListener and leaves the dialog open, and the caller can then update the held count
 * through setItemCount. Cancel closes it, while Back and outside touches do nothing.
 */
package net.nordalor.karaoke.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.BattleItemData;

public class ItemStoreDialog extends Dialog implements View.OnClickListener {
    private final String TAG = "ItemStoreDialog";

    private ImageView mIvThumb;
    private TextView mTvItemName;
    private TextView mTvItemDesc;
    private ImageView mIvPriceType;
    private TextView mTvPriceValue;
    private TextView mTvMyItemValue;
    private Button mBtnCancel;
    private Button mBtnBuy;

    private Context mContext;

    private BattleItemData data;
    // 보유개수
    private int itemCount;

    private ItemStoreListener listener;

    // Thumbnail per item code
    private int[] itemItemResId = {R.drawable.img_store_popup_item_star,
            R.drawable.img_store_popup_item_hammer,
            R.drawable.img_store_popup_item_shield,
            R.drawable.img_store_popup_item_double,
            R.drawable.img_store_popup_item_ufo,
            R.drawable.img_store_popup_item_soundoff,
            R.drawable.img_store_popup_item_eraser,
            R.drawable.img_store_popup_item_lock};

    /**
     * inventoryCount is the held amount shown at first. data must be non-null, since its fields
     * are read during construction.
     */
    public ItemStoreDialog(Context context, BattleItemData data, int inventoryCount) {
        super(context);

        mContext = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_item_store);
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        this.data = data;
        this.itemCount = inventoryCount;

        InitializeDialog();
    }

    private void InitializeDialog() {
        Log.i(TAG, "InitializeDialog");

        mBtnCancel = findViewById(R.id.btn_dialog_item_store_cancel);
        mBtnBuy = findViewById(R.id.btn_dialog_item_store_buy);
        mBtnCancel.setOnClickListener(this);
        mBtnBuy.setOnClickListener(this);

        mIvThumb = findViewById(R.id.img_dialog_item_store_thumb);
        mTvItemName = findViewById(R.id.img_dialog_item_store_name);
        mTvItemDesc = findViewById(R.id.img_dialog_item_store_desc);
        mIvPriceType = findViewById(R.id.img_dialog_item_store_price_type);
        mTvPriceValue = findViewById(R.id.tv_dialog_item_store_price_value);
        mTvMyItemValue = findViewById(R.id.tv_dialog_item_store_my_item_value);

        // The item code indexes itemItemResId directly: code 0 gives the star image, 1 the hammer,
        // and so on through 7 for the lock, so codes must lie in 0 to 7.
        mIvThumb.setImageDrawable(mContext.getDrawable(itemItemResId[data.getItemCode()]));
        mTvItemName.setText(data.getItemName());
        mTvItemDesc.setText(data.getItemDesc());
        // price type 0: ruby, 1: k-coin
        if (data.getItemPriceType() == 0) {
            mIvPriceType.setImageDrawable(mContext.getDrawable(R.drawable.icon_main_ruby));
        } else if (data.getItemPriceType() == 1) {
            mIvPriceType.setImageDrawable(mContext.getDrawable(R.drawable.icon_store_popup_kcoin));
        }
        // Shown as, for example, "X 300" for a price count of 300.
        mTvPriceValue.setText("X " + data.getItemPriceCount());
        // battle_item_have is a format string filled with the held count.
        mTvMyItemValue.setText(String.format(mContext.getResources().getString(R.string.battle_item_have), itemCount));
    }

    /**
     * Stores the new count and rewrites both the price and held-count text, so an open dialog
     * shows them at once; for example, a call with 3 replaces a shown 2.
     */
    public void setItemCount(int inventoryCount) {
        this.itemCount = inventoryCount;
        // refresh
        mTvPriceValue.setText("X " + data.getItemPriceCount());
        mTvMyItemValue.setText(String.format(mContext.getResources().getString(R.string.battle_item_have), itemCount));
    }

    @Override
    public void onBackPressed() {
    }

    public void showStoreDialog(int remainTime) {
        show();
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_dialog_item_store_cancel:
                dismiss();
                break;
            case R.id.btn_dialog_item_store_buy:
                // Buying neither closes the dialog nor changes the count; both are left to the
                // listener, which must have been set first.
                listener.requestBuyItem(data);
                break;
        }
    }

    public interface ItemStoreListener {
        void requestBuyItem(BattleItemData itemData);
    }

    public void SetItemStoreListener(ItemStoreListener listener) {
        this.listener = listener;
    }

}
