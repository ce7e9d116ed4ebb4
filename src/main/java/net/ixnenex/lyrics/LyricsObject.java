/*
 * Holds one timed lyric line and works out how far its highlight should reach at a given time. A
 * line is built either by parsing a delimited string into LyricsPartObject parts or by taking a
 * ready part list. Both paths join the parts' text, end each part just before the next one starts,
 * and take the line's span from its first and last parts. One of the GenerateMeasureTextWidth
 * calls must cache widths before GetWipeWidth, which reads only those cached values. Lines without
 * text act as interlude or count markers that carry a start time and count data.
 */
package net.ixnenex.lyrics;

import android.graphics.Paint;

import java.util.ArrayList;

public class LyricsObject {
	public final static int LYRICS_TYPE_NONE = 0;
	/** LyricsObject 타입 : 노멀 텍스트 */
	public final static int LYRICS_TYPE_NORMAL = 1;
	/** LyricsObject 타입 : 간주 */
	public final static int LYRICS_TYPE_INTERLUDE = 2;
	/** LyricsObject 타입 : 곡 종료 */
	public final static int LYRICS_TYPE_END = 3;
	/** LyricsObject 타입 : 카운트 */
	public final static int LYRICS_TYPE_COUNT = 4;
	
	/** LyricsObject 타입 */
	private int mLyricsType;
	/** LyricsObject 가사 시작시간 */
	private int mStartTime;
	/** LyricsObject 가사 종료시간 */
	private int mEndTime;
	/** LyricsObject 가사 1줄 */
	private String mLyrics;
	/** LyricsObject 에 해당되는 LyricsPartObject ArrayList 리스트 */
	private ArrayList<LyricsPartObject> mLyricsPartObjectList;
	/** LyricsObject 가사 측정값 - Cache용 */
	private int mMeasureTextWidth;
	
	/** 성별 */ 
	private int mGender;
	/** 카운트 */ 
	private int mCount;
	/** 카운트 시간 */ 
	private int mCountMs;
	
	/** 현재 그려진 가사 위치 */
	private int mFullPaintedPosition;
	
	/**
	 * Sets only the type: the times stay 0, and the text and part list stay null until
	 * SetLyricsPartObjectList supplies parts.
	 */
	public LyricsObject(int type) {
		mLyricsType = type;
	}
	
	/**
	 * Builds an empty interlude line with no parts, the same state the string constructor falls
	 * back to on empty input.
	 */
	public LyricsObject() {
		mLyricsType = LyricsObject.LYRICS_TYPE_INTERLUDE;
		mStartTime = 0;
		mEndTime = 0;
		mLyrics = "";
		mLyricsPartObjectList = null;
	}
	
