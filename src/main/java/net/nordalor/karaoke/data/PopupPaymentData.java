/*
 * Holds one promotion product's ID, price and validity start and end strings as given; the date
 * getters return a reformatted string on each call and leave the stored text as it is.
 */
package net.nordalor.karaoke.data;

import net.nordalor.karaoke.ApplicationFeatures;
import net.nordalor.karaoke.GlobalDefine;

public class PopupPaymentData {
    private String mID;
    private String mPrice;
    private String mExpirationDateStartTime;
    private String mExpirationDateEndTime;

    public PopupPaymentData(String id, String price, String expirationDateStartTime, String expirationDateEndTime) {
        mID = id;
        mPrice = price;
        mExpirationDateStartTime = expirationDateStartTime;
        mExpirationDateEndTime = expirationDateEndTime;
    }

    public String GetID() {
        return mID;
    }

    public String GetPrice() {
        return mPrice;
    }

    /**
     * Passes the stored string, the pattern yyyy-MM-dd and ApplicationFeatures.FEATURE_DATE_FORMAT
     * to GlobalDefine.ConverDateFormat and returns its result, so the field itself stays
     * unchanged.
     */
    public String GetExpirationDateStartTime() {
        return GlobalDefine.ConverDateFormat("yyyy-MM-dd", mExpirationDateStartTime, ApplicationFeatures.FEATURE_DATE_FORMAT);
    }

    public String GetExpirationDateEndTime() {
        return GlobalDefine.ConverDateFormat("yyyy-MM-dd", mExpirationDateEndTime, ApplicationFeatures.FEATURE_DATE_FORMAT);
    }
}
