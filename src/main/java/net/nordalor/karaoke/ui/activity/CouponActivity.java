/*
 * Redeems a coupon code typed by the user. The button stays disabled until the field holds text,
 * and either the button or the Enter key shows the progress layout and posts the code with the
 * stored login credentials. A successful redemption stores the payment name and starts a user-info
 * request, whose content refreshes the global state before the success toast appears. Each failure
 * result maps to its own toast and dismisses the progress layout. Both Retrofit calls are kept in
 * fields so onDestroy can cancel them, and every callback drops its result once its field has been
 * cleared.
 */
package net.nordalor.karaoke.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.JsonObject;

import java.util.HashMap;

import net.ixnenex.KaraokeDefine;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.activity.base.BaseActionBarActivity;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The activity is its own text watcher and click listener; both are registered in onCreate and
 * removed in onDestroy.
 */
public class CouponActivity extends BaseActionBarActivity implements
        TextWatcher,
        Button.OnClickListener {

    private final String TAG = CouponActivity.class.getSimpleName();
    private EditText mCouponNumberEditText;
    private Button mUseCouponButton;
    /**
     * In-flight redemption call, or null. The callbacks treat null as "activity torn down" and
     * skip all UI work.
     */
    private Call<JsonObject> mRetrofitUseCoupon;
    private Call<JsonObject> mRetrofitGetUserInfo;
    /**
     * Payment name from the last successful redemption, kept until ResponseGetUserInfo puts it
     * into the success toast.
     */
    private String mSuccessPaymentName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate()");

        Initialize(R.layout.activity_coupon, R.id.toolbar_coupon, R.string.activity_coupon_title);
        mCouponNumberEditText = findViewById(R.id.edit_activity_coupon_number);
        mCouponNumberEditText.addTextChangedListener(this);
        mCouponNumberEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN of Enter sends a request, so the matching ACTION_UP does not
                // send a second one, and returning true consumes the key. Unlike the button, this
                // path does not check that the field is non-empty.
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch(keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            ShowProgressLayout();
                            RequestUseCoupon(
                                    GlobalDefine.GetLoginAccountType(),
                                    GlobalDefine.GetLoginID(),
                                    GlobalDefine.GetLoginPassword(),
                                    mCouponNumberEditText.getText().toString());
                            return true;
                    }
                }
                return false;
            }
        });
        mUseCouponButton = findViewById(R.id.btn_activity_coupon_use_coupon);
        mUseCouponButton.setOnClickListener(this);
        // Starts disabled because the field starts empty; afterTextChanged keeps it in step with
        // the text.
        mUseCouponButton.setEnabled(false);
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

        if(mCouponNumberEditText != null) {
            mCouponNumberEditText.removeTextChangedListener(this);
            mCouponNumberEditText = null;
        }

        if(mUseCouponButton != null) {
            mUseCouponButton.setOnClickListener(null);
            mUseCouponButton = null;
        }

        // Cancelling makes Retrofit deliver onFailure later on the main thread, and the callback
        // then finds this field null and shows nothing.
        if(mRetrofitUseCoupon != null) {
            mRetrofitUseCoupon.cancel();
            mRetrofitUseCoupon = null;
        }

        if(mRetrofitGetUserInfo != null) {
            mRetrofitGetUserInfo.cancel();
            mRetrofitGetUserInfo = null;
        }
        mRetrofitGetUserInfo = null;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        KaraokeDefine.GenerateDeviceUUID(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish() so the slide animation replaces the default exit transition on
        // every path that finishes this activity.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_activity_coupon_use_coupon: {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                View currentFocus = this.getCurrentFocus();
                // hideSoftInputFromWindow needs a window token even when nothing has focus, so a
                // fresh, unattached View stands in and the call can still be made.
                if(currentFocus == null) {
                    currentFocus = new View(CouponActivity.this);
                }
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);

                ShowProgressLayout();
                RequestUseCoupon(
                        GlobalDefine.GetLoginAccountType(),
                        GlobalDefine.GetLoginID(),
                        GlobalDefine.GetLoginPassword(),
                        mCouponNumberEditText.getText().toString());
            }
            break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any character, whitespace included, enables the button; deleting the last character
        // disables it again.
        if(mCouponNumberEditText.getText().toString().length() > 0) {
            mUseCouponButton.setEnabled(true);
        }
        else {
            mUseCouponButton.setEnabled(false);
        }
    }

    /**
     * Sends the credentials and the code as a form map. The progress layout shown by the caller
     * stays up until a Response method dismisses it.
     */
    private void RequestUseCoupon(String accountType, String myID, String password, String couponNumber) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", myID);
        params.put("pw", password);
        params.put("account_type", accountType);
        params.put("coupon", couponNumber);
        mRetrofitUseCoupon = RetrofitClient.GetClient(CouponActivity.this).create(RetrofitAPIService.class).UseCoupon(params);
        mRetrofitUseCoupon.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A null field means onDestroy already ran, so the result is ignored. The field is
                // cleared afterwards either way, marking the call as finished.
                if(mRetrofitUseCoupon != null) {
                    if(response.body() != null) {
                        ResponseUseCoupon(response.body());
                    }
                    else {
                        ResponseUseCoupon(null);
                    }
                }
                mRetrofitUseCoupon = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Also reached after cancellation. By then the field is null, so no error toast
                // appears.
                if(mRetrofitUseCoupon != null && t != null) {
                    ResponseUseCoupon(null);
                }
                mRetrofitUseCoupon = null;
            }
        });
    }

    private void RequestGetUserInfo(String accountType, String myID, String password) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", myID);
        params.put("pw", password);
        params.put("account_type", accountType);
        mRetrofitGetUserInfo = RetrofitClient.GetClient(CouponActivity.this).create(RetrofitAPIService.class).GetUserInfo(params);
        mRetrofitGetUserInfo.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (mRetrofitGetUserInfo != null) {
                    if (response.body() != null) {
                        ResponseGetUserInfo(response.body());
                    } else {
                        ResponseGetUserInfo(null);
                    }
                }
                mRetrofitGetUserInfo = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if(mRetrofitGetUserInfo != null && t != null) {
                    ResponseGetUserInfo(null);
                }
                mRetrofitGetUserInfo = null;
            }
        });
    }

    /**
     * Dispatches on the "result" string. A missing key throws, and the catch turns that into the
     * generic failure toast. All three content fields must be present even though only the name is
     * kept, so a response without "payment_method" also ends in the generic error.
     */
    public void ResponseUseCoupon(JsonObject body) {
        if(body != null) {
            try {
                String result = body.get("result").getAsString();
                if(result.equals("success")) {
                    JsonObject content = body.getAsJsonObject("content");
                    String paymentID = content.get("payment_id").getAsString();
                    String paymentName = content.get("payment_name").getAsString();
                    String paymentMethod = content.get("payment_method").getAsString();
                    mSuccessPaymentName = paymentName;
                    // The progress layout is left showing here; ResponseGetUserInfo dismisses it
                    // when the refresh finishes.
                    RequestGetUserInfo(
                            GlobalDefine.GetLoginAccountType(),
                            GlobalDefine.GetLoginID(),
                            GlobalDefine.GetLoginPassword());
                }
                else if(result.equals("coupon_number_error")) {
                    ShowToastMessage(R.string.toast_msg_use_coupon_fail_coupon_number_error);
                    DismissProgressLayout();
                }
                else if(result.equals("coupon_expire_error")) {
                    ShowToastMessage(R.string.toast_msg_use_coupon_fail_coupon_expire_error);
                    DismissProgressLayout();
                }
                else if(result.equals("coupon_use_error")) {
                    ShowToastMessage(R.string.toast_msg_use_coupon_fail_coupon_use_error);
                    DismissProgressLayout();
                }
                else {
                    ShowToastMessage(R.string.toast_msg_use_coupon_fail_error);
                    DismissProgressLayout();
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                ShowToastMessage(R.string.toast_msg_use_coupon_fail_error);
                DismissProgressLayout();
            }
        }
        else {
            ShowToastMessage(R.string.toast_msg_use_coupon_fail_error);
            DismissProgressLayout();
        }
    }

    /**
     * Runs only after a successful redemption. The success toast appears even when the body is
     * null or its content fails to parse; in those cases only the global state update is skipped.
     */
    public void ResponseGetUserInfo(JsonObject body) {
        if(body != null) {
            try {
                JsonObject contentObj = body.getAsJsonObject("content");
                GlobalDefine.UpdateContentStateDefine(this, contentObj);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        DismissProgressLayout();
        // The toast string's format placeholder is filled with the stored payment name, e.g. a
        // name "Premium 30" gives the message with "Premium 30" inserted.
        ShowToastMessage(String.format(getString(R.string.toast_msg_use_coupon_success), mSuccessPaymentName));
    }
}
