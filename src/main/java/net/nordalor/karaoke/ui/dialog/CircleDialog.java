/*
 * Modal progress spinner with a transparent background that outside taps cannot close. With
 * THEME_WITH_MESSAGE it uses a layout holding a text line; any other theme value shows a bare
 * ProgressBar. Callers can set the text and how strongly the screen behind is dimmed.
 */
package net.nordalor.karaoke.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.nordalor.karaoke.R;

public class CircleDialog extends Dialog {

    private TextView mProgressTextView;

    public static final int THEME_DEFAULT = 0;
    public static final int THEME_WITH_MESSAGE = 1;

    public CircleDialog(Context context, int theme) {
        super(context, R.style.AppTheme_CustomDialog);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        switch (theme) {
            case THEME_WITH_MESSAGE:
                setContentView(R.layout.dialog_circle);
                // Only the message theme binds this view; for the default theme it stays null and
                // SetTextMessage does nothing.
                mProgressTextView = findViewById(R.id.progress_message);
                break;

            default:
                setContentView(new ProgressBar(context), new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
        }

        setCanceledOnTouchOutside(false);

    }

    public void SetTextMessage(String text) {
        if( mProgressTextView != null )
            mProgressTextView.setText(text);
    }

    /**
     * dimAmount runs from 0 for no dimming to 1 for a fully dark background; the window attributes
     * are read, changed and written back.
     */
    public void SetDimAmount( float dimAmount ){
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.dimAmount = dimAmount;
        this.getWindow().setAttributes(lp);
    }
}
