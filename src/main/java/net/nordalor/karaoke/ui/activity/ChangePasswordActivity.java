/*
 * Lets the signed-in user change the password through three masked fields: the current password,
 * the new password and the new password repeated. Each field has a live counter showing length
 * against a maximum read from resources. Every edit reruns afterTextChanged, which refreshes all
 * three counters and enables the submit button only when every field reaches the minimum length.
 * On click, local checks reject emoji, a mismatched repeat and reuse of the current password. The
 * request then sends the login id with the old and new passwords. On a "success" result the new
 * password is written to the login state and to saved preferences, RESULT_OK is set, and the
 * activity finishes; otherwise a toast tells a wrong current password apart from other errors.
 */
package net.nordalor.karaoke.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.HashMap;

import net.ixnenex.KaraokeDefine;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.activity.base.BaseActionBarActivity;
import net.nordalor.karaoke.ui.view.CustomPasswordEditText;
import net.nordalor.karaoke.util.EmojiDefine;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The same instance is registered as the watcher on all three fields, so afterTextChanged cannot
 * tell which field changed and recomputes everything each time.
 */
public class ChangePasswordActivity extends BaseActionBarActivity implements TextWatcher, View.OnClickListener
{
	private final String TAG = "ChangePasswordActivity";

	// password
	private int mPasswordMinLength;
	/**
	 * Both limits come from integer resources; in this class the maximum is used only in hint and
	 * counter text, while the minimum gates the button.
	 */
	private int mPasswordMaxLength;

	// view
	private CustomPasswordEditText mPreviousPasswordEditText;
	private TextView mPreviousPasswordInputCountTextView;
	private CustomPasswordEditText mChangePasswordEditText;
	private TextView mChangePasswordInputCountTextView;
	private CustomPasswordEditText mChangePasswordAgainEditText;
	private TextView mChangePasswordAgainInputCountTextView;
	private Button mChangePasswordButton; // 이전 비밀번호 입력 && 새 비밀번호 입력했을 경우에 버튼 활성화

	// retrofit
	private Call<JsonObject> mRetrofitChangePassword; // 비밀번호 변경

	/**
	 * ##################################################################
	 * # Layout Callback Function
	 * ##################################################################
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");

		// init activity base
		Initialize(R.layout.activity_change_password, R.id.toolbar_change_password, R.string.activity_change_password_title);

		// init resource
		mPasswordMinLength = getResources().getInteger(R.integer.password_min_length);
		// The limits are loaded before the views because the hints below format them in.
		mPasswordMaxLength = getResources().getInteger(R.integer.password_max_length);

		// init view
		mPreviousPasswordEditText = findViewById(R.id.edit_activity_change_password_previous); // 이전 비밀번호 입력
		mPreviousPasswordEditText.addTextChangedListener(this);
		// The hint format receives the minimum and maximum, in that order.
		mPreviousPasswordEditText.setHint(String.format(getString(R.string.activity_change_password_previous_hint), mPasswordMinLength, mPasswordMaxLength));
		mPreviousPasswordInputCountTextView = findViewById(R.id.text_activity_change_password_previous_input_count);

		mChangePasswordEditText = findViewById(R.id.edit_activity_change_password_new); // 신규 비밀번호 입력
		mChangePasswordEditText.addTextChangedListener(this);
		mChangePasswordEditText.setHint(String.format(getString(R.string.activity_change_password_new_hint), mPasswordMinLength, mPasswordMaxLength));
		mChangePasswordInputCountTextView = findViewById(R.id.text_activity_change_password_new_input_count);

		mChangePasswordAgainEditText = findViewById(R.id.edit_activity_change_password_new_again); // 신규 비밀번호 재입력
		mChangePasswordAgainEditText.addTextChangedListener(this);
		mChangePasswordAgainInputCountTextView = findViewById(R.id.text_activity_change_password_new_again_input_count);

		mChangePasswordButton = findViewById(R.id.btn_activity_change_password); // 비밀번호 변경 버튼
		// Stays disabled until afterTextChanged sees all three fields at or above the minimum
		// length.
		mChangePasswordButton.setEnabled(false);
		mChangePasswordButton.setOnClickListener(this);

		// init input count text
		mPreviousPasswordInputCountTextView.setText(String.format(getString(R.string.activity_change_password_input_count), 0, mPasswordMaxLength));
		// The counters are set to zero here because the watcher only fires once text actually
		// changes.
		mChangePasswordInputCountTextView.setText(String.format(getString(R.string.activity_change_password_input_count), 0, mPasswordMaxLength));
		mChangePasswordAgainInputCountTextView.setText(String.format(getString(R.string.activity_change_password_input_count), 0, mPasswordMaxLength));
	}

	@Override
	protected void onResume()
	{
		Log.i(TAG, "onResume()");
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		Log.i(TAG, "onPause()");
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		Log.i(TAG, "onDestroy()");
		super.onDestroy();

		// free memory
		if (mPreviousPasswordEditText != null) {
			mPreviousPasswordEditText.removeTextChangedListener(this);
			mPreviousPasswordEditText = null;
		}

		if (mChangePasswordEditText != null) {
			mChangePasswordEditText.removeTextChangedListener(this);
			mChangePasswordEditText = null;
		}

		if (mChangePasswordAgainEditText != null) {
			mChangePasswordAgainEditText.removeTextChangedListener(this);
			mChangePasswordAgainEditText = null;
		}

		if (mChangePasswordButton != null) {
			mChangePasswordButton.setOnClickListener(null);
			mChangePasswordButton = null;
		}

		// retrofit cancel
		if (mRetrofitChangePassword != null) {
			mRetrofitChangePassword.cancel();
			mRetrofitChangePassword = null;
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		KaraokeDefine.GenerateDeviceUUID(this);
	}
	/**
	 * ##################################################################
	 * # Layout Callback Function
	 * ##################################################################
	 */

