/*
 * Tests whether a string holds any code point from six fixed inclusive ranges or from a list of
 * single values. The list is filled once in the static initializer. It is checked only after all
 * six ranges miss for that code point.
 */
package net.nordalor.karaoke.util;

import java.util.ArrayList;

/**
 * Emoji 관련 클래스
 *
 */
public class EmojiDefine {

	/**
	 * Each start and end pair is an inclusive range. For example, 128512 matches the second pair
	 * and 9800 matches the fourth.
	 */
	private static final int emojiStartCodePoint1 = 127744;
	private static final int emojiEndCodePoint1 = 128511;
	private static final int emojiStartCodePoint2 = 128512;
	private static final int emojiEndCodePoint2 = 128591;
	private static final int emojiStartCodePoint3 = 128640;
	private static final int emojiEndCodePoint3 = 128767;
	private static final int emojiStartCodePoint4 = 9728;
	private static final int emojiEndCodePoint4 = 9983;
	private static final int emojiStartCodePoint5 = 9986;
	private static final int emojiEndCodePoint5 = 10160;
	private static final int emojiStartCodePoint6 = 127344;
	private static final int emojiEndCodePoint6 = 127569;
	private static ArrayList<Integer> emojiCodeValueList = new ArrayList<Integer>();
	
	static
	{
		// Single code points outside the six ranges are added in two batches, 40 values in all.
		// They are stored as Integer, so each lookup autoboxes the int and contains scans the list
		// linearly with equals.
		int emojiCodeToaddList[] = new int[] {169, 174, 126980, 127183, 8252, 8617, 
				8618, 8986, 8987, 9194, 9195, 9196, 9200, 9203, 9410, 9642, 9643, 
				9654, 9664, 9723, 9724, 9725, 9726, 11013, 11014, 11015, 11035, 11036, 11088, 11093, 12349};
		for (int i = 0; i < emojiCodeToaddList.length; i++) {
			emojiCodeValueList.add(emojiCodeToaddList[i]);
		}
		emojiCodeToaddList = new int[] {8597, 8599, 8600, 8601, 10548, 10549, 8505, 12953, 12951};
		for (int i = 0; i < emojiCodeToaddList.length; i++) {
			emojiCodeValueList.add(emojiCodeToaddList[i]);
		}
	}

	/**
	 * isStringContainsEmoji
	 * @param str 체크할 스트링
	 * @return true 이모지 있음, false 이모지 없음
	 */
	public static boolean IsStringContainsEmoji(String str)
	{
		boolean bFound = false;
		int codePoint = 0;

		// i moves one char at a time. At a surrogate pair, codePointAt(i) returns the full code
		// point, and the next step sees only the trailing surrogate, whose value lies in none of
		// the ranges or the list. An empty string returns false, and a null one throws.
		for (int i = 0; i < str.length(); i++) {
			codePoint = str.codePointAt(i);

			if ((codePoint >= emojiStartCodePoint1) && (codePoint <= emojiEndCodePoint1)) {
				bFound = true;
				break;
			}
			else if ((codePoint >= emojiStartCodePoint2) && (codePoint <= emojiEndCodePoint2)) {
				bFound = true;
				break;
			}
			else if ((codePoint >= emojiStartCodePoint3)
					&& (codePoint <= emojiEndCodePoint3)) {
				bFound = true;
				break;
			}
			else if ((codePoint >= emojiStartCodePoint4)
					&& (codePoint <= emojiEndCodePoint4)) {
				bFound = true;
				break;
			}
			else if ((codePoint >= emojiStartCodePoint5)
					&& (codePoint <= emojiEndCodePoint5)) {
				bFound = true;
				break;
			}
			else if ((codePoint >= emojiStartCodePoint6)
					&& (codePoint <= emojiEndCodePoint6)) {
				bFound = true;
				break;
			}
			else if (emojiCodeValueList.contains(codePoint))
			{
				bFound = true;
				break;
			}
		}

		return bFound;
	}
}
