/*
 * A general message dialog with an optional title, an icon, a message that can carry coloured
 * spans, and either a single button or a positive/negative pair. Button clicks go through onClick
 * to an OnIconButtonClickListener, and the single button counts as positive. A Handler can close
 * the dialog after a fixed one-second delay and then tell an OnDismissDelayListener, and any
 * direct dismiss() call clears that pending close first. The content layout is picked once in the
 * constructor, and the button mode can be switched later with SetButtonType.
 */
package net.nordalor.karaoke.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.nordalor.karaoke.R;

public class IconDialog extends Dialog implements View.OnClickListener {
    private final String TAG = "IconDialog";

    /**
     * Values accepted by SetButtonType. Any other value leaves the layouts and listeners as they
     * were.
     */
    public static final int TYPE_ONE_BUTTON = 1;
    public static final int TYPE_TWO_BUTTON = 2;

    private static final int MSG_DELAY_DISMISS_DIALOG = 100;
    private static final int DELAY_TIME_DISMISS_DIALOG = 1000;

    private TextView mTitleTextView;
    private ImageView mIconImageView;
    private TextView mMessageTextView;

    private RelativeLayout mOneButtonLayout;
    private RelativeLayout mTwoButtonLayout;

    private Button mBtnOne;
    private Button mBtnPositive;
    private Button mBtnNegative;

    private int mButtonType;

    private OnIconButtonClickListener mIconButtonListener;
    private OnDismissDelayListener mOnDismissDelayListener;
    private Context mContext;

    public interface OnIconButtonClickListener {
        public void OnPositiveClick();

        public void OnNegativeClick();
    }

    public interface OnDismissDelayListener {
        public void OnDismiss();
    }

    /**
     * withTitle only chooses which of two layouts is inflated, and the choice cannot be changed
     * afterwards.
     */
    public IconDialog(Context context, int buttonType, boolean withTitle) {
        super(context, R.style.AppTheme_CustomDialog);

        mContext = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (withTitle) setContentView(R.layout.dialog_icon_with_title);
        else setContentView(R.layout.dialog_icon_without_title);

        InitializeDialog(buttonType);
    }

    /**
     * Looks up the views of both button modes, so SetButtonType can switch between them later
     * without inflating again.
     */
    private void InitializeDialog(int buttonType) {
        Log.i(TAG, "InitializeDialog");

        mTitleTextView = findViewById(R.id.text_dialog_title);
        mIconImageView = findViewById(R.id.img_dialog_icon);
        mMessageTextView = findViewById(R.id.text_dialog_message);

        mOneButtonLayout = findViewById(R.id.layout_one_button);
        mTwoButtonLayout = findViewById(R.id.layout_two_button);

        mBtnOne = findViewById(R.id.dialog_one_button);
        mBtnPositive = findViewById(R.id.dialog_positive);
        mBtnNegative = findViewById(R.id.dialog_negative);

        SetButtonType(buttonType);
    }

    public void SetTitle(String title) {
        Log.i(TAG, "SetTitle, title : " + title);

        mTitleTextView.setText(title);
    }

    public void SetIconButtonListener(OnIconButtonClickListener listener) {
        Log.i(TAG, "SetIconButtonListener()");
        mIconButtonListener = listener;
    }

    public void SetOnDismissDelayListener(OnDismissDelayListener listener) {
        Log.i(TAG, "SetOnDismissDelayListener()");
        mOnDismissDelayListener = listener;
    }

    public void SetMessage(String message) {
        Log.i(TAG, "SetMessage, message : " + message);

        mMessageTextView.setText(message);
    }

    /**
     * Takes a colour resource id, not a colour value, and resolves it through the context's
     * resources.
     */
    public void SetMessageTextColor(int resource) {
        mMessageTextView.setTextColor(mContext.getResources().getColor(resource));
    }

    public void SetIconImageResource(int resource) {
        mIconImageView.setBackgroundResource(resource);
    }

