/*
 * Shows a titled dialog with an optional message, a list whose adapter is chosen from the list's
 * element type, and an optional single button. The constructor inflates the layout, and InitDialog
 * binds the views and hides the message and button until a setter supplies text. SetListDialog
 * must run before row taps or GetItem calls do anything, because both use the listener and adapter
 * it stores. Row taps are passed on by position, and the button as a bare event, to the two
 * optional callback interfaces.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.DeviceRegistData;
import net.nordalor.karaoke.ui.adapter.BaseListAdapter;
import net.nordalor.karaoke.ui.adapter.DeviceRegistListDialogAdapter;

public class ListDialog extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener{
	private final String TAG = "ListDialog";
	private Context mContext;
	
	private final int MAX_SHOW_LISTVIEW = 6;

	private TextView mTitleTextView;
	private TextView mMessageTextView;
	private ListView mListView;
	private RelativeLayout mButtonLayout;
	private Button mBtnPositive;
	
	/**
	 * Null until SetListDialog gets a non-empty list whose first element is a String or a
	 * DeviceRegistData; while it is null, GetItem and GetDeviceRegistData return null.
	 */
	private BaseAdapter mBaseAdapter;

	private OnListItemClickListener mListItemListener;
	private OnListButtonClickListener mListButtonClickListener;

	public interface OnListItemClickListener{
		public abstract void OnListItemClick(int position);
	}

	public interface OnListButtonClickListener{
		public abstract void OnPositiveClick();
	}

	@SuppressWarnings("deprecation")
	public ListDialog(Context context) {
		super(context, R.style.AppTheme_CustomDialog);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_list);
		InitDialog();
	}

	public void SetOnListButtonClickListener(OnListButtonClickListener a_listener){
		Log.i(TAG, "SetOnListButtonClickListener()");
		mListButtonClickListener = a_listener;
	}

	private void InitDialog(){
		Log.i(TAG, "InitDialog()");
		mTitleTextView = findViewById(R.id.dialog_title_text);
		mMessageTextView = findViewById(R.id.dialog_message);
		// The message and button rows start as GONE so a list-only dialog takes no space for them;
		// SetMessage and SetPositiveButtonText make them visible.
		mMessageTextView.setVisibility(View.GONE);
		mListView = findViewById(R.id.dialog_list_view);
		mListView.setOnItemClickListener(this);
		mButtonLayout = findViewById(R.id.layout_one_button);
		mButtonLayout.setVisibility(View.GONE);
		mBtnPositive = findViewById(R.id.dialog_one_button);
		mBtnPositive.setOnClickListener(this);
	}

	public void SetTitle(String msg){
		mTitleTextView.setText(msg);
	}

	public void SetMessage(String msg){
		Log.i(TAG, "SetMessage, message : " + msg);
		// Null or empty text leaves both the current text and the visibility unchanged, so this
		// call cannot hide a message shown earlier.
		if(msg != null && msg.length() > 0){
			mMessageTextView.setText(msg);
			mMessageTextView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Colours the characters from start (inclusive) to end (exclusive) with messageColor used
	 * directly as a colour value, then appends the result after any text already in the view
	 * instead of replacing it; start and end must lie within the message or setSpan throws.
	 */
	public void SetMessage(String message, int messageColor, int start, int end){
		Log.i(TAG, "SetMessage, message : " + message);
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(message);
		ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(messageColor);
		spannableStringBuilder.setSpan(foregroundColorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mMessageTextView.append(spannableStringBuilder);
	}
	
	public void SetMessage(String message, ArrayList<String> focusMessageList, int focusColor){
		Log.i(TAG, "SetMessage, message, focusMessageList, color");
		int start, end;
		// Clears earlier text first, unlike the four-argument overload, so repeated calls do not
		// stack messages.
		mMessageTextView.setText("");
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(message);
		for (int index = 0; index < focusMessageList.size(); index++) {
			String focusMessage = focusMessageList.get(index);
			// Only the first occurrence is coloured: for message "red and red" with focus "red",
			// the span covers 0 to 3 and the second word stays plain; a focus string that is not
			// found is skipped.
			start = message.indexOf(focusMessage);
			if(start < 0) continue;
			end = start + focusMessage.length();
			// Here focusColor is a colour resource id resolved through the resources, not a raw
			// colour value as in the overload above.
			spannableStringBuilder.setSpan(new ForegroundColorSpan(
					mContext.getResources().getColor(focusColor)), start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		mMessageTextView.append(spannableStringBuilder);
	}

	@SuppressWarnings("unchecked")
	public void SetListDialog(ArrayList<?> a_list, OnListItemClickListener a_listener){
		mListItemListener = a_listener;

		// The adapter is chosen from the first element only; a null or empty list keeps the
		// previous adapter, and an element of any other type leaves mBaseAdapter as it was before
		// this call.
		if(a_list != null && a_list.size() > 0){
			if(a_list.get(0) instanceof String){
				mBaseAdapter = new BaseListAdapter(mContext, (ArrayList<String>)a_list);
			}else if(a_list.get(0) instanceof DeviceRegistData){
				mBaseAdapter = new DeviceRegistListDialogAdapter(mContext, (ArrayList<DeviceRegistData>)a_list);
			}
			
			mListView.setAdapter(mBaseAdapter);
		}
	}

	public void SetPositiveButtonText(String msg){
		if(msg != null && msg.length() > 0){
			mButtonLayout.setVisibility(View.VISIBLE);
			mBtnPositive.setText(msg);
		}else{
			mButtonLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Casts the adapter item, so call this only after the list was filled with DeviceRegistData;
	 * with a String list the cast throws ClassCastException.
	 */
	public DeviceRegistData GetDeviceRegistData(int postion){
		if(mBaseAdapter != null){
			return (DeviceRegistData) mBaseAdapter.getItem(postion);
		}
		return null;
	}
	
	public Object GetItem(int postion){
		if(mBaseAdapter != null){
			return mBaseAdapter.getItem(postion);
		}
		return null;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(mListItemListener != null){
			mListItemListener.OnListItemClick(position);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the positive button is registered with this listener, so no other id reaches the
		// switch.
		switch (v.getId()) {
		case R.id.dialog_one_button:
			if(mListButtonClickListener != null){
				mListButtonClickListener.OnPositiveClick();
			}
			break;
		}
	}
}
