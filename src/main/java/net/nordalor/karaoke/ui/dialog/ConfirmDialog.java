/*
 * Builds a titled message dialog with one button, two buttons, or a positive button beside a
 * loading indicator. The constructor chooses the layout from the button type and routes every
 * button press through onClick to an OnConfirmButtonClickListener. The message text can be set
 * plainly or with parts coloured. The dialog does not dismiss itself on a click; the listener
 * decides what happens next.
 */
package net.nordalor.karaoke.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.util.Utils;

public class ConfirmDialog extends Dialog implements
        View.OnClickListener {
	
	private final String TAG = "ConfirmDialog";
	
	private TextView mTitleTextView;
	private Button mBtnPositive;
	private Button mBtnNegative;
	
	private RelativeLayout mButtonLayout;
	
	// Loading indicator shown in place of the negative button
	private RelativeLayout mLayoutProgress;
	
	private TextView mMessageTextView;
	private OnConfirmButtonClickListener mConfirmButtonListener;

	private Context mContext;
	
	public static final int TYPE_ONE_BUTTON = 1;
	public static final int TYPE_TWO_BUTTON = 2;
	public static final int TYPE_TWO_LOADING_BUTTON = 3;
	
	public ConfirmDialog(Context context, int buttonType) throws Exception {
		super(context, R.style.AppTheme_CustomDialog);
		mContext = context;

		// The stored language is applied before setContentView so the inflated layout picks up
		// strings in that language; "default" leaves the system locale alone.
		String strLang = GlobalDefine.GetUseLanguage( context );
		if( !strLang.equals("default") ){
			Utils.ChangeLanguage( mContext, strLang );
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_confirm);
		InitializeDialog(buttonType);
	}

	private void InitializeDialog(int buttonType) {
		Log.i(TAG, "InitializeDialog");
		
    	mTitleTextView = findViewById(R.id.dialog_title_text);
    	mMessageTextView = findViewById(R.id.dialog_message);
    	
    	// Only buttons for the chosen type are bound; for TYPE_ONE_BUTTON the negative button and
    	// the progress layout stay null.
    	if( buttonType == TYPE_ONE_BUTTON ){
    		mButtonLayout = findViewById(R.id.layout_one_button);
    		mButtonLayout.setVisibility(View.VISIBLE);
    		mBtnPositive = findViewById(R.id.dialog_one_button);
    		mBtnPositive.setOnClickListener(this);
    	}else if( buttonType == TYPE_TWO_BUTTON || buttonType == TYPE_TWO_LOADING_BUTTON ){
        	mButtonLayout = findViewById(R.id.layout_two_button);
        	mButtonLayout.setVisibility(View.VISIBLE);
        	
	    	mBtnNegative = findViewById(R.id.dialog_negative);
	    	mBtnNegative.setOnClickListener(this);
	    	mBtnPositive = findViewById(R.id.dialog_positive);
	    	mBtnPositive.setOnClickListener(this);

	    	mLayoutProgress = findViewById(R.id.dialog_progress);
    	}

		// The loading type starts with the indicator standing where the negative button goes;
		// SetInvisibleLoading swaps them back.
		if( buttonType == TYPE_TWO_LOADING_BUTTON ){
			mBtnNegative.setVisibility(View.GONE);
			mLayoutProgress.setVisibility(View.VISIBLE);
		}
    	
	}

	/**
	 * Needs the two-button layouts, so it only applies to TYPE_TWO_BUTTON or
	 * TYPE_TWO_LOADING_BUTTON.
	 */
	public void SetInvisibleLoading(){
		mLayoutProgress.setVisibility( View.GONE );
		mBtnNegative.setVisibility( View.VISIBLE );
	}
	
	public void SetTitle(String title) {
		Log.i(TAG, "SetTitle, title : " + title);
		mTitleTextView.setText(title);
	}
	
	public void SetConfirmButtonListener(OnConfirmButtonClickListener listener) {
		Log.i(TAG, "SetConfirmButtonListener()");
		mConfirmButtonListener = listener;
	}
	
	public void SetMessage(String message) {
		Log.i(TAG, "SetMessage, message : " + message);
		mMessageTextView.setText(message);
	}
	
	/**
	 * Appends to any text already shown rather than replacing it; color is a colour value and from
	 * and to index into message, e.g. 0 and 3 colour its first three characters.
	 */
	public void SetMessage(String message, int color, int from, int to){
		Log.i(TAG, "SetMessage, message : " + message);
		
		SpannableStringBuilder builder = new SpannableStringBuilder(message);
		builder.setSpan(new ForegroundColorSpan(color), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mMessageTextView.append(builder);
	}
	
	/**
	 * Clears the text, then colours the first occurrence of each listed string using color as a
	 * colour resource id. For "Buy 3 songs" and "3", indexOf gives 4, so characters 4 to 5 are
	 * coloured. Strings not found are skipped.
	 */
	public void SetMessage(String message, ArrayList<String> arrHighlightStr, int color){
		Log.i(TAG, "SetMessage, message, focusMessageList, color" );

		mMessageTextView.setText (  "" );
		SpannableStringBuilder builder = new SpannableStringBuilder(message);
		for( int i = 0 ; i < arrHighlightStr.size() ; i++ ){
			String strHighlight = arrHighlightStr.get( i );
			int nPos = message.indexOf( strHighlight );
			if( nPos >= 0 ) {
				builder.setSpan(new ForegroundColorSpan(mContext.getResources().getColor( color )), nPos, nPos + strHighlight.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		mMessageTextView.append(builder);
	}
	
	public void SetMessageGravity(int style) {
		if (mMessageTextView != null) {
			mMessageTextView.setGravity(style);
		}
	}
	
	public void SetPositiveButtonText(String text) {
		// The button fields may be null for types that do not bind them, so the text is set only
		// when present.
		if(mBtnPositive != null) {
			mBtnPositive.setText(text);
		}
	}
	
	public void SetNegativeButtonText(String text) {
		if(mBtnNegative != null) {
			mBtnNegative.setText(text);
		}
	}
	
	@Override
	public void show() {
		super.show();
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
	}

	public interface OnConfirmButtonClickListener {
		void OnNegativeClick();
		void OnPositiveClick();
	}

	@Override
	public void onClick(View v) {
		// The single button and the positive button both count as positive; with no listener set,
		// clicks are ignored.
		switch( v.getId() ){
		case R.id.dialog_negative:
			if (mConfirmButtonListener != null) {
				mConfirmButtonListener.OnNegativeClick();
			}
			break;
		
		case R.id.dialog_positive:
		case R.id.dialog_one_button:
			if (mConfirmButtonListener != null) {
				mConfirmButtonListener.OnPositiveClick();
			}
			break;
		}
	}
}
