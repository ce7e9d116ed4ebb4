/*
 * Runs a purchase: onCreate reads product_id, amount and ref2 from the intent and, when online,
 * asks the server for a payment. ResponseGetPayment either refreshes user info straight away
 * (payment_method Free) or loads the returned redirect page in the WebView. When the confirm page
 * finishes loading, its body comes back through the "payment" script interface into LoadHtmlData,
 * which reads the response code and posts it with the transaction id to the result endpoint. Only
 * a success result with code "7048" leads to the user-info refresh and the success toast. The
 * three Retrofit calls live in fields that onDestroy cancels and nulls, and each callback does
 * nothing once its field is null.
 */
package net.nordalor.karaoke.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.gson.JsonObject;

import java.util.HashMap;

import net.ixnenex.KaraokeDefine;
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
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Listens to both PaymentWebClient page events and the script interface, so page progress and
 * extracted page data arrive through the overrides below.
 */
public class PaymentActivity extends BaseActionBarActivity implements PaymentJavaScriptInterface.OnPaymentScriptListener, PaymentWebClient.OnLoadPageFailListener {
    private final String TAG = "PaymentActivity";

    private DisconnectedNetworkLayout mLayoutDisconnectedNetwork;
    private WebView mWebView;
    private PaymentWebClient mPaymentWebClient;
    private UriWebChromeClient mUriWebChromeClient;
    private PaymentJavaScriptInterface mScriptInterface;

    private String mProductID;
    private String mAmount;
    /**
     * Sent as ref2 when requesting the payment and again as payment_id when reporting the result.
     */
    private String mRef2;
    private String mPageURL;
    /**
     * Stays null until LoadHtmlData parses a code; once it is set, a later LoadHtmlData call skips
     * the result request and takes the failure path.
     */
    private String mResponseCode;
    /**
     * Set from the get-payment response only for non-free items, then echoed back by
     * RequestPaymentResult.
     */
    private String mPaymentTransID;
    /**
     * OnLoadPageFinish tests each finished URL against this prefix to decide when to read the page
     * body.
     */
    private final String LINE_PAY_LAST_URL = "https://partnerwallet.mpay.co.th/partner-wallet-gateway/rlp/payment/confirm";

    /**
     * Built on the first back press and reused afterwards.
     */
    private ConfirmDialog mConfirmDialog;

    /**
     * Kept so onDestroy can cancel the call; a callback that finds its field null drops the reply.
     */
    private Call<JsonObject> mRetrofitPayment;
    private Call<JsonObject> mRetrofitPaymentResult;
    private Call<JsonObject> mRetrofitGetUserInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");

        Intent intent = getIntent();
        // A missing extra is sent as an empty string in the request map instead of being left out.
        mProductID = "";
        mAmount = "";
        mRef2 = "";
        // Null tells LoadHtmlData that no confirm page has been read yet.
        mResponseCode = null;
        if (intent.hasExtra("product_id")) mProductID = intent.getStringExtra("product_id");
        if (intent.hasExtra("amount")) mAmount = intent.getStringExtra("amount");
        if (intent.hasExtra("ref2")) mRef2 = intent.getStringExtra("ref2");

        Initialize(R.layout.activity_payment, R.id.toolbar_payment, R.string.activity_payment_title);

        // The activity registers itself on both helpers, so their events return through
        // OnLoadPage* and LoadHtmlData.
        mPaymentWebClient = new PaymentWebClient(this);
        mPaymentWebClient.SetOnLoadPageFailListener(this);

        mScriptInterface = new PaymentJavaScriptInterface(this);
        mScriptInterface.SetPaymentScriptListener(this);

        mWebView = findViewById(R.id.webview_payment);
        mWebView.setWebViewClient(mPaymentWebClient);
        // JavaScript must stay on for the javascript: URL injected in OnLoadPageFinish to reach
        // the interface registered here under the name payment.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setTextZoom(100);
        mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        mWebView.addJavascriptInterface(mScriptInterface, "payment");
        // Multiple windows are enabled below, so pages that open a new window go through this
        // chrome client, which holds the same web client.
        mUriWebChromeClient = new UriWebChromeClient(mPaymentWebClient);
        mWebView.setWebChromeClient(mUriWebChromeClient);
        mWebView.getSettings().setSupportMultipleWindows(true);

