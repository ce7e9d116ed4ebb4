/*
 * Collects a user ID and a twice-typed password, then registers the account with the server
 * through Retrofit. The activity is the one TextWatcher for all three fields, so afterTextChanged
 * recomputes the Join button after every edit. An ID counts only once it sits in
 * mCheckedReduplicationID, set from the activated_mobile_phone extra or by a successful
 * duplicate-ID check, and any later edit of the ID text clears it. Both network calls are kept in
 * fields so onDestroy can cancel them and their callbacks can tell they were dropped.
 */
package net.nordalor.karaoke.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;

import java.util.HashMap;

import net.ixnenex.KaraokeDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.activity.base.BaseActionBarActivity;
import net.nordalor.karaoke.ui.view.CustomPasswordEditText;
import net.nordalor.karaoke.util.EmojiDefine;
import net.nordalor.karaoke.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class JoinActivity extends BaseActionBarActivity implements View.OnClickListener, TextWatcher
{
	private final String			TAG							= "JoinActivity";

	private TextView				mUserIDTitleTextView;
	private EditText				mUserIDEditText;
	private Button					mReduplicationIDButton;
	private CustomPasswordEditText	mPasswordEditText;
	private CustomPasswordEditText	mPasswordAgainEditText;
	private Button					mJoinButton;

	/**
	 * Pending registration call, or null. Callbacks handle a reply only while this is set, so
	 * nulling it in onDestroy makes late replies skip ResponseJoin.
	 */
	private Call<JsonObject>		mRetrofitJoin;
	private Call<JsonObject>		mRetrofitCheckReduplicationID;
	/**
	 * ID sent with the pending duplicate check; promoted to mCheckedReduplicationID only on an
	 * available reply and reset to empty on every other outcome.
	 */
	private String					mRequstCheckData;
	/**
	 * ID that Join may send; empty means none is checked, and it is null only after onDestroy,
	 * which is why readers guard against null.
	 */
	private String					mCheckedReduplicationID;

	private int						mPasswordMinLength;
	private int						mPasswordMaxLength;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		android.util.Log.i(TAG, "onCreate()");
		Initialize(R.layout.activity_join, R.id.toolbar_activity_join, R.string.activity_join_title);

        Intent intent = getIntent();

		mPasswordMinLength = this.getResources().getInteger(R.integer.password_min_length);
		mPasswordMaxLength = this.getResources().getInteger(R.integer.password_max_length);

		mUserIDTitleTextView = findViewById(R.id.text_activity_join_id_title);

		mUserIDEditText = findViewById(R.id.edit_activity_join_reduplication_id);
		mUserIDEditText.addTextChangedListener(this);

		mReduplicationIDButton = findViewById(R.id.btn_activity_join_reduplication_id);
		mReduplicationIDButton.setEnabled(false);
		mReduplicationIDButton.setOnClickListener(this);

		mPasswordEditText = findViewById(R.id.edit_activity_join_password);
		mPasswordEditText.addTextChangedListener(this);
		// The hint format takes the minimum and then the maximum length; the LengthFilters below
		// cap both password fields at that maximum.
		mPasswordEditText.setHint(String.format(getString(R.string.activity_join_edit_password_hint), mPasswordMinLength, mPasswordMaxLength));

		InputFilter[] filtersPassword = new InputFilter[1];
		filtersPassword[0] = new InputFilter.LengthFilter(mPasswordMaxLength);
		mPasswordEditText.setFilters(filtersPassword);

		mPasswordAgainEditText = findViewById(R.id.edit_activity_join_password_again);
		mPasswordAgainEditText.addTextChangedListener(this);

		InputFilter[] filtersPasswordAgain = new InputFilter[1];
		filtersPasswordAgain[0] = new InputFilter.LengthFilter(mPasswordMaxLength);
		mPasswordAgainEditText.setFilters(filtersPasswordAgain);

		mJoinButton = findViewById(R.id.btn_activity_join_join);
        mJoinButton.setEnabled(false);
		mJoinButton.setOnClickListener(this);

        mCheckedReduplicationID = "";

		// The watcher is already attached, so setText below runs afterTextChanged, which resets
		// the checked ID because it does not match yet; assigning the number after setText keeps
		// it marked as checked. All views are found before this, so that callback can read them.
		if(intent.hasExtra("activated_mobile_phone") == true)
        {
            String mobilePhoneNumber = intent.getStringExtra("activated_mobile_phone");

            mUserIDEditText.setText(mobilePhoneNumber);
            mUserIDEditText.setEnabled(false);

            mCheckedReduplicationID = mobilePhoneNumber;
        }

        // These run with or without the extra: the ID label names a mobile phone number and the
        // duplicate-check button is hidden.
        mUserIDTitleTextView.setText(getText(R.string.activity_join_id_mobile_phone));
        mUserIDEditText.setHint("");
        mReduplicationIDButton.setVisibility(View.GONE);
	}

	@Override
	protected void onResume()
	{
		android.util.Log.i(TAG, "onResume()");
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		android.util.Log.i(TAG, "onPause()");
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		android.util.Log.i(TAG, "onDestroy()");
		super.onDestroy();

		if(mUserIDEditText != null)
		{
			mUserIDEditText.removeTextChangedListener(this);
			mUserIDEditText = null;
		}

		if(mReduplicationIDButton != null)
		{
			mReduplicationIDButton.setOnClickListener(null);
			mReduplicationIDButton = null;
		}

		if(mPasswordEditText != null)
		{
			mPasswordEditText.removeTextChangedListener(this);
			mPasswordEditText = null;
		}

		if(mPasswordAgainEditText != null)
		{
			mPasswordAgainEditText.removeTextChangedListener(this);
			mPasswordAgainEditText = null;
		}

		if(mJoinButton != null)
		{
			mJoinButton.setOnClickListener(null);
			mJoinButton = null;
		}

		// Retrofit reports a cancelled call through onFailure; because the field is nulled right
		// after, that callback skips the response handler and only dismisses the progress layout.
		if(mRetrofitJoin != null)
		{
			mRetrofitJoin.cancel();
			mRetrofitJoin = null;
		}

		if(mRetrofitCheckReduplicationID != null)
		{
			mRetrofitCheckReduplicationID.cancel();
			mRetrofitCheckReduplicationID = null;
		}

		// A null here makes afterTextChanged and ChangeJoinButtonStatus skip the checked-ID
		// comparison.
		mCheckedReduplicationID = null;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		KaraokeDefine.GenerateDeviceUUID(this);
	}

	@Override
	public void onClick(View v)
	{
		String userID;
		String password;
		String passwordAgain;

		Utils.HideKeyboard(JoinActivity.this);

		switch(v.getId())
		{
			case R.id.btn_activity_join_reduplication_id:
				userID = mUserIDEditText.getText().toString();
				if(EmojiDefine.IsStringContainsEmoji(userID) == false)
				{
					ShowProgressLayout();

					// Remembered so ResponseCheckReduplicationID can promote the ID that was sent.
					mRequstCheckData = userID;
					RequestCheckReduplicationID(userID);
				}
				else
				{
					ShowToastMessage(R.string.toast_msg_not_use_emoji);
				}
				break;
			case R.id.btn_activity_join_join:
				password = mPasswordEditText.getText().toString();
				// Both passwords must be emoji-free before they are compared; either failing shows
				// the same toast.
				if(EmojiDefine.IsStringContainsEmoji(password) == false)
				{
					passwordAgain = mPasswordAgainEditText.getText().toString();
					if(EmojiDefine.IsStringContainsEmoji(passwordAgain) == false)
					{
						ShowProgressLayout();

						if(password.equals(passwordAgain) == true)
						{
							RequestJoin();
						}
						else
						{
							ShowToastMessage(R.string.toast_msg_join_fail_different_password);
						}
					}
					else
					{
						ShowToastMessage(R.string.toast_msg_not_use_emoji);
					}
				}
				else
				{
					ShowToastMessage(R.string.toast_msg_not_use_emoji);
				}
				break;
		}
	}

	/**
	 * The id parameter is mCheckedReduplicationID rather than the field text, and recommender_id
	 * is added only when the launching intent carries it. Every reply or failure ends by
	 * dismissing the progress layout and clearing the field.
	 */
	private void RequestJoin()
	{
		HashMap<String, String> parameter = new HashMap<String, String>();
		parameter.put("id", mCheckedReduplicationID);
		parameter.put("pw", mPasswordEditText.getText().toString());
		parameter.put("account_type", "ezok");
		if(getIntent().hasExtra("recommender_id") == true)
			parameter.put("recommender_id", getIntent().getStringExtra("recommender_id"));
		
		RetrofitAPIService retrofitAPIService = RetrofitClient.GetClient(this).create(RetrofitAPIService.class);
		mRetrofitJoin = retrofitAPIService.Join(parameter);
		mRetrofitJoin.enqueue(new Callback<JsonObject>()
		{
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response)
			{
				if(mRetrofitJoin != null)
				{
					// Retrofit gives a null body for non-2xx replies, which ResponseJoin reports
					// as an unknown error.
					JsonObject resultData = response.body();
					if(resultData != null)
					{
						ResponseJoin(response.body());
					}
					else
					{
						ResponseJoin(null);
					}
				}

				DismissProgressLayout();
				mRetrofitJoin = null;
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable error)
			{
				if((mRetrofitJoin != null) && (error != null))
				{
					ResponseJoin(null);
				}

				DismissProgressLayout();
				mRetrofitJoin = null;
			}
		});
	}

	/**
	 * Same pattern as RequestJoin for the duplicate-ID lookup: the reply reaches
	 * ResponseCheckReduplicationID only while the call field is still set.
	 */
	private void RequestCheckReduplicationID(String userID)
	{
		RetrofitAPIService retrofitAPIService = RetrofitClient.GetClient(this).create(RetrofitAPIService.class);
		mRetrofitCheckReduplicationID = retrofitAPIService.CheckReduplicationId(userID);
		mRetrofitCheckReduplicationID.enqueue(new Callback<JsonObject>()
		{
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response)
			{
				if(mRetrofitCheckReduplicationID != null)
				{
					JsonObject resultData = response.body();
					if(resultData != null)
					{
						ResponseCheckReduplicationID(response.body());
					}
					else
					{
						ResponseCheckReduplicationID(null);
					}
				}

				DismissProgressLayout();
				mRetrofitCheckReduplicationID = null;
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable error)
			{
				if((mRetrofitCheckReduplicationID != null) && (error != null))
				{
					ResponseCheckReduplicationID(null);
				}

				DismissProgressLayout();
				mRetrofitCheckReduplicationID = null;
			}
		});
	}

	/**
	 * Maps the result string: success, id_error for a taken ID, anything else or a null body for
	 * an unknown error. A missing result key makes get return null, so the exception is caught and
	 * only its stack trace is printed, with no toast.
	 */
	public void ResponseJoin(JsonObject resultData)
	{
		String result = "";

		if(resultData != null)
		{
			try
			{
				result = resultData.get("result").getAsString();

				if(result.equals("success") == true)
				{
					ShowToastMessage(getString(R.string.toast_msg_join_success));

					// The auto_login broadcast carries the ID field text and the success message,
					// sent through LocalBroadcastManager to receivers in this app, and the screen
					// then finishes.
					Intent intent = new Intent("auto_login");
					intent.putExtra("auto_login_id", mUserIDEditText.getText().toString());
					intent.putExtra("auto_login_toast_message", getString(R.string.toast_msg_join_success));
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

					finish();
				}
				else
				{
					if(result.equals("id_error") == true)
					{
						ShowToastMessage(R.string.toast_msg_join_duplicate_id);
					}
					else
					{
						ShowToastMessage(R.string.toast_msg_join_fail_unknown_error);
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			ShowToastMessage(R.string.toast_msg_join_fail_unknown_error);
		}
	}

	/**
	 * A reduplication value of y means the ID is taken. Only the other branch sets
	 * mCheckedReduplicationID and recomputes Join; every path, including a null body or a parse
	 * exception, empties mRequstCheckData.
	 */
	public void ResponseCheckReduplicationID(JsonObject resultData)
	{
		String result = "";
		String reduplication = "";

		if(resultData != null)
		{
			try
			{
				result = resultData.get("result").getAsString();

				if(result.equals("success") == true)
				{
					reduplication = resultData.get("reduplication").getAsString();

					if(reduplication.equals("y") == true)
					{
						ShowToastMessage(R.string.toast_msg_join_duplicate_id);
						mRequstCheckData = "";
					}
					else
					{
						ShowToastMessage(R.string.toast_msg_join_available_id);
						mCheckedReduplicationID = mRequstCheckData;
						mRequstCheckData = "";
						ChangeJoinButtonStatus();
					}
				}
				else
				{
					mRequstCheckData = "";
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				mRequstCheckData = "";
			}
		}
		else
		{
			mRequstCheckData = "";
		}
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int arg1, int arg2, int arg3)
	{
	}

	@Override
	public void onTextChanged(CharSequence charSequence, int arg1, int arg2, int arg3)
	{
	}

	@Override
	public void afterTextChanged(Editable editable)
	{
		if((mUserIDEditText != null) && (mUserIDEditText.getText().toString().length() > 0))
		{
			mReduplicationIDButton.setEnabled(true);
		}
		else
		{
			mReduplicationIDButton.setEnabled(false);
		}

		// An edit that makes the ID text differ from the checked ID drops the check: after
		// checking abc, typing abcd empties it and Join turns off until a new check succeeds.
		if(mCheckedReduplicationID != null)
		{
			if(mCheckedReduplicationID.equals(mUserIDEditText.getText().toString()) == false)
			{
				mCheckedReduplicationID = "";
			}
		}

		ChangeJoinButtonStatus();
	}

	/**
	 * Enables Join only when a checked ID exists, both passwords reach mPasswordMinLength and they
	 * match. With a minimum of 6, abc123 twice enables it; abc12 twice, or abc123 with abc124,
	 * does not.
	 */
	private void ChangeJoinButtonStatus()
	{
		boolean isJoinAble = false;

		if((mCheckedReduplicationID != null) && (mCheckedReduplicationID.length() > 0) && (mPasswordEditText.getText().toString().length() >= mPasswordMinLength) && (mPasswordAgainEditText.getText().toString().length() >= mPasswordMinLength))
		{
			if(mPasswordEditText.getText().toString().equals(mPasswordAgainEditText.getText().toString()) == true)
			{
				isJoinAble = true;
			}
		}

		if(isJoinAble)
		{
			mJoinButton.setEnabled(true);
		}
		else
		{
			mJoinButton.setEnabled(false);
		}
	}
}
