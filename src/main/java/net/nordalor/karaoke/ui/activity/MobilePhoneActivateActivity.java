/*
 * Drives phone-number verification before sign-up: the number field and its button trigger a
 * duplicate-ID check, then a request for a join code, then a check of the code the user types. The
 * server calls run one after another, each started from the previous one's response handler. A
 * success response for the code request starts a one-second Handler countdown in mRemainTime,
 * which also gates the code button. A confirmed code opens JoinActivity, while a number the server
 * already knows is broadcast as "auto_login" and the screen closes.
 */
package net.nordalor.karaoke.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;

import net.ixnenex.KaraokeDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.activity.base.BaseActionBarActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MobilePhoneActivateActivity extends BaseActionBarActivity implements TextWatcher, View.OnClickListener
{
    private final String TAG = "MPActivateActivity";
    private final boolean TEST = false;

    /**
     * Lower bound, in seconds, for the code countdown; a shorter server "remain_time" is raised to
     * this value.
     */
    private final int ACTIVATE_REMAIN_TIME = 60;
    /**
     * Drives the code field's hint, its length filter, the enable check in afterTextChanged and
     * the progress message, so changing it changes all four.
     */
    private final int ACTIVATE_CODE_LENGTH = 4;
    private final int MSG_CHECK_ACTIVATE_REMAIN_TIME = 100;

    private EditText mInputNumberEditText;
    private Button mSendInputNumberButton;

    private RelativeLayout mActivateCodeLayout;
    private EditText mActivateCodeEditText;
    private Button mSendActivateCodeButton;
    private TextView mActivateRemainTimeTextView;

    /**
     * Copied from the number field only when a code is successfully requested, so edits to the
     * field afterwards do not change the number sent with the code or passed to JoinActivity.
     */
    private String mRequestPhoneNumber;
    private String mRecommenderID;

    /**
     * Seconds left to enter the code; it starts at 0, which keeps the code button disabled until
     * SendInputNumberSuccess sets it.
     */
    private int mRemainTime;

    private Call<JsonObject> mRetrofitGenerateJoinCode;
    /**
     * Holds either the duplicate-ID call or the code-check call, whichever was started last, so
     * onDestroy's cancel covers both.
     */
    private Call<JsonObject> mRetrofitCheckJoinCode;

    /**
     * Built on the thread that creates the activity, so ticks run where views may be touched.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch(msg.what){
                case MSG_CHECK_ACTIVATE_REMAIN_TIME:
                    // Each tick removes one second; with 60 seconds the text shows 0:59 after the
                    // first tick and the overtime text after the sixtieth.
                    mRemainTime--;

                    if(mRemainTime > 0){
                        SetActivateRemainTime();
                        // Reschedules itself only while time remains, so the chain stops by itself
                        // at zero.
                        mHandler.sendEmptyMessageDelayed(MSG_CHECK_ACTIVATE_REMAIN_TIME, 1000);
                    }
                    else{
                        mActivateRemainTimeTextView.setText(getString(R.string.activity_mobile_phone_activate_input_activate_code_over_time));
                        // afterTextChanged also refuses to enable the button once mRemainTime is
                        // 0, so later typing cannot bring it back.
                        mSendActivateCodeButton.setEnabled(false);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate()");

        Initialize(R.layout.activity_mobile_phone_activate, R.id.toolbar_mobile_phone_activate, R.string.activity_mobile_phone_activate_title);

        Intent intent = getIntent();

        // An absent extra leaves the ID null, which SendActivateCodeSuccess treats like an empty
        // one and does not forward.
        if(intent.hasExtra("recommender_id")) {
            mRecommenderID = intent.getStringExtra("recommender_id");
        }
        else {
            mRecommenderID = null;
        }

        mInputNumberEditText = findViewById(R.id.edit_activity_mobile_phone_activate_input_phone_number);
        // The same watcher is shared by both fields, and any edit re-checks both buttons.
        mInputNumberEditText.addTextChangedListener(this);

        mSendInputNumberButton = findViewById(R.id.btn_activity_mobile_phone_activate_send_input_phone_number);
        mSendInputNumberButton.setOnClickListener(this);
        mSendInputNumberButton.setEnabled(false);

        mActivateCodeLayout = findViewById(R.id.layout_activity_mobile_phone_activate_input_activate_code_main);

        mActivateCodeLayout = findViewById(R.id.layout_activity_mobile_phone_activate_input_activate_code_main);
        mActivateRemainTimeTextView = findViewById(R.id.text_activity_mobile_phone_activate_input_activate_code_reamin_time);

        mActivateCodeEditText = findViewById(R.id.edit_activity_mobile_phone_activate_input_activate_code);
        mActivateCodeEditText.addTextChangedListener(this);
        mActivateCodeEditText.setHint(String.format(getString(R.string.activity_mobile_phone_activate_input_activate_code_hint), ACTIVATE_CODE_LENGTH));

        // Caps typed or pasted code at ACTIVATE_CODE_LENGTH characters, so the enable check's ">="
        // becomes an exact-length match.
        InputFilter[] arrFilters = new InputFilter[1];
        arrFilters[0] = new InputFilter.LengthFilter(ACTIVATE_CODE_LENGTH);
        mActivateCodeEditText.setFilters(arrFilters);

        mSendActivateCodeButton = findViewById(R.id.btn_activity_mobile_phone_activate_send_input_activate_code);
        mSendActivateCodeButton.setOnClickListener(this);
        mSendActivateCodeButton.setEnabled(false);

        // The code section stays hidden until a code has been sent, so INVISIBLE keeps its space
        // in the layout.
        mActivateCodeLayout.setVisibility(View.INVISIBLE);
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

        // After the base teardown, listeners are detached, pending calls cancelled and views
        // released.
        super.onDestroy();

        if(mInputNumberEditText != null)
        {
            mInputNumberEditText.removeTextChangedListener(this);
            mInputNumberEditText = null;
        }

        if(mSendInputNumberButton != null)
        {
            mSendInputNumberButton.setOnClickListener(null);
            mSendInputNumberButton = null;
        }

        if(mActivateCodeLayout != null)
        {
            mActivateCodeLayout = null;
        }

        if(mActivateRemainTimeTextView != null)
        {
            mActivateRemainTimeTextView = null;
        }

        if(mActivateCodeEditText != null)
        {
            mActivateCodeEditText.removeTextChangedListener(this);
            mActivateCodeEditText = null;
        }

        if(mSendActivateCodeButton != null)
        {
            mSendActivateCodeButton.setOnClickListener(null);
            mSendActivateCodeButton = null;
        }

        // Nulling the call fields makes any callback that still arrives skip its response handler,
        // since each handler first checks its field.
        if(mRetrofitGenerateJoinCode != null)
        {
            mRetrofitGenerateJoinCode.cancel();
            mRetrofitGenerateJoinCode = null;
        }

        if(mRetrofitCheckJoinCode != null)
        {
            mRetrofitCheckJoinCode.cancel();
            mRetrofitCheckJoinCode = null;
        }

        // Stops the countdown; a tick after this point would otherwise reach the nulled
        // remaining-time view.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after the base class restores state, whenever the activity is rebuilt from saved
        // state.
        KaraokeDefine.GenerateDeviceUUID(this);
    }

    //Click Event
    @Override
    public void onClick(View view)
    {
        switch (view.getId()){
            // Code submission shows the progress layout without a message; the matching response
            // handler dismisses it.
            case R.id.btn_activity_mobile_phone_activate_send_input_activate_code:
                InputMethodManager activateCodeImm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                activateCodeImm.hideSoftInputFromWindow(mSendActivateCodeButton.getWindowToken(),0);

                ShowProgressLayout();
                RequestActivateCode(mActivateCodeEditText.getText().toString());
                break;
            // The progress message stays up through both the duplicate check and the code request;
            // only the last response handler in that chain dismisses it.
            case R.id.btn_activity_mobile_phone_activate_send_input_phone_number:
                InputMethodManager phoneNumberImm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                phoneNumberImm.hideSoftInputFromWindow(mSendInputNumberButton.getWindowToken(),0);

                ShowProgressLayout();
                ShowProgressMessage();
                SetProgressMessage(String.format(getString(R.string.activity_mobile_phone_activate_progress_message), ACTIVATE_CODE_LENGTH));
                // Sign-up starts with the duplicate check, not the code request;
                // RequestSendInputNumber runs only if the check allows it.
                RequestCheckReduplicationID(mInputNumberEditText.getText().toString());
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
    @Override
    public void afterTextChanged(Editable s)
    {
        // Any non-empty number enables sending; the format is not checked here.
        if(mInputNumberEditText != null && mInputNumberEditText.getText().toString().length() > 0)
            mSendInputNumberButton.setEnabled(true);
        else
            mSendInputNumberButton.setEnabled(false);

        // Requires a full-length code and a running countdown, e.g. "123" keeps it off, "1234" at
        // 45 seconds left turns it on.
        if(mActivateCodeEditText != null && mActivateCodeEditText.getText().toString().length() >= ACTIVATE_CODE_LENGTH && mRemainTime > 0)
            mSendActivateCodeButton.setEnabled(true);
        else
            mSendActivateCodeButton.setEnabled(false);
    }

    //
    // retrofit2 request, response
    //
    private void RequestSendInputNumber(String phoneNumber)
    {
        // The number is sent under the key "id".
        HashMap<String, String> hash = new HashMap<String, String>();
        hash.put("id", phoneNumber);

        // Unlike the other requests, this one builds its client through the two-argument GetClient
        // overload.
        mRetrofitGenerateJoinCode = RetrofitClient.GetClient(this, 24).create(RetrofitAPIService.class).GenerateJoinCode(hash);
        mRetrofitGenerateJoinCode.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response)
            {
                // A null field means onDestroy already released the call, so the result is
                // ignored.
                if(mRetrofitGenerateJoinCode != null)
                {
                    //response OK
                    if(response.body() != null)
                        ResponseSendActivateCodeToMobilePhone(response.body());
                    else
                        ResponseSendActivateCodeToMobilePhone(null);
                }
                mRetrofitGenerateJoinCode = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t)
            {
                // Any transport failure is reported to the handler as a null result, which shows
                // the failure toast.
                if(mRetrofitGenerateJoinCode != null && t != null)
                {
                    ResponseSendActivateCodeToMobilePhone(null);
                }
                mRetrofitGenerateJoinCode = null;
            }
        });
    }

    private void RequestActivateCode(String activateCode)
    {
        HashMap<String, String> hash = new HashMap<String, String>();
        // Pairs the code with the number saved when the code was requested, not with the current
        // field text.
        hash.put("phonenumber", mRequestPhoneNumber);
        hash.put("code", activateCode);

        mRetrofitCheckJoinCode = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).CheckJoinCode(hash);
        mRetrofitCheckJoinCode.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response)
            {
                if(mRetrofitCheckJoinCode != null)
                {
                    //response OK
                    if(response.body() != null)
                        ResponseActivation(response.body());
                    else
                        ResponseActivation(null);
                }
                mRetrofitCheckJoinCode = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t)
            {
                if(mRetrofitCheckJoinCode != null && t != null)
                {
                    ResponseActivation(null);
                }
                mRetrofitCheckJoinCode = null;
            }
        });
    }

    private void RequestCheckReduplicationID(String phoneNumber)
    {
        // The number goes to CheckReduplicationId as a bare string rather than in a map.
        mRetrofitCheckJoinCode = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).CheckReduplicationId(phoneNumber);
        mRetrofitCheckJoinCode.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response)
            {
                if(mRetrofitCheckJoinCode != null)
                {
                    //response OK
                    if(response.body() != null)
                        ResponseCheckReduplicationID(response.body());
                    else
                        ResponseCheckReduplicationID(null);
                }
                mRetrofitCheckJoinCode = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t)
            {
                if(mRetrofitCheckJoinCode != null && t != null)
                {
                    ResponseCheckReduplicationID(null);
                }
                mRetrofitCheckJoinCode = null;
            }
        });
    }

    private void ResponseSendActivateCodeToMobilePhone(JsonObject result)
    {
        JsonElement element;

        if(result != null)
        {
            try{
                // A missing "result" or "remain_time" key makes get return null, and the call on
                // it throws; the catch turns that into the failure toast.
                element = result.get("result");
                if(element.getAsString().equals("success")){
                    //인증 번호 전송 성공
                    int remainedTime = result.get("remain_time").getAsInt();
                    ShowToastMessage(R.string.toast_msg_send_phone_number_success);
                    // The progress layout is dismissed before the countdown starts and the code
                    // section appears.
                    DismissProgressLayout();
                    SendInputNumberSuccess(remainedTime);
                }else {
                    //인증 번호 전송 실패
                    ShowToastMessage(R.string.toast_msg_send_phone_number_fail);
                    DismissProgressLayout();
                }
            }catch (Exception e){
                e.printStackTrace();
                ShowToastMessage(R.string.toast_msg_send_phone_number_fail);
                DismissProgressLayout();
            }
        }
        else
        {
            ShowToastMessage(R.string.toast_msg_send_phone_number_fail);
            DismissProgressLayout();
        }
    }

    private void ResponseActivation(JsonObject result)
    {
        JsonElement element;

        if(result != null)
        {
            try{
                // Each known error string gets its own toast; any other value, or a reply that
                // cannot be read, falls back to the generic failure toast.
                element = result.get("result");
                String resultCheck = element.getAsString();

                if(resultCheck.equals("success"))
                {
                    //인증 번호 전송 성공
                    ShowToastMessage(R.string.toast_msg_send_activate_code_success);
                    DismissProgressLayout();
                    // Called only after the progress layout is dismissed; it finishes this screen
                    // and opens the next one.
                    SendActivateCodeSuccess();
                }
                else if(resultCheck.equals("send_message_error"))
                {
                    ShowToastMessage(R.string.toast_msg_send_activate_code_fail_not_generate_code_error_error);
                    DismissProgressLayout();
                }
                else if(resultCheck.equals("not_generate_code_error"))
                {
                    ShowToastMessage(R.string.toast_msg_send_activate_code_fail_wrong_code_error);
                    DismissProgressLayout();
                }
                else if(resultCheck.equals("wrong_code_error"))
                {
                    ShowToastMessage(R.string.toast_msg_send_activate_code_fail_timeout_error);
                    DismissProgressLayout();
                }
                else{
                    //인증 번호 전송 실패
                    ShowToastMessage(R.string.toast_msg_send_activate_code_fail);
                    DismissProgressLayout();
                }
            }catch (Exception e){
                e.printStackTrace();
                ShowToastMessage(R.string.toast_msg_send_activate_code_fail);
                DismissProgressLayout();
            }
        }
        else
        {
            ShowToastMessage(R.string.toast_msg_send_activate_code_fail);
            DismissProgressLayout();
        }
    }

    public void ResponseCheckReduplicationID(JsonObject result)
    {
        JsonElement element;

        if(result != null)
        {
            try{
                element = result.get("result");
                String resultCheck = element.getAsString();

                if(resultCheck.equals("success"))
                {
                    //아이디 중복 체크 성공
                    if(result.has("reduplication"))
                    {
                        String reduplication = result.get("reduplication").getAsString();
                        if(reduplication != null && reduplication.length() > 0)
                        {
                            // Only "y", in any case, counts as a duplicate; any other non-empty
                            // value lets sign-up continue.
                            if(reduplication.toLowerCase().equals("y"))
                            {
                                //중복된 아이디, 자동로그인 시킨다.
                                Intent in = new Intent("auto_login");
                                in.putExtra("auto_login_id", mInputNumberEditText.getText().toString());
                                in.putExtra("auto_login_toast_message", getString(R.string.toast_msg_send_phone_number_fail_duplicate_id));

                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(in);
                                finish();
                            }
                            else
                            {
                                //중복 아이디 아님, 가입진행
                                RequestSendInputNumber(mInputNumberEditText.getText().toString());
                            }
                        }
                        else
                        {
                            // An empty "reduplication" value is handled like a missing one, as a
                            // bad server reply.
                            ShowToastMessage(R.string.dialog_msg_not_response_from_server);
                            DismissProgressLayout();
                        }
                    }
                    else
                    {
                        //reduplication 파라미터 없음.
                        ShowToastMessage(R.string.dialog_msg_not_response_from_server);
                        DismissProgressLayout();
                    }
                }
                else
                {
                    //아이디 중복 체크 실패
                    ShowToastMessage(R.string.dialog_msg_not_response_from_server);
                    DismissProgressLayout();
                }
            }catch (Exception e){
                e.printStackTrace();
                ShowToastMessage(R.string.dialog_msg_not_response_from_server);
                DismissProgressLayout();
            }
        }
        else
        {
            ShowToastMessage(R.string.dialog_msg_not_response_from_server);
            DismissProgressLayout();
        }
    }

    //
    //util
    //
    private void SetActivateRemainTime()
    {
        // Formats seconds as m:ss, e.g. 75 gives "1:15" and 65 gives min 1, sec 5, shown as
        // "1:05".
        int min = mRemainTime / 60;
        int sec = mRemainTime % 60;

        String time = "";
        time += min + ":";
        // Pads single-digit seconds so 5 shows as "05".
        if(sec < 10)
            time += "0";
        time += sec;

        mActivateRemainTimeTextView.setText(String.format(getString(R.string.activity_mobile_phone_activate_input_activate_code_remian_time), time));
    }

    private void SendInputNumberSuccess(int reaminTime)
    {
        mRequestPhoneNumber = mInputNumberEditText.getText().toString();

        // The server's time is used only if it exceeds the 60-second floor: 180 stays 180, 30
        // becomes 60.
        if(reaminTime > ACTIVATE_REMAIN_TIME)
            mRemainTime = reaminTime;
        else
            mRemainTime = ACTIVATE_REMAIN_TIME;

        // Shows the starting time at once, since the first tick comes a second later.
        SetActivateRemainTime();

        if(mHandler.hasMessages(MSG_CHECK_ACTIVATE_REMAIN_TIME)){
            // A repeat request restarts the countdown instead of adding a second chain that would
            // count down twice as fast.
            mHandler.removeMessages(MSG_CHECK_ACTIVATE_REMAIN_TIME);
        }
        mHandler.sendEmptyMessageDelayed(MSG_CHECK_ACTIVATE_REMAIN_TIME, 1000);

        // Clears a code typed for an earlier request; the resulting text change re-runs the button
        // checks.
        mActivateCodeEditText.setText("");
        mActivateCodeLayout.setVisibility(View.VISIBLE);
        mActivateCodeEditText.requestFocus();

        // Later presses of the same button request a new code, so its label changes to the retry
        // text.
        mSendInputNumberButton.setText(getString(R.string.activity_mobile_phone_activate_send_phone_number_retry));
    }

    private void SendActivateCodeSuccess()
    {
        // This screen closes before JoinActivity starts, so going back from sign-up skips it.
        finishWithOutAnimation();

        Intent intent = new Intent(this, JoinActivity.class);
        intent.putExtra("activated_mobile_phone", mRequestPhoneNumber);

        // An empty recommender ID is treated like none and left out of the intent.
        if(mRecommenderID != null && mRecommenderID.length() > 0)
            intent.putExtra("recommender_id", mRecommenderID);

        startActivity(intent);
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
    }
}
