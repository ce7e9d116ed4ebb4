/*
 * Describes one purchasable payment option read from a server JSON object: its id, name, expiry as
 * an int, and price as text. All four keys are required.
 */
package net.nordalor.karaoke.data;

import com.google.gson.JsonObject;

public class PaymentData {

	private String mPaymentID;
	private String mPaymentName;
	private int mPaymentExpire = 0;
	private String mPaymentPrice;

	public PaymentData(JsonObject jsonObject) throws Exception {
		mPaymentID = jsonObject.get("payment_id").getAsString();
		mPaymentName = jsonObject.get("payment_name").getAsString();
		// The expiry is read as a string and then parsed. A non-numeric value such as "30d" throws
		// NumberFormatException out of the constructor, so the initial value of 0 is never seen by
		// callers.
		mPaymentExpire = Integer.parseInt(jsonObject.get("payment_expire").getAsString());
		// The price stays as text; nothing here parses it.
		mPaymentPrice = jsonObject.get("payment_price").getAsString();
	}

	public String GetPaymentID() {
		return mPaymentID;
	}

	public String GetPaymentName() {
		return mPaymentName;
	}

	public int GetPaymentExpire() {
		return mPaymentExpire;
	}

	public String GetPaymentPrice() {
		return mPaymentPrice;
	}
}