	/**
	 * Parts are separated by '|' or '_', and the fields inside a part by '^'. For example,
	 * "1.0^1.5^A|1.6^2.0^B" gives part A (1000–1500 ms) and part B (1600–2000 ms), text "AB",
	 * start 1000 and end 2000.
	 */
	public LyricsObject(String LyricsString) {
		int i;
		
		mLyrics = "";
		mLyricsPartObjectList = new ArrayList<>();
		
		if ((LyricsString != null) && (LyricsString.length() > 0)) {
			String tempStr;
			// Drops one trailing space so it does not end up in the last part's text.
			if ((LyricsString != null) && (LyricsString.substring(LyricsString.length() - 1, LyricsString.length()).equals(" "))) {
				tempStr = LyricsString.substring(0, LyricsString.length() - 1);
			} else {
				tempStr = LyricsString;
			}
			tempStr = tempStr.replace("|", "_");
			// split drops trailing empty strings, so a string made only of separators yields no
			// parts and falls to the interlude branch below.
			String Lyrics[] = tempStr.split("_");
			if ((Lyrics != null) && (Lyrics.length > 0)) {
				LyricsPartObject LyricsPartObject;
				for (i = 0; i < Lyrics.length; i++) {
					LyricsPartObject = new LyricsPartObject(Lyrics[i]);
					// Parts that fail to parse are still added, with null text and zero times, and
					// add nothing to the line text.
					if (LyricsPartObject.GetLyrics() != null) {
						mLyrics += LyricsPartObject.GetLyrics();
					}
					mLyricsPartObjectList.add(LyricsPartObject);
				}
				
				// Each part ends one millisecond before the next one starts, so in the example A's
				// end becomes 1599. A following part with start 0, as a part that failed to parse
				// has, leaves the previous end untouched.
				for (i = 0; i < mLyricsPartObjectList.size(); i++) {
					LyricsPartObject = mLyricsPartObjectList.get(i);
					if (i > 0) {
						if (LyricsPartObject.GetStarTime() > 0) {
							mLyricsPartObjectList.get(i - 1).SetEndTime(LyricsPartObject.GetStarTime() - 1);
						}
					}
				}
				
				mLyricsType = LyricsObject.LYRICS_TYPE_NORMAL;
				mStartTime = mLyricsPartObjectList.get(0).GetStarTime();
				// The line's end comes from the last part alone, so a last part that failed to
				// parse makes it 0.
				mEndTime = mLyricsPartObjectList.get(mLyricsPartObjectList.size() - 1).GetEndTime();
			} else {
				mLyricsType = LyricsObject.LYRICS_TYPE_INTERLUDE;
				mStartTime = 0;
				mEndTime = 0;
				mLyrics = "";
				mLyricsPartObjectList = null;
			}
		} else {
			mLyricsType = LyricsObject.LYRICS_TYPE_INTERLUDE;
			mStartTime = 0;
			mEndTime = 0;
			mLyrics = "";
			mLyricsPartObjectList = null;
		}
		
	}
	
	public void SetInterludeData(int startTime) {
		mLyricsType = LyricsObject.LYRICS_TYPE_INTERLUDE;
		mStartTime = startTime;
	}
	
	/**
	 * Changes only the count values; the type and start time stay as they were, unlike in the
	 * three-argument form.
	 */
	public void SetCountData(int count, int countMs) {
		mCount = count;
		mCountMs = countMs;
	}
	
	public void SetCountData(int startTime, int count, int countMs) {
		mLyricsType = LyricsObject.LYRICS_TYPE_COUNT;
		mStartTime = startTime;
		mCount = count;
		mCountMs = countMs;
	}
	
	/**
	 * Keeps the given list itself and rewrites the end times of its parts in place. A null or
	 * empty list is stored but leaves the text, type and times unchanged.
	 */
	public void SetLyricsPartObjectList(ArrayList<LyricsPartObject> list) {
		mLyricsPartObjectList = list;
		
		if ((mLyricsPartObjectList != null) && (mLyricsPartObjectList.size() > 0)) {
			LyricsPartObject LyricsPartObject;
			mLyrics = "";
			for (int i = 0; i < mLyricsPartObjectList.size(); i++) {
				LyricsPartObject = mLyricsPartObjectList.get(i);
				if (LyricsPartObject.GetLyrics() != null) {
					mLyrics += LyricsPartObject.GetLyrics();
				}
				if (i > 0) {
					if (LyricsPartObject.GetStarTime() > 0) {
						mLyricsPartObjectList.get(i - 1).SetEndTime(LyricsPartObject.GetStarTime() - 1);
					}
				}
			}
			mLyricsType = LyricsObject.LYRICS_TYPE_NORMAL;
			mStartTime = mLyricsPartObjectList.get(0).GetStarTime();
			mEndTime = mLyricsPartObjectList.get(mLyricsPartObjectList.size() - 1).GetEndTime();
		}
	}
	
