/*
 * Describes one past payment and works out from the server's current time whether it is expired or
 * in use now. The constructor reads the JSON fields, then compares the times only when IsExpire
 * equals "Effect". The two flags are fixed at construction, and the three date getters convert the
 * raw strings on each call.
 */
package net.nordalor.karaoke.data;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.nordalor.karaoke.ApplicationFeatures;
import net.nordalor.karaoke.GlobalDefine;

public class PaymentHistoryData {

	/**
	 * Each object owns its own formatter, so no SimpleDateFormat instance is shared between
	 * objects; every time passed to parse must match "yyyy-MM-dd HH:mm:ss".
	 */
	private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private String mPaymentID;
	private String mPaymentName;
	private String mPaymentMethod;
	private String mPaymentStartTime;
	private String mPaymentEndTime;
	private String mPaymentDate;
	/**
	 * Both flags default to false, so a payment marked expired also reports not in current use.
	 */
	private boolean mIsCurrentUse = false;
	private boolean mIsExpired = false;

	/**
	 * serverCurrentTime is parsed only on the "Effect" path, and a string in a different format
	 * throws ParseException out of the constructor there.
	 */
	public PaymentHistoryData(String serverCurrentTime, JsonObject jsonObject) throws Exception {
		mPaymentID = jsonObject.get("payment_id").getAsString();
		mPaymentName = jsonObject.get("payment_name").getAsString();
		mPaymentMethod = jsonObject.get("payment_method").getAsString();
		mPaymentStartTime = jsonObject.get("payment_use_date").getAsString();
		mPaymentEndTime = jsonObject.get("payment_expire_date").getAsString();
		mPaymentDate = jsonObject.get("payment_regist_date").getAsString();
		String isExpire = jsonObject.get("IsExpire").getAsString();
		// Any value other than "Effect" marks the payment expired without parsing a single date.
		if (isExpire != null && isExpire.equals("Effect")) {
			Date currentTime = mSimpleDateFormat.parse(serverCurrentTime);
			Date startTime = mSimpleDateFormat.parse(mPaymentStartTime);
			Date endTime = mSimpleDateFormat.parse(mPaymentEndTime);

			// Both bounds are strict: a current time equal to the start or end time, down to the
			// second, counts as not in use. A payment that has not started yet is reported as
			// neither expired nor in use.
			if (currentTime.getTime() > startTime.getTime() && currentTime.getTime() < endTime.getTime()) {
				mIsCurrentUse = true;
			} else {
				mIsCurrentUse = false;
			}
			mIsExpired = false;
		} else {
			mIsExpired = true;
		}
	}

	public String GetPaymentID() {
		return mPaymentID;
	}

	public String GetPaymentName() {
		return mPaymentName;
	}

	public String GetPaymentMethod() {
		return mPaymentMethod;
	}

	/**
	 * All three date getters convert the raw "yyyy-MM-dd HH:mm:ss" text with
	 * GlobalDefine.ConverDateFormat, using "yyyy-MM-dd" and FEATURE_DATE_FORMAT.
	 */
	public String GetPaymentStartTime() {
		return GlobalDefine.ConverDateFormat("yyyy-MM-dd", mPaymentStartTime, ApplicationFeatures.FEATURE_DATE_FORMAT);
	}

	public String GetPaymentEndTime() {
		return GlobalDefine.ConverDateFormat("yyyy-MM-dd", mPaymentEndTime, ApplicationFeatures.FEATURE_DATE_FORMAT);
	}

	public String GetPaymentDate() {
		return GlobalDefine.ConverDateFormat("yyyy-MM-dd", mPaymentDate, ApplicationFeatures.FEATURE_DATE_FORMAT);
	}

	/**
	 * 현재 사용중인지 여부
	 * @return
	 */
	public boolean IsCurrentUse() {
		return mIsCurrentUse;
	}

	/**
	 * 사용 완료 여부
	 * @return
	 */
	public boolean IsExpired() {
		return mIsExpired;
	}
}
