/*
 * Store sheet for k-coins with three options. The two paid options only show a coming-soon toast,
 * and the free option adds 10000 to the stored balance and tells a KcoinStoreListener. Cancel
 * closes it, while Back and outside touches do nothing.
 */
package net.nordalor.karaoke.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;

public class KcoinStoreDialog extends Dialog implements View.OnClickListener {
    private final String TAG = "KcoinStoreDialog";

    private ImageView mBtnCancel;
    private RelativeLayout mRvKcoinCharge1;
    private RelativeLayout mRvKcoinCharge2;
    private RelativeLayout mRvKcoinChargeFree;

    private Context mContext;

    private KcoinStoreListener listener;

    /**
     * Uses the platform's default dialog theme with a transparent window background.
     */
    public KcoinStoreDialog(Context context) {
        super(context);

        mContext = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_kcoin_store);
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        InitializeDialog();
    }

    private void InitializeDialog() {
        Log.i(TAG, "InitializeDialog");

        mBtnCancel = findViewById(R.id.btn_dialog_kcoin_store_cancel);
        mBtnCancel.setOnClickListener(this);
        mRvKcoinCharge1 = findViewById(R.id.btn_dialog_kcoin_charge_option1);
        mRvKcoinCharge2 = findViewById(R.id.btn_dialog_kcoin_charge_option2);
        mRvKcoinChargeFree = findViewById(R.id.btn_dialog_kcoin_charge_option_free);
        mRvKcoinCharge1.setOnClickListener(this);
        mRvKcoinCharge2.setOnClickListener(this);
        mRvKcoinChargeFree.setOnClickListener(this);
    }

    /**
     * Empty, so Back never closes the store.
     */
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
            case R.id.btn_dialog_kcoin_store_cancel:
                dismiss();
                break;
            // Both paid options share one branch and change no balance.
            case R.id.btn_dialog_kcoin_charge_option1:
            case R.id.btn_dialog_kcoin_charge_option2:
                Toast.makeText(getContext(), getContext().getString(R.string.fragment_battle_song_list_service_coming_soon), Toast.LENGTH_LONG).show();
                break;
            case R.id.btn_dialog_kcoin_charge_option_free:
                // 10000 k-coin 충전한다.
                ChargeOfKcoinForFree();
                break;
        }
    }

    /**
     * Reads the stored balance, adds 10000 and writes it back, so 2500 becomes 12500, then
     * notifies the listener. The dialog stays open, and the listener must be set before this runs.
     */
    private void ChargeOfKcoinForFree() {
        // 10000 k-coin 충전한다.
        int result = GlobalDefine.GetKcoinCnt(getContext()) + 10000;
        GlobalDefine.SetKcoinCnt(getContext(), result);
        listener.OnSuccessPaymentKcoin();
    }

    /**
     * Called after the new balance is saved, so the receiver can read it back from GlobalDefine.
     */
    public interface KcoinStoreListener {
        void OnSuccessPaymentKcoin();
    }

    public void SetKcoinStoreListener(KcoinStoreListener listener) {
        this.listener = listener;
    }
}
