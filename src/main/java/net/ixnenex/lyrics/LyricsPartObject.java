/*
 * Represents one timed piece of a lyric line: its text, start and end times, an optional number,
 * and a cached drawing width. Pieces come from a '^'-separated string, from a pair of XTF events,
 * or straight from values. LyricsObject later changes their end times through SetEndTime and reads
 * the cached width to compute the highlight.
 */
package net.ixnenex.lyrics;

import android.graphics.Paint;

import net.ixnenex.lyrics.xtf.XTFEventData;

public class LyricsPartObject {
	/**
	 * Field counts accepted after splitting: 3 fields carry no number, and 4 fields carry the
	 * number as the third field.
	 */
	private final int COUNT_WITHOUT_SOUND = 3;
	private final int COUNT_WITH_SOUND = 4;
	
	private final int INDEX_START_TIME = 0;
	private final int INDEX_END_TIME = 1;
	private final int INDEX_LYRICS_WITHOUT_SOUND = 2;
	private final int INDEX_NUMBER = 2;
	private final int INDEX_LYRICS = 3;
	
	/** LyricsPartObject 가사 시작 시간 */
	private int mStartTime;
	/** LyricsPartObject 가사 종료 시간 */
	private int mEndTime;
	/** LyricsPartObject 가사 */
	private String mLyrics;
	/** LyricsPartObject mNumber */
	private int mNumber;
	
	/** LyricsPartObject 가사 측정값 - Cache용 */
	private int mMeasureTextWidth;

	public LyricsPartObject(int startTime, int endTime, String lyrics) {
		mStartTime = startTime;
		mEndTime = endTime;
		mLyrics = lyrics;
	}
	
	/**
	 * Times are seconds with decimals, turned into milliseconds and truncated. For example,
	 * "1.25^1.5^3^la" gives 1250, 1500, number 3 and text "la". Any other field count or any parse
	 * failure leaves zero times and null text.
	 */
	public LyricsPartObject(String LyricsString) {
		if ((LyricsString != null) && (LyricsString.length() > 0)) {
			try {
				// '_' also works as a field separator, since '^' is turned into it before
				// splitting.
				LyricsString = LyricsString.replace("^", "_");
				String Lyrics[] = LyricsString.split("_");
				if (Lyrics != null) {
					if (Lyrics.length == COUNT_WITH_SOUND) {
						mStartTime = (int) (Double.parseDouble(Lyrics[INDEX_START_TIME]) * 1000);
						mEndTime = (int) (Double.parseDouble(Lyrics[INDEX_END_TIME]) * 1000);
						mNumber = Integer.parseInt(Lyrics[INDEX_NUMBER]);
						mLyrics = Lyrics[INDEX_LYRICS];
					} else if (Lyrics.length == COUNT_WITHOUT_SOUND) {
						// With three fields, mNumber keeps its default of 0.
						mStartTime = (int) (Double.parseDouble(Lyrics[INDEX_START_TIME]) * 1000);
						mEndTime = (int) (Double.parseDouble(Lyrics[INDEX_END_TIME]) * 1000);
						mLyrics = Lyrics[INDEX_LYRICS_WITHOUT_SOUND];
					} else {
						mStartTime = 0;
						mEndTime = 0;
						mNumber = 0;
						mLyrics = null;
					}
				}
			} catch (Exception e) {
				mStartTime = 0;
				mEndTime = 0;
				mNumber = 0;
				mLyrics = null;
			}
		} else {
			mStartTime = 0;
			mEndTime = 0;
			mNumber = 0;
			mLyrics = null;
		}
		
	}
	
	public LyricsPartObject(XTFEventData StartEventData, XTFEventData EndEventData, String Lyrics) {
		// Times are taken from the events as they are, with no scaling.
		mStartTime = StartEventData.GetEventTime();
		mEndTime = EndEventData.GetEventTime();
		mLyrics = Lyrics;
		
		if (((StartEventData.GetEventID() != 1)
				|| (EndEventData.GetEventID() != 2))
				&& (StartEventData.GetEventID() != 33)
				&& (EndEventData.GetEventID() != 49)
				&& (StartEventData.GetEventID() != 32)
				&& (EndEventData.GetEventID() != 48)
				&& (StartEventData.GetEventID() != 34)) {
			EndEventData.GetEventID();
		}
	}
	
	public void GenerateMeasureTextWidth(LyricsStringObject LyricsStringObject) {
		if (LyricsStringObject != null) {
			mMeasureTextWidth = LyricsStringObject.getMeasureTextWidth(mLyrics);
		} 
	}
	
	/**
	 * Null text is skipped, which leaves the width at its last value, 0 for a new part.
	 */
	public void GenerateMeasureTextWidth(Paint paint) {
		if ((paint != null) && (mLyrics != null)) {
			mMeasureTextWidth = (int) paint.measureText(mLyrics);
		} 
	}
	
	public void SetEndTime(int endTime) {
		mEndTime = endTime;
	}
	
	public int GetStarTime() {
		return mStartTime;
	}
	
	public int GetEndTime() {
		return mEndTime;
	}

	public int GetNumber() {
		return mNumber;
	}
	
	public String GetLyrics() {
		return mLyrics;
	}
	
	public int GetMeasureTextWidth() {
		return mMeasureTextWidth;
	}
}
