/*
 * Runs the login screen, where a user signs in either with a numeric ID and password or through
 * LINE, Facebook or Google, and sends the result to the server's login endpoint through Retrofit.
 * Each login path sets mLoginType, and each social path also sets mSocialLoginID, before calling
 * RequestLogin. ResponseLogin later reads those same fields to build the saved UserData, so they
 * must be set before the request goes out. On success it stores the login globally, reports device
 * status over MQTT when connected and finishes with RESULT_OK. When the server reports too many
 * registered devices, a dialog lists them, and deleting one through RequestChangeDeviceRegist
 * retries the login. A local broadcast can prefill the ID field and queue a toast that is shown on
 * the next resume.
 */
package net.nordalor.karaoke.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import net.ixnenex.KaraokeDefine;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.DeviceRegistData;
import net.nordalor.karaoke.data.UserData;
import net.nordalor.karaoke.network.mqtt.Mqtt;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.activity.base.BaseActionBarActivity;
import net.nordalor.karaoke.ui.dialog.ListDialog;
import net.nordalor.karaoke.ui.view.CustomPasswordEditText;
import net.nordalor.karaoke.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActionBarActivity implements TextWatcher, View.OnClickListener, GoogleApiClient.OnConnectionFailedListener
{
	private final String												TAG	= "LoginActivity";

	/**
	 * The what code of the deferred-toast message posted from onResume; the handler ignores any
	 * message with another code.
	 */
	private final int													MSG_SHOW_DELAY_TOAST_MSG	= 100;
	/**
	 * Delay in milliseconds between onResume and the queued toast appearing.
	 */
	private final int													DELAY_TIME_TOAST_MSG		= 300;

	private EditText													mUserIDEditText;
	private CustomPasswordEditText										mPasswordEditText;
	private Button														mLoginButton;
	private TextView													mJoinTextView;
	private TextView													mFindUserInfoTextView;

	private LinearLayout												mLineLoginLayout;
	private LinearLayout												mFacebookLoginLayout;
	private LinearLayout												mGoogleLoginLayout;

	private CallbackManager												mFacebookCallbackManager;
	private FaceBookCallback											mFacebookCallback;
	private GraphRequest												mFacebookGraphRequest;

	private GoogleApiClient												mGoogleApiClient;

	/**
	 * Holds "ezok", "line", "facebook" or "google". It is set by the login path before
	 * RequestLogin and read again in ResponseLogin and ResponseChangeDeviceRegist to decide
	 * whether the ID and password come from the text fields or from mSocialLoginID.
	 */
	private String														mLoginType;
	/**
	 * User ID returned by the social provider. It is used as the login ID for every non-"ezok"
	 * type, always paired with an empty password.
	 */
	private String														mSocialLoginID;

	/**
	 * Main-thread handler whose only job is to show the queued auto-login toast, 300 ms after
	 * onResume posts it rather than during onResume itself.
	 */
	private Handler														mHandler	= new Handler()
																					{
																						@Override
																						public void handleMessage(Message msg)
																						{
																							if (msg.what == MSG_SHOW_DELAY_TOAST_MSG)
																							{
																								ShowToastMessage((String) msg.obj);
																							}
																						}
																					};

	/**
	 * Toast text received from the auto_login broadcast, which may arrive while this screen is not
	 * in front. Null or empty means there is nothing to show, and onResume clears the field after
	 * posting so the toast appears only once.
	 */
	private String														mDelayToastMessage;

	/**
	 * In-flight server calls. Each callback checks that its field is still non-null before
	 * handling the result, so onDestroy can cancel a call and null its field to drop a late
	 * response.
	 */
	private Call<JsonObject>											mRetrofitLogin;
	private Call<JsonObject>											mRetrofitChangeDeviceRegist;
	private Call<JsonObject>											mRetrofitSNSJoin;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");

		Initialize(R.layout.activity_login, R.id.toolbar_activity_login, R.string.activity_login_title);

		mUserIDEditText = findViewById(R.id.edit_activity_login_user_id);
		mUserIDEditText.addTextChangedListener(this);
		// Restricts the ID field to numeric input, so the keyboard offers digits.
		mUserIDEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

		mPasswordEditText = findViewById(R.id.edit_activity_login_password);
		mPasswordEditText.addTextChangedListener(this);
		mPasswordEditText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter on the password field acts like tapping the login button, but only while
				// the button is enabled, which means both fields hold text. Returning true
				// consumes the key; any other key or action falls through to the default handling.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) && mLoginButton.isEnabled())
				{
					//Perform action on key press
					ShowProgressLayout();
					mLoginType = "ezok";
					RequestLogin(mLoginType, mUserIDEditText.getText().toString(), mPasswordEditText.getText().toString(), "");
					
					return true;
				}
				return false;
			}
		});

		mLoginButton = findViewById(R.id.btn_activity_login_login);
		// Starts disabled; afterTextChanged enables it once both fields have text.
		mLoginButton.setEnabled(false);
		mLoginButton.setOnClickListener(this);

		mJoinTextView = findViewById(R.id.text_activity_login_join);
		mJoinTextView.setOnClickListener(this);

		// The underline span runs from 0 to the full string length, so the whole join label is
		// underlined.
		SpannableString content = new SpannableString(getString(R.string.activity_login_join));
		content.setSpan(new UnderlineSpan(), 0, getString(R.string.activity_login_join).length(), 0);
		mJoinTextView.setText(content);

		mFindUserInfoTextView = findViewById(R.id.text_activity_login_find_user_info);
		mFindUserInfoTextView.setOnClickListener(this);

		String str = getString(R.string.activity_login_find_user_info);
		content = new SpannableString(str);
		content.setSpan(new UnderlineSpan(), 0, str.length(), 0);
		mFindUserInfoTextView.setText(content);

		mLineLoginLayout = findViewById(R.id.layout_activity_login_line);
		mFacebookLoginLayout = findViewById(R.id.layout_activity_login_facebook);
		mGoogleLoginLayout = findViewById(R.id.layout_activity_login_google);

		mLineLoginLayout.setVisibility(View.VISIBLE);
		mLineLoginLayout.setOnClickListener(this);

		mFacebookLoginLayout.setVisibility(View.VISIBLE);
		mFacebookLoginLayout.setOnClickListener(this);
		// Facebook SDK results reach this manager through onActivityResult, and the manager then
		// calls mFacebookCallback.
		mFacebookCallbackManager = CallbackManager.Factory.create();
		mFacebookCallback = new FaceBookCallback();

		mGoogleLoginLayout.setVisibility(View.GONE);


		// Listens for the local "auto_login" broadcast for the whole lifetime of the activity; the
		// matching unregister is in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("auto_login"));
		mDelayToastMessage = null;

		Intent intent = getIntent();
		// When launched with a recommender_id extra, the screen immediately opens the join check
		// screen on top of itself and passes the ID along.
		if( intent.hasExtra("recommender_id") == true )
		{
			Intent joinCheckIntent = new Intent(LoginActivity.this, JoinCheckActivity.class);
			joinCheckIntent.putExtra("recommender_id", intent.getStringExtra("recommender_id"));
			startActivity(joinCheckIntent);
			overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
		}
	}


	@Override
	protected void onResume()
	{
		Log.i(TAG, "onResume()");
		super.onResume();

		
		// Shows the toast saved by the broadcast receiver once. The message is posted with a 300
		// ms delay and the field is cleared, so a later resume does not repeat it.
		if( mDelayToastMessage != null )
		{
			if( mDelayToastMessage.length() > 0 )
			{
				Message msg = Message.obtain();
				msg.what = MSG_SHOW_DELAY_TOAST_MSG;
				msg.obj = mDelayToastMessage;
				mHandler.sendMessageDelayed(msg, DELAY_TIME_TOAST_MSG);
				mDelayToastMessage = null;
			}
		}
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
    	// Detaches every listener and drops the view references, then cancels any pending calls.
    	// Cancelling makes Retrofit report onFailure, but by then the callbacks see their fields
    	// nulled and skip handling the response.
    	super.onDestroy();
    	
    	if( mUserIDEditText != null )
    	{
    		mUserIDEditText.removeTextChangedListener(this);
    		mUserIDEditText = null;
    	}
    	
    	if( mPasswordEditText != null )
    	{
    		mPasswordEditText.setOnKeyListener(null);
    		mPasswordEditText.removeTextChangedListener(this);
    		mPasswordEditText = null;
    	}

    	if( mLoginButton != null )
    	{
			mLoginButton.setOnClickListener(null);
			mLoginButton = null;
		}
    	
    	if( mJoinTextView != null )
    	{
    		mJoinTextView.setOnClickListener(null);
    		mJoinTextView = null;
		}
    	
    	if( mFindUserInfoTextView != null )
    	{
			mFindUserInfoTextView.setOnClickListener(null);
			mFindUserInfoTextView = null;
		}

		if( mLineLoginLayout != null )
		{
			mLineLoginLayout.setOnClickListener(null);
			mLineLoginLayout = null;
		}

		if( mFacebookLoginLayout != null )
		{
			mFacebookLoginLayout.setOnClickListener(null);
			mFacebookLoginLayout = null;
		}

		if( mGoogleLoginLayout != null )
		{
			mGoogleLoginLayout.setOnClickListener(null);
			mGoogleLoginLayout = null;
		}

		if (mFacebookCallbackManager != null )
		{
			mFacebookCallbackManager = null;
		}

		
		if( mRetrofitLogin != null )
		{
			mRetrofitLogin.cancel();
			mRetrofitLogin = null;
		}
		
		if( mRetrofitChangeDeviceRegist != null )
		{
			mRetrofitChangeDeviceRegist.cancel();
			mRetrofitChangeDeviceRegist = null;
		}

		if( mRetrofitSNSJoin != null )
		{
			mRetrofitSNSJoin.cancel();
			mRetrofitSNSJoin = null;
		}
		
		mGoogleApiClient = null;
		mFacebookCallback = null;
		mFacebookCallbackManager = null;
		mFacebookGraphRequest = null;
		
		// Matches the registration made in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		KaraokeDefine.GenerateDeviceUUID(this);
	}

	@Override
	public void finish()
	{
		super.finish();
		// Plays the reverse slide, mirroring the slide-in used when sub-screens are opened from
		// here.
		overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
	}

	@Override
	public void onClick(View view)
	{
		switch( view.getId() )
		{
			case R.id.btn_activity_login_login:
				// Native account login: shows progress, then sends the typed ID and password with
				// no nickname.
				ShowProgressLayout();
				mLoginType = "ezok";
				RequestLogin(mLoginType, mUserIDEditText.getText().toString(), mPasswordEditText.getText().toString(), "");
				break;

			case R.id.text_activity_login_join:
				startActivity( new Intent(this, JoinCheckActivity.class));
				overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
				break;

			case R.id.text_activity_login_find_user_info:
				startActivity( new Intent(this, FindUserInfoActivity.class));
				overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
				break;

			case R.id.layout_activity_login_line:
				// LINE login runs in its own activity and requests only the profile scope. Its
				// result returns to onActivityResult under REQUEST_CODE_LINE_LOGIN.
				startActivityForResult( LineLoginApi.getLoginIntent(getApplicationContext(), "YOUR_LINE_CHANNEL_ID", new LineAuthenticationParams.Builder().scopes(Arrays.asList(Scope.PROFILE)).build()), GlobalDefine.REQUEST_CODE_LINE_LOGIN);
				break;

			case R.id.layout_activity_login_facebook:
				// Starts Facebook login with the public_profile permission. The outcome is
				// delivered to mFacebookCallback once onActivityResult forwards it to
				// mFacebookCallbackManager.
				LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
				LoginManager.getInstance().registerCallback(mFacebookCallbackManager, mFacebookCallback);
				break;

			case R.id.layout_activity_login_google:
				// The Google sign-in result returns to onActivityResult under
				// REQUEST_CODE_GOOGLE_LOGIN.
				Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
				startActivityForResult(signInIntent, GlobalDefine.REQUEST_CODE_GOOGLE_LOGIN);
				break;

			default:
				break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// Both edit fields register this activity as their watcher, so this runs after an edit to
		// either one. It enables login only when both the ID and the password are non-empty.
		if( mUserIDEditText.getText().toString().length() > 0 && mPasswordEditText.getText().toString().length() > 0 )
		{
			mLoginButton.setEnabled(true);
		}
		else
		{
			mLoginButton.setEnabled(false);
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i(TAG, "onActivityResult() - requestCode : " + requestCode );

		// Forwarded first, for every request code, so the Facebook SDK can pick out its own
		// result; the LINE and Google codes are handled below.
		mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);

		switch( requestCode )
		{
			case GlobalDefine.REQUEST_CODE_LINE_LOGIN:
			{
				// A non-OK result code skips all LINE handling and shows no toast.
				if( resultCode == RESULT_OK)
				{
					final LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);

					String userid = null;
					mSocialLoginID = null;

					switch (result.getResponseCode())
					{
						case SUCCESS:
						{
							// Progress appears only here, after LINE returns, because the LINE
							// screen was opened without showing it.
							ShowProgressLayout();

							// Login successful
							LineProfile profile = result.getLineProfile();
							result.getLineCredential();

							mLoginType = "line";
							userid = profile.getUserId();
							mSocialLoginID = userid;

							String displayName = profile.getDisplayName();

							// A missing or empty name becomes an empty string, so the nickname
							// parameter sent to the server is never null.
							if (displayName == null || displayName.length() <= 0)
							{
								displayName = "";
							}

							// The user ID and name are logged only in debug mode.
							if ( GlobalDefine.IsDebugMode() == true )
							{
								Log.i("DEVTAG", "line - userid : " + userid + ", displayName :" + displayName);
							}

							// Social logins send the provider's user ID with an empty password and
							// the display name as the nickname.
							RequestLogin(mLoginType, mSocialLoginID, "", displayName);

							break;
						}

						case CANCEL:
						{
							// A cancel only hides the progress layout, while every other failure
							// code below also shows the generic failure toast.
							Log.e(TAG, "LINE Login CANCEL - " + result.getErrorData().toString());
							DismissProgressLayout();
							break;
						}
						case AUTHENTICATION_AGENT_ERROR:
						{
							Log.i(TAG, "Line Login AUTHENTICATION_AGENT_ERROR - " + result.getErrorData().toString());
							ShowToastMessage( getString(R.string.toast_msg_login_fail_unknown_error));
							DismissProgressLayout();
							break;
						}
						case SERVER_ERROR:
						{
							Log.i(TAG, "Line Login SERVER_ERROR - " + result.getErrorData().toString());
							ShowToastMessage( getString(R.string.toast_msg_login_fail_unknown_error));
							DismissProgressLayout();
							break;
						}
						case NETWORK_ERROR:
						{
							Log.i(TAG, "Line Login NETWORK_ERROR - " + result.getErrorData().toString());
							ShowToastMessage( getString(R.string.toast_msg_login_fail_unknown_error));
							DismissProgressLayout();
							break;
						}
						case INTERNAL_ERROR:
						{
							Log.i(TAG, "Line Login INTERNAL_ERROR - " + result.getErrorData().toString());
							ShowToastMessage( getString(R.string.toast_msg_login_fail_unknown_error));
							DismissProgressLayout();
							break;
						}
						default:
						{
							Log.i(TAG, "Login FAILED - " + result.getErrorData().toString());
							ShowToastMessage( getString(R.string.toast_msg_login_fail_unknown_error));
							DismissProgressLayout();
							break;
						}
					}
				}

				break;
			}

			case GlobalDefine.REQUEST_CODE_GOOGLE_LOGIN:
			{
				// Unlike the LINE case, the result code is not checked. Success is read from the
				// sign-in result itself, and an unsuccessful result does nothing here.
				GoogleSignInResult googleSignInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

				if( googleSignInResult.isSuccess() )
				{
					GoogleSignInAccount acct = googleSignInResult.getSignInAccount();

					mLoginType = "google";
					mSocialLoginID = acct.getId();
					String displayName = acct.getDisplayName();
					if (displayName != null && displayName.length() > 0) {
					} else {
						displayName = "";
					}

					if ( GlobalDefine.IsDebugMode() == true )
					{
						Log.i("DEVTAG", "google - userid : " + mSocialLoginID + ", displayName :" + displayName);
					}

					RequestLogin(mLoginType, mSocialLoginID, "", displayName);
				}

				break;
			}

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the form sent to the Login endpoint: credentials, account type, this device's type,
	 * UUID and model, and the push token. Only the line, facebook and google types add a nickname
	 * key. The new call replaces mRetrofitLogin. ResponseLogin receives the body on success, and
	 * null for an empty body or any failure.
	 */
	private void RequestLogin(final String accountType, String id, String pw, String nickName)
	{
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("id", id);
		parameters.put("pw", pw);
		parameters.put("account_type", accountType);
		parameters.put("device_type", Utils.GetDeviceType(this));
		parameters.put("device_uuid", KaraokeDefine.GetDeviceUUID());
		parameters.put("model_name", Build.MODEL);
		parameters.put("push_token", GlobalDefine.MESSAGE_TOKEN);

		if( accountType.equals("line") == true
			||  accountType.equals("facebook") == true
			||  accountType.equals("google") == true )
		{
			parameters.put("nickname", nickName);
		}

		mRetrofitLogin = RetrofitClient.GetClient(LoginActivity.this).create(RetrofitAPIService.class).Login(parameters);
		mRetrofitLogin.enqueue(new Callback<JsonObject>()
		{
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response)
			{
				// Skipped when onDestroy has already cancelled and cleared the call.
				if( mRetrofitLogin != null )
				{
					JsonObject responseJson = response.body();

					if( responseJson != null )
					{
						ResponseLogin(response.body());
					}
					else
					{
						// An HTTP error or an empty body is passed on as null, which ResponseLogin
						// treats as an unknown failure that logs the user out.
						ResponseLogin(null);
					}
				}
				mRetrofitLogin = null;
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t)
			{
				if( mRetrofitLogin != null )
				{
					if( t != null )
					{
						ResponseLogin(null);
					}
				}
				mRetrofitLogin = null;
			}
		});
	}

	/**
	 * Asks the server to change a device registration. The device fields come from the chosen
	 * DeviceRegistData rather than from this phone, so with type "delete" they identify the device
	 * to remove. The result goes to ResponseChangeDeviceRegist, with null for a failure or an
	 * empty body.
	 */
	private void RequestChangeDeviceRegist(final String accountType, String id, String pw, String type, DeviceRegistData deviceRegistData, String pushToken)
	{
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("id", id);
		parameters.put("pw", pw);
		parameters.put("account_type", accountType);
		parameters.put("type", type);
		parameters.put("device_type", deviceRegistData.GetDeviceType());
		parameters.put("device_uuid", deviceRegistData.GetDeviceUUID());
		parameters.put("model_name", deviceRegistData.GetModelName());
		parameters.put("push_token", pushToken);

		mRetrofitChangeDeviceRegist = RetrofitClient.GetClient(LoginActivity.this).create(RetrofitAPIService.class).ChangeDeviceRegist(parameters);
		mRetrofitChangeDeviceRegist.enqueue(new Callback<JsonObject>()
		{
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response)
			{
				if( mRetrofitChangeDeviceRegist != null )
				{
					JsonObject responseJson = response.body();
					if( responseJson != null )
					{
						ResponseChangeDeviceRegist(response.body());
					}
					else
					{
						ResponseChangeDeviceRegist(null);
					}
				}
				mRetrofitChangeDeviceRegist = null;
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t)
			{
				if( mRetrofitChangeDeviceRegist != null )
				{
					if( t != null )
					{
						ResponseChangeDeviceRegist(null);
					}
				}

				mRetrofitChangeDeviceRegist = null;
			}
		});
	}


	/**
	 * Branches on the reply's result string: success, id_error, pw_error or
	 * device_regist_count_over_error; a string outside these four matches no branch. A null reply,
	 * or any exception while reading the reply, shows the generic failure toast, logs out and
	 * clears the saved login.
	 */
	public void ResponseLogin(JsonObject responseJson)
	{
		if( responseJson != null )
		{
			try
			{
				// A missing result field throws here and is handled by the catch below like an
				// unknown error.
				String result = responseJson.get("result").getAsString();

				if (result.equals("success") == true)
				{
					String id;
                    String password;

					// For a native login the ID and password are read again from the fields when
					// the response arrives; social logins use the stored provider ID with an empty
					// password.
					if( mLoginType.equals("ezok") == true )
					{
						id = mUserIDEditText.getText().toString();
						password = mPasswordEditText.getText().toString();
					}
					else
					{
						id = mSocialLoginID;
						password = "";
					}

					UserData user = new UserData(id, password);

					if( mLoginType != null )
					{
						user.SetAccountType(mLoginType);
					}


					// The nickname is set only when content holds a non-null, non-empty nickname.
					// A missing content object throws and is handled by the catch.
					if( responseJson.getAsJsonObject("content").has("nickname") == true )
					{
						JsonElement jsonElement = responseJson.getAsJsonObject("content").get("nickname");
						if( jsonElement != null && jsonElement.isJsonNull() != true )
						{
							String nickName = responseJson.getAsJsonObject("content").get("nickname").getAsString();

							if (nickName != null && nickName.length() > 0)
							{
								user.SetNickName(nickName);
							}
						}
					}

					// Stores the content state from this response, then marks the user logged in.
					// The toast that follows picks the expired or not-expired text from
					// GlobalDefine.
					GlobalDefine.UpdateContentStateDefine(this, responseJson.get("content").getAsJsonObject());
					GlobalDefine.SetLogin(this, user, true);

					if (GlobalDefine.IsExpired() == true)
					{

						ShowToastMessage(R.string.toast_msg_login_success_content_expired);
					}
					else
					{
						ShowToastMessage(String.format(getString(R.string.toast_msg_login_success_content_not_expired), GlobalDefine.GetTicketExpiredDateWithTime()));
					}

					DismissProgressLayout();

					// RESULT_OK tells the caller the login succeeded; finish() at the end of this
					// branch closes the screen.
					setResult(RESULT_OK, new Intent());

					// When MQTT is connected, reports device status together with the content
					// expiry, or with null when the user is not logged in, the content has expired
					// or the date cannot be converted.
					if (Mqtt.IsConnected() == true)
					{
						String updateDate = null;

						if ( GlobalDefine.IsLogined() == true && GlobalDefine.IsExpired() == false)
						{
							try
							{
								// The conversion takes the year from characters 6–9, the month
								// from 3–4, the day from 0–1 and the time from 11–18 with colons
								// removed. The stored date is therefore expected as day, month,
								// year, then HH:mm:ss. A shorter string throws, and updateDate
								// stays null.
								String expiredDate = GlobalDefine.GetContentExpiredDate(getApplicationContext());

								// (yyyyMMddHHmmss)
								updateDate = expiredDate.substring(6, 10) + expiredDate.substring(3, 5) + expiredDate.substring(0, 2) + expiredDate.substring(11, 19).replace(":", "");
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}

						Mqtt.ResponseDeviceStatus(getApplicationContext(), updateDate);
					}

					finish();

				}
				else if (result.equals("id_error") == true)
				{
					// A wrong ID or password also clears the saved login data and the logged-in
					// state, besides hiding progress.
					ShowToastMessage(R.string.toast_msg_login_fail_id_error);
					GlobalDefine.SetLogout(getApplicationContext());
					GlobalDefine.ClearSavedLoginData(LoginActivity.this);
					DismissProgressLayout();
				}
				else if (result.equals("pw_error") == true)
				{
					ShowToastMessage(R.string.toast_msg_login_fail_pw_error);
					GlobalDefine.SetLogout(getApplicationContext());
					GlobalDefine.ClearSavedLoginData(LoginActivity.this);
					DismissProgressLayout();
				}
				else if (result.equals("device_regist_count_over_error") == true)
				{

					// Too many devices: the server's list of registered devices fills a dialog.
					// Tapping one deletes that registration, and ResponseChangeDeviceRegist then
					// retries the login.
					JsonArray array = responseJson.getAsJsonObject("content").getAsJsonArray("device_regist_list");

					ArrayList<DeviceRegistData> list = new ArrayList<DeviceRegistData>();

					if (array != null && array.size() > 0)
					{
						for (int i = 0; i < array.size(); i++)
						{
							DeviceRegistData data = new DeviceRegistData(array.get(i).getAsJsonObject());
							list.add(data);
						}
					}

					String id;
                    String password = "";
					if( mLoginType.equals("ezok") == true )
					{
						id = mUserIDEditText.getText().toString();
						password = mPasswordEditText.getText().toString();
					}
					else
					{
						id = mSocialLoginID;
					}

					// Final copies captured by the dialog listener; the password stays empty for
					// social logins.
					final String _id = id;
					final String _password = password;
					final ListDialog listDialog = new ListDialog(this);
					listDialog.SetTitle(getString(R.string.dialog_title_change_device_regist));
					listDialog.SetMessage(getString(R.string.dialog_msg_change_device_regist));
					listDialog.SetPositiveButtonText(getString(R.string.dialog_btn_cancel));
					listDialog.SetListDialog(list, new ListDialog.OnListItemClickListener()
					{
						@Override
						public void OnListItemClick(int position)
						{
							listDialog.dismiss();

							ShowProgressLayout();

							// Sends an empty push token with the delete request. mLoginType is
							// read when the item is tapped, not when the dialog was built.
							RequestChangeDeviceRegist(mLoginType, _id, _password, "delete", listDialog.GetDeviceRegistData(position), "");
						}
					});
					// The positive button carries the cancel label and only dismisses the dialog.
					listDialog.SetOnListButtonClickListener(new ListDialog.OnListButtonClickListener()
					{
						@Override
						public void OnPositiveClick()
						{
							listDialog.dismiss();
						}
					});
					listDialog.show();

					// Progress is hidden while the dialog waits, and shown again when a device is
					// tapped.
					DismissProgressLayout();


				}
			}

			catch (Exception e)
			{
				e.printStackTrace();
				// Any error while reading the reply is handled like a failed login: generic toast,
				// logout and cleared saved data.
				ShowToastMessage(R.string.toast_msg_login_fail_unknown_error);
				GlobalDefine.SetLogout(getApplicationContext());
				GlobalDefine.ClearSavedLoginData(LoginActivity.this);
				DismissProgressLayout();
			}
		}
		else
		{
			ShowToastMessage(R.string.toast_msg_login_fail_unknown_error);
			GlobalDefine.SetLogout(getApplicationContext());
			GlobalDefine.ClearSavedLoginData(LoginActivity.this);
			DismissProgressLayout();
		}
	}

	/**
	 * After a successful delete, logs in again with the same credentials and an empty nickname.
	 * This can open the device dialog again if the server still reports too many devices. Any
	 * other result, a null reply or an exception shows the change-device error and hides progress.
	 */
	private void ResponseChangeDeviceRegist(JsonObject responseJson)
	{
		if( responseJson != null )
		{
			try
			{
				String result = responseJson.get("result").getAsString();

				if (result.equals("success") == true)
				{
					String id;
                    String password = "";

					if( mLoginType.equals("ezok") == true )
					{
						id = mUserIDEditText.getText().toString();
						password = mPasswordEditText.getText().toString();
					}
					else
					{
						id = mSocialLoginID;
					}

					RequestLogin(mLoginType, id, password, "");
				}
				else
				{
					ShowToastMessage(R.string.toast_msg_change_device_regist_fail_unknown_error);
					DismissProgressLayout();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				ShowToastMessage(R.string.toast_msg_change_device_regist_fail_unknown_error);
				DismissProgressLayout();
			}
		}
		else
		{
			ShowToastMessage(R.string.toast_msg_change_device_regist_fail_unknown_error);
			DismissProgressLayout();
		}
	}



	/**
	 * Receives Facebook login results. On success it fetches the user's id and name with a Graph
	 * "me" request before logging in to the server.
	 */
	public class FaceBookCallback implements FacebookCallback<LoginResult>
	{
		@Override
		public void onSuccess(final LoginResult loginResult)
		{
			Log.i(TAG, "facebook login - onSuccess()");

			// The request is kept in a field until its callback runs, then cleared at the end of
			// onCompleted.
			mFacebookGraphRequest = GraphRequest.newMeRequest(
					loginResult.getAccessToken(),
					new GraphRequest.GraphJSONObjectCallback()
					{
						@Override
						public void onCompleted(JSONObject object, GraphResponse response)
						{
							// A Graph error shows the generic toast. Progress has not been shown
							// on this path, so there is nothing to hide.
							if( response.getError() == null )
							{
								Log.i(TAG, "facebook login info :" + response.toString());
								String userid;

								try
								{
									ShowProgressLayout();

									mLoginType = "facebook";
									// getString throws JSONException when id or name is absent;
									// the exception is caught below.
									mSocialLoginID = object.getString("id");
									userid = mSocialLoginID;
									String displayName = object.getString("name");
									if( displayName == null || displayName.length() <= 0 )
									{
										displayName = "";
									}

									Log.i(TAG, "facebook - userid : " + userid + ", displayName : " + displayName );

									RequestLogin(mLoginType, mSocialLoginID, "", displayName);
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}


							}
							else
							{
								ShowToastMessage( getString(R.string.toast_msg_login_fail_unknown_error));
							}

							mFacebookGraphRequest = null;
						}
					});

			Bundle parameters = new Bundle();
			// Limits the "me" request to the listed fields; executeAsync later calls onCompleted
			// above.
			parameters.putString("fields", "id,name,email");

			mFacebookGraphRequest.setParameters(parameters);
			mFacebookGraphRequest.executeAsync();
		}

		@Override
		public void onCancel()
		{
			// A cancelled Facebook login only logs and shows no toast.
			Log.i(TAG, "facebook login - onCancel()");
		}

		@Override
		public void onError(FacebookException exception)
		{
			Log.i(TAG, "facebook login - onError(), " + exception.toString());
			ShowToastMessage( getString(R.string.toast_msg_login_fail_unknown_error));
		}
	}

	/**
	 * Handles the local "auto_login" broadcast. It writes the received ID into the ID field, which
	 * makes afterTextChanged re-check the login button. It stores the toast text for onResume
	 * instead of showing it right away.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if( intent.hasExtra("auto_login_id") == true )
			{
				String loginID = intent.getStringExtra("auto_login_id");
				mUserIDEditText.setText(loginID);
			}

			if( intent.hasExtra("auto_login_toast_message") == true )
			{
				mDelayToastMessage = intent.getStringExtra("auto_login_toast_message");
			}
		}
	};
}
