/*
 * Keeps navigation inside the WebView and shows a loading spinner from page start until the page
 * finishes or fails. Load errors are reported to an OnLoadPageFailListener. StartCircleDialog and
 * StopCircleDialog let callers drive the same spinner, OnPause hides it, and OnDestroy releases it
 * together with the context and listener. Any SSL error cancels the load after a confirm dialog is
 * shown.
 */
package net.nordalor.karaoke.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.ui.dialog.CircleDialog;
import net.nordalor.karaoke.ui.dialog.ConfirmDialog;

public class WebClient extends WebViewClient
{
    private final String TAG = "WebClient";

    private Context mContext;
    private CircleDialog mCircleDialog;
    private boolean mIsUseGuidePage = false;
    private OnLoadPageFailListener mLoadPageFailListener;

    public interface OnLoadPageFailListener
    {
        void OnLoadPageFail();
    }

    public WebClient(Context context)
    {
        super();
        mContext = context;

        mCircleDialog = new CircleDialog(context, 0);
    }

    public void SetOnLoadPageFailListener(OnLoadPageFailListener listener)
    {
        mLoadPageFailListener = listener;
    }

    public void SetUseGuidePage(boolean use)
    {
        mIsUseGuidePage = use;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        if (GlobalDefine.IsDebugMode())
            Log.e(TAG, "shouldOverrideUrlLoading :" + url);

        // False lets WebView load every URL itself, including non-web schemes.
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        if (GlobalDefine.IsDebugMode())
            Log.i(TAG, "onPageStarted : " + url);

        super.onPageStarted(view, url, favicon);
        // The isShowing check turns repeated starts, such as one per redirect, into no-ops instead
        // of reopening a visible spinner.
        if (mCircleDialog != null && !mCircleDialog.isShowing())
            mCircleDialog.show();
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        Log.e(TAG, "onPageFinished : " + url);

        super.onPageFinished(view, url);

        if (mCircleDialog != null && mCircleDialog.isShowing())
            mCircleDialog.dismiss();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        super.onReceivedError(view, errorCode, description, failingUrl);

        Log.e(TAG, "onReceivedError(), errorCode : " + errorCode + ", failingUrl : " + failingUrl);

        // Hidden here too so a failed load does not leave the spinner up; the listener is then
        // told with no URL or error code.
        if (mCircleDialog != null && mCircleDialog.isShowing())
            mCircleDialog.dismiss();

        if (mLoadPageFailListener != null)
            mLoadPageFailListener.OnLoadPageFail();
    }

    public void StartCircleDialog()
    {
        if (mCircleDialog != null && !mCircleDialog.isShowing())
            mCircleDialog.show();
    }

    public void StopCircleDialog()
    {
        if (mCircleDialog != null && mCircleDialog.isShowing())
            mCircleDialog.dismiss();
    }

    public void OnPause()
    {
        if (mCircleDialog != null && mCircleDialog.isShowing()) {
            mCircleDialog.dismiss();
        }
    }

    /**
     * With mContext cleared, a later onReceivedSslError goes to its catch and just cancels the
     * request.
     */
    public void OnDestroy()
    {
        mContext = null;
        mLoadPageFailListener = null;
        if (mCircleDialog != null) {
            if (mCircleDialog.isShowing())
                mCircleDialog.dismiss();
            mCircleDialog = null;
        }
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
    {
        try {
            final ConfirmDialog confirmDialog = new ConfirmDialog(mContext, 2);
            confirmDialog.SetPositiveButtonText(mContext.getString(R.string.dialog_btn_yes));
            confirmDialog.SetNegativeButtonText(mContext.getString(R.string.dialog_btn_no));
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
}
