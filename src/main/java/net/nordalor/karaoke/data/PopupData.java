/*
 * Holds one popup's type, ID and image URL, plus either a link URL or a list of payment entries,
 * built from a server JSON object or from plain values. The JSON constructor uses popup_type to
 * choose which extra field to fill. The getters return the stored values unchanged, and
 * GetPaymentData picks the first payment entry.
 */
package net.nordalor.karaoke.data;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import net.nordalor.karaoke.GlobalDefine;

public class PopupData {
    private String mType;
    private String mID;
    private String mImageURL;
    private String mImagePopupLink;
    private ArrayList<PopupPaymentData> mPaymentDataList;

    /**
     * Each key read here must be present, since JsonObject.get returns null for a missing key and
     * getAsString would then throw. The image path is prefixed with the file server URL, whereas
     * the plain-value constructors store the URL as given.
     */
    public PopupData(JsonObject data) throws Exception {
        mType = data.get("popup_type").getAsString();
        mID = data.get("popup_id").getAsString();
        mImageURL = GlobalDefine.GetFeatures().GetFileServerURL() + data.get("popup_image_url").getAsString();
        // Only "link" and "single_promotion" fill extra data; any other type leaves both the link
        // and the payment list null.
        switch (mType) {
            case "link":
                mImagePopupLink = data.get("popup_link_url").getAsString();
                break;
            case "single_promotion":
                mPaymentDataList = new ArrayList<>();
                mPaymentDataList.add(new PopupPaymentData(
                        data.get("popup_product_id").getAsString(),
                        data.get("popup_product_price").getAsString(),
                        data.get("popup_product_expiration_date_start").getAsString(),
                        data.get("popup_product_expiration_date_end").getAsString()
                ));
                break;
        }
    }

    public PopupData(String type, String id, String url, PopupPaymentData paymentData) {
        this(type, id, url);
        mPaymentDataList = new ArrayList<>();
        mPaymentDataList.add(paymentData);
    }

    public PopupData(String type, String id, String url, String linkUrl) {
        this(type, id, url);
        mImagePopupLink = linkUrl;
    }

    public PopupData(String type, String id, String url) {
        mType = type;
        mID = id;
        mImageURL = url;
    }

    public String GetType() {
        return mType;
    }

    public String GetID() {
        return mID;
    }

    public String GetImageURL() {
        return mImageURL;
    }

    public String GetImagePopupLink() {
        return mImagePopupLink;
    }

    /**
     * Returns the first entry, or null when no list was built or the list is empty.
     */
    public PopupPaymentData GetPaymentData() {
        if (mPaymentDataList != null && 0 < mPaymentDataList.size()) {
            return mPaymentDataList.get(0);
        }
        return null;
    }

    public ArrayList<PopupPaymentData> GetPaymentDataList() {
        return mPaymentDataList;
    }
}
