/*
 * Draws karaoke lyrics in a custom view. The caller hands it the lyric lines, then drives playback
 * with PlayLyrics, adds lines by index with DrawNewLyricsLine, and advances the fill with
 * DrawFillCurrentLyricsLine, ChangeToNextDrawTargetLyricsLine and DrawInterlude. Each shown line
 * is a LyricsStringObject whose bitmap is filled up to a pixel position. It sits on an upper or
 * lower row whose coordinates SetLyricsLayout derives from the display size and the view's screen
 * position and size. The play state in mSongState decides what onDraw paints: nothing, the
 * interlude banner, or the start count with the line list. Each change ends in RefreshView, which
 * queues one redraw message on the handler instead of drawing at once.
 */
package net.ixnenex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

import net.ixnenex.KaraokeDefine;
import net.ixnenex.lyrics.LyricsStringObject;
import net.ixnenex.song.SongInfo;

/**
 * Positions depend on getWidth, getHeight and getLocationOnScreen, so the layout built in the
 * constructor is provisional until onLayout calls UpdateLayout.
 */
public class LyricsView extends View {

	private final String TAG = "LyricsView";

	/**
	 * mSongState holds one of these four values; DrawInterlude sets INTERLUDE, line and fill calls
	 * move INTRO and INTERLUDE to PLAYING, PlayLyrics sets INTRO and CancelLyricsSurface returns
	 * to NONE.
	 */
	public static final int SONG_PLAY_STATE_NONE = -1; // 노래가 플래이 되지 않음
	public static final int SONG_PLAY_STATE_INTRO = 0; // 인트로
	public static final int SONG_PLAY_STATE_PLAYING = 1; // 연주
	public static final int SONG_PLAY_STATE_INTERLUDE = 2; // 간주

	/**
	 * Chooses whether SetOneLyricsLine or SetDoubleLyricsLine places a new line; the constructor
	 * selects two-line mode.
	 */
	public static final int SONG_LYRICS_MODE_ONE_LINE = 1; // 1줄 가사
	public static final int SONG_LYRICS_MODE_TWO_LINE = 2; // 2줄 가사

	/**
	 * Row slot stored on each line object; SetDoubleLyricsLine maps FIRST to the upper row and any
	 * other value to the lower row.
	 */
	public static final int SONG_LYRICS_DISPLAY_POSITION_FIRST = 0; // 가사 보여줄 곳 첫번째 줄
	public static final int SONG_LYRICS_DISPLAY_POSITION_SECOND = 1;// 가산 보여줄 곳 두번째 줄

	public static final int SONG_MIN_COUNT = 2;

	private final int MSG_START_SONG = 200;
	private final int MSG_DRAW_LYRICS = 300;

	/**
	 * Built with the no-argument constructor, so it binds to the Looper of the thread that creates
	 * the view, and StartSong and invalidate run on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_START_SONG: {
				if (mOnLyricsSurfaceViewListener != null) {
					mOnLyricsSurfaceViewListener.StartSong();
				}
			}
				break;
			case MSG_DRAW_LYRICS:
				// invalidate is skipped while onDraw has mIsDrawing set and has not yet cleared
				// it.
				if (!mIsDrawing) {
					invalidate();
				}
				break;
			default:
				break;
			}
		}
	};

	private boolean mIsDrawing; // onDraw가 실행중인지 체크한다.

	/**
	 * Length of mSongStartCountStringObject; each entry is built from the text of its own index.
	 */
	private final int SONG_START_COUNT = 5; // 시작 카운트 0~4를 사용한다.
	/**
	 * Set to -1 by PlayLyrics; onDraw shows a count object only for values 1 to 4.
	 */
	private int mSongStartCount; // 시작 카운트 사용시 카운트 값
	private int mSongTempoSecond;
	private OnLyricsSurfaceViewListener mOnLyricsSurfaceViewListener;
	private SongInfo mSelectSong;
	private Context mContext;
	private ArrayList<String> mLyricsList;
	private ArrayList<Integer> mLyricsGenderList;
	private Typeface mTypeface; // 폰트 정보

	private Point mDisplaySize;

	private float mLyricsTextSize; // 가사 텍스트 크기
	private float mLyricsStrokeSize; // 가사 스트로크 크기
	private float mLyricsMarginBottom; // 하단부터 떨어진 거리
	private float mLyricsLineGap; // 가사 사이의 높이 간격
	private int mLyricsLowerLineTopPosition; // 아래 줄 가사 상단 위치
	private int mLyricsUpperLineTopPosition; // 위 줄 가사 상단 위치
	/**
	 * Row height, set in SetLyricsLayout as 1.65 times the text size; e.g. 29 dp text gives a row
	 * of about 47.85 dp.
	 */
	private float mLyricsTextHeight; // 가사 텍스트 사이즈로 높이를 계산 하게 된다.

	private float mInterludeMarginTop; // 간주 텍스트 상단 여백
	private float mInterludeTextSize; // 간주 텍스트 크기
	private float mInterludeStrokeSize; // 간주 텍스트 윤각선
	private String mInterludeText; // 간주 텍스트

	private int mInterludeTextColor; // 간주 텍스트 칠해진 텍스트 색상
	private int mInterludeStrokeColor; // 간주 텍스트 칠해진 텍스트 윤각선 색상
	private int mInterludeInverseTextColor; // 간주 텍스트 칠해질 텍스트 색상
	private int mInterludeInverseStrokeColor; // 간주 텍스트 칠해질 텍스트 윤각선 색상

	/**
	 * Image resource IDs indexed by count, decoded into the count objects in SetLyricsLayout when
	 * not null.
	 */
	private int mSongStartCountResourceIDList[];
	private LyricsStringObject mSongStartCountStringObject[];
	private float mStartCountTextSize; // 시작시 카운트 크기
	private float mStartCountStrokeSize; // 시작시 카운트 윤각선
	private int mStartCountTextColor; // 시작시 카운트 텍스트 색상
	private int mStartCountStrokeColor; // 시작시 카운트 윤각선 색상

