/*
 * Presents a customer-service menu whose rows open a manual PDF viewer, a call-center dial flow,
 * an FAQ web page, a business-user inquiry screen and a LINE chat page. onCreate inflates the
 * layout and registers the activity as the click listener of each row, and onClick routes taps by
 * view id. The call row first checks CALL_PHONE and, when it is denied, requests it with code 5.
 * onRequestPermissionsResult then resumes the flow, so ShowCallCenterDialog is reached only once
 * the permission is held. onDestroy detaches the listeners and drops the view references.
 */
package net.nordalor.karaoke.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.network.DownloadManager;
import net.nordalor.karaoke.ui.activity.base.BaseActionBarActivity;
import net.nordalor.karaoke.ui.dialog.IconDialog;

public class CustomerServiceActivity extends BaseActionBarActivity implements View.OnClickListener {
	private final String TAG = "CustomerServiceActivity";
	
	private RelativeLayout				mManualLayout = null;
	private RelativeLayout				mCallCenterLayout = null;
	private TextView					mCallCenterTextView = null;
	private RelativeLayout				mFAQLayout = null;
	private RelativeLayout				mForBusinessUsersMessageLayout = null;
	private RelativeLayout				mLineChatBotLayout = null;
	private View						mLineChatBotDivider = null;
	
	private DownloadManager.DownloadEssentialFileTask	mDownloadEssentialFileTask = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");

		// Initialize receives the layout that holds every view looked up below, so it has to run
		// before any findViewById call here.
		Initialize(R.layout.activity_customer_service, R.id.toolbar_activity_customer_service, R.string.activity_customer_service_title);

		mManualLayout = findViewById(R.id.layout_activity_customer_service_item_manual);
		mManualLayout.setOnClickListener(this);
		
		mCallCenterLayout = findViewById(R.id.layout_activity_customer_service_item_call_center);
		mCallCenterLayout.setOnClickListener(this);
		
		mCallCenterTextView = findViewById(R.id.text_activity_customer_service_item_call_center);
		// The number inserted into the displayed text is the same digit string the dialog's
		// positive button dials as "tel:5550", so changing one means changing the other to keep
		// the screen and the call in agreement.
		mCallCenterTextView.setText(String.format(getString(R.string.activity_customer_service_call_center_detail), "5550"));
		
		mFAQLayout = findViewById(R.id.layout_activity_customer_service_item_faq);
		mFAQLayout.setOnClickListener(this);
		
		mForBusinessUsersMessageLayout = findViewById(R.id.layout_activity_customer_service_item_for_business_users_message);
		mForBusinessUsersMessageLayout.setOnClickListener(this);
		
		mLineChatBotLayout = findViewById(R.id.layout_activity_customer_service_item_line_chatbot_message);
		mLineChatBotLayout.setOnClickListener(this);
		
