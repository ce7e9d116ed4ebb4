/*
 * Lets the signed-in user replace the account email: the current address arrives in the "email"
 * intent extra and is shown read-only. The change button can be pressed only after the typed
 * address passes a server duplicate check. Any edit to the field disables that button again, so
 * each new value must be checked again before it can be submitted. The check and the change are
 * separate Retrofit calls, and each pending call is kept in a field so that onDestroy can cancel
 * it. Each callback also reads that field and skips its response handling once the field has been
 * cleared.
 */
package net.nordalor.karaoke.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.HashMap;

import net.ixnenex.KaraokeDefine;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.activity.base.BaseActionBarActivity;
import net.nordalor.karaoke.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One instance acts as the text watcher for the email field and as the click listener for both
 * buttons, telling the buttons apart by view id in onClick.
 */
public class ChangeEmailActivity extends BaseActionBarActivity implements TextWatcher, View.OnClickListener
{
	private final String TAG = "ChangeEmailActivity";

	// view
	private TextView mCurrentEmailTextView;
	private EditText mChangeEmailEditText;

	/**
	 * Enabled only while the email field holds at least one character; afterTextChanged keeps it
	 * in step.
	 */
	private Button mCheckEmailReduplicationButton;
	/**
	 * Despite its name, this button submits the email change; only ResponseCheckReduplicationEmail
	 * enables it, after the server reports the address as not duplicated.
	 */
	private Button mChangePasswordButton;

	// intent
	private String mPreviousEmail;

	// retrofit
	private Call<JsonObject> mRetrofitCheckReduplicationEmail;
	/**
	 * Each request field is non-null only while its call is pending: the callbacks clear it when
	 * they finish, and onDestroy cancels and clears it.
	 */
	private Call<JsonObject> mRetrofitModifyUserInfo; // 이메일 변경

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");

		// init activity base
		Initialize(R.layout.activity_change_email, R.id.toolbar_activity_change_email, R.string.activity_change_email_title);

		// init intent
		Intent intent = getIntent();
		// Starts as an empty string when the extra is absent; getStringExtra can still return
		// null, which the display check below covers.
		mPreviousEmail = "";
		if (intent.hasExtra("email")) {
			mPreviousEmail = intent.getStringExtra("email");
		}

		// init view
		mCurrentEmailTextView = findViewById(R.id.text_activity_change_email_current_email);
		// A null or empty previous email is shown as "-" instead of a blank label.
		if (mPreviousEmail != null && mPreviousEmail.length() > 0) {
			mCurrentEmailTextView.setText(mPreviousEmail);
		} else {
			mCurrentEmailTextView.setText("-");
		}

		mChangeEmailEditText = findViewById(R.id.edit_activity_change_email);
		mChangeEmailEditText.addTextChangedListener(this);

		mCheckEmailReduplicationButton = findViewById(R.id.btn_activity_change_email_check_reduplication);
		// Both buttons start disabled; typing enables the check button, and only a successful
		// duplicate check enables the change button.
		mCheckEmailReduplicationButton.setEnabled(false);
		mCheckEmailReduplicationButton.setOnClickListener(this);

		mChangePasswordButton = findViewById(R.id.btn_activity_change_email);
		mChangePasswordButton.setEnabled(false);
		mChangePasswordButton.setOnClickListener(this);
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

		if (mCurrentEmailTextView != null) {
			mCurrentEmailTextView = null;
		}

		if (mChangeEmailEditText != null) {
			mChangeEmailEditText.removeTextChangedListener(this);
			mChangeEmailEditText = null;
		}

		if (mCheckEmailReduplicationButton != null) {
			mCheckEmailReduplicationButton.setOnClickListener(null);
			mCheckEmailReduplicationButton = null;
		}

		if (mChangePasswordButton != null) {
			mChangePasswordButton.setOnClickListener(null);
			mChangePasswordButton = null;
		}

