/*
 * Holds one banner as read from a server response or built in code: its type, id, image URL, and
 * either a click link or a list of payment entries. The JSON constructor chooses which optional
 * part to fill from the banner type, and the other part stays null. Callers read the result
 * through the getters, and GetPaymentData is the shortcut to the first payment entry.
 */
package net.nordalor.karaoke.data;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import net.nordalor.karaoke.GlobalDefine;

public class BannerData {

	private String mType;
	private String mID;
	private String mImageURL;					// 배너 이미지
	private String mImageBannerLink;			// 배너를 클릭을 했을 때 액션
	/**
	 * Null unless the banner was built with a payment entry or its JSON type is
	 * "single_promotion"; when set, it holds exactly one element.
	 */
	private ArrayList<BannerPaymentData> mPaymentDataList = null;	// 배너 상품 결제

	public BannerData(String type, String id, String imageURL) {
		mType = type;
		mID = id;
		mImageURL = imageURL;
	}

	public BannerData(String type, String id, String imageURL, String imageBannerLink) {
		this(type, id, imageURL);
		mImageBannerLink = imageBannerLink;
	}

	/**
	 * Wraps the single entry in a new one-element list so GetPaymentDataList and GetPaymentData
	 * behave the same as for a parsed "single_promotion" banner.
	 */
	public BannerData(String type, String id, String imageURL, BannerPaymentData paymentData) {
		this(type, id, imageURL);
		mPaymentDataList = new ArrayList<BannerPaymentData>();
		mPaymentDataList.add(paymentData);
	}

	/**
	 * Any missing required key makes Gson's get return null, and the following getAsString throws
	 * out of this constructor.
	 */
	public BannerData(JsonObject jsonObject) throws Exception {
		mType = jsonObject.get("banner_type").getAsString();
		mID = jsonObject.get("banner_id").getAsString();
		// The server sends a relative path; the file server URL from GlobalDefine features is
		// prepended, so a path "a.png" becomes that base followed by "a.png".
		mImageURL = GlobalDefine.GetFeatures().GetFileServerURL() + jsonObject.get("banner_image_url").getAsString();

		// Any type other than "link" or "single_promotion" leaves both the link and the payment
		// list null.
		if (mType.equals("link")) {
			mImageBannerLink = jsonObject.get("banner_link_url").getAsString();

		} else if (mType.equals("single_promotion")) {
			mPaymentDataList = new ArrayList<BannerPaymentData>();
			mPaymentDataList.add(new BannerPaymentData(
					jsonObject.get("banner_product_id").getAsString(),
					jsonObject.get("banner_product_price").getAsString(),
					jsonObject.get("banner_product_expiration_date_start").getAsString(),
					jsonObject.get("banner_product_expiration_date_end").getAsString()));
		}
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

	public String GetImageBannerLink() {
		return mImageBannerLink;
	}

	/**
	 * 프로모션을 위한 결제 data 반환
	 * @return
	 */
	public BannerPaymentData GetPaymentData() {
		// Returns null both when the list was never created and when it is empty.
		if (mPaymentDataList != null && mPaymentDataList.size() > 0) {
			return mPaymentDataList.get(0);
		}
		return null;
	}

	/**
	 * 프로모션을 위한 전체 결제 data list 반환
	 * @return
	 */
	public ArrayList<BannerPaymentData> GetPaymentDataList() {
		// Returns the stored list itself, so it may be null.
		return mPaymentDataList;
	}
}