	/** View.OnClickListener */
	@Override
	public void onClick(View view)
	{
		switch (view.getId()) {
			/**
			 * 비밀번호 변경 버튼
			 */
			case R.id.btn_activity_change_password: {
				// The checks run in a fixed order, emoji, then mismatch, then reuse, and each
				// failure shows a toast and breaks before any request. For example, a new password
				// equal to the current one, typed the same twice, passes the mismatch check but
				// stops at the reuse check. Only the two new-password fields are scanned for
				// emoji.
				String previousPassword = mPreviousPasswordEditText.getText().toString();
				String newPassword = mChangePasswordEditText.getText().toString();
				String newPasswordAgain = mChangePasswordAgainEditText.getText().toString();

				// emoji check
				if (EmojiDefine.IsStringContainsEmoji(mChangePasswordEditText.getText().toString()) || EmojiDefine.IsStringContainsEmoji(mChangePasswordAgainEditText.getText().toString())) {
					ShowToastMessage(R.string.toast_msg_not_use_emoji);
					break;
				}

				// 신규 비밀번호 재입력
				if (newPassword.equals(newPasswordAgain) != true) {
					ShowToastMessage(R.string.toast_msg_change_password_fail_different_password);
					break;
				}

				// 이전 비밀번호
				if (newPassword.equals(previousPassword) == true) {
					ShowToastMessage(R.string.toast_msg_change_password_fail_not_use_previous_password);
					break;
				}

				// show progress layout
				ShowProgressLayout();

				// 비밀번호 변경
				/**
				 * id, pw, 새로운 pw 넘겨주기
				 */
				RequestChangePassword(GlobalDefine.GetLoginID(), previousPassword, newPassword);
				break;
			}
		}
	}
	/** View.OnClickListener */

	/** TextWatcher */
	@Override // TextWatcher
	public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
	{

	}

	@Override // TextWatcher
	public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
	{

	}