		if (mRetrofitCheckReduplicationEmail != null) {
			mRetrofitCheckReduplicationEmail.cancel();
			mRetrofitCheckReduplicationEmail = null;
		}

		if (mRetrofitModifyUserInfo != null) {
			mRetrofitModifyUserInfo.cancel();
			mRetrofitModifyUserInfo = null;
		}

		mPreviousEmail = null;

		mRetrofitCheckReduplicationEmail = null;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		KaraokeDefine.GenerateDeviceUUID(this);
	}

	/** View.OnClickListener */
	@Override
	public void onClick(View view)
	{
		switch (view.getId()) {
			// 이메일 변경
			case R.id.btn_activity_change_email: {
				// keyboard hide
				Utils.HideKeyboard(this);

				// show progress layout
				ShowProgressLayout();

				// 로그인 정보 읽어오기
				String accountType = GlobalDefine.GetLoginAccountType();
				// Credentials come from the stored login state, and the new address is sent as a
				// generic key/value user-info change with key "email".
				String id = GlobalDefine.GetLoginID();
				String password = GlobalDefine.GetLoginPassword();
				String key = "email";
				String value = mChangeEmailEditText.getText().toString();
				// The field text is sent as it stands; it matches the checked address because any
				// edit after the check disables this button.
				RequestModifyUserInfo(accountType, id, password, key, value);
				break;
			}
			// 이메일 중복 확인
			case R.id.btn_activity_change_email_check_reduplication: {
				// Empty input does nothing here; the button is disabled in that case anyway.
				String email = mChangeEmailEditText.getText().toString();
				if (email != null && email.length() > 0) {
					// 이메일 형식
					if (Utils.IssEmailFormat(email) != true) {
						ShowToastMessage(R.string.toast_msg_not_email_format);
						break;
					}
					else if (email.equals(mPreviousEmail) == true) {
						ShowToastMessage(R.string.toast_msg_change_email_same_current_email);
						break;
					}

					// 이메일 형식이 맞으면 서버에서 중복 검사 시도
					if (Utils.IssEmailFormat(email)) {
						// keyboard hide
						Utils.HideKeyboard(this);

						// show progress layout
						ShowProgressLayout();

						// The progress layout shown just above is dismissed by both the response
						// and the failure callback.
						RequestCheckReduplicationEmail(email);
					} else {
						ShowToastMessage(R.string.toast_msg_change_email_request_input_emailsame_current_email);
					}
				}
				break;
			}
		}
	}
	/** View.OnClickListener */

	/** TextWatcher */
	@Override
	public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
	{

	}

	@Override
	public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
	{

	}

	/**
	 * Recomputed after every edit: the check button follows whether the field is empty, and the
	 * change button is always disabled, which forces a new duplicate check for the edited text.
	 */
	@Override
	public void afterTextChanged(Editable editable)
	{
		/**
		 * 이메일 중복 체크 버튼 활성화
		 */
		if (mChangeEmailEditText != null && mChangeEmailEditText.getText().toString().length() > 0) {
			mCheckEmailReduplicationButton.setEnabled(true);
		} else {
			mCheckEmailReduplicationButton.setEnabled(false);
		}
		/**
		 * 변경 버튼 활성화
		 */
		mChangePasswordButton.setEnabled(false);
	}
	/** TextWatcher */

	/** ### Retrofit Request ### */
	// 이메일 중복 확인
	private void RequestCheckReduplicationEmail(String email)
	{
		// retrofit
		mRetrofitCheckReduplicationEmail = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).CheckReduplicationEmail(email);
		mRetrofitCheckReduplicationEmail.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response)
			{
				// A cleared field means onDestroy has cancelled the call, so the result is not
				// applied to the destroyed views.
				if (mRetrofitCheckReduplicationEmail != null) {
					JsonObject jResponse = response.body();
					if (jResponse != null) {
						ResponseCheckReduplicationEmail(response.body());
					} else {
						// A missing body, for example on an error status, goes down the same path
						// as a failure and leaves the change button disabled.
						ResponseCheckReduplicationEmail(null);
					}
				}
				// dismiss progress layout
				DismissProgressLayout();
				mRetrofitCheckReduplicationEmail = null;
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t)
			{
				// Cancelling a Retrofit call also ends up here; the field check keeps that case
				// from touching the views.
				if (mRetrofitCheckReduplicationEmail != null && t != null) {
					ResponseCheckReduplicationEmail(null);
				}
				// dismiss progress layout
				DismissProgressLayout();
				mRetrofitCheckReduplicationEmail = null;
			}
		});
	}
	// 회원정보 변경
	private void RequestModifyUserInfo(String accountType, String id, String pw, String key, String value)
	{
		// request
		HashMap<String, String> webParams = new HashMap<>();
		webParams.put("id", id);
		webParams.put("pw", pw);
		webParams.put("account_type", accountType);
		webParams.put("key", key);
		webParams.put("value", value);

		// retrofit
		mRetrofitModifyUserInfo = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).ModifyUserInfo(webParams);
		mRetrofitModifyUserInfo.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response)
			{
				if (mRetrofitModifyUserInfo != null) {
					JsonObject jResponse = response.body();
					if (jResponse != null) {
						ResponseModifyUserInfo(response.body());
					} else {
						ResponseModifyUserInfo(null);
					}
				}
				// dismiss progress layout
				DismissProgressLayout();
				mRetrofitModifyUserInfo = null;
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t)
			{
				if (mRetrofitModifyUserInfo != null && t != null) {
					ResponseModifyUserInfo(null);
				}
				// dismiss progress layout
				DismissProgressLayout();
				mRetrofitModifyUserInfo = null;
			}
		});
	}
	/** ### Retrofit Request ### */


	/** ### Retrofit Response ### */
	// 이메일 중복 확인
	public void ResponseCheckReduplicationEmail(JsonObject jResponse)
	{
		if (jResponse != null) {
			try {
				// A missing "result" or "reduplication" member makes get return null and throws,
				// which the catch below turns into a disabled change button.
				String resultMessage = jResponse.get("result").getAsString();
				boolean isSuccess = (resultMessage.equals("success") == true);
				if (isSuccess) {
					/** #### SUCCESS #### */
					/**
					 * y: 이메일 중복됨
					 * 그 외: 이메일 중복 안됨
					 */
					String isDuplicate = jResponse.get("reduplication").getAsString();
					// Only the exact value "y" counts as a duplicate; any other value, such as
					// "n", enables the change button.
					if (isDuplicate.equals("y")) {
						ShowToastMessage(R.string.toast_msg_change_email_duplicate_email);
						mChangePasswordButton.setEnabled(false);
					} else {
						ShowToastMessage(R.string.toast_msg_change_email_available_email);
						mChangePasswordButton.setEnabled(true);
					}
					/** #### SUCCESS #### */
				} else {
					// A result other than "success" means the check could not confirm the address,
					// so the change stays blocked.
					mChangePasswordButton.setEnabled(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mChangePasswordButton.setEnabled(false);
			}
		} else { // null
			mChangePasswordButton.setEnabled(false);
		}
	}

	// 회원정보 변경
	public void ResponseModifyUserInfo(JsonObject jResponse)
	{
		// On success the toast is shown and the activity finishes. On a reported failure or a null
		// body only a fail toast appears and the screen stays open. A parsing exception is only
		// logged.
		if (jResponse != null) {
			try {
				String resultMessage = jResponse.get("result").getAsString();
				boolean isSuccess = (resultMessage.equals("success") == true);
				if (isSuccess) {
					ShowToastMessage(R.string.toast_msg_change_email_success);
					finish();
				} else {
					ShowToastMessage(R.string.toast_msg_change_email_fail);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else { // null
			ShowToastMessage(R.string.toast_msg_change_email_fail);
		}
	}
	/** ### Retrofit Response ### */
}
