/*
 * Collects a numeric ID and submits it through the FindPasswordPhone call. The send button is
 * enabled only while the field holds text. A click hides the keyboard, shows the progress layout
 * and enqueues the request. ResponseFindPasswordPhone maps the result code to a toast and finishes
 * the screen only on success. The pending call is kept in a field so onDestroy can cancel it, and
 * its callbacks skip the handler once that field is cleared.
 */
package net.nordalor.karaoke.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.JsonObject;

import java.util.HashMap;

import net.ixnenex.KaraokeDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.activity.base.BaseActionBarActivity;
import net.nordalor.karaoke.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FindUserInfoActivity extends BaseActionBarActivity implements TextWatcher, View.OnClickListener {

    private final String TAG = net.nordalor.karaoke.ui.activity.FindUserInfoActivity.class.getSimpleName();

    private EditText mInputTitleEditText;
    private Button mSendButton;

    private Call<JsonObject> mRetrofitFindPasswordPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate()");

        Initialize(R.layout.activity_find_user_info, R.id.toolbar_find_user_info, R.string.activity_find_user_info_title);

        mInputTitleEditText = findViewById(R.id.edit_activity_find_user_info);
        mInputTitleEditText.addTextChangedListener(this);
        // Restricts the field to the number keyboard in code, matching the attribute named in the
        // trailing comment.
        mInputTitleEditText.setInputType(InputType.TYPE_CLASS_NUMBER);   // android:inputType="number"

        mSendButton = findViewById(R.id.btn_activity_find_user_info);
        mSendButton.setOnClickListener(FindUserInfoActivity.this);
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

        // Removes the text listener before dropping the field; afterTextChanged also checks the
        // field for null.
        if(mInputTitleEditText != null) {
            mInputTitleEditText.removeTextChangedListener(this);
            mInputTitleEditText = null;
        }

        if(mSendButton != null) {
            mSendButton.setOnClickListener(null);
            mSendButton = null;
        }

        // Cancels an unfinished request and clears the field, so its callback skips
        // ResponseFindPasswordPhone.
        if(mRetrofitFindPasswordPhone != null) {
            mRetrofitFindPasswordPhone.cancel();
            mRetrofitFindPasswordPhone = null;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        KaraokeDefine.GenerateDeviceUUID(FindUserInfoActivity.this);
    }

    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btn_activity_find_user_info){
            // Hides the keyboard before the progress layout covers the screen. The text is sent
            // exactly as entered, with no trimming.
            Utils.HideKeyboard(FindUserInfoActivity.this);

            ShowProgressLayout();
            RequestFindPasswordFromMobilePhone(mInputTitleEditText.getText().toString());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence cs, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable edit) {
        // Any non-empty text, even a single digit, enables the button, and clearing the field
        // disables it again.
        if(mInputTitleEditText != null && mInputTitleEditText.getText().toString().length() > 0) {
            mSendButton.setEnabled(true);
        }else{
            mSendButton.setEnabled(false);
        }
    }

    private void RequestFindPasswordFromMobilePhone(String id) {
        HashMap<String, String> param = new HashMap<>();
        // The request carries only the "id" key.
        param.put("id", id);

        mRetrofitFindPasswordPhone = RetrofitClient.GetClient(FindUserInfoActivity.this).create(RetrofitAPIService.class).FindPasswordPhone(param);
        mRetrofitFindPasswordPhone.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, final Response<JsonObject> response) {
                // The handler runs only while the field is set. An empty body or a failure reaches
                // it as null and shows the generic failure toast.
                if(mRetrofitFindPasswordPhone != null) {
                    if(response.body() != null) {
                        ResponseFindPasswordPhone(response.body());
                    }else{
                        ResponseFindPasswordPhone(null);
                    }
                }
                DismissProgressLayout();
                mRetrofitFindPasswordPhone = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, final Throwable t) {
                if(mRetrofitFindPasswordPhone != null && t != null) {
                    ResponseFindPasswordPhone(null);
                }
                DismissProgressLayout();
                mRetrofitFindPasswordPhone = null;
            }
        });
    }

    /**
     * "success" shows a toast and closes the screen. "id_error" and "send_message_error" each get
     * their own toast. Any other code, a missing "result" (caught as an exception) or a null
     * response gets the generic error toast and leaves the user on the screen to try again.
     */
    public void ResponseFindPasswordPhone(JsonObject response) {
        if (response != null) {
            try {
                String responseCode = response.get("result").getAsString();
                if (responseCode.equals("success")) {
                    ShowToastMessage(R.string.toast_msg_find_user_info_success);
                    finish();
                } else if(responseCode.equals("id_error")){
                    ShowToastMessage(R.string.toast_msg_find_user_info_fail_id_error);
                } else if(responseCode.equals("send_message_error")){
                    ShowToastMessage(R.string.toast_msg_find_user_info_fail_send_error);
                } else {
                    ShowToastMessage(R.string.toast_msg_find_user_info_fail_error);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ShowToastMessage(R.string.toast_msg_find_user_info_fail_error);
            }
        } else {
            ShowToastMessage(R.string.toast_msg_find_user_info_fail_error);
        }
    }
}