	// noe : 남여구분이 없는 텍스트 (남여 한곡)
	// male : 남자부분이 칠해진 곡
	// female : 여자부분이 칠해진 곡
	// duet 듀엣
	// chant 합창
	private int mLyricsNoneTextColor; // 남 여 구분이 없는 경우 텍스트 색상
	private int mLyricsNoneStrokeColor; // 남 여 구분이 없는 텍스트 윤각선 색상
	private int mLyricsNoneInverseTextColor; // 남 여 구분이 없는 칠해질 텍스트 색상
	private int mLyricsNoneInverseStrokeColor; // 남 여 구분이 없는 칠해질 텍스트
												// 윤각선 색상

	private int mLyricsMaleTextColor; // 남자 부분 칠해진 텍스트 색상
	private int mLyricsMaleStrokeColor; // 남자 부분 칠해진 텍스트 윤각선 색상
	private int mLyricsMaleInverseTextColor; // 남자 부분 칠해질 텍스트 색상
	private int mLyricsMaleInverseStrokeColor; // 남자 부분 칠해질 텍스트 윤각선 색상

	private int mLyricsFemaleTextColor; // 여자 부분 칠해진 텍스트 색상
	private int mLyricsFemaleStrokeColor; // 여자 부분 칠해진 텍스트 윤각선 색상
	private int mLyricsFemaleInverseTextColor; // 여자 부분 칠해질 텍스트 색상
	private int mLyricsFemaleInverseStrokeColor; // 여자 부분 칠해질 텍스트 윤각선 색상

	private int mLyricsDuetTextColor; // 듀엣부분 칠해진 텍스트 색상
	private int mLyricsDuetStrokeColor; // 듀엣부분 칠해진 텍스트 윤각선 색상
	private int mLyricsDuetInverseTextColor; // 듀엣부분 칠해질 텍스트 색상
	private int mLyricsDuetInverseStrokeColor; // 듀엣부분 칠해질 텍스트 윤각선 색상

	private int mLyricsChantTextColor; // 합창부분 칠해진 텍스트 색상
	private int mLyricsChantStrokeColor; // 합창부분 칠해진 텍스트 윤각선 색상
	private int mLyricsChantInverseTextColor; // 합창부분 칠해질 텍스트 색상
	private int mLyricsChantInverseStrokeColor; // 합창부분 칠해질 텍스트 윤각선 색상

	private int mLyricsScriptTextColor; // 지시부분 칠해진 텍스트 색상
	private int mLyricsScriptStrokeColor; // 지시부분 칠해진 텍스트 윤각선 색상
	private int mLyricsScriptInverseTextColor; // 지시부분 칠해질 텍스트 색상
	private int mLyricsScriptInverseStrokeColor; // 지시부분 칠해질 텍스트 윤각선 색상

	private int mLyricsRapTextColor; // 랩부분 칠해진 텍스트 색상
	private int mLyricsRapStrokeColor; // 랩부분 칠해진 텍스트 윤각선 색상
	private int mLyricsRapInverseTextColor; // 랩부분 칠해질 텍스트 색상
	private int mLyricsRapInverseStrokeColor; // 랩부분 칠해질 텍스트 윤각선 색상

	private int mDisplayLeft; // 표시될 x 좌표
	private int mDisplayTop; // 표시될 y 좌표
	private int mSongState; // 노래 상태
	private int mLyricsDisplayMode; // 가사 보여줄 형태
	/**
	 * Cap on mLyricsStringObjectList; DrawNewLyricsLine drops the oldest entry once the cap is
	 * reached, and row slots run from 0 to this value minus one.
	 */
	private int mLyricsDisplyMaxCount; // 만들어진 StringObject의 최대 개수

	private ArrayList<LyricsStringObject> mLyricsStringObjectList; // 만들어진 가사 StringObject 목록

	private LyricsStringObject mCurrentLyricsStringObject; // 채워줄 대상 가사
	private LyricsStringObject mInterludeStringObject; // 간주 가사

	/**
	 * Index of mCurrentLyricsStringObject in mLyricsStringObjectList, or -1 for none;
	 * RemoveLyricsStringObjectAt and ChangeToNextDrawTargetLyricsLine keep it matched to the list.
	 */
	private int mPosCurInLyricsStringObjectList;

	/**
	 * Sizes are given in dp and multiplied by the pixels per dp, so 29 dp on a density-2.0 screen
	 * gives 58 px text. getWidth and getHeight are still zero before layout, so the layout built
	 * at the end is rebuilt by onLayout.
	 */
	public LyricsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.i(TAG, "LyricsSurfaceView constructor");
		mContext = context;
		mSelectSong = null;
		mTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
		mDisplaySize = KaraokeDefine.GetDisplaySize(mContext);
		float dp = KaraokeDefine.GetdpToPixel(context, 1.0f);

		// 이미지 자동 사이징 기능을 막는다.
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inScaled = false;

