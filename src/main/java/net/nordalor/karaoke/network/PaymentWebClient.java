/*
 * Drives navigation inside a payment WebView. Web and javascript: URLs stay in the view, and other
 * schemes are parsed as intent URIs and opened by an external app. When the payment scheme checked
 * below has no handler, a confirm dialog offers a store listing. Page start, finish and web-URL
 * errors go to an OnLoadPageFailListener, and any SSL error cancels the load. DestroyWebViewClient
 * or OnDestroy drops the dialog, listener and activity, so URL handling must be over by then.
 */
package net.nordalor.karaoke.network;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.net.URISyntaxException;

import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.ui.dialog.ConfirmDialog;

public class PaymentWebClient extends WebViewClient
{
    private final String TAG = "PaymentWebClient";

    private Activity mActivity;
    /**
     * Built once in the constructor and reused for the missing-app prompt; if construction throws
     * it stays null and that prompt is skipped.
     */
    private ConfirmDialog mConfirmDialog;
    private OnLoadPageFailListener mLoadPageFailListener;

    public PaymentWebClient(Activity activity)
    {
        super();
        mActivity = activity;

        try {
            mConfirmDialog = new ConfirmDialog(mActivity, 2);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void SetOnLoadPageFailListener(OnLoadPageFailListener listener)
    {
        mLoadPageFailListener = listener;
    }

    public void DestroyWebViewClient()
    {
        if (mConfirmDialog != null) {
            if (mConfirmDialog.isShowing())
                mConfirmDialog.dismiss();
            mConfirmDialog = null;
        }
        mLoadPageFailListener = null;
        mActivity = null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        GlobalDefine.IsDebugMode();

        // These are loaded into the same view and reported as handled, so WebView does not load
        // them a second time.
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("javascript:")) {
            view.loadUrl(url);
            return true; //Override; the page is loaded explicitly above
        }

        Intent intent;
        try {
            // URI_INTENT_SCHEME turns an intent: URI, or a plain scheme URI, into an Intent; an
            // unparsable URL returns false so WebView tries it normally.
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        }
        catch (URISyntaxException e) {
            return false;
        }

        Uri uri = Uri.parse(intent.getDataString());
        intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            mActivity.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            // Only this scheme gets the store prompt; any other unhandled scheme shows an error
            // toast and closes the activity.
            if (intent.getDataString().startsWith("line://pay/payment/")) {
                if (mConfirmDialog != null) {
                    mConfirmDialog.SetMessage(mActivity.getString(R.string.dialog_msg_payment_not_install_line_app));
                    mConfirmDialog.SetPositiveButtonText(mActivity.getString(R.string.dialog_btn_yes));
                    mConfirmDialog.SetNegativeButtonText(mActivity.getString(R.string.dialog_btn_no));
                    mConfirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {
                        @Override
                        public void OnPositiveClick() {

                            Uri uri = Uri.parse("market://details?id=jp.naver.line.android");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                            try {
                                mActivity.startActivity(intent);
                            }
                            catch (ActivityNotFoundException ex) {
                                // With no store app either, the activity is closed.
                                mActivity.finish();
                            }
                            mConfirmDialog.dismiss();
                        }

                        @Override
                        public void OnNegativeClick() {
                            Toast.makeText(mActivity, mActivity.getString(R.string.toast_msg_payment_cancel), Toast.LENGTH_LONG).show();
                            mActivity.finish();
                            mConfirmDialog.dismiss();
                        }
                    });
                    // The back key cannot dismiss the prompt, so one of the two button paths runs.
                    mConfirmDialog.setCancelable(false);
                    mConfirmDialog.show();
                }
                // False after showing the prompt, so WebView also tries the URL itself.
                return false;
            }
            else {
                Toast.makeText(mActivity, mActivity.getString(R.string.toast_msg_payment_fail_unknown_error), Toast.LENGTH_LONG).show();
                mActivity.finish();
            }
        }
        // Reached after a launch or the error toast; true keeps WebView from loading the scheme
        // URL.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        super.onPageStarted(view, url, favicon);

        if (mLoadPageFailListener != null)
            mLoadPageFailListener.OnLoadPageStart(url);
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);

        if (mLoadPageFailListener != null)
            mLoadPageFailListener.OnLoadPageFinish(url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        super.onReceivedError(view, errorCode, description, failingUrl);

        if (mLoadPageFailListener != null) {
            // Only http and https failures are reported; errors on other schemes never reach the
            // listener.
            if (failingUrl.startsWith("http://") || failingUrl.startsWith("https://"))
                mLoadPageFailListener.OnLoadPageFail(failingUrl);
        }
    }

    public void OnDestroy()
    {
        if (mConfirmDialog != null) {
            if (mConfirmDialog.isShowing())
                mConfirmDialog.dismiss();
            mConfirmDialog = null;
        }
        mLoadPageFailListener = null;
        mActivity = null;
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
    {
        // Both buttons cancel the request, and if the dialog cannot be built the catch cancels it
        // too.
        try {
            final ConfirmDialog confirmDialog = new ConfirmDialog(mActivity, 2);
            confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {
                @Override
                public void OnPositiveClick() {
                    handler.cancel();
                    confirmDialog.dismiss();
                }

                @Override
                public void OnNegativeClick() {
                    handler.cancel();
                    confirmDialog.dismiss();
                }
            });
            confirmDialog.show();
        }
        catch (Exception e) {
            e.printStackTrace();
            handler.cancel();
        }
    }

    public interface OnLoadPageFailListener
    {
        void OnLoadPageStart(String url);
        void OnLoadPageFail(String url);
        void OnLoadPageFinish(String url);
    }
}
