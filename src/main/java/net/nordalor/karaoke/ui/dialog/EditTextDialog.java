/*
 * Prompts for one line of text in a dialog with an optional title and one or two buttons; the
 * positive button is enabled only while the field holds text. The dialog watches its own field as
 * a TextWatcher and rechecks that rule on show. show forces the soft keyboard open and dismiss
 * hides it. Button presses go through onClick to an OnEditTextButtonClickListener, and callers
 * read the text back with GetString.
 */
package net.nordalor.karaoke.ui.dialog;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.nordalor.karaoke.R;

public class EditTextDialog extends Dialog implements
        View.OnClickListener, TextWatcher {
	
	private final String TAG = "EditTextDialog";
	
	private TextView mTitleTextView;
	private EditText mStringTextView;
	private Button mBtnPositive;
	private Button mBtnNegative;
	
	private RelativeLayout mTitleLayout;
	private RelativeLayout mButtonLayout;
	private OnEditTextButtonClickListener mEditTextButtonListener;

	private Context mContext;
	
	public static final int TYPE_ONE_BUTTON = 1;
	public static final int TYPE_TWO_BUTTON = 2;
	
	public interface OnEditTextButtonClickListener {
		void OnNegativeClick();
		void OnPositiveClick();
	}
	
	public EditTextDialog(Context context, int buttonType) {
		super(context, R.style.AppTheme_CustomDialog);
		
    	mContext = context;
    	
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_edittext);
        InitializeDialog(buttonType);
    }
	
    /**
     * Only the buttons of the chosen type are bound; the text watcher and show() enable or disable
     * mBtnPositive, so buttonType must be one of the two constants.
     */
    private void InitializeDialog(int buttonType) {
    	Log.i(TAG, "InitializeDialog");
    	
    	mTitleLayout = findViewById(R.id.layout_dialog_title);
    	mTitleTextView = findViewById(R.id.dialog_title_text);
    	mStringTextView = findViewById(R.id.dialog_edittext);
    	// Registering here lets every edit, including SetString, update the positive button
    	// through afterTextChanged.
    	mStringTextView.addTextChangedListener(this);
    	
    	if( buttonType == TYPE_ONE_BUTTON ){
    		mButtonLayout = findViewById(R.id.layout_one_button);
    		mButtonLayout.setVisibility(View.VISIBLE);
    		mBtnPositive = findViewById(R.id.dialog_one_button);
    		mBtnPositive.setOnClickListener(this);
    	}else if( buttonType == TYPE_TWO_BUTTON ){
        	mButtonLayout = findViewById(R.id.layout_two_button);
        	mButtonLayout.setVisibility(View.VISIBLE);
        	
	    	mBtnNegative = findViewById(R.id.dialog_negative);
	    	mBtnNegative.setOnClickListener(this);
	    	mBtnPositive = findViewById(R.id.dialog_positive);
	    	mBtnPositive.setOnClickListener(this);
    	}
    }
    
    public void SetVisibleTitleLayout(boolean status) {
    	if (status) {
    		mTitleLayout.setVisibility(View.VISIBLE);
    	} else {
    		mTitleLayout.setVisibility(View.GONE);
    	}
    }
    
    public void SetTitle(String title) {
		Log.i(TAG, "SetTitle, title : " + title);
		mTitleTextView.setText(title);
	}
	
    public void SetEditTextButtonListener(OnEditTextButtonClickListener listener) {
		Log.i(TAG, "SetEditTextButtonListener()");
		mEditTextButtonListener = listener;
	}
    
    public void SetInputType(int style) {
    	mStringTextView.setInputType(style);
    }
    
    public void SetString(String message) {
		Log.i(TAG, "SetMessage, message : " + message);
		mStringTextView.setText(message);
	}
    
    public void SetMessageGravity(int style) {
    	mStringTextView.setGravity(style);
	}
    
    public void SetPositiveButtonText(String text) {
    	mBtnPositive.setText(text);
    }
    
    /**
     * The negative button exists only for TYPE_TWO_BUTTON.
     */
    public void SetNegativeButtonText(String text) {
    	mBtnNegative.setText(text);
    }
    
    /**
     * Replaces any filters already on the field with this single length limit; text typed or
     * pasted beyond length characters is cut off.
     */
    public void SetEditTextMaxLength(int length) {
    	InputFilter[] FilterArray = new InputFilter[1];
    	
    	FilterArray[0] = new InputFilter.LengthFilter(length);
    	mStringTextView.setFilters(FilterArray);
    }
    
    public void SetEditTextHint(String strHint) {
    	mStringTextView.setHint(strHint);
    }
    
    public String GetString(){
    	String strCurrPwd = mStringTextView.getText().toString();
		return strCurrPwd;
    }
    
    // TextWatcher
    @Override
	public void afterTextChanged(Editable s) {
		// Empty text disables the positive button, so a blank entry cannot be confirmed.
		String strPwd = mStringTextView.getText().toString();
		if( strPwd.length() > 0 ){ // At least one character is entered
			mBtnPositive.setEnabled(true);
		}else{
			mBtnPositive.setEnabled(false);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
    
	@Override
	public void show() {
		super.show();
		
		// Focus goes to the field first so the keyboard opened below types into it, and the button
		// state is recomputed from whatever text was set before showing.
		mStringTextView.requestFocus();
		String strPwd = mStringTextView.getText().toString();
		if( strPwd != null && strPwd.length() > 0 ){ // At least one character is entered
			mBtnPositive.setEnabled(true);
		}else{
			mBtnPositive.setEnabled(false);
		}
		
		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Service.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard state. dismiss hides it explicitly from the
		// field's window, whatever its current state.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	
	@Override
	public void dismiss() {
		// Runs before super.dismiss, while the field is still attached to the dialog window and so
		// still has a window token to hide the keyboard from.
		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Service.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mStringTextView.getWindowToken(), 0);

		super.dismiss();
	}

	@Override
	public void onClick(View v) {
		// The single button and the positive button both report OnPositiveClick; the dialog stays
		// open unless the listener dismisses it.
		switch( v.getId() ){
		case R.id.dialog_negative:
			if (mEditTextButtonListener != null){
				mEditTextButtonListener.OnNegativeClick();
			}
			break;
			
		case R.id.dialog_positive:
		case R.id.dialog_one_button:
			if (mEditTextButtonListener != null){
				mEditTextButtonListener.OnPositiveClick();
			}
			break;
		}
	}
}
