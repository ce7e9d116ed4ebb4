/*
 * Lets a logged-in user delete their account after typing a reason. The request button stays
 * disabled until the reason is non-empty, and afterTextChanged re-evaluates this on each edit. A
 * click shows the progress layout and sends the stored id, password, account type and reason
 * through Retrofit. The asynchronous reply goes to ResponseWithdrawal: on success it logs out,
 * clears saved login data and finishes with RESULT_OK; otherwise it shows a failure toast and
 * hides the progress. mRetrofitWithDrawal holds the pending call, which onDestroy cancels.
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
import android.widget.Toast;

import com.google.gson.JsonObject;

import java.util.HashMap;

import net.ixnenex.KaraokeDefine;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.activity.base.BaseActionBarActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 회원탈퇴 화면
 */
public class WithdrawalActivity extends BaseActionBarActivity implements TextWatcher, View.OnClickListener{

    private final String TAG = "WithdrawalActivity";

    private Call<JsonObject> mRetrofitWithDrawal;
    private Button mWithdrawalButton;
    private EditText mWithdrawalCommentEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");

        Initialize(R.layout.activity_withdrawal, R.id.toolbar_activity_withdrawal, R.string.activity_withdrawal_title);

        { // 탈퇴 사유를 입력받는다.
            mWithdrawalCommentEditText = findViewById(R.id.edit_activity_withdrawal_comment);
            mWithdrawalCommentEditText.addTextChangedListener(this);
        }

        { // 탈퇴 요청 버튼이다.
            mWithdrawalButton = findViewById(R.id.btn_activity_withdrawal_withdrawal);
            // Stays disabled until afterTextChanged sees at least one character.
            mWithdrawalButton.setEnabled(false);
            mWithdrawalButton.setOnClickListener(this);
        }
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

        if(mWithdrawalCommentEditText != null){
            mWithdrawalCommentEditText.removeTextChangedListener(this);
            mWithdrawalCommentEditText = null;
        }

        if(mWithdrawalButton != null){
            mWithdrawalButton.setOnClickListener(null);
            mWithdrawalButton = null;
        }

        if(mRetrofitWithDrawal != null){
            // Cancelling and nulling the field means the callbacks, which check it, skip
            // ResponseWithdrawal once the activity is destroyed.
            mRetrofitWithDrawal.cancel();
            mRetrofitWithDrawal = null;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Regenerates the device UUID whenever the activity is recreated from saved state.
        KaraokeDefine.GenerateDeviceUUID(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the slide animation on every exit, including the finish after a successful
        // withdrawal.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btn_activity_withdrawal_withdrawal){ // 탈퇴 요청버튼이 클릭되었다
            // The progress layout stays up until ResponseWithdrawal either finishes the activity
            // or dismisses it on failure.
            ShowProgressLayout();
            RequestWithdrawal(); // 탈퇴 요청에 성공했다면, 로그아웃시키고, 탈퇴성공 Toast 메시지를 출력한후, Activity를 종료한다.
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable editable) {
        // Any character counts, including spaces: " " has length 1 and enables the button.
        if(mWithdrawalCommentEditText.getText().toString().length() > 0){ // 입력한 문자열 길이가 1이상 있다면, 입력버튼을 활성화 시킨다.
            mWithdrawalButton.setEnabled(true);
        }else{
            mWithdrawalButton.setEnabled(false);
        }
    }

    /**
     * 탈퇴요청을 서버와 통신한다.
     */
    private void RequestWithdrawal(){
        // Values come from GlobalDefine's stored login plus the typed reason. How they are encoded
        // is left to the service's WithDrawal method.
        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("id", GlobalDefine.GetLoginID());
        paramMap.put("pw", GlobalDefine.GetLoginPassword());
        paramMap.put("account_type", GlobalDefine.GetLoginAccountType());
        paramMap.put("comment", mWithdrawalCommentEditText.getText().toString());

        RetrofitAPIService apiService = RetrofitClient.GetClient(this).create(RetrofitAPIService.class);
        mRetrofitWithDrawal = apiService.WithDrawal(paramMap);
        mRetrofitWithDrawal.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A null field means onDestroy already cancelled the call, so the reply is
                // dropped. A response with no body is reported as a failure.
                if(mRetrofitWithDrawal != null){
                    JsonObject jsonObject = response.body();

                    if (jsonObject != null){
                        ResponseWithdrawal(response.body());
                    }else{
                        ResponseWithdrawal(null);
                    }
                }

                mRetrofitWithDrawal = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Network errors and cancellation both arrive here. They are reported as a failure
                // only while this activity still holds the call.
                if(mRetrofitWithDrawal != null){
                    if(t != null){
                        ResponseWithdrawal(null);
                    }
                }

                mRetrofitWithDrawal = null;
            }
        });
    }

    /**
     * 탈퇴 요청 결과가 반환됬을때 호출되는 메소드
     * @param jsonObject 탈퇴 요청결과
     */
    public void ResponseWithdrawal(JsonObject jsonObject){
        if(jsonObject != null){
            try{
                // Only the exact string "success" counts as success. A missing result key makes
                // get return null, and the resulting NullPointerException reaches the catch as a
                // failure; a value that is not a primitive fails the same way.
                if(jsonObject.get("result").getAsString().equals("success") == true){ // 탈퇴요청에 성공하였다.
                    GlobalDefine.SetLogout(getApplicationContext()); // 로그아웃시킨다(데이터를 삭제한다)
                    GlobalDefine.ClearSavedLoginData(this); // 로그인 데이터를 모두 제거한다.
                    Toast.makeText(this, R.string.toast_msg_withdrawal_success, Toast.LENGTH_LONG).show(); // 성공하였다는 Toast 메시지를 출력후 Activity를 종료한다.

                    Intent resultIntent = new Intent();
                    // RESULT_OK tells the calling activity the account was removed.
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }else{
                    Toast.makeText(this, R.string.toast_msg_withdrawal_fail, Toast.LENGTH_LONG).show();
                    DismissProgressLayout();
                }
            }catch(Exception exception){
                exception.printStackTrace();
                Toast.makeText(this, R.string.toast_msg_withdrawal_fail, Toast.LENGTH_LONG).show();
                DismissProgressLayout();
            }
        }else{ // 탈퇴요청에 실패하였다(Toast 메시지를 출력한다).
            Toast.makeText(this, R.string.toast_msg_withdrawal_fail, Toast.LENGTH_LONG).show();
            DismissProgressLayout();
        }
    }
}