    /**
     * Unlike the single-argument form, this appends to whatever text the view already holds, and
     * its colour is a ready colour value. start and end index into this message alone and must lie
     * within it, with end exclusive: message "Win 5" with start 4 and end 5 colours just "5".
     */
    public void SetMessage(String message, int color, int start, int end) {
        Log.i(TAG, "SetMessage, message : " + message);
        SpannableStringBuilder spannablestringbuilder = new SpannableStringBuilder(message);
        spannablestringbuilder.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mMessageTextView.append(spannablestringbuilder);
    }

    public void SetMessage(String msg, ArrayList<String> arrMessage, int color) {
        Log.i(TAG, "SetMessage, message, focusMessageList, color");

        // Cleared first, so this form replaces the message rather than adding to it.
        mMessageTextView.setText("");
        SpannableStringBuilder ssb = new SpannableStringBuilder(msg);
        int start = 0;
        for (int i = 0; i < arrMessage.size(); i++) {
            String message = arrMessage.get(i);
            // Only the first occurrence of each phrase is coloured, and a phrase that is not found
            // gives -1 and is skipped. For example, msg "Get 3 stars" with phrase "stars" gives
            // start 6 and a span from 6 to 11.
            start = msg.indexOf(message);
            if (start >= 0)
                ssb.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(color)), start, start + message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mMessageTextView.append(ssb);
    }

    //btnType 1일때는 One button으로 노출
    //btnType 2일때는 yes, no button으로 노출
    public void SetButtonType(int btnType) {
        // Listeners are set only on the buttons of the visible mode and cleared on the others, so
        // a hidden button cannot deliver a click.
        mButtonType = btnType;

        if (mButtonType == TYPE_ONE_BUTTON) {
            mOneButtonLayout.setVisibility(View.VISIBLE);
            mTwoButtonLayout.setVisibility(View.GONE);

            mBtnOne.setOnClickListener(this);
            mBtnNegative.setOnClickListener(null);
            mBtnPositive.setOnClickListener(null);
        } else if (mButtonType == TYPE_TWO_BUTTON) {
            mOneButtonLayout.setVisibility(View.GONE);
            mTwoButtonLayout.setVisibility(View.VISIBLE);

            mBtnOne.setOnClickListener(null);
            mBtnNegative.setOnClickListener(this);
            mBtnPositive.setOnClickListener(this);
        }
    }

    public void SetMessageGravity(int gravity) {
        mMessageTextView.setGravity(gravity);
    }

    /**
     * Also labels the single button, which plays the positive role in one-button mode.
     */
    public void SetPositiveButtonText(String txt) {
        mBtnPositive.setText(txt);
        mBtnOne.setText(txt);
    }

    public void SetNegativeButtonText(String txt) {
        mBtnNegative.setText(txt);
    }

    public int GetButtonType() {
        return mButtonType;
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        // Removing queued messages here cancels a pending DelayedDismiss, so its listener is not
        // called after a manual close.
        mHandler.removeCallbacksAndMessages(null);
        super.dismiss();
    }

    /**
     * Restarts the timer: any earlier pending close is dropped, so repeated calls close the dialog
     * one second after the last call.
     */
    public void DelayedDismiss() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.sendEmptyMessageDelayed(MSG_DELAY_DISMISS_DIALOG, DELAY_TIME_DISMISS_DIALOG);
        }
    }

    @Override
    public void onClick(View v) {
        // The single and positive buttons both report OnPositiveClick, and nothing is called when
        // no listener is set.
        switch (v.getId()) {
            case R.id.dialog_one_button:
            case R.id.dialog_positive:
                if (mIconButtonListener != null) mIconButtonListener.OnPositiveClick();
                break;
            case R.id.dialog_negative:
                if (mIconButtonListener != null) mIconButtonListener.OnNegativeClick();
            default:
                break;
        }
    }

    /**
     * Created without a looper argument, so it uses the looper of the thread that constructs the
     * dialog, normally the UI thread. Messages run there, where dismiss is allowed.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DELAY_DISMISS_DIALOG:
                    // The dialog is closed before the listener is told, so the listener sees it
                    // already dismissed.
                    dismiss();
                    if (mOnDismissDelayListener != null) mOnDismissDelayListener.OnDismiss();
                    break;
            }
        }
    };
}
