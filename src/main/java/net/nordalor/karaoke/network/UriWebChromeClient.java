/*
 * Handles popup windows and file choosers for a WebView. onCreateWindow opens each popup as a
 * full-size child WebView inside the opener. The popup shares the given WebViewClient and this
 * client. onCloseWindow removes the popup from its parent. onShowFileChooser stores the callback
 * and hands the picker to a listener, and whoever shows the picker must later answer the callback
 * from GetFilePathCallback with the chosen URIs or null.
 */
package net.nordalor.karaoke.network;

import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class UriWebChromeClient extends WebChromeClient
{
    private final String TAG = "UriWebChromeClient";

    private WebViewClient mWebViewClient;
    public UriWebChromeClientListener mUriWebChromeClientListener;

    public ValueCallback mFilePathCallback;

    public interface UriWebChromeClientListener
    {
        void onShowFileChooser(WebView webView, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);
    }

    public UriWebChromeClient(WebViewClient webViewClient)
    {
        mWebViewClient = webViewClient;
    }

    public void SetUriWebChromeClientListener(UriWebChromeClientListener listener)
    {
        mUriWebChromeClientListener = listener;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
    {
        Log.d(TAG, "UriWebChromeClient onCreateWindow");

        final WebView newWebview = new WebView(view.getContext());
        newWebview.setVerticalScrollBarEnabled(false);
        newWebview.setHorizontalScrollBarEnabled(false);

        newWebview.setWebViewClient(mWebViewClient);
        // Reusing this client lets a popup open further popups and be closed through onCloseWindow
        // in the same way.
        newWebview.setWebChromeClient(this);
        newWebview.getSettings().setJavaScriptEnabled(true);
        newWebview.getSettings().setSavePassword(false);
        newWebview.getSettings().setTextZoom(100);
        newWebview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // The popup matches the opener's size, so it covers the opener's own page until removed.
        view.addView(newWebview);

        // Returning the new view through the transport and sending the message lets WebView load
        // the popup's URL into it; true reports that a window was created.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebview);
        resultMsg.sendToTarget();

        return true;
    }

    @Override
    public void onCloseWindow(WebView window)
    {
        Log.d(TAG, "onCloseWindow called");

        super.onCloseWindow(window);

        ViewGroup viewGroup = (ViewGroup)window.getParent();
        if (viewGroup != null)
            viewGroup.removeView(window);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams)
    {
        Log.d(TAG, "onShowFileChooser");

        mFilePathCallback = filePathCallback;

        if (mUriWebChromeClientListener != null)
            mUriWebChromeClientListener.onShowFileChooser(webView, filePathCallback, fileChooserParams);

        // True tells WebView the chooser is handled, so the stored callback must be answered once
        // by whoever shows the picker.
        return true;
    }

    public ValueCallback GetFilePathCallback()
    {
        return mFilePathCallback;
    }
}