		mLineChatBotDivider = findViewById(R.id.view_activity_customer_service_item_line_chatbot_divider);
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume()");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause()");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy()");
		super.onDestroy();
		
		// Each listener is cleared before its view is nulled, so the row views stop holding a
		// reference back to this activity.
		if (mManualLayout != null) {
			mManualLayout.setOnClickListener(null);
			mManualLayout = null;
		}
		
		if (mCallCenterLayout != null) {
			mCallCenterLayout.setOnClickListener(null);
			mCallCenterLayout = null;
		}
		
		if (mCallCenterTextView != null) {
			mCallCenterTextView = null;
		}
		
		if (mFAQLayout != null) {
			mFAQLayout.setOnClickListener(null);
			mFAQLayout = null;
		}
		
		if (mForBusinessUsersMessageLayout != null) {
			mForBusinessUsersMessageLayout.setOnClickListener(null);
			mForBusinessUsersMessageLayout = null;
		}
		
		if (mLineChatBotLayout != null) {
			mLineChatBotLayout.setOnClickListener(null);
			mLineChatBotLayout = null;
		}
		
		if (mLineChatBotDivider != null) {
			mLineChatBotDivider = null;
		}
	}

	@Override
	public void onClick(View v) {
		// Each case matches one row id registered in onCreate; a click from any other view matches
		// no case and does nothing.
		switch (v.getId()) {
			// 설명서
			case R.id.layout_activity_customer_service_item_manual: {
				Intent i = new Intent(this, PDFViewerActivity.class);
				// Extras are passed by string key, so renaming "action_bar_title" or
				// "pdf_file_name" here requires the same rename wherever the viewer reads them.
				i.putExtra("action_bar_title", getString(R.string.activity_customer_service_manual));
				i.putExtra("pdf_file_name", GlobalDefine.GetFeatures().GetManualFileName());
				startActivity(i);
				overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
			}
			break;
			
			// 고객센터
			case R.id.layout_activity_customer_service_item_call_center: {
				// Only an explicit PERMISSION_DENIED triggers the request; the code 5 passed here
				// must match the case in onRequestPermissionsResult, or the dialog never follows a
				// grant.
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
					ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CALL_PHONE }, 5);
				} else {
					ShowCallCenterDialog();
				}
			}
			break;
			
			// 자주 묻는 질문
			case R.id.layout_activity_customer_service_item_faq: {
				Intent i = new Intent(this, WebViewActivity.class);
				i.putExtra("action_bar_title", getString(R.string.activity_customer_service_faq));
				// The FAQ address comes from the feature set at click time rather than being fixed
				// here, and is handed over under the key "web_page_url".
				i.putExtra("web_page_url", GlobalDefine.GetFeatures().GetFAQNHelpPageURL());
				startActivity(i);
				overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
			}
			break;
			
			// 기업사용자 문의사항
			case R.id.layout_activity_customer_service_item_for_business_users_message: {
				Intent intent = new Intent(this, ForBusinessUserActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
			}
			break;
			
			// LINE 질문해주세요
			case R.id.layout_activity_customer_service_item_line_chatbot_message: {
				// The LINE row passes only this activity to the shared helper, which decides how
				// the chat page is opened.
				GlobalDefine.StartLineChatBotPage(this);
			}
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			// The dialog is shown unless a CALL_PHONE entry was refused. If the arrays come back
			// empty, the dialog opens only if CALL_PHONE is already granted.
			case 5: {
				for (int i = 0; i < permissions.length; i++) {
					// permissions[i] and grantResults[i] are read as a pair; for example
					// permissions {CALL_PHONE} with grantResults {DENIED} shows the toast and
					// returns, so the dialog is skipped.
					if (permissions[i].equals(Manifest.permission.CALL_PHONE) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						Toast.makeText(this, getString(R.string.toast_msg_permission_dinied_call_phone), Toast.LENGTH_LONG).show();
						return;
					}
				}
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
					ShowCallCenterDialog();
				}
			}
			break;
		}
    }

	private void ShowCallCenterDialog() {
		// The dialog is final so the anonymous listener below can dismiss the same instance it
		// belongs to.
		final IconDialog callCenterDialog = new IconDialog(this, 2, false);
		callCenterDialog.SetMessage(getString(R.string.dialog_msg_call_center));
		callCenterDialog.SetIconImageResource(R.drawable.icon_dialog_call_center);
		callCenterDialog.SetPositiveButtonText(getString(R.string.dialog_btn_yes));
		callCenterDialog.SetNegativeButtonText(getString(R.string.dialog_btn_no));
		callCenterDialog.SetIconButtonListener(new IconDialog.OnIconButtonClickListener() {

			@Override
			public void OnPositiveClick() {
				// ACTION_CALL places the call directly instead of opening the dialer, which is why
				// CALL_PHONE must be held before this dialog can be shown.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:5550"));
				startActivity(intent);
				// The dialog is dismissed after the call intent is started, and the negative
				// button only dismisses it, so both buttons close the dialog.
				callCenterDialog.dismiss();
			}

			@Override
			public void OnNegativeClick() {
				callCenterDialog.dismiss();
			}
		});

		callCenterDialog.show();
	}
}
