package net.nordalor.karaoke.data;

/**
 * Mutable holder for a friend's image URL, nickname and level. The constructor sets all three
 * fields, and each one can be replaced later through its setter.
 */
public class FriendsInfoData {
	
	private String mUserImgUrl;
	private String mUserNickName;
	/**
	 * Kept as a plain int; nothing here checks its range.
	 */
	private int mUserLevel;
	
	
	public FriendsInfoData(String mUserImgUrl, String mUserNickName, int mUserLevel) {
		super();
		this.mUserImgUrl = mUserImgUrl;
		this.mUserNickName = mUserNickName;
		this.mUserLevel = mUserLevel;
	}
	public String getmUserImgUrl() {
		return mUserImgUrl;
	}
	public void setmUserImgUrl(String mUserImgUrl) {
		this.mUserImgUrl = mUserImgUrl;
	}
	public String getmUserNickName() {
		return mUserNickName;
	}
	public void setmUserNickName(String mUserNickName) {
		this.mUserNickName = mUserNickName;
	}
	public int getmUserLevel() {
		return mUserLevel;
	}
	public void setmUserLevel(int mUserLevel) {
		this.mUserLevel = mUserLevel;
	}
	
	
	
	
	
}
