/*
 * Runs a card payment inside a WebView. When online, onCreate posts amount, ref2 and the stored
 * login credentials as a URL-encoded form to the payment request endpoint; when offline, it shows
 * the disconnected-network layout instead. PaymentWebClient reports page starts, finishes and
 * failures back here. When a page whose URL ends with the response endpoint finishes, injected
 * JavaScript passes the body HTML to the script interface registered as "payment", and its
 * listener callback LoadHtmlData hands the parsed result to a Handler. On success the Handler
 * refreshes user info before finishing with a success toast; otherwise it shows a failure toast
 * and finishes. Pressing back asks for confirmation before leaving.
 */
package net.nordalor.karaoke.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.network.PaymentJavaScriptInterface;
import net.nordalor.karaoke.network.PaymentWebClient;
import net.nordalor.karaoke.network.UriWebChromeClient;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.activity.base.BaseActionBarActivity;
import net.nordalor.karaoke.ui.dialog.ConfirmDialog;
import net.nordalor.karaoke.ui.view.DisconnectedNetworkLayout;
import net.nordalor.karaoke.util.Utils;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class CreditCardPaymentActivity extends BaseActionBarActivity implements
        PaymentJavaScriptInterface.OnPaymentScriptListener,
        PaymentWebClient.OnLoadPageFailListener
{
    private final String TAG = "CardPaymentActivity";

    /**
     * URL suffix of the page that carries the payment result; OnLoadPageFinish compares loaded
     * URLs against it.
     */
    private final String CREDIT_CARD_END_POINT = "2C2P_RedirectAPI_FrontendResponse.do";
    private final int MSG_FINISH_PAYMENT = 100;

    /**
     * Amount and ref2 default to "" so URLEncoder.encode gets a string when the intent lacks that
     * extra.
     */
    private String mAmount;
    private String mRef2;

    private PaymentWebClient mPaymentWebClient;
    private UriWebChromeClient mUriWebChromeClient;
    private PaymentJavaScriptInterface mScriptInterface;
    private WebView mWebView;
    private ConfirmDialog mConfirmDialog;
    private DisconnectedNetworkLayout mLayoutDisconnectedNetwork;
    private Call<JsonObject> mRetrofitGetUserInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate()");

        Intent intent = getIntent();
        mAmount = "";
        mRef2 = "";
        if(intent.hasExtra("amount")) {
            mAmount = intent.getStringExtra("amount");
        }
        if(intent.hasExtra("ref2")) {
            mRef2 = intent.getStringExtra("ref2");
        }

        Initialize(R.layout.activity_creditcard_payment, R.id.toolbar_creditcard_payment, R.string.activity_creditcard_payment_title);

        mPaymentWebClient = new PaymentWebClient(this);
        mPaymentWebClient.SetOnLoadPageFailListener(this);

        mScriptInterface = new PaymentJavaScriptInterface(this);
        mScriptInterface.SetPaymentScriptListener(this);

        mWebView = findViewById(R.id.webview_creditcard_payment);
        mWebView.setWebViewClient(mPaymentWebClient);
        // JavaScript must stay enabled for the injected result-extraction script. The interface
        // name "payment" must match window.payment in OnLoadPageFinish.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setTextZoom(100);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.addJavascriptInterface(mScriptInterface, "payment");

        // With multiple windows supported, WebView passes window-opening requests to the chrome
        // client, which is built around the same web client.
        mUriWebChromeClient = new UriWebChromeClient(mPaymentWebClient);
        mWebView.setWebChromeClient(mUriWebChromeClient);
        mWebView.getSettings().setSupportMultipleWindows(true);

        mLayoutDisconnectedNetwork = findViewById(R.id.disconnected_network_layout);
        // Offline: the WebView is hidden and no request is sent, so the user sees only the
        // disconnected layout and leaves with back.
        if(Utils.IsConnectedNetwork(this) == false) {
            if(mLayoutDisconnectedNetwork != null && mLayoutDisconnectedNetwork.getVisibility() != View.VISIBLE) {
                mLayoutDisconnectedNetwork.setVisibility(View.VISIBLE);
            }
            if(mWebView != null && mWebView.getVisibility() != View.GONE) {
                mWebView.setVisibility(View.GONE);
            }
        }
        else {
            try {
                ShowProgressLayout();
                String apiURL = GlobalDefine.GetFeatures().GetApiURL() + "2C2P_RedirectAPI_Request.do";
                // Each value is URL-encoded as UTF-8, making the body plain ASCII for postUrl. For
                // example, amount "100.00" and ref2 "A B" become "amount=100.00&ref2=A+B&id=...".
                String postData = "amount=" + URLEncoder.encode(mAmount, "UTF-8") +
                        "&ref2=" + URLEncoder.encode(mRef2, "UTF-8") +
                        "&id=" + URLEncoder.encode(GlobalDefine.GetLoginID(), "UTF-8") +
                        "&account_type=" + URLEncoder.encode(GlobalDefine.GetLoginAccountType(), "UTF-8") +
                        "&pw=" + URLEncoder.encode(GlobalDefine.GetLoginPassword(), "UTF-8");
                mWebView.postUrl(apiURL, postData.getBytes());
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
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
        // The user-info call is cancelled after its field is checked; its onFailure then finds the
        // field null and neither toasts nor finishes again.
        if(mPaymentWebClient != null) {
            mPaymentWebClient.DestroyWebViewClient();
            mPaymentWebClient = null;
        }

        if(mUriWebChromeClient != null) {
            mUriWebChromeClient = null;
        }

        if(mLayoutDisconnectedNetwork != null) {
            mLayoutDisconnectedNetwork = null;
        }

        if(mRetrofitGetUserInfo != null) {
            mRetrofitGetUserInfo.cancel();
            mRetrofitGetUserInfo = null;
        }

        // Several callbacks use a null mWebView as the sign of teardown and skip their toasts.
        if(mWebView != null) {
            mWebView = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back never calls super, so the activity stays open until the user confirms. The check
        // stops the dialog from being shown twice.
        if(mConfirmDialog == null || mConfirmDialog.isShowing() == false) {
            ShowCancelDialog();
        }
    }

    /**
     * The dialog is built once and reused on later back presses; only show() runs again.
     */
    private void ShowCancelDialog() {
        if(mConfirmDialog == null) {
            try {
                mConfirmDialog = new ConfirmDialog(this, 2);
                mConfirmDialog.SetMessage(getString(R.string.dialog_msg_payment_cancel));
                mConfirmDialog.SetPositiveButtonText(getText(R.string.dialog_btn_yes).toString());
                mConfirmDialog.SetNegativeButtonText(getText(R.string.dialog_btn_no).toString());
                mConfirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {
                    @Override
                    public void OnPositiveClick() {
                        DismissProgressLayout();
                        if(mWebView != null) {
                            ShowToastMessage(R.string.toast_msg_payment_cancel);
                        }
                        // finish() is called before dismiss(); the dialog is still dismissed
                        // through the stored reference.
                        finish();
                        mConfirmDialog.dismiss();
                    }

                    @Override
                    public void OnNegativeClick() {
                        mConfirmDialog.dismiss();
                    }
                });
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        if(mConfirmDialog != null) {
            mConfirmDialog.show();
        }
    }

    @Override
    public void OnLoadPageStart(String url) {
        ShowProgressLayout();
    }

    @Override
    public void OnLoadPageFinish(String url) {
        // On the result page the progress layout stays visible. The injected script sends the body
        // HTML to the interface, and the Handler dismisses the layout later. Any other page simply
        // ends the spinner.
        if(url != null && url.endsWith(CREDIT_CARD_END_POINT) == true) {
            mWebView.loadUrl("javascript:window.payment.LoadHtmlData(document.getElementsByTagName('body')[0].innerHTML);");
        }
        else {
            DismissProgressLayout();
        }
    }

    /**
     * Any load failure ends the payment screen with a generic error toast.
     */
    @Override
    public void OnLoadPageFail(String url) {
        DismissProgressLayout();
        if(mWebView != null) {
            ShowToastMessage(R.string.toast_msg_payment_fail_unknown_error);
        }
        finish();
    }

    /**
     * arg1 becomes 1 only when "payment_code" equals "000". Null data, any other code, or a
     * missing key (getString throws) all give 0, i.e. failure.
     */
    @Override
    public void LoadHtmlData(JSONObject data) {

        Log.i(TAG, "LoadHtmlData()");

        Message msg = Message.obtain();
        msg.what = MSG_FINISH_PAYMENT;
        try {
            if(data != null) {
                String responseCode = data.getString("payment_code");
                if (responseCode != null && responseCode.equals("000") == true) {
                    msg.arg1 = 1;
                }
                else {
                    msg.arg1 = 0;
                }
            }
            else {
                msg.arg1 = 0;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            msg.arg1 = 0;
        }
        // Posting through mHandler runs the UI work on the main thread, whichever thread delivers
        // this result.
        mHandler.sendMessage(msg);
    }

    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_FINISH_PAYMENT: {

                    DismissProgressLayout();
                    if(mWebView != null) {
                        if(msg.arg1 == 1) {
                            RequestGetUserInfo(
                                    GlobalDefine.GetLoginAccountType(),
                                    GlobalDefine.GetLoginID(),
                                    GlobalDefine.GetLoginPassword());
                            break; // finish() follows the user info refresh
                        }
                        else {
                            ShowToastMessage(R.string.toast_msg_payment_fail_unknown_error);
                        }
                    }
                    finish();
                }
                break;
            }
        }
    };


    /**
     * On success the progress layout was already dismissed by the Handler, and each callback path
     * ends with the success toast and finish(), because the payment itself has already succeeded.
     */
    private void RequestGetUserInfo(String accountType, String myID, String password) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", myID);
        params.put("pw", password);
        params.put("account_type", accountType);
        mRetrofitGetUserInfo = RetrofitClient.GetClient(CreditCardPaymentActivity.this).create(RetrofitAPIService.class).GetUserInfo(params);
        mRetrofitGetUserInfo.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (mRetrofitGetUserInfo != null) {
                    if (response != null) {
                        // A non-2xx reply yields a null body, which ResponseGetUserInfo ignores.
                        ResponseGetUserInfo(response.body());
                    } else {
                        ResponseGetUserInfo(null);
                    }
                    DismissProgressLayout();
                    ShowToastMessage(R.string.toast_msg_payment_success);
                    finish();
                }
                mRetrofitGetUserInfo = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A cancellation from onDestroy arrives here with the field null, so nothing is
                // shown.
                if(mRetrofitGetUserInfo != null) {
                    ResponseGetUserInfo(null);
                    DismissProgressLayout();
                    ShowToastMessage(R.string.toast_msg_payment_success);
                    finish();
                }
                mRetrofitGetUserInfo = null;
            }
        });
    }

    /**
     * Only updates the global state; parse errors are printed and otherwise ignored, and the
     * callers handle all UI.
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
    }
}