	/**
	 * Caches each part's width and the whole line's width; the line width is measured from the
	 * joined text, not summed from the parts.
	 */
	public void GenerateMeasureTextWidth(LyricsStringObject LyricsStringObject) {
		if (LyricsStringObject != null) {
			if ((mLyricsPartObjectList != null) && (mLyricsPartObjectList.size() > 0)) {
				for (int i = 0; i < mLyricsPartObjectList.size(); i++) {
					mLyricsPartObjectList.get(i).GenerateMeasureTextWidth(LyricsStringObject);
				}
			}
			mMeasureTextWidth = LyricsStringObject.getMeasureTextWidth(mLyrics);
		} 
	}
	
	public void GenerateMeasureTextWidth(Paint paint) {
		if (paint != null) {
			if ((mLyricsPartObjectList != null) && (mLyricsPartObjectList.size() > 0)) {
				for (int i = 0; i < mLyricsPartObjectList.size(); i++) {
					mLyricsPartObjectList.get(i).GenerateMeasureTextWidth(paint);
				}
			}
			mMeasureTextWidth = (int) paint.measureText(mLyrics);
		} 
	}
	
	/**
	 * Returns -1 before the line starts, 0 at its start, and the full cached width from its end
	 * on. In between it adds the widths of finished parts plus a linear share of the current part.
	 * Example: parts 40 and 60 wide spanning 1000–1599 and 1600–2000 give, at time 1800, 40 +
	 * round(60 × 200 / 400) = 70.
	 */
	public int GetWipeWidth(int time) {
		int width = -1;
		
		if (time == mStartTime) {
			width = 0;
		} else if ((time > mStartTime) && (time < mEndTime)) {
			if ((mLyricsPartObjectList != null) && (mLyricsPartObjectList.size() > 0)) {
				LyricsPartObject LyricsPartObject;
				width = 0;
				for (int i = 0; i < mLyricsPartObjectList.size(); i++) {
					LyricsPartObject = mLyricsPartObjectList.get(i);
					int partStartTime = LyricsPartObject.GetStarTime();
					int partEndTime = LyricsPartObject.GetEndTime();
					if (time >= partEndTime) {
						width += LyricsPartObject.GetMeasureTextWidth();
					} else if ((partStartTime <= time) && (partEndTime >= time)) {
						// A part whose end equals its start is taken by the branch above, so this
						// division never sees a zero span.
						width += (int) Math.round((double) (LyricsPartObject.GetMeasureTextWidth() * (time - partStartTime) / ((partEndTime - partStartTime) * 1.0f)));
						break;
					}
				}
			} else {
				width = 0;
			}
		} else if (time >= mEndTime) {
			width = mMeasureTextWidth;
		}
		
		// Clamps to the whole-line width, since the summed part widths can exceed the width
		// measured for the joined text.
		if (width > mMeasureTextWidth) {
			width = mMeasureTextWidth;
		}
		
		return width;
	}
	
	/**
	 * Overwrites the span without touching the parts, so GetWipeWidth takes its bounds from these
	 * values but its progress from the parts' own times.
	 */
	public void AddTime(int start, int end) {
		mStartTime = start;
		mEndTime = end;
	}
	
	public int GetType() {
		return mLyricsType;
	}
	
	public int GetStartTime() {
		return mStartTime;
	}
	
	public int GetEndTime() {
		return mEndTime;
	}
	
	public String GetLyrics() {
		return mLyrics;
	}
	
	public int GetLyricsPartObjectListSize() {
		if ((mLyricsPartObjectList != null) && (mLyricsPartObjectList.size() > 0)) {
			return mLyricsPartObjectList.size();
		} else {
			return 0;
		}
	}
	
	public void SetGender(int gender) {
		mGender = gender;
	}
	
	public int GetGender() {
		return mGender;
	}
	
	public int GetCount() {
		return mCount;
	}
	
	public int GetCountMs() {
		return mCountMs;
	}
	
	/**
	 * Returns the internal list itself, which is null when no parts were set.
	 */
	public ArrayList<LyricsPartObject> GetLyricsPartObjectList() {
		return mLyricsPartObjectList;
	}
}
