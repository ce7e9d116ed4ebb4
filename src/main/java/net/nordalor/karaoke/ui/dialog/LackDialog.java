/*
 * Tells the player they lack rubies or k-coins, with an OK button and a cancel button that stays
 * hidden while a progress layout shows. SetLackOfType picks the type, applies the saved language
 * before loading texts, and puts the dialog into its progress state. setInvisibleProgress then
 * swaps the progress for the cancel button. Clicks go to a LackDialogListener: OK asks to open the
 * store for rubies only, cancel asks for ads, and both then close the dialog.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.util.Utils;

public class LackDialog extends Dialog implements View.OnClickListener {
    private final String TAG = "RubyStoreDialog";

    /**
     * Values for SetLackOfType, also passed to OnMoveToStore as the lack type. Other values leave
     * the thumbnail and texts unchanged.
     */
    public static final int LACK_TYPE_RUBY = 0;
    public static final int LACK_TYPE_KCOIN = 1;

    private Button mBtnOk;
    private Button mBtnCancel;

    private ImageView mIvLackThumb;
    private TextView mTvLackTItle;
    private TextView mTvLackChargeComents;
    private RelativeLayout mLayoutProgress;

    private Context mContext;

    private int mTypeOfLack;

    private LackDialogListener listener;

    public LackDialog(Context context) {
        super(context);

        mContext = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_lack);
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        InitializeDialog();
    }

    private void InitializeDialog() {
        Log.i(TAG, "InitializeDialog");

        mBtnOk = findViewById(R.id.iv_dialog_lack_ok);
        mBtnCancel = findViewById(R.id.iv_dialog_lack_cancel);
        mLayoutProgress = findViewById(R.id.layout_dialog_lack_progress);

        mIvLackThumb = findViewById(R.id.iv_dialog_lack_item_thumb);
        mTvLackTItle = findViewById(R.id.tv_dialog_lack_item_title);
        mTvLackChargeComents = findViewById(R.id.tv_dialog_lack_charge_comment);

        mBtnOk.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
    }

    public void SetLackOfType(int type) {
        // When the saved language is not "default", the context is switched to it first, so the
        // strings read below come in that language.
        String language = GlobalDefine.GetUseLanguage(mContext);

        if (!language.equals("default")) {
            Utils.ChangeLanguage(mContext, language);
        }

        mTypeOfLack = type;
        switch (mTypeOfLack) {
            case LACK_TYPE_RUBY:
                mIvLackThumb.setBackgroundResource(R.drawable.icon_dialog_lack_ruby);
                mTvLackTItle.setText(mContext.getResources().getString(R.string.lack_dialog_title_ruby));

                // Only the ruby case shows the charge comment; the k-coin case hides it and
                // empties it.
                mTvLackChargeComents.setVisibility(View.VISIBLE);
                mTvLackChargeComents.setText(mContext.getResources().getString(R.string.lack_dialog_charge_comment));
                break;
            case LACK_TYPE_KCOIN:
                mIvLackThumb.setBackgroundResource(R.drawable.icon_dialog_lack_kcoin);
                mTvLackTItle.setText(mContext.getResources().getString(R.string.lack_dialog_title_kcoin));
                mTvLackChargeComents.setVisibility(View.GONE);
                mTvLackChargeComents.setText("");
                break;
            default:
                break;
        }

        // Every call, whatever the type, hides cancel and shows progress until
        // setInvisibleProgress is called.
        mBtnCancel.setVisibility(View.GONE);
        mLayoutProgress.setVisibility(View.VISIBLE);
    }

    public void setInvisibleProgress() {
        mBtnCancel.setVisibility(View.VISIBLE);
        mLayoutProgress.setVisibility(View.GONE);
    }

    public void SetLackDialogListener(LackDialogListener listener) {
        this.listener = listener;
    }

    public interface LackDialogListener {
        void OnMoveToStore(int lackType);

        void OnShowAds();
    }

    @Override
    public void onBackPressed() {
    }

    public void showDialog() {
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
            case R.id.iv_dialog_lack_ok:
                // For k-coins, OK only closes the dialog; the store is requested only when rubies
                // are lacking.
                if (mTypeOfLack == LACK_TYPE_RUBY)
                    listener.OnMoveToStore(mTypeOfLack);

                dismiss();
                break;
            case R.id.iv_dialog_lack_cancel:
                // The listener is told before dismissing and is called without a null check, so it
                // must be set before the buttons are used.
                listener.OnShowAds();
                dismiss();
                break;
        }
    }
}
