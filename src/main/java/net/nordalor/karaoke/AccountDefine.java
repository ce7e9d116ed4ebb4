/*
 * Holds string constants naming the account types a user account can have, plus a LINE channel ID;
 * there is no logic here.
 */
package net.nordalor.karaoke;

// 사용자 계정 정의
public class AccountDefine
{
	// 계정 타입
	public static final String ACCOUNT_TYPE_NORMAL = "ezok";
	public static final String ACCOUNT_TYPE_GOOGLE = "google";
    public static final String ACCOUNT_TYPE_FACEBOOK = "facebook";
    public static final String ACCOUNT_TYPE_LINE = "line";

    // LINE
    public static final String LINE_CHANNEL_ID = "YOUR_LINE_CHANNEL_ID";
}