		mLyricsTextSize = 29.0f * dp;
		mLyricsStrokeSize = 3.5f * dp;
		mLyricsMarginBottom = 10.0f * dp;
		mLyricsLineGap = 3.3f * dp;
		// The interlude banner's top is measured up from the bottom edge of the display, not the
		// view.
		mInterludeMarginTop = mDisplaySize.y - (63.3f * dp);
		mInterludeTextSize = 33.3f * dp;
		mInterludeStrokeSize = 1.7f * dp;
		mInterludeText = "~ Interlude ~";
		mInterludeTextColor = Color.argb(255, 243, 252, 3);
		mInterludeStrokeColor = Color.argb(255, 0, 0, 0);
		mInterludeInverseTextColor = Color.argb(255, 243, 252, 3);
		mInterludeInverseStrokeColor = Color.argb(255, 0, 0, 0);
		// The start count shares the interlude text size unless SetStartCountValue replaces it
		// before the next layout.
		mStartCountTextSize = mInterludeTextSize;
		mStartCountStrokeSize = 2.7f * dp;
		mStartCountTextColor = Color.argb(255, 105, 238, 254);
		mStartCountStrokeColor = Color.argb(255, 32, 73, 248);
		mLyricsNoneTextColor = Color.argb(255, 32, 73, 248); // 32,73,248
		mLyricsNoneStrokeColor = Color.argb(255, 255, 255, 255); // 255,255,255
		mLyricsNoneInverseTextColor = Color.argb(255, 105, 238, 254); // 105,238,254
		mLyricsNoneInverseStrokeColor = Color.argb(255, 32, 73, 248); // 32,73,248
		mLyricsMaleTextColor = Color.argb(255, 96, 2, 201); // 96,2,201
		mLyricsMaleStrokeColor = Color.argb(255, 255, 255, 255); // 255,255,255
		mLyricsMaleInverseTextColor = Color.argb(255, 8, 240, 178);// 8,240,178
		mLyricsMaleInverseStrokeColor = Color.argb(255, 96, 2, 201);// 96,2,201
		mLyricsFemaleTextColor = Color.argb(255, 254, 127, 2); // 254,127,2
		mLyricsFemaleStrokeColor = Color.argb(255, 255, 255, 255); // 255,255,255
		mLyricsFemaleInverseTextColor = Color.argb(255, 243, 252, 3); // 243,252,3
		mLyricsFemaleInverseStrokeColor = Color.argb(255, 254, 127, 2); // 254,127,2
		mLyricsDuetTextColor = Color.argb(255, 3, 215, 32); // 3,215,32
		mLyricsDuetStrokeColor = Color.argb(255, 255, 255, 255); // 255,255,255
		mLyricsDuetInverseTextColor = Color.argb(255, 32, 73, 248); // 32,73,248
		mLyricsDuetInverseStrokeColor = Color.argb(255, 3, 215, 32); // 3,215,32
		mLyricsChantTextColor = Color.argb(255, 32, 73, 248); // 32,73,248
		mLyricsChantStrokeColor = Color.argb(255, 255, 255, 255); // 255,255,255
		mLyricsChantInverseTextColor = Color.argb(255, 105, 238, 254); // 105,238,254
		mLyricsChantInverseStrokeColor = Color.argb(255, 32, 73, 248); // 32,73,248
		mLyricsScriptTextColor = Color.argb(255, 32, 73, 248); // 32,73,248
		mLyricsScriptStrokeColor = Color.argb(255, 255, 255, 255); // 255,255,255
		mLyricsScriptInverseTextColor = Color.argb(255, 105, 238, 254); // 105,238,254
		mLyricsScriptInverseStrokeColor = Color.argb(255, 32, 73, 248); // 32,73,248
		mLyricsRapTextColor = Color.argb(255, 32, 73, 248); // 32,73,248
		mLyricsRapStrokeColor = Color.argb(255, 255, 255, 255); // 255,255,255
		mLyricsRapInverseTextColor = Color.argb(255, 105, 238, 254); // 105,238,254
		mLyricsRapInverseStrokeColor = Color.argb(255, 32, 73, 248); // 32,73,248
		mDisplayLeft = 0;
		mDisplayTop = 0;
		mSongState = SONG_PLAY_STATE_NONE;
		mLyricsDisplayMode = SONG_LYRICS_MODE_TWO_LINE;
		mLyricsDisplyMaxCount = SONG_LYRICS_MODE_TWO_LINE;
		SetLyricsLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