        mLayoutDisconnectedNetwork = findViewById(R.id.disconnected_network_layout);
        // When offline, show the disconnected layout, hide the WebView and send nothing; the
        // screen stays open until the user cancels with back.
        if (Utils.IsConnectedNetwork(this) == false) {
            if (mLayoutDisconnectedNetwork != null) {
                if (mLayoutDisconnectedNetwork.getVisibility() != View.VISIBLE) {
                    mLayoutDisconnectedNetwork.setVisibility(View.VISIBLE);
                }
            }
            if (mWebView != null) {
                if (mWebView.getVisibility() != View.GONE) {
                    mWebView.setVisibility(View.GONE);
                }
            }
        } else {
            // Progress stays visible until a response handler or page event dismisses it.
            ShowProgressLayout();
            RequestGetPayment(mProductID, mAmount, mRef2);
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

        if (mPaymentWebClient != null) {
            mPaymentWebClient.DestroyWebViewClient();
            mPaymentWebClient = null;
        }
        if (mUriWebChromeClient != null) {
            mUriWebChromeClient = null;
        }
        if (mLayoutDisconnectedNetwork != null) {
            mLayoutDisconnectedNetwork = null;
        }
        if (mWebView != null) {
            mWebView = null;
        }
        // Any callback still delivered after the cancel finds its field null here and skips its
        // handler.
        if (mRetrofitPayment != null) {
            mRetrofitPayment.cancel();
            mRetrofitPayment = null;
        }
        if (mRetrofitPaymentResult != null) {
            mRetrofitPaymentResult.cancel();
            mRetrofitPaymentResult = null;
        }
        if (mRetrofitGetUserInfo != null) {
            mRetrofitGetUserInfo.cancel();
            mRetrofitGetUserInfo = null;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        KaraokeDefine.GenerateDeviceUUID(this);
    }

    @Override
    public void onBackPressed() {
        // The press never reaches super, so the activity closes only through the dialog's Yes
        // button or one of the result paths; a second press while the dialog shows does nothing.
        if (mConfirmDialog == null || (mConfirmDialog.isShowing() == false)) {
            ShowCancelDialog();
        }
    }

    @Override
    public void OnLoadPageStart(String urlStr) {
        // Each new page shows progress again, and OnLoadPageFinish or OnLoadPageFail hides it.
        ShowProgressLayout();
    }

    @Override
    public void OnLoadPageFinish(String urlStr) {
        // On the confirm page the progress stays up, since LoadHtmlData ends the flow; any other
        // page simply hides it.
        if (urlStr != null && urlStr.startsWith(LINE_PAY_LAST_URL)) {
            // Hand the confirm page's body over to the "payment" script interface
            mWebView.loadUrl("javascript:window.payment.LoadHtmlData(document.getElementsByTagName('body')[0].innerHTML);");
        } else {
            DismissProgressLayout();
        }
    }

    @Override
    public void OnLoadPageFail(String urlStr) {
        DismissProgressLayout();
        if (mWebView != null) {
            ShowToastMessage(R.string.toast_msg_payment_fail_unknown_error);
        }
        finish();
    }

    @Override
    public void LoadHtmlData(JSONObject html) {
        Log.i(TAG, "LoadHtmlData()");
        // Expects {"responseData":{"responseCode":...}}; a missing key throws and falls through to
        // the failure path below, and an empty code fails too.
        if (html != null && mResponseCode == null) {
            try {
                if (mResponseCode == null) {
                    JSONObject responseData = html.getJSONObject("responseData");
                    mResponseCode = responseData.getString("responseCode");
                    if (mResponseCode != null && mResponseCode.length() > 0) {
                        // Returning skips the failure path, and the progress stays up through the
                        // result request.
                        RequestPaymentResult();
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached for null html, an already-read code, a parse error or an empty code.
        DismissProgressLayout();
        if (mWebView != null) {
            ShowToastMessage(R.string.toast_msg_payment_fail_unknown_error);
        }
        finish();
    }

    /**
     * Sends the purchase details with the stored login id, password and account type; the reply is
     * handled by ResponseGetPayment.
     */
    private void RequestGetPayment(String productid, String amount, String ref2) {
        HashMap<String, String> map = new HashMap<>();
        map.put("productid", productid);
        map.put("amount", amount);
        map.put("ref2", ref2);
        map.put("id", GlobalDefine.GetLoginID());
        map.put("pw", GlobalDefine.GetLoginPassword());
        map.put("account_type", GlobalDefine.GetLoginAccountType());
        mRetrofitPayment = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).GetPayment(map);
        mRetrofitPayment.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A null body (such as from a non-2xx response) is handed on as null and ends in
                // the unknown-error toast.
                if (mRetrofitPayment != null) {
                    JsonObject jsonObject = response.body();
                    if (jsonObject != null) {
                        ResponseGetPayment(response.body());
                    } else {
                        ResponseGetPayment(null);
                    }
                }
                mRetrofitPayment = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Network or conversion failures take the same unknown-error path as a null body.
                if (mRetrofitPayment != null && t != null) {
                    ResponseGetPayment(null);
                }
                mRetrofitPayment = null;
            }
        });
    }

    /**
     * Must run after ResponseGetPayment set mPaymentTransID and LoadHtmlData set mResponseCode,
     * since both go into the map.
     */
    private void RequestPaymentResult() {
        HashMap<String, String> map = new HashMap<>();
        map.put("payment_id", mRef2);
        map.put("payment_trans_id", mPaymentTransID);
        map.put("responseCode", mResponseCode);
        map.put("id", GlobalDefine.GetLoginID());
        map.put("pw", GlobalDefine.GetLoginPassword());
        map.put("account_type", GlobalDefine.GetLoginAccountType());
        mRetrofitPaymentResult = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).PaymentResult(map);
        mRetrofitPaymentResult.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (mRetrofitPaymentResult != null) {
                    JsonObject jsonObject = response.body();
                    if (jsonObject != null) {
                        ResponsePaymentResult(response.body());
                    } else {
                        ResponsePaymentResult(null);
                    }
                }
                mRetrofitPaymentResult = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (mRetrofitPaymentResult != null && t != null) {
                    ResponsePaymentResult(null);
                }
                mRetrofitPaymentResult = null;
            }
        });
    }

    /**
     * Called after a free item or a confirmed paid result; every reply that arrives finishes the
     * activity, with the success toast only when a body is present.
     */
    private void RequestGetUserInfo(String account_type, String id, String pw) {
        HashMap<String, String> map = new HashMap<>();
        map.put("id", id);
        map.put("pw", pw);
        map.put("account_type", account_type);
        mRetrofitGetUserInfo = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).GetUserInfo(map);
        mRetrofitGetUserInfo.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (mRetrofitGetUserInfo != null) {
                    JsonObject jsonObject = response.body();
                    if (jsonObject != null) {
                        ResponseGetUserInfo(response.body());
                        // ResponseGetUserInfo only logs its own errors, so a body without content
                        // still counts as success here.
                        DismissProgressLayout();
                        if (mWebView != null) {
                            ShowToastMessage(R.string.toast_msg_payment_success);
                        }
                        finish();
                    } else {
                        ResponseGetUserInfo(null);
                        DismissProgressLayout();
                        if (mWebView != null) {
                            ShowToastMessage(R.string.toast_msg_payment_fail_unknown_error);
                        }
                        finish();
                    }
                }
                mRetrofitGetUserInfo = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (mRetrofitGetUserInfo != null && t != null) {
                    ResponseGetUserInfo(null);
                    DismissProgressLayout();
                    if (mWebView != null) {
                        ShowToastMessage(R.string.toast_msg_payment_fail_unknown_error);
                    }
                    finish();
                }
                mRetrofitGetUserInfo = null;
            }
        });
    }

    /**
     * Dispatches on result: success plus Free refreshes user info without a web page, other
     * successes load payment_redirect, three known error strings get their own toasts and anything
     * else the unknown-error toast. For example {"result":"already_used_payment"} shows that toast
     * and finishes. A missing key or non-string value throws and lands in the catch.
     */
    public void ResponseGetPayment(JsonObject jsonObject) {
        if (jsonObject != null) {
            try {
                String result = jsonObject.get("result").getAsString();

                if (result.equals("success") == true) {
                    JsonObject jsonContentObject = jsonObject.getAsJsonObject("content");
                    String payment_method = jsonContentObject.get("payment_method").getAsString();
                    if (payment_method.equals("Free") == true) {
                        RequestGetUserInfo(GlobalDefine.GetLoginAccountType(), GlobalDefine.GetLoginID(), GlobalDefine.GetLoginPassword());
                    } else {
                        mPageURL = jsonContentObject.get("payment_redirect").getAsString();
                        mPaymentTransID = jsonContentObject.get("payment_trans_id").getAsString();
                        if (mPageURL != null) {
                            // From here the page events drive the flow through OnLoadPageStart and
                            // OnLoadPageFinish.
                            mWebView.loadUrl(mPageURL);
                        } else {
                            DismissProgressLayout();
                            if (mWebView != null) {
                                ShowToastMessage(R.string.toast_msg_payment_success);
                            }
                            finish();
                        }
                    }
                } else if (result.equals("payment_id_error") == true) {
                    DismissProgressLayout();
                    if (mWebView != null) {
                        ShowToastMessage(R.string.toast_msg_payment_fail_payment_id_error);
                    }
                    finish();
                } else if (result.equals("already_used_payment") == true) {
                    DismissProgressLayout();
                    if (mWebView != null) {
                        ShowToastMessage(R.string.toast_msg_payment_fail_already_used_payment);
                    }
                    finish();
                } else if (result.equals("invalid_sale_date_error") == true) {
                    DismissProgressLayout();
                    if (mWebView != null) {
                        ShowToastMessage(R.string.toast_msg_payment_fail_invalid_sale_date_error);
                    }
                    finish();
                } else {
                    DismissProgressLayout();
                    if (mWebView != null) {
                        ShowToastMessage(R.string.toast_msg_payment_fail_unknown_error);
                    }
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                DismissProgressLayout();
                if (mWebView != null) {
                    ShowToastMessage(R.string.toast_msg_payment_fail_unknown_error);
                }
                finish();
            }
        } else {
            DismissProgressLayout();
            if (mWebView != null) {
                ShowToastMessage(R.string.toast_msg_payment_fail_unknown_error);
            }
            finish();
        }
    }

    /**
     * Success counts as paid only when the code read from the confirm page is "7048"; e.g. success
     * with any other code still shows the unknown-error toast and finishes.
     */
    public void ResponsePaymentResult(JsonObject jsonObject) {
        if (jsonObject != null) {
            try {
                String result = jsonObject.get("result").getAsString();

                if (result.equals("success") == true) {
                    if (mResponseCode.equals("7048") == true) {
                        RequestGetUserInfo(GlobalDefine.GetLoginAccountType(), GlobalDefine.GetLoginID(), GlobalDefine.GetLoginPassword());
                    } else {
                        DismissProgressLayout();
                        if (mWebView != null) {
                            ShowToastMessage(R.string.toast_msg_payment_fail_unknown_error);
                        }
                        finish();
                    }
                } else {
                    DismissProgressLayout();
                    if (mWebView != null) {
                        ShowToastMessage(R.string.toast_msg_payment_fail_unknown_error);
                    }
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                DismissProgressLayout();
                if (mWebView != null) {
                    ShowToastMessage(R.string.toast_msg_payment_fail_unknown_error);
                }
                finish();
            }
        } else {
            DismissProgressLayout();
            if (mWebView != null) {
                ShowToastMessage(R.string.toast_msg_payment_fail_unknown_error);
            }
            finish();
        }
    }

    /**
     * Stores the content object through GlobalDefine; errors are only logged, and the caller picks
     * the toast.
     */
    public void ResponseGetUserInfo(JsonObject jsonObject) {
        if (jsonObject != null) {
            try {
                JsonObject jsonContentObject = jsonObject.getAsJsonObject("content");
                GlobalDefine.UpdateContentStateDefine(this, jsonContentObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If building the dialog throws, mConfirmDialog stays null and nothing is shown; otherwise the
     * same dialog is shown on every call.
     */
    private void ShowCancelDialog() {
        if (mConfirmDialog == null) {
            try {
                mConfirmDialog = new ConfirmDialog(this, 2);
                mConfirmDialog.SetMessage(getString(R.string.dialog_msg_payment_cancel));
                mConfirmDialog.SetPositiveButtonText(getText(R.string.dialog_btn_yes).toString());
                mConfirmDialog.SetNegativeButtonText(getText(R.string.dialog_btn_no).toString());
                mConfirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {
                    @Override
                    public void OnPositiveClick() {
                        DismissProgressLayout();
                        if (mWebView != null) {
                            ShowToastMessage(R.string.toast_msg_payment_cancel);
                        }
                        // Yes finishes first and then dismisses the dialog; pending calls are
                        // cancelled later in onDestroy.
                        finish();
                        mConfirmDialog.dismiss();
                    }

                    @Override
                    public void OnNegativeClick() {
                        // No only closes the dialog and leaves the payment page as it was.
                        mConfirmDialog.dismiss();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mConfirmDialog != null) {
            mConfirmDialog.show();
        }
    }
}
