/*
 * Decides whether paid content is still usable by comparing a payment expiry timestamp with a
 * server timestamp, both parsed with the yyyy-MM-dd HH:mm:ss pattern. Both constructors store the
 * raw strings and then call CalculateContentState, which sets the parsed dates, the millisecond
 * gap and the expired flag. The getters only read those results, and UpdateExpired is the one way
 * to change the flag afterwards.
 */
package net.nordalor.karaoke;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ContentStateDefine {

    // define
    public final static int TICKET_EXPIRE_CHECK_DATE = 15;

    // member variable
    private String mPaymentExpireString;
    private String mServerTimeString;
    private Date mPaymentExpireDate;
    private Date mServerDate;
    private long mRemainTime;
    private String mPaymentName;
    private boolean mIsExpired;

    private String mJsonString;
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // constructor
    public ContentStateDefine(String sPaymentExpireDate, String sServerTime, String sPaymentName) throws Exception {
        mPaymentExpireString = sPaymentExpireDate;
        mServerTimeString = sServerTime;
        mPaymentName = sPaymentName;
        CalculateContentState();
    }

    public ContentStateDefine(JsonObject jsonObject) throws Exception {

        try {
            // Starting as expired means that a missing or unparseable date leaves the content
            // expired, because the calculation then skips its assignment.
            mIsExpired = true;


            if (jsonObject.has("server_time") == true) {
                mServerTimeString = jsonObject.get("server_time").getAsString();
            } else {
                mServerTimeString = "";
            }

            if (jsonObject.has("payment_expire") == true) {
                mPaymentExpireString = jsonObject.get("payment_expire").getAsString();

                // date only, expires at the end of that day
                if (mPaymentExpireString != null && mPaymentExpireString.length() == 10) {
                    // Without the time part, the full pattern would fail to parse the value.
                    mPaymentExpireString += " 23:59:59";
                }
            } else {
                mPaymentExpireString = "";
            }

            if ((jsonObject.has("IsExpire")) == true) {
                String state = jsonObject.get("IsExpire").getAsString();

                // the state is read but the expiry is taken from the dates below
                if (state != null) {
                    state.equals("Effect");
                }


            }

            if (jsonObject.has("payment_name") == true) {
                mPaymentName = jsonObject.get("payment_name").getAsString();
            } else {
                mPaymentName = "";
            }


            CalculateContentState();
            mJsonString = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On a parse failure both dates become null, and the flag and gap keep their earlier values.
     * Example: an expiry 25 hours after server time gives 90,000,000 ms, which is not expired;
     * equal times give 0, which counts as expired.
     */
    private void CalculateContentState() throws Exception {
        if (mPaymentExpireString != null) {
            if (mServerTimeString != null) {

                try {
                    mPaymentExpireDate = mSimpleDateFormat.parse(mPaymentExpireString);
                    mServerDate = mSimpleDateFormat.parse(mServerTimeString);
                } catch (Exception e) {
                    mPaymentExpireDate = null;
                    mServerDate = null;
                }

                if (mPaymentExpireDate != null && mServerDate != null) {
                    mRemainTime = mPaymentExpireDate.getTime() - mServerDate.getTime();

                    if (mRemainTime > 0) {
                        mIsExpired = false;
                    } else {
                        mIsExpired = true;
                    }

                }
            }
        }
    }

    public boolean IsExpired() {
        return mIsExpired;
    }

    /**
     * Changes only the flag; the stored gap and GetRemainDay stay as calculated.
     */
    public void UpdateExpired(boolean sValue) {
        mIsExpired = sValue;
    }

    public String GetPaymentName() {
        return mPaymentName;
    }

    /**
     * Once past expiry the gap is negative, and it is reported as 0.
     */
    public long GetRemainTime() {
        long result = 0;
        if (mRemainTime > 0) {
            result = mRemainTime;
        }
        return result;
    }

    public int GetRemainDay() {
        long remainDay = 0;
        if (mRemainTime > 0) {
            // Integer division rounds down: 90,000,000 ms gives 1, and anything under a day gives
            // 0.
            remainDay = mRemainTime / 86400000;// 24 * 60 * 60 * 1000;
        }
        return (int) remainDay;
    }

    public String GetJsonString() {
        return mJsonString;
    }

    public String GetExpiredDateWithTime() {
        return GlobalDefine.ConverDateFormat("yyyy-MM-dd", mPaymentExpireString, ApplicationFeatures.FEATURE_DATE_FORMAT);
    }
}
