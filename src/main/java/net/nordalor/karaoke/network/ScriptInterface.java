/*
 * Bridges payment results between page script and native code. Pages call payResultMobile under
 * the callKaraoke name, and the string is logged in debug mode and passed unchanged to the
 * registered listener. RequestOnPaymentResult makes the page run its fn_callWeb function.
 */
package net.nordalor.karaoke.network;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import net.nordalor.karaoke.GlobalDefine;

public class ScriptInterface
{
    private static final String TAG = "ScriptInterface";
    private Activity mActivity;
    public static final String JAVASCRIPT_INTERFACE = "callKaraoke";
    private OnScriptListener mOnScriptListener;

    public interface OnScriptListener
    {
        void payResultMobile(String data);
    }

    public ScriptInterface(Activity activity)
    {
        Log.i(TAG, "ScriptInterface");
        mActivity = activity;
    }

    public void SetOnScriptListener(OnScriptListener listener)
    {
        mOnScriptListener = listener;
    }

    @JavascriptInterface
    public void payResultMobile(String data)
    {
        if (GlobalDefine.IsDebugMode())
            Log.i(TAG, "payResultMobile(), data : " + data);

        if (mOnScriptListener != null)
            mOnScriptListener.payResultMobile(data);
    }

    public static void RequestOnPaymentResult(final WebView webView)
    {
        // Posted to the view's thread because WebView calls must run on the UI thread, while
        // callers may be on another.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:fn_callWeb()");
            }
        });
    }
}
