/*
 * Carries the product id, price and validity window of a banner promotion. The dates are kept as
 * the raw strings given to the constructor, and each date getter converts them on every call.
 */
package net.nordalor.karaoke.data;

import net.nordalor.karaoke.ApplicationFeatures;
import net.nordalor.karaoke.GlobalDefine;

public class BannerPaymentData {

	private String mID;
	/**
	 * The price is kept as text exactly as supplied; nothing here parses it.
	 */
	private String mPrice;
	private String mExpirationDateStartTime;
	private String mExpirationDateEndTime;

	public BannerPaymentData(String id, String price, String expirationDateStartTime, String expirationDateEndTime) {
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

	public String GetExpirationDateStartTime() {
		// Passes the stored string to GlobalDefine.ConverDateFormat with the pattern "yyyy-MM-dd"
		// and ApplicationFeatures.FEATURE_DATE_FORMAT, so callers get that helper's result, never
		// the raw value.
		return GlobalDefine.ConverDateFormat("yyyy-MM-dd", mExpirationDateStartTime, ApplicationFeatures.FEATURE_DATE_FORMAT);
	}

	public String GetExpirationDateEndTime() {
		return GlobalDefine.ConverDateFormat("yyyy-MM-dd", mExpirationDateEndTime, ApplicationFeatures.FEATURE_DATE_FORMAT);
	}
}
