/*
 * Describes one battle item: its numeric code, its image given either as a URL or as a resource
 * id, its name and description, and its price type and amount. It can be built in code or from a
 * server JSON object, and every field can be changed later through setters. The constants give the
 * item codes, the two price kinds and who used an item.
 */
package net.nordalor.karaoke.data;

import com.google.gson.JsonObject;

import net.nordalor.karaoke.GlobalDefine;

public class BattleItemData {
	
	//*** 변수설정
	public static final int BATTLE_ITEM_PRICE_TYPE_RUBY			= 0;
	public static final int BATTLE_ITEM_PRICE_TYPE_COIN			= 1;
	
	/**
	 * Item codes run from 0 to 7 with no gaps, and each one is distinct.
	 */
	public static final int BATTLE_ITEM_CODE_SUPER_STAR			= 0;
	public static final int BATTLE_ITEM_CODE_HAMMER				= 0x01;
	public static final int BATTLE_ITEM_CODE_SHIELD				= 0x02;
	public static final int BATTLE_ITEM_CODE_DOUBLE				= 0x03;
	public static final int BATTLE_ITEM_CODE_UFO				= 0x04;
	public static final int BATTLE_ITEM_CODE_SOUND_OFF			= 0x05;
	public static final int BATTLE_ITEM_CODE_ERASER				= 0x06;
	public static final int BATTLE_ITEM_CODE_LOCK				= 0x07;
	
	/**
	 * Shares the value 0 with the super-star code and the ruby price type, so these constants only
	 * make sense next to the field they belong to.
	 */
	public static final int BATTLE_ITEM_USED_BY_ME				= 0;
	public static final int BATTLE_ITEM_USED_BY_ENEMY			= 1;
	
	
	
	private int itemCode;
	/**
	 * Only one of itemImageURL and itemImageResId is set by any constructor; the other keeps its
	 * default of null or 0.
	 */
	private String itemImageURL;
	private int itemImageResId;
	private String itemName;
	private String itemDesc;
	private int itemPriceType;
	private int itemPriceCount;
	
	/*
	 *	생성자
	 */
	public BattleItemData(int code, String iamgeURL, String name, String desc, int priceType, int priceCount){
		this.itemCode = code;
		this.itemImageURL = iamgeURL;
		this.itemName = name;
		this.itemDesc = desc;
		this.itemPriceType = priceType;
		this.itemPriceCount = priceCount;
	}
	
	/**
	 * Leaves itemImageURL null, so a caller has to check which image source is present.
	 */
	public BattleItemData(int code, int imageResId, String name, String desc, int priceType, int priceCount){
		this.itemCode = code;
		this.itemImageResId = imageResId;
		this.itemName = name;
		this.itemDesc = desc;
		this.itemPriceType = priceType;
		this.itemPriceCount = priceCount;
	}
	
	/*
	 * 서버 API 응답으로부터 생성
	 */
	public BattleItemData(JsonObject object) throws Exception{
		this.itemCode = object.get("battle_item_code").getAsInt();
		// Prepends the file server URL to the relative image path, the same way BannerData builds
		// its image URL. itemImageResId stays 0.
		this.itemImageURL = GlobalDefine.GetFeatures().GetFileServerURL() + object.get("battle_item_iamge_url").getAsString();
		this.itemName = object.get("battle_item_name").getAsString();
		this.itemDesc = object.get("battle_item_desc").getAsString();
		this.itemPriceType = object.get("battle_item_price_type").getAsInt();
		this.itemPriceCount = object.get("battle_item_price_count").getAsInt();
	}
	
	public int getItemCode() {
		return itemCode;
	}
	public void setItemCode(int itemCode) {
		this.itemCode = itemCode;
	}
	public String getItemImageURL() {
		return itemImageURL;
	}

	public void setItemImageURL(String itemImageURL) {
		this.itemImageURL = itemImageURL;
	}

	public int getItemImageResId() {
		return itemImageResId;
	}
	public void setItemImageResId(int itemImageResId) {
		this.itemImageResId = itemImageResId;
	}
	public String getItemName() {
		return itemName;
	}
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	public String getItemDesc() {
		return itemDesc;
	}
	public void setItemDesc(String itemDesc) {
		this.itemDesc = itemDesc;
	}
	public int getItemPriceType() {
		return itemPriceType;
	}
	public void setItemPriceType(int itemPriceType) {
		this.itemPriceType = itemPriceType;
	}
	public int getItemPriceCount() {
		return itemPriceCount;
	}
	public void setItemPriceCount(int itemPriceCount) {
		this.itemPriceCount = itemPriceCount;
	}	
}
