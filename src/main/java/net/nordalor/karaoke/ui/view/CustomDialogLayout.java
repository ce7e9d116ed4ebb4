/*
 * Overlay view that works as an in-layout confirmation dialog. It inflates a message, a positive
 * and a negative button, a divider and a progress area, and fades itself in and out. It reports
 * button taps and the end of a dismissal through two listener interfaces. A status field tracks
 * whether the view is shown, hidden or mid-fade, and each click path checks it so that taps made
 * during a fade are ignored. Button taps and cancelable background taps start DismissDialog from
 * inside onClick.
 */
package net.nordalor.karaoke.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.nordalor.karaoke.R;

public class CustomDialogLayout extends RelativeLayout implements View.OnClickListener
{
    private final String TAG = "CustomDialogLayout";
    /**
     * Modes for SetButtonCount. Value 3 shows the progress area in place of the negative button.
     */
    public static final int BTN_COUNT_ONE = 1;
    public static final int BTN_COUNT_TWO = 2;
    public static final int BTN_COUNT_TWO_LOADING = 3;

    /**
     * Last value given to SetButtonCount, returned by GetButtonState. SetInvisibleLoading does not
     * change it.
     */
    private int mButtonState;
    /**
     * Caller-chosen integer for the prompt being shown. DismissDialog resets it to 0.
     */
    private int mTag;
    /**
     * Resource IDs stored by the int overloads so that ChangeLanguageText can resolve them again.
     */
    private int mPositiveString;
    private int mNegativeString;
    private Context mContext;

    private final int FADE_IN_ANIMATION_DURATION = 300;
    private final int FADE_OUT_ANIMATION_DURATION = 300;
    /**
     * Values for mViewStatus: 0 fully shown, 1 fading in, 2 hidden, 3 fading out. Clicks are acted
     * on only at 0.
     */
    private final int VIEW_STATUS_VISIABLE = 0;
    private final int VIEW_STATUS_VISIABLE_ANIMATE = 1;
    private final int VIEW_STATUS_GONE = 2;
    private final int VIEW_STATUS_GONE_ANIMATE = 3;

    private RelativeLayout mMainRelativeLayout;
    private TextView mMessageTextView;
    private Button mPositiveButton;
    private Button mNegativeButton;
    private View mCenterLineView;
    private RelativeLayout mLayoutProgress;

    private int mViewStatus;
    private OnCustomDialogLayoutClickListener mOnCustomDialogLayoutClickListener;
    private OnCustomDialogDismissListener mOnCustomDialogDismissListener;
    /**
     * Settable directly or through SetCancelable. It governs only background-tap dismissal, not
     * the buttons.
     */
    public boolean mIsCancelable;

    public CustomDialogLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.i(TAG, "CustomDialogView constructor");

        // Attaches the layout as children of this view so that the findViewById calls below
        // resolve.
        inflate(getContext(), R.layout.layout_custom_dialog, this);

        mContext = context;
        mMainRelativeLayout = findViewById(R.id.layout_custom_dialog_main);
        mMessageTextView = findViewById(R.id.text_custom_dialog_message);
        mPositiveButton = findViewById(R.id.btn_custom_dialog_positive);
        mNegativeButton = findViewById(R.id.btn_custom_dialog_negative);
        mCenterLineView = findViewById(R.id.view_custom_dialog_center_line);
        mLayoutProgress = findViewById(R.id.dialog_custom_dialog_progress);

        // set listener
        mMainRelativeLayout.setOnClickListener(this);
        // All three clicks route to onClick, which tells them apart by view ID. The root layout's
        // listener is what lets a tap outside the buttons cancel the dialog.
        mPositiveButton.setOnClickListener(this);
        mNegativeButton.setOnClickListener(this);

        // Defaults are two buttons labelled yes/no, a hidden status and cancelable.
        SetButtonCount(BTN_COUNT_TWO);

        SetPositiveButtonString(R.string.dialog_btn_yes);
        SetNegativeButtonString(R.string.dialog_btn_no);

