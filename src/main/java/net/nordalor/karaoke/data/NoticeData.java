/*
 * Holds one notice with an id, a title, a registration date and a message. The date is kept raw
 * and converted each time it is read.
 */
package net.nordalor.karaoke.data;

import net.nordalor.karaoke.ApplicationFeatures;
import net.nordalor.karaoke.GlobalDefine;

public class NoticeData {

	private String mNoticeID;
	private String mNoticeTitle;
	private String mNoticeRegdate;
	private String mNoticeMessage;

	public NoticeData(String id, String title, String regdate, String message) {
		mNoticeID = id;
		mNoticeTitle = title;
		mNoticeRegdate = regdate;
		mNoticeMessage = message;
	}

	public String GetNoticeID() {
		return mNoticeID;
	}

	public String GetNoticeTitle() {
		return mNoticeTitle;
	}

	/**
	 * Goes through GlobalDefine.ConverDateFormat with "yyyy-MM-dd" and FEATURE_DATE_FORMAT instead
	 * of returning mNoticeRegdate directly.
	 */
	public String GetNoticeRegdate() {
		return GlobalDefine.ConverDateFormat("yyyy-MM-dd", mNoticeRegdate, ApplicationFeatures.FEATURE_DATE_FORMAT);
	}

	public String GetNoticeMessage() {
		return mNoticeMessage;
	}
}