		super.onLayout(changed, left, top, right, bottom);
		// Rebuilt on every layout pass because row positions depend on the view's screen location
		// and size.
		UpdateLayout();
	}

	/**
	 * Derives both row tops and rebuilds the interlude and count objects from the current size,
	 * colour and text fields, so setters take effect only when this runs again. The lower row sits
	 * mLyricsMarginBottom above the display bottom, moved up by the height the view does not
	 * cover; e.g. display 1000, view 600, row 48, margin 10 gives 942 - 400 = 542, and with gap 3
	 * the upper row is 542 - 3 - 48 = 491.
	 */
	private void SetLyricsLayout() {
		mLyricsTextHeight = mLyricsTextSize * 1.65f;
		mLyricsLowerLineTopPosition = (int) (mDisplaySize.y
				- mLyricsMarginBottom - mLyricsTextHeight)
				- (mDisplaySize.y - getHeight());
		mLyricsUpperLineTopPosition = (int) (mLyricsLowerLineTopPosition
				- mLyricsLineGap - mLyricsTextHeight);

		// The previous interlude object gets DestoryValue before a new one replaces it on each
		// relayout.
		if (mInterludeStringObject != null) {
			mInterludeStringObject.DestoryValue();
			mInterludeStringObject = null;
		}

		mInterludeStringObject = new LyricsStringObject(mContext, mTypeface,
				mInterludeTextSize, mInterludeStrokeSize, mInterludeText,
				mInterludeTextColor, mInterludeStrokeColor,
				mInterludeInverseTextColor, mInterludeInverseStrokeColor, true);
		// Centres the banner across the display, shifted back by the view's left edge on screen;
		// e.g. width 1080, left 0 and banner width 400 give x = 340.
		int x = (mDisplaySize.x - mDisplayLeft - mInterludeStringObject
				.GetWidth()) / 2;

		mInterludeStringObject.SetDrawPoint(x, (int) mInterludeMarginTop);
		// The count objects are rebuilt on every layout pass from the current start count fields.
		mSongStartCountStringObject = new LyricsStringObject[SONG_START_COUNT];

		for (int i = 0; i < SONG_START_COUNT; i++) {
			mSongStartCountStringObject[i] = new LyricsStringObject(mContext,
					mTypeface, mStartCountTextSize, mStartCountStrokeSize,
					i + "", mStartCountTextColor, mStartCountStrokeColor,
					mStartCountTextColor, mStartCountStrokeColor, false);
			// When image IDs are set, each digit's bitmap is replaced by the decoded image at the
			// same index, so the ID array needs at least SONG_START_COUNT entries.
			if (mSongStartCountResourceIDList != null) {
				mSongStartCountStringObject[i]
						.UpdateBitmap(BitmapFactory.decodeResource(
								mContext.getResources(),
								mSongStartCountResourceIDList[i]));
			}

			// x is a quarter of the display width plus the view's screen left, minus the width the
			// view does not cover; e.g. 1080 wide, full width, left 0 gives 270. The count sits
			// just above the upper row, and its dirty area spans the display width down to that
			// row's top.
			x = (mDisplaySize.x / 4) + mDisplayLeft
					- (mDisplaySize.x - getWidth());
			int y = mLyricsUpperLineTopPosition
					- mSongStartCountStringObject[i].GetHeight();
			mSongStartCountStringObject[i].SetDrawPoint(x, y);
			mSongStartCountStringObject[i].SetDirtyArea(0, y,
					mDisplaySize.x, mLyricsUpperLineTopPosition);
		}
	}

	public void SetOnLyricsSurfaceViewListener(OnLyricsSurfaceViewListener l) {
		mOnLyricsSurfaceViewListener = l;
	}

	public void SetSelectSong(SongInfo selectSong) {
		mSelectSong = selectSong;
	}

	public SongInfo GetSelectSong() {
		return mSelectSong;
	}

	/**
	 * Resets for a new song. It empties the list, or creates it on first use, clears the fill
	 * target, sets count and tempo to -1 so no count is drawn, and enters INTRO. It must run
	 * before DrawNewLyricsLine, which returns early while the list is null.
	 */
	public void PlayLyrics() {
		Log.i(TAG, "PlayLyrics()");
		ClearLyricsStringObjectListContents();
		if (mLyricsStringObjectList == null) {
			mLyricsStringObjectList = new ArrayList<LyricsStringObject>();
		}
		if (mCurrentLyricsStringObject != null) {
			mCurrentLyricsStringObject = null;
		}

		mSongStartCount = -1;
		mSongTempoSecond = -1;
		mSongState = SONG_PLAY_STATE_INTRO;
	}

	/**
	 * Stores the count that onDraw shows and the tempo, then queues a redraw.
	 */
	public void SetLyricsStartCount(int count, int tempoSecond,
			boolean isAutoLoopAB) {

		mSongStartCount = count;
		mSongTempoSecond = tempoSecond;
		RefreshView();
	}

	/**
	 * Keeps a reference to the caller's list and removes trailing null or empty entries from it in
	 * place, so the caller sees the change and the last entry holds text; e.g. [a, b, "", null]
	 * becomes [a, b]. Empty entries before the last text line are kept.
	 */
	public void SetLyricsList(ArrayList<String> list,
			ArrayList<Integer> genderList) {
		mLyricsList = list;

		for (int i = mLyricsList.size() - 1; i >= 0; i--) {
			String str = mLyricsList.get(i);
			if (str == null || str.length() <= 0) {
				mLyricsList.remove(i);
			} else {
				break;
			}
		}

		// The gender list is kept as given; its indexes still match the lyrics because only
		// trailing entries were removed.
		mLyricsGenderList = genderList;
	}

	/**
	 * Moves the fill target to the next line object. With the last object current the index stays
	 * on it with no current line, so the line added next (after the oldest is dropped from a full
	 * list) becomes the target.
	 */
	public void ChangeToNextDrawTargetLyricsLine() {
		// With an empty list the index resets to -1, so the next added line is reached at index 0.
		if (mLyricsStringObjectList.isEmpty()) {
			mPosCurInLyricsStringObjectList = -1;
			mCurrentLyricsStringObject = null;
			return;
		}

		if (mPosCurInLyricsStringObjectList + 1 < mLyricsStringObjectList
				.size()) {
			mPosCurInLyricsStringObjectList++;
			mCurrentLyricsStringObject = mLyricsStringObjectList
					.get(mPosCurInLyricsStringObjectList);
			return;
		}

		mCurrentLyricsStringObject = null;
	}

	/**
	 * Adds lyric line nLineIndex as a new on-screen object in the slot after the newest shown
	 * line, wrapping to 0, so in two-line mode slots alternate 0, 1, 0, 1. Out-of-range indexes,
	 * empty text, a null list and an index already on screen return with no change, so repeated
	 * calls for one line have no effect.
	 */
	public void DrawNewLyricsLine(int nLineIndex, boolean bNotExistNextLyric) {
		if (nLineIndex < 0 || mLyricsList.size() <= nLineIndex) {
			return;
		}

		String str = mLyricsList.get(nLineIndex);

		if (str == null || str.length() <= 0)
			return;
		if (mLyricsStringObjectList == null) {
			return;
		}
		if (mLyricsStringObjectList.size() > 0) {
			for (int i = 0; i < mLyricsStringObjectList.size(); i++) {
				if (mLyricsStringObjectList.get(i).GetIndex() == nLineIndex) {
					return;
				}
			}
		}
		// The final lyric line is always treated as having no next line.
		if (nLineIndex == mLyricsList.size() - 1) {
			bNotExistNextLyric = true;
		}

		// A full list drops its oldest object first, which also shifts or clears the fill target
		// index.
		if (mLyricsStringObjectList.size() >= mLyricsDisplyMaxCount) {
			RemoveLyricsStringObjectAt(0);
		}

		// On an empty list the line takes slot 0, or the last slot when no line follows it; in
		// two-line mode a lone final line thus lands on the lower row.
		int position = 0;
		if (mLyricsStringObjectList.isEmpty()) {
			if (bNotExistNextLyric) {
				position = mLyricsDisplyMaxCount - 1;
			}
		} else {
			position = GetLastLyricsDisplayPosition() + 1;
		}

		// Wraps a slot past the end back to 0; with a cap of 2, a newest slot of 1 gives 2, which
		// becomes 0.
		if (position < 0 || position >= mLyricsDisplyMaxCount) {
			position = 0;
		}

		// Showing a new line ends an intro or an interlude.
		if (mSongState == SONG_PLAY_STATE_INTERLUDE) {
			mSongState = SONG_PLAY_STATE_PLAYING;
		}

		if (mSongState == SONG_PLAY_STATE_INTRO) {
			mSongState = SONG_PLAY_STATE_PLAYING;
		}

		// Starts from the no-gender colours; gender codes 0 to 5 select female, male, duet, chant,
		// script and rap, and any other code or a missing entry keeps the defaults.
		int textColor = mLyricsNoneTextColor;
		int strockColor = mLyricsNoneStrokeColor;
		int drawTextColor = mLyricsNoneInverseTextColor;
		int drawStrockColor = mLyricsNoneInverseStrokeColor;

		// 가사의 textColor를 정한다.
		if (mLyricsGenderList != null) {
			if (mLyricsGenderList.size() > nLineIndex) {
				int gender = mLyricsGenderList.get(nLineIndex);

				if (gender == 0) { // 여자
					textColor = mLyricsFemaleTextColor;
					strockColor = mLyricsFemaleStrokeColor;
					drawTextColor = mLyricsFemaleInverseTextColor;
					drawStrockColor = mLyricsFemaleInverseStrokeColor;
				} else if (gender == 1) { // 남자
					textColor = mLyricsMaleTextColor;
					strockColor = mLyricsMaleStrokeColor;
					drawTextColor = mLyricsMaleInverseTextColor;
					drawStrockColor = mLyricsMaleInverseStrokeColor;
				} else if (gender == 2) { // 듀엣
					textColor = mLyricsDuetTextColor;
					strockColor = mLyricsDuetStrokeColor;
					drawTextColor = mLyricsDuetInverseTextColor;
					drawStrockColor = mLyricsDuetInverseStrokeColor;
				} else if (gender == 3) { // 합창
					textColor = mLyricsChantTextColor;
					strockColor = mLyricsChantStrokeColor;
					drawTextColor = mLyricsChantInverseTextColor;
					drawStrockColor = mLyricsChantInverseStrokeColor;
				} else if (gender == 4) { // 지시
					textColor = mLyricsScriptTextColor;
					strockColor = mLyricsScriptStrokeColor;
					drawTextColor = mLyricsScriptInverseTextColor;
					drawStrockColor = mLyricsScriptInverseStrokeColor;
				} else if (gender == 5) { // 랩
					textColor = mLyricsRapTextColor;
					strockColor = mLyricsRapStrokeColor;
					drawTextColor = mLyricsRapInverseTextColor;
					drawStrockColor = mLyricsRapInverseStrokeColor;
				}
			}
		}

		LyricsStringObject newLyrics = new LyricsStringObject(mContext,
				mTypeface, mLyricsTextSize, mLyricsStrokeSize, str, textColor,
				strockColor, drawTextColor, drawStrockColor, true);
		// The stored index is what the duplicate check above compares against.
		newLyrics.SetIndex(nLineIndex);
		newLyrics.SetLyricsDisplayPosition(position);
		newLyrics.SetShowObject(true);

		// 가사가 보여질 위치를 정한다.
		if (mLyricsDisplayMode == SONG_LYRICS_MODE_ONE_LINE) {
			SetOneLyricsLine(newLyrics);
		} else if (mLyricsDisplayMode == SONG_LYRICS_MODE_TWO_LINE) {
			SetDoubleLyricsLine(newLyrics);
		}
		// The line is appended before the index step so ChangeToNextDrawTargetLyricsLine can reach
		// it. It becomes the fill target only when no line is being filled; otherwise it waits
		// until the caller advances past the current line.
		mLyricsStringObjectList.add(newLyrics);
		if (mCurrentLyricsStringObject == null) {
			ChangeToNextDrawTargetLyricsLine();
		}
		RefreshView();
	}

	/**
	 * Fills the target line up to newfillPosition pixels, and DrawLyricsLine treats out-of-range
	 * values as full width. With no target nothing changes; otherwise INTRO and INTERLUDE move to
	 * PLAYING, and NONE returns without drawing.
	 */
	public void DrawFillCurrentLyricsLine(int newfillPosition) {
		if (mCurrentLyricsStringObject == null) {
			return;
		}
		if (mSongState == SONG_PLAY_STATE_INTRO) {
			mSongState = SONG_PLAY_STATE_PLAYING;
		}

		if (mSongState == SONG_PLAY_STATE_INTERLUDE) {
			mSongState = SONG_PLAY_STATE_PLAYING;
		}

		if (mSongState != SONG_PLAY_STATE_PLAYING) {
			return;
		}
		LyricsStringObject lyricsStringObject = mCurrentLyricsStringObject;
		DrawLyricsLine(lyricsStringObject, newfillPosition);
	}

	/**
	 * Completes the current line's fill, skipping the draw and redraw when GetFilledPosition
	 * already reaches the width.
	 */
	public void DrawFillMaxCurrentLyricsLine() {
		if (mCurrentLyricsStringObject == null) {
			return;
		}
		if (mSongState == SONG_PLAY_STATE_INTRO) {
			mSongState = SONG_PLAY_STATE_PLAYING;
		}

		if (mSongState == SONG_PLAY_STATE_INTERLUDE) {
			mSongState = SONG_PLAY_STATE_PLAYING;
		}

		if (mSongState != SONG_PLAY_STATE_PLAYING) {
			return;
		}

		LyricsStringObject lyricsStringObject = mCurrentLyricsStringObject;

		if (lyricsStringObject.GetFilledPosition() < lyricsStringObject
				.GetWidth())
			DrawLyricsLine(lyricsStringObject, lyricsStringObject.GetWidth());
	}

	/**
	 * Enters the interlude: clears every line and the target, resets the banner's fill and draws
	 * it with zero fill. onDraw then paints only the banner until a line or fill call moves the
	 * state back to PLAYING.
	 */
	public void DrawInterlude() {
		mSongState = SONG_PLAY_STATE_INTERLUDE;
		ClearLyricsStringObjectListContents();
		mInterludeStringObject.InitFillPosition();
		DrawLyricsLine(mInterludeStringObject, 0);
	}

	/**
	 * Clears lines and target but leaves mSongState as it is, so a banner stays up until the next
	 * line or fill call.
	 */
	public void SkipInterlude() {
		ClearLyricsStringObjectListContents();
	}

	public int GetSongState() {
		return mSongState;
	}

	/**
	 * Clamps the fill so negative or too-wide positions become the full width; e.g. width 300
	 * draws 300 for 350 or -1, and 120 for 120.
	 */
	private void DrawLyricsLine(LyricsStringObject drawingLyrics,
			int newfillPosition) {
		if (drawingLyrics == null) {
			return;
		}
		drawingLyrics
				.DrawText(
						null,
						(newfillPosition < 0 || newfillPosition > drawingLyrics
								.GetWidth()) ? drawingLyrics.GetWidth()
								: newfillPosition);
		RefreshView();
	}

	/**
	 * One-line mode uses the lower row for every slot, centred like the banner, and draws the line
	 * with zero fill.
	 */
	private void SetOneLyricsLine(LyricsStringObject newLyricsStringObject) {
		int drawingArea_top = mLyricsLowerLineTopPosition;
		int drawingArea_bottom = (int) (drawingArea_top + mLyricsTextHeight);
		int drawingArea_left = 0;
		int drawingArea_right = mDisplaySize.x;

		int x = (mDisplaySize.x - mDisplayLeft - newLyricsStringObject
				.GetWidth()) / 2;
		int y = mLyricsLowerLineTopPosition;

		newLyricsStringObject.SetDirtyArea(drawingArea_left, drawingArea_top,
				drawingArea_right, drawingArea_bottom);
		newLyricsStringObject.SetDrawPoint(x, y);
		newLyricsStringObject.DrawText(null, 0);
	}

	/**
	 * The dirty area spans the full display width for one row height at the chosen row's top.
	 */
	private void SetDoubleLyricsLine(LyricsStringObject newLyricsStringObject) {
		int drawingArea_top, drawingArea_bottom;

		if (newLyricsStringObject.GetLyricsDisplayPosition() == SONG_LYRICS_DISPLAY_POSITION_FIRST) {
			drawingArea_top = mLyricsUpperLineTopPosition;
			drawingArea_bottom = (int) (drawingArea_top + mLyricsTextHeight);
		} else {
			drawingArea_top = mLyricsLowerLineTopPosition;
			drawingArea_bottom = (int) (drawingArea_top + mLyricsTextHeight);
		}

		int drawingArea_left = 0;
		int drawingArea_right = mDisplaySize.x;
		int x = (mDisplaySize.x - mDisplayLeft - newLyricsStringObject
				.GetWidth()) / 2;

		int y = drawingArea_top;

		newLyricsStringObject.SetDirtyArea(drawingArea_left, drawingArea_top,
				drawingArea_right, drawingArea_bottom);
		newLyricsStringObject.SetDrawPoint(x, y);
		newLyricsStringObject.DrawText(null, 0);
	}

	/**
	 * Draws the count object for count with zero fill and queues a redraw; count must be below
	 * SONG_START_COUNT, and a negative count draws nothing.
	 */
	private void DrawSongStartCount(int count) {
		LyricsStringObject countStringObject = null;
		if (count >= 0) {
			countStringObject = mSongStartCountStringObject[count];
			countStringObject.GetDirtyArea();
		} else {
			countStringObject = null;
			mSongStartCountStringObject[0].GetDirtyArea();
		}

		if (countStringObject != null) {
			countStringObject.DrawText(null, 0);
		}
		RefreshView();
	}

	/**
	 * Stops playback: NONE makes onDraw paint nothing, and every pending message, including a
	 * queued StartSong, is dropped. The redraw is queued after removeCallbacksAndMessages, so it
	 * survives the purge, and then the lines are released.
	 */
	public void CancelLyricsSurface() {
		mSongState = SONG_PLAY_STATE_NONE;
		if (mHandler != null) {
			mHandler.removeMessages(MSG_START_SONG);
			mHandler.removeCallbacksAndMessages(null);
			RefreshView();
			ClearLyricsStringObjectListContents();
		}
	}

	/**
	 * Splits a near its middle. A single word is cut at half its length, and the character at that
	 * index appears in both halves. Otherwise it counts words until the total passes half and
	 * splits at the space after that word, or before the last word if that is where it crossed.
	 * E.g. "ab cd ef" (half 4) gives "ab cd" and "ef".
	 */
	private String[] DivideString(String a) {
		String result[] = new String[2];
		String strList[] = a.split(" ");
		int divide = (a.length() / 2);
		if (strList.length == 1) {
			result[0] = a.substring(0, divide + 1);
			result[1] = a.substring(divide, a.length());
			return result;
		}
		int length = 0;
		for (int i = 0; i < strList.length; i++) {
			length += (strList[i].length() + 1);
			if (length > divide) {

				if (i == strList.length - 1)
					length -= (strList[i].length() + 1);
				length--;
				break;
			}
		}
		result[0] = a.substring(0, length);
		result[1] = a.substring(length + 1, a.length());
		return result;
	}

	/**
	 * Slot of the newest, last appended line, or -1 when the list is empty.
	 */
	private int GetLastLyricsDisplayPosition() {
		if (mLyricsStringObjectList.isEmpty()) {
			return -1;
		}

		return mLyricsStringObjectList.get(mLyricsStringObjectList.size() - 1)
				.GetLyricsDisplayPosition();
	}

	/**
	 * Removes one object while the fill index keeps pointing at the same line. Removing an earlier
	 * entry shifts the index down by one; removing the target makes the entry that slid into its
	 * place the new target, or clears it when none did. E.g. target 1 in a two-entry list,
	 * removing 0, leaves index 0 on the same object.
	 */
	private void RemoveLyricsStringObjectAt(int nPosition) {
		if (mLyricsStringObjectList == null)
			return;

		if (nPosition < 0 || nPosition >= mLyricsStringObjectList.size()) {
			return;
		}

		LyricsStringObject removeObject = mLyricsStringObjectList
				.get(nPosition);
		mLyricsStringObjectList.remove(nPosition);
		if (mPosCurInLyricsStringObjectList == nPosition) {
			if (mPosCurInLyricsStringObjectList >= mLyricsStringObjectList
					.size()) {
				mCurrentLyricsStringObject = null;
				mPosCurInLyricsStringObjectList = -1;
			} else {
				mCurrentLyricsStringObject = mLyricsStringObjectList
						.get(mPosCurInLyricsStringObjectList);
			}
		} else if (mPosCurInLyricsStringObjectList > nPosition) {
			mPosCurInLyricsStringObjectList--;
		}
		// DestoryValue runs only after the list and index no longer refer to the object.
		removeObject.DestoryValue();
	}

	/**
	 * The target is reset first so nothing points at a released object; the list object itself is
	 * kept for reuse.
	 */
	private void ClearLyricsStringObjectListContents() {
		mCurrentLyricsStringObject = null;
		mPosCurInLyricsStringObjectList = -1;
		if (mLyricsStringObjectList != null) {
			while (!mLyricsStringObjectList.isEmpty()) {
				LyricsStringObject removeObject = mLyricsStringObjectList.get(0);
				mLyricsStringObjectList.remove(0);
				removeObject.DestoryValue();
			}
		}
	}

	/**
	 * Also drops the list, so DrawNewLyricsLine returns early until PlayLyrics creates a new one.
	 */
	private void ClearLyricsStringObjectList() {
		if (mLyricsStringObjectList != null) {
			ClearLyricsStringObjectListContents();
			mLyricsStringObjectList = null;
		}
	}

	/**
	 * Stored only; the count objects use these values from the next SetLyricsLayout, reached
	 * through onLayout or UpdateLayout.
	 */
	public void SetStartCountValue(float textSize, float strokeSize,
			int textColor, int strokeColor) {
		mStartCountTextSize = textSize;
		mStartCountStrokeSize = strokeSize;
		mStartCountTextColor = textColor;
		mStartCountStrokeColor = strokeColor;
	}

	public void SetInterludeString(String str) {
		mInterludeText = str;
	}

	/**
	 * marginTop is an absolute y in display pixels, used directly as the banner's top at the next
	 * layout.
	 */
	public void SetInterludeValue(float marginTop, float textSize,
			float strokeSize, String str, int textColor, int strokeColor,
			int drawTextColor, int drawStrokeColor) {
		mInterludeMarginTop = marginTop;
		mInterludeTextSize = textSize;
		mInterludeStrokeSize = strokeSize;
		mInterludeText = str;
		mInterludeTextColor = textColor;
		mInterludeStrokeColor = strokeColor;
		mInterludeInverseTextColor = drawTextColor;
		mInterludeInverseStrokeColor = drawStrokeColor;
	}

	/**
	 * Row positions change at the next layout pass; lines already shown keep their old size and
	 * place.
	 */
	public void SetLyricsValue(float textSize, float strokeSize,
			float marginBottom, float lineGap) {
		mLyricsTextSize = textSize;
		mLyricsStrokeSize = strokeSize;
		mLyricsMarginBottom = marginBottom;
		mLyricsLineGap = lineGap;

	}

	/**
	 * The colour arguments are colour resource IDs resolved through Resources.getColor, not ARGB
	 * values. type uses the gender-list codes with -1 for none, and any other code is ignored.
	 */
	public void SetLyricsTextColor(int type, int textColor, int strockColor,
			int drawTextColor, int drawStrockColor) {
		if (mContext == null) {
			return;
		}
		switch (type) {
		case -1: // 구분 없음
			mLyricsNoneTextColor = mContext.getResources().getColor(textColor);
			mLyricsNoneStrokeColor = mContext.getResources().getColor(strockColor);
			mLyricsNoneInverseTextColor = mContext.getResources().getColor(drawTextColor);
			mLyricsNoneInverseStrokeColor = mContext.getResources().getColor(drawStrockColor);
			break;
		case 1: // 남자
			mLyricsMaleTextColor = mContext.getResources().getColor(textColor);
			mLyricsMaleStrokeColor = mContext.getResources().getColor(strockColor);
			mLyricsMaleInverseTextColor = mContext.getResources().getColor(drawTextColor);
			mLyricsMaleInverseStrokeColor = mContext.getResources().getColor(drawStrockColor);
			break;
		case 0: // 여자
			mLyricsFemaleTextColor = mContext.getResources().getColor(textColor);
			mLyricsFemaleStrokeColor = mContext.getResources().getColor(strockColor);
			mLyricsFemaleInverseTextColor = mContext.getResources().getColor(drawTextColor);
			mLyricsFemaleInverseStrokeColor = mContext.getResources().getColor(drawStrockColor);
			break;
		case 2: // 듀엣
			mLyricsDuetTextColor = mContext.getResources().getColor(textColor);
			mLyricsDuetStrokeColor = mContext.getResources().getColor(strockColor);
			mLyricsDuetInverseTextColor = mContext.getResources().getColor(drawTextColor);
			mLyricsDuetInverseStrokeColor = mContext.getResources().getColor(drawStrockColor);
			break;
		case 3: // 합창
			mLyricsChantTextColor = mContext.getResources().getColor(textColor);
			mLyricsChantStrokeColor = mContext.getResources().getColor(strockColor);
			mLyricsChantInverseTextColor = mContext.getResources().getColor(drawTextColor);
			mLyricsChantInverseStrokeColor = mContext.getResources().getColor(drawStrockColor);
			break;
		case 4: // 지시
			mLyricsScriptTextColor = mContext.getResources().getColor(textColor);
			mLyricsScriptStrokeColor = mContext.getResources().getColor(strockColor);
			mLyricsScriptInverseTextColor = mContext.getResources().getColor(drawTextColor);
			mLyricsScriptInverseStrokeColor = mContext.getResources().getColor(drawStrockColor);
			break;
		case 5: // 랩
			mLyricsRapTextColor = mContext.getResources().getColor(textColor);
			mLyricsRapStrokeColor = mContext.getResources().getColor(strockColor);
			mLyricsRapInverseTextColor = mContext.getResources().getColor(drawTextColor);
			mLyricsRapInverseStrokeColor = mContext.getResources().getColor(drawStrockColor);
			break;
		default:
			break;
		}

	}

	/**
	 * Must be set before the next layout to replace the digit bitmaps, with one ID per count
	 * index.
	 */
	public void SetSongStartCountResourceIDList(int[] resouceIDList) {
		mSongStartCountResourceIDList = resouceIDList;
	}

	/**
	 * Reads the view's screen position into mDisplayLeft and mDisplayTop, then rebuilds every
	 * position and object from it.
	 */
	public void UpdateLayout() {
		int[] lolcation = new int[2];
		getLocationOnScreen(lolcation);
		mDisplayLeft = lolcation[0];
		mDisplayTop = lolcation[1];
		SetLyricsLayout();
	}

	/**
	 * Calls ClearData on the selected song and empties the caller's lyric list in place. It
	 * releases the interlude and line objects and drops the context. Later calls to
	 * SetLyricsLayout, DrawInterlude or DrawNewLyricsLine read these cleared fields, so this
	 * belongs at the end of the view's life.
	 */
	public void DestoryValues() {
		if (mSelectSong != null) {
			mSelectSong.ClearData();
			mSelectSong = null;
		}
		if (mLyricsList != null) {
			mLyricsList.clear();
			mLyricsList = null;
		}
		if (mDisplaySize != null) {
			mDisplaySize = null;
		}
		if (mOnLyricsSurfaceViewListener != null) {
			mOnLyricsSurfaceViewListener = null;
		}
		if (mInterludeStringObject != null) {
			mInterludeStringObject.DestoryValue();
			mInterludeStringObject = null;
		}
		if (mTypeface != null) {
			mTypeface = null;
		}
		ClearLyricsStringObjectList();
		mContext = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes exactly the size offered in both specs, whatever the measure mode.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				MeasureSpec.getSize(heightMeasureSpec));
	}

	/**
	 * Paints by state: the interlude banner alone, nothing for NONE (a fully transparent colour
	 * leaves the canvas as is), or else the start count and then every visible line in list order.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// 그리기 시작 시점에서 그리기 중임을 체크한다.
		mIsDrawing = true;

		if (mSongState == SONG_PLAY_STATE_INTERLUDE) {
			if (mInterludeStringObject != null) {
				try {
					Bitmap bitmap = mInterludeStringObject.GetBitmap();
					if (bitmap != null && !bitmap.isRecycled()) {
						canvas.drawBitmap(bitmap, mInterludeStringObject.GetX(),
								mInterludeStringObject.GetY(), null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (mSongState == SONG_PLAY_STATE_NONE) {
			canvas.drawColor(Color.argb(0, 0, 0, 0));
		} else {

			// Count 0 and the -1 from PlayLyrics draw no count, but the lines below still draw.
			if (mSongStartCount > 0 && mSongStartCount < SONG_START_COUNT) {
				try {
					LyricsStringObject countString = mSongStartCountStringObject[mSongStartCount];
					if (countString != null) {
						Bitmap bitmap = countString.GetBitmap();
						if (bitmap != null && !bitmap.isRecycled()) {
							canvas.drawBitmap(bitmap, countString.GetX(),
									countString.GetY(), null);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			for (int index = 0; index < mLyricsStringObjectList.size(); index++) {
				LyricsStringObject lyric = mLyricsStringObjectList.get(index);
				if (lyric.IsShow()) {
					try {

						// Each line's bitmap is copied, drawn and the copy recycled, so the
						// object's own bitmap is only read. A failure such as a missing bitmap is
						// printed and that line skipped.
						Bitmap copyBitmap = lyric
								.GetBitmap()
								.copy(lyric.GetBitmap().getConfig(), true);
						if (copyBitmap != null && !copyBitmap.isRecycled()) {
							canvas.drawBitmap(copyBitmap, lyric.GetX(),
									lyric.GetY(), null);
							copyBitmap.recycle();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		mIsDrawing = false;
	}

	/**
	 * Merges redraws: a pending draw message is removed before a new one is queued, so many fill
	 * updates before the handler runs lead to one invalidate.
	 */
	private void RefreshView() {
		if(mHandler != null && mHandler.hasMessages(MSG_DRAW_LYRICS)) {
			mHandler.removeMessages(MSG_DRAW_LYRICS);
		}
		mHandler.sendEmptyMessage(MSG_DRAW_LYRICS);
	}

	/**
	 * StartSong is called from the handler when it receives MSG_START_SONG, on the thread the view
	 * was created on.
	 */
	public interface OnLyricsSurfaceViewListener {
		public void StartSong();
	}

}