        mViewStatus = VIEW_STATUS_GONE;
        mIsCancelable = true;
    }

    public void SetOnCustomDialogLayoutClickListener(OnCustomDialogLayoutClickListener onCustomDialogLayoutClickListener) {
        Log.i(TAG, "SetOnCustomDialogLayoutClickListener()");
        mOnCustomDialogLayoutClickListener = onCustomDialogLayoutClickListener;
    }

    public void SetOnCustomDialogDismissListener(OnCustomDialogDismissListener onCustomDialogDismissListener) {
        Log.i(TAG, "SetOnCustomDialogDismissListener()");
        mOnCustomDialogDismissListener = onCustomDialogDismissListener;
    }

    public void SetTag(int tag) {
        mTag = tag;
    }

    public void SetMessage(String message) {
        Log.i(TAG, "SetMessage(), message : " + message);
        mMessageTextView.setText(message);
    }

    public void SetPositiveButtonString(int resID) {
        mPositiveString = resID;
        mPositiveButton.setText(resID);
    }

    public void SetNegativeButtonString(int resID) {
        mNegativeString = resID;
        mNegativeButton.setText(resID);
    }

    /**
     * The String overloads do not update the stored resource ID, so ChangeLanguageText replaces
     * this text with the last ID given, initially dialog_btn_yes.
     */
    public void SetPositiveButtonString(String resID) {
        mPositiveButton.setText(resID);
    }

    public void SetNegativeButtonString(String resID) {
        mNegativeButton.setText(resID);
    }

    /**
     * Any count other than 1 or 3 takes the two-button branch, so 0 or 5 both give two buttons.
     */
    public void SetButtonCount(int count) {

        mButtonState = count;

        if (mButtonState == BTN_COUNT_ONE) {
            mNegativeButton.setVisibility(View.GONE);
            mCenterLineView.setVisibility(View.GONE);
            mLayoutProgress.setVisibility(View.GONE);

            // set next focus id
            mPositiveButton.setNextFocusLeftId(R.id.btn_custom_dialog_positive);
            // In one-button mode every direction from the positive button points back to itself,
            // so D-pad focus cannot leave it.
            mPositiveButton.setNextFocusRightId(R.id.btn_custom_dialog_positive);
            mPositiveButton.setNextFocusUpId(R.id.btn_custom_dialog_positive);
            mPositiveButton.setNextFocusDownId(R.id.btn_custom_dialog_positive);

            mNegativeButton.setNextFocusLeftId(R.id.btn_custom_dialog_positive);
            mNegativeButton.setNextFocusRightId(R.id.btn_custom_dialog_positive);
            mNegativeButton.setNextFocusUpId(R.id.btn_custom_dialog_positive);
            mNegativeButton.setNextFocusDownId(R.id.btn_custom_dialog_positive);

        } else if (mButtonState == BTN_COUNT_TWO_LOADING) {
            // Loading mode shows the progress area instead of the negative button and keeps the
            // divider. Its focus IDs match two-button mode.
            mLayoutProgress.setVisibility(View.VISIBLE);
            mNegativeButton.setVisibility(View.GONE);
            mCenterLineView.setVisibility(View.VISIBLE);

            // set next focus id
            mPositiveButton.setNextFocusLeftId(R.id.btn_custom_dialog_positive);
            mPositiveButton.setNextFocusRightId(R.id.btn_custom_dialog_negative);
            mPositiveButton.setNextFocusUpId(R.id.btn_custom_dialog_positive);
            mPositiveButton.setNextFocusDownId(R.id.btn_custom_dialog_positive);

            mNegativeButton.setNextFocusLeftId(R.id.btn_custom_dialog_positive);
            mNegativeButton.setNextFocusRightId(R.id.btn_custom_dialog_negative);
            mNegativeButton.setNextFocusUpId(R.id.btn_custom_dialog_negative);
            mNegativeButton.setNextFocusDownId(R.id.btn_custom_dialog_negative);
        } else {
            mNegativeButton.setVisibility(View.VISIBLE);
            mCenterLineView.setVisibility(View.VISIBLE);
            mLayoutProgress.setVisibility(View.GONE);

            // set next focus id
            mPositiveButton.setNextFocusLeftId(R.id.btn_custom_dialog_positive);
            mPositiveButton.setNextFocusRightId(R.id.btn_custom_dialog_negative);
            mPositiveButton.setNextFocusUpId(R.id.btn_custom_dialog_positive);
            mPositiveButton.setNextFocusDownId(R.id.btn_custom_dialog_positive);

            mNegativeButton.setNextFocusLeftId(R.id.btn_custom_dialog_positive);
            mNegativeButton.setNextFocusRightId(R.id.btn_custom_dialog_negative);
            mNegativeButton.setNextFocusUpId(R.id.btn_custom_dialog_negative);
            mNegativeButton.setNextFocusDownId(R.id.btn_custom_dialog_negative);
        }
    }

    /**
     * Swaps the progress area back for the negative button. mButtonState stays at 3 and the
     * divider is left as it was.
     */
    public void SetInvisibleLoading() {
        mLayoutProgress.setVisibility(View.GONE);
        mNegativeButton.setVisibility(View.VISIBLE);
    }

    public int GetButtonState() {
        return mButtonState;
    }

    public int GetTag() {
        return mTag;
    }

    /**
     * Re-resolves the stored resource IDs against the current resources, for example after a
     * locale change.
     */
    public void ChangeLanguageText() {
        mPositiveButton.setText(mPositiveString);
        mNegativeButton.setText(mNegativeString);
    }

    public void ShowDialog(int tag) {
        mTag = tag;
        ShowDialog();
    }

    public void ShowDialog() {
        setVisibility(VISIBLE);
        // Starting from transparent makes the fade begin at 0 even if an earlier fade stopped
        // partway.
        setAlpha(0f);
        mViewStatus = VIEW_STATUS_VISIABLE_ANIMATE;
        // withLayer draws through a hardware layer for the fade. The end action marks the view
        // fully shown, which is what enables clicks.
        animate().alpha(1f).setDuration(FADE_IN_ANIMATION_DURATION).withLayer().withEndAction(new Runnable() {
            @Override
            public void run() {
                mViewStatus = VIEW_STATUS_VISIABLE;
            }
        });
    }

    public void DismissDialog() {
        // The tag is cleared at once, so GetTag returns 0 inside OnPositiveClick and
        // OnNegativeClick.
        mTag = 0;
        setAlpha(1f);
        mViewStatus = VIEW_STATUS_GONE_ANIMATE;
        animate().alpha(0f).setDuration(FADE_OUT_ANIMATION_DURATION).withLayer().withEndAction(new Runnable() {
            @Override
            public void run() {
                // Visibility becomes GONE only after the fade finishes, so the fade stays visible.
                // mIsCancelable returns to true only when a dismiss listener is registered.
                setVisibility(GONE);
                if (mOnCustomDialogDismissListener != null) {
                    mOnCustomDialogDismissListener.OnDismissed();
                    mIsCancelable = true;
                }
                mViewStatus = VIEW_STATUS_GONE;
            }
        });
    }

    public void SetCancelable(boolean is_cancelable) {
        mIsCancelable = is_cancelable;
    }

    public int GetViewStatus() {
        return mViewStatus;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_custom_dialog_positive: {
                Log.i(TAG, "onClick(), R.id.btn_dialog_positive");

                if (mOnCustomDialogLayoutClickListener != null) {
                    // Dismissing before the callback moves the status to fading out first, so a
                    // second tap is ignored. Without a listener, the positive button does nothing
                    // at all, not even dismiss.
                    if (mViewStatus == VIEW_STATUS_VISIABLE) {
                        DismissDialog();
                        mOnCustomDialogLayoutClickListener.OnPositiveClick();
                    }
                }
            } break;

            case R.id.layout_custom_dialog_main: {
                // Background taps are ignored while the view is fading or hidden.
                if (mViewStatus != VIEW_STATUS_VISIABLE) {
                    return;
                }

                if(mIsCancelable){
                    DismissDialog();
                }
            } break;

            case R.id.btn_custom_dialog_negative: {
                Log.i(TAG, "onClick(), R.id.btn_dialog_negative");

                // Same rule as the positive button: a listener and full visibility are both
                // needed, and the status changes before the callback runs.
                if( (mOnCustomDialogLayoutClickListener != null) && (mViewStatus == VIEW_STATUS_VISIABLE) ){
                    DismissDialog();
                    mOnCustomDialogLayoutClickListener.OnNegativeClick();
                }
            } break;

            default: {
                // not used
            } break;
        }
    }

    public interface OnCustomDialogLayoutClickListener {
        void OnPositiveClick();
        void OnNegativeClick();
    }

    public interface OnCustomDialogDismissListener {
        void OnDismissed();
    }
}