	@Override // TextWatcher
	public void afterTextChanged(Editable editable)
	{
		/** 텍스트 변경 내용 반영 */
		// 이전 비밀번호 입력
		int previousPasswordInputCount = 0;
		// A field cleared by onDestroy counts as length 0, so the counter still renders.
		if (mPreviousPasswordEditText != null) previousPasswordInputCount = mPreviousPasswordEditText.getText().length();
		mPreviousPasswordInputCountTextView.setText(String.format(getString(R.string.activity_change_password_input_count), previousPasswordInputCount, mPasswordMaxLength));

		// 신규 비밀번호 입력
		int newPasswordInputCount = 0;
		if (mChangePasswordEditText != null) newPasswordInputCount = mChangePasswordEditText.getText().length();
		mChangePasswordInputCountTextView.setText(String.format(getString(R.string.activity_change_password_input_count), newPasswordInputCount, mPasswordMaxLength));

		// 신규 비밀번호 재입력
		int newPasswordAgainInputCount = 0;
		if (mChangePasswordAgainEditText != null) newPasswordAgainInputCount = mChangePasswordAgainEditText.getText().length();
		mChangePasswordAgainInputCountTextView.setText(String.format(getString(R.string.activity_change_password_input_count), newPasswordAgainInputCount, mPasswordMaxLength));

		/** 버튼 활성화 */
		// 이전 비밀번호 입력 && 새 비밀번호 입력 && 새 비밀번호 재입력 했으면 버튼 활성화
		/**
		 * #################################################################################
		 * # 기획
		 * # 최소 자리수 이상으로 입력했을 경우에만 버튼 활성화
		 * #################################################################################
		 */
		if (mPreviousPasswordEditText != null && mPreviousPasswordEditText.getText().toString().length() >= mPasswordMinLength
		&&  mChangePasswordEditText != null && mChangePasswordEditText.getText().toString().length() >= mPasswordMinLength
		&&  mChangePasswordAgainEditText != null && mChangePasswordAgainEditText.getText().toString().length() >= mPasswordMinLength) {
			// All three lengths must reach the minimum; if the repeat field is one character
			// short, the button stays disabled even when the other two qualify.
			mChangePasswordButton.setEnabled(true);
		} else {
			mChangePasswordButton.setEnabled(false);
		}
	}
	/** TextWatcher */

	/** ### Retrofit Request ### */
	// 비밀번호 변경 ~ {
	private void RequestChangePassword(String id, String pw, String newPw)
	{
		// request
		HashMap<String, String> webParams = new HashMap<>();
		// The server receives the login id, the current password as "pw" and the new one as
		// "new_pw".
		webParams.put("id", id);
		webParams.put("pw", pw);
		webParams.put("new_pw", newPw);

		// retrofit
		mRetrofitChangePassword = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).ChangePassword(webParams);
		// These callbacks do not dismiss the progress layout themselves; ResponseChangePassword
		// does it, so it is dismissed only when that handler runs.
		mRetrofitChangePassword.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response)
			{
				// A cleared field means onDestroy cancelled the call, so the response is not
				// applied.
				if (mRetrofitChangePassword != null) {
					JsonObject jResponse = response.body();
					if (jResponse != null) {
						ResponseChangePassword(response.body());
					} else {
						ResponseChangePassword(null);
					}
				}
				mRetrofitChangePassword = null;
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t)
			{
				// Cancellation also reaches onFailure; the field check keeps that case away from
				// the views.
				if (mRetrofitChangePassword != null && t != null) {
					ResponseChangePassword(null);
				}
				mRetrofitChangePassword = null;
			}
		});
    }
	// } 비밀번호 변경
	/** ### Retrofit Request ### */

	/** ### Retrofit Response ### */
	// 비밀번호 변경 ~ {
	private void ResponseChangePassword(JsonObject jResponse)
	{
		// Dismissing first means every outcome handled below, including exceptions and a null
		// body, hides the progress layout.
		DismissProgressLayout();
		if (jResponse != null) {
			try {
				String resultMessage = jResponse.get("result").getAsString();
				boolean isSuccess = (resultMessage.equals("success") == true);
				if (isSuccess) {
					// update login pw
					String password = mChangePasswordEditText.getText().toString();
					GlobalDefine.UpdateLoginPassword(password);
					// update global default local preference data
					GlobalDefine.UpdateSavedPassword(this, password);

					// set result
					Intent data = new Intent();
					// The empty intent only carries RESULT_OK so the calling screen can tell the
					// change succeeded.
					setResult(RESULT_OK, data);

					// 프로그레스 레이아웃 생성
					ShowProgressLayout();
					// activity destroy
					finish();
					// toast message
					ShowToastMessage(R.string.toast_msg_change_password_success);
				} else {
					// "pw_error" means the server rejected the current password; any other
					// non-success result gets the generic error toast.
					if (resultMessage.equals("pw_error") == true) { // 이전 비밀번호 틀림
						ShowToastMessage(R.string.toast_msg_change_password_fail_pw_error);
					}
					else { // 알수 없는 에러
						ShowToastMessage(R.string.toast_msg_change_password_fail_unknown_error);
					}
				}
			} catch (Exception e) {
				// A body without a "result" member throws here and is reported as an unknown
				// error.
				e.printStackTrace();
				ShowToastMessage(R.string.toast_msg_change_password_fail_unknown_error);
			}
		} else { // 서버 오류
			ShowToastMessage(R.string.toast_msg_change_password_fail_unknown_error);
		}
	}
	// } 비밀번호 변경
	/** ### Retrofit Response ### */
}
