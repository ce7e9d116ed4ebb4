/*
 * Carries an int outcome code and an optional extra value back from an operation.
 */
package net.nordalor.karaoke.util;

public class Result {
	/**
	 * Success and cancel are the only negative codes, -1 and -2. Every error code is zero or
	 * above, so code >= 0 marks an error.
	 */
	public static final int CODE_SUCCESS                      = -1;
	public static final int CODE_ERROR_UNKNOWN                = 0;
	public static final int CODE_ERROR_WRONG_PARAM            = 1;
	public static final int CODE_ERROR_ILLEGAL_STATE          = 2;
	public static final int CODE_ERROR_INSUFFICIENT_SPACE     = 3;
	public static final int CODE_ERROR_WRONG_DATA             = 4;
	public static final int CODE_ERROR_EXIST_DATA             = 5;
	public static final int CODE_ERROR_MALFORMED_URL          = 6;
	public static final int CODE_ERROR_DISCONNECT_CONNECTION  = 7;
	public static final int CODE_ERROR_ETC_NETWORK_IO         = 8;
	public static final int CODE_ERROR_LIMIT_COUNT_OVER       = 9;
	public static final int CODE_ERROR_DUPLICATE			  = 10;
	public static final int CODE_CANCEL                       = -2;
	
	/**
	 * Both fields are public and mutable, so they can be read or changed without the getters.
	 */
	public int mCode;
	public Object mExtraValue;

	public Result(int code, Object extra) {
		this.mCode = code;
		this.mExtraValue = extra;
	}
	
	public int GetCode() {
		return mCode;
	}
	
	public Object GetExtraValue() {
		return mExtraValue;
	}
}
