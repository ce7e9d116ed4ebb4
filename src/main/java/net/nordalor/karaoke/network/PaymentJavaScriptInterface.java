/*
 * Receives a payment result from page script as text, strips the pre-tag wrapper given by the two
 * constants, parses the rest as JSON and hands the object to the registered listener. A parse
 * failure reaches the listener as null, so the listener must treat null as a failed result.
 */
package net.nordalor.karaoke.network;

import android.content.Context;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

public class PaymentJavaScriptInterface
{
    public static final String JAVASCRIPT_INTERFACE = "payment";

    private Context mContext;
    private OnPaymentScriptListener mPaymentScriptListener;

    public static final String CREDIT_CARD_LOAD_PAGE_PREFIX = "<pre style=\"word-wrap: break-word; white-space: pre-wrap;\">";
    public static final String CREDIT_CARD_LOAD_PAGE_POSTFIX = "</pre>";

    public PaymentJavaScriptInterface(Context context)
    {
        mContext = context;
    }

    public void SetPaymentScriptListener(OnPaymentScriptListener listener)
    {
        mPaymentScriptListener = listener;
    }

    @JavascriptInterface
    public void LoadHtmlData(String data)
    {
        try {
            // Every occurrence of either marker is removed, e.g. the prefix, then {"code":0}, then
            // the postfix becomes just {"code":0}.
            data = data.replace(CREDIT_CARD_LOAD_PAGE_PREFIX, "").replace(CREDIT_CARD_LOAD_PAGE_POSTFIX, "");
            JSONObject result = new JSONObject(data);

            if (mPaymentScriptListener != null)
                mPaymentScriptListener.LoadHtmlData(result);
        }
        catch (Exception e) {
            e.printStackTrace();
            if (mPaymentScriptListener != null)
                mPaymentScriptListener.LoadHtmlData(null);
        }
    }

    public interface OnPaymentScriptListener
    {
        void LoadHtmlData(JSONObject result);
    }
}
