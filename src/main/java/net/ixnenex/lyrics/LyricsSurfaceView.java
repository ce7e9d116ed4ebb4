/*
 * Draws karaoke lyrics on a translucent overlay surface, filling each line in an inverse colour as
 * it is sung, with a beat countdown before the song and an "interlude" banner between verses.
 * PlayLyrics resets a small queue of line objects and enters the intro state. DrawNewLyricsLine
 * then queues lines by index from the list given to SetLyricsList, placing them on the upper or
 * lower row, while DrawFillCurrentLyricsLine advances the fill of the line under a cursor that
 * ChangeToNextDrawTargetLyricsLine moves forward. mSongState moves from NONE to INTRO to PLAYING,
 * and between PLAYING and INTERLUDE, and decides what a fill or a repaint draws. Every draw locks
 * only a dirty rectangle of the holder's canvas, clears it to transparent and repaints the
 * affected LyricsStringObject items. The countdown is driven by mHandler re-posting itself at the
 * tempo interval. Size and colour setters take effect only when the layout is rebuilt or new line
 * objects are created.
 */
package net.ixnenex.lyrics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import net.ixnenex.KaraokeDefine;
import net.ixnenex.song.SongInfo;

/**
 * Holds all lyric, countdown and interlude drawing state; its public methods are expected to be
 * called on the thread that owns mHandler, since the countdown steps run there too.
 */
public class LyricsSurfaceView extends SurfaceView implements SurfaceHolder.Callback 
{
	private final String TAG = "LyricsSurfaceView";

	/**
	 * Values of mSongState: NONE before PlayLyrics and after CancelLyricsSurface, INTRO from
	 * PlayLyrics until the first line is drawn or filled, PLAYING while lines show, INTERLUDE from
	 * DrawInterlude until the next line or fill.
	 */
	public static final int SONG_PLAY_STATE_NONE = -1;
	public static final int SONG_PLAY_STATE_INTRO = 0;
	public static final int SONG_PLAY_STATE_PLAYING = 1;
	public static final int SONG_PLAY_STATE_INTERLUDE = 2;
	
	/**
	 * Message codes for mHandler: the first draws one countdown step and re-posts itself, the
	 * second calls the listener's StartSong.
	 */
	private final int MSG_SONG_START_COUNT = 100;
	private final int MSG_START_SONG = 200;
	
	/**
	 * Number of countdown objects built in SetLyricsLayout; entry 0 is blank and entries 1 to 4
	 * show their digit, so PlayLyrics starts the count at 4.
	 */
	private final int SONG_START_COUNT = 5;
	
	/**
	 * In auto mode SetLyricsStartCount only starts a countdown step when the given count is above
	 * this, that is 3 or more.
	 */
	public static final int SONG_MIN_COUNT = 2;
	
	public static final int SONG_LYRICS_MODE_ONE_LINE = 1;
	public static final int SONG_LYRICS_MODE_TWO_LINE = 2;
	
	/**
	 * Row a line occupies in two-line mode: FIRST is the upper row and SECOND the lower row;
	 * one-line mode ignores it and always uses the lower row.
	 */
	public static final int SONG_LYRICS_DISPLAY_POSITION_FIRST = 0;
	public static final int SONG_LYRICS_DISPLAY_POSITION_SECOND = 1;
	
	private SurfaceHolder mSurfaceHolder;
	private Context mContext;
	private Typeface mTypeface;
	
	private SongInfo mSelectSong = null;
	private ArrayList<String> mLyricsList;
	private ArrayList<Integer> mLyricsGenderList;
	
	/**
	 * Screen size from KaraokeDefine; all row, banner and countdown positions are derived from it
	 * rather than from the view's own size.
	 */
	private Point mDisplaySize;
	
	/**
	 * Largest number of line objects kept queued; once reached, DrawNewLyricsLine drops the oldest
	 * before adding a new one.
	 */
	private int mLyricsDisplyMaxCount;
	private float mLyricsTextSize;
	private float mLyricsStrokeSize;
	private float mLyricsMarginBottom;
	private float mLyricsLineGap;
	/**
	 * Row height, 1.65 times the text size, used both to stack the two rows and as the height of
	 * each line's dirty area.
	 */
	private float mLyricsTextHeight;
	/**
	 * Top y of the upper and lower rows in view coordinates, recomputed by SetLyricsLayout.
	 */
	private int mLyricsUpperLineTopPosition;
	private int mLyricsLowerLineTopPosition;
	
	private float mInterludeMarginTop;
	private float mInterludeTextSize;
	private float mInterludeStrokeSize;
	private String mInterludeText;
	private int mInterludeTextColor;
	private int mInterludeStrokeColor;
	private int mInterludeInverseTextColor;
	private int mInterludeInverseStrokeColor;
	/**
	 * Banner drawn during interludes; SetLyricsLayout destroys and rebuilds it so that new
	 * interlude settings apply.
	 */
	private LyricsStringObject mInterludeStringObject;
	
	/**
	 * Current countdown value; each handler step draws entry mSongStartCount-1 and then decrements
	 * it, stopping once it goes below 0.
	 */
	private int mSongStartCount;
	/**
	 * Optional drawable IDs for the countdown: entry 0 is decoded only for its size, the others
	 * replace the digit text with the bitmap.
	 */
	private int[] mSongStartCountResourceIDList;
	private LyricsStringObject[] mSongStartCountStringObject;
	private float mStartCountTextSize;
	private float mStartCountStrokeSize;
	private int mStartCountTextColor;
	private int mStartCountStrokeColor;
	
	/**
	 * Queued line objects in the order they were added; mCurrentLyricsStringObject is the one
	 * being filled and mPosCurInLyricsStringObjectList its index, or -1 when no line is current.
	 */
	private ArrayList<LyricsStringObject> mLyricsStringObjectList;
	private LyricsStringObject mCurrentLyricsStringObject;
	private int mPosCurInLyricsStringObjectList;

	private OnLyricsSurfaceViewListener mOnLyricsSurfaceViewListener;
	
	private int mLyricsNoneTextColor;
	private int mLyricsNoneStrokeColor;
	private int mLyricsNoneInverseTextColor;
	private int mLyricsNoneInverseStrokeColor;
	
	private int mLyricsMaleTextColor;
	private int mLyricsMaleStrokeColor;
	private int mLyricsMaleInverseTextColor;
	private int mLyricsMaleInverseStrokeColor;
	
	private int mLyricsFemaleTextColor;
	private int mLyricsFemaleStrokeColor;
	private int mLyricsFemaleInverseTextColor;
	private int mLyricsFemaleInverseStrokeColor;
	
	private int mLyricsDuetTextColor;
	private int mLyricsDuetStrokeColor;
	private int mLyricsDuetInverseTextColor;
	private int mLyricsDuetInverseStrokeColor;
	
	private int mLyricsChantTextColor;
	private int mLyricsChantStrokeColor;
	private int mLyricsChantInverseTextColor;
	private int mLyricsChantInverseStrokeColor;
	
	private int mLyricsScriptTextColor;
	private int mLyricsScriptStrokeColor;
	private int mLyricsScriptInverseTextColor;
	private int mLyricsScriptInverseStrokeColor;
	
	private int mLyricsRapTextColor;
	private int mLyricsRapStrokeColor;
	private int mLyricsRapInverseTextColor;
	private int mLyricsRapInverseStrokeColor;
	
	/**
	 * On-screen location of the view, set by UpdateLayout; mDisplayLeft is subtracted when
	 * centring text horizontally.
	 */
	private int mDisplayLeft;
	private int mDisplayTop;
	
	private int mSongState;
	
	/**
	 * When true, the next fill repaints every queued line rather than only the current one; set
	 * after PlayLyrics, DrawPreviousLyrics and CancelLyricsSurface, and cleared once a full
	 * repaint happens.
	 */
	private boolean mReDrawAll;

	private int mLyricsDisplayMode;
	private Bitmap mTempBitmap;
	
	/**
	 * Delay between countdown steps, passed to sendEmptyMessageDelayed, which measures it in
	 * milliseconds; -1 until SetLyricsStartCount sets it.
	 */
	private int mSongTempoSecond;
	
	/**
	 * Receives StartSong when mHandler handles MSG_START_SONG.
	 */
	public interface OnLyricsSurfaceViewListener
	{
		public void StartSong();
	}
	
	/**
	 * Registers for surface callbacks, puts the surface above media surfaces and makes it
	 * translucent, so pixels cleared to transparent show the content underneath. Every size is a
	 * multiple of the dp-to-pixel factor from KaraokeDefine; with a factor of 2 the lyrics text is
	 * 58 px. SetLyricsLayout runs here while getHeight() and getWidth() are still 0, so its
	 * positions hold only until onLayout calls UpdateLayout.
	 */
	public LyricsSurfaceView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		Log.i(TAG, "LyricsSurfaceView constructor");
		
		mContext = context;
		mSelectSong = null;
		
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
		setZOrderMediaOverlay(true);
	    mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
		
		mTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD) ;
		
		mDisplaySize = KaraokeDefine.GetDisplaySize(mContext);
		
		float fDPI = KaraokeDefine.GetdpToPixel(context, 1.0f);
		
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		
		mLyricsTextSize = fDPI * 29;
		mLyricsStrokeSize = fDPI * 3.5f;
		mLyricsMarginBottom = fDPI * 10;
		mLyricsLineGap = fDPI * 3.3f;
		
		// The banner's top sits 63.3 dp above the bottom of the screen size, not of the view.
		mInterludeMarginTop = mDisplaySize.y - fDPI * 63.3f; 
		mInterludeTextSize = fDPI * 33.3f;		
		mInterludeStrokeSize = fDPI * 1.7f;
		mInterludeText = "~ Interlude ~";
		mInterludeTextColor = Color.argb(255, 243, 252, 3);
		mInterludeStrokeColor = Color.argb(255, 0, 0, 0);
		mInterludeInverseTextColor = Color.argb(255, 243, 252, 3);
		mInterludeInverseStrokeColor = Color.argb(255, 0, 0, 0);
		
		mStartCountTextSize = mInterludeTextSize;
		mStartCountStrokeSize = fDPI * 2.7f;
		mStartCountTextColor = Color.argb(255, 105, 238, 254);
		mStartCountStrokeColor = Color.argb(255, 32, 73, 248);
		
		mLyricsNoneTextColor = Color.argb(255, 32, 73, 248);
		mLyricsNoneStrokeColor = Color.argb(255, 255, 255, 255);
		mLyricsNoneInverseTextColor = Color.argb(255, 105, 238, 254);
		mLyricsNoneInverseStrokeColor = Color.argb(255, 32, 73, 248);
		
		mLyricsMaleTextColor = Color.argb(255, 96, 2, 201);
		mLyricsMaleStrokeColor = Color.argb(255, 255, 255, 255);
		mLyricsMaleInverseTextColor = Color.argb(255, 8, 240, 178);
		mLyricsMaleInverseStrokeColor = Color.argb(255, 96, 2, 201);
		
		mLyricsFemaleTextColor = Color.argb(255, 254, 127, 2);
		mLyricsFemaleStrokeColor = Color.argb(255, 255, 255, 255);
		mLyricsFemaleInverseTextColor = Color.argb(255, 243, 252, 3);
		mLyricsFemaleInverseStrokeColor = Color.argb(255, 254, 127, 2);
		
		mLyricsDuetTextColor = Color.argb(255, 3, 215, 32);
		mLyricsDuetStrokeColor = Color.argb(255, 255, 255, 255);
		mLyricsDuetInverseTextColor = Color.argb(255, 32, 73, 248);
		mLyricsDuetInverseStrokeColor = Color.argb(255, 3, 215, 32);
		
		mLyricsChantTextColor = Color.argb(255, 32, 73, 248);
		mLyricsChantStrokeColor = Color.argb(255, 255, 255, 255);
		mLyricsChantInverseTextColor = Color.argb(255, 105, 238, 254);
		mLyricsChantInverseStrokeColor = Color.argb(255, 32, 73, 248);
		
		mLyricsScriptTextColor = Color.argb(255, 32, 73, 248);
		mLyricsScriptStrokeColor = Color.argb(255, 255, 255, 255);
		mLyricsScriptInverseTextColor = Color.argb(255, 105, 238, 254);
		mLyricsScriptInverseStrokeColor = Color.argb(255, 32, 73, 248);
		
		mLyricsRapTextColor = Color.argb(255, 32, 73, 248);
		mLyricsRapStrokeColor = Color.argb(255, 255, 255, 255);
		mLyricsRapInverseTextColor = Color.argb(255, 105, 238, 254);
		mLyricsRapInverseStrokeColor = Color.argb(255, 32, 73, 248);
		
		mDisplayLeft = 0;
		mDisplayTop = 0;
		
		mSongState = SONG_PLAY_STATE_NONE;
		mReDrawAll = true;
		
		mLyricsDisplayMode = SONG_LYRICS_MODE_TWO_LINE;
		mLyricsDisplyMaxCount = 2;
		
		SetLyricsLayout();
	}
	
	/**
	 * Positions depend on the view's size and screen location, so they are rebuilt after every
	 * layout pass.
	 */
	@Override
	protected void onLayout(boolean bChanged, int left, int top, int right, int bottom) 
	{
		super.onLayout(bChanged, left, top, right, bottom);
		UpdateLayout();
	}
	
	/**
	 * The lower row sits the bottom margin plus one row height above the screen bottom, then
	 * shifts up by the part of the screen the view does not cover, which turns screen y into view
	 * y. With a factor of 2, screen height 1920 and view height 1920: row height 95.7, lower =
	 * (int)(1920-20-95.7) = 1804, upper = (int)(1804-6.6-95.7) = 1701.
	 */
	private void SetLyricsLayout()
	{
		mLyricsTextHeight = mLyricsTextSize * (float)1.65;
		mLyricsLowerLineTopPosition = (int)(mDisplaySize.y - mLyricsMarginBottom - mLyricsTextHeight) - (mDisplaySize.y - (int)getHeight());
		mLyricsUpperLineTopPosition = (int)(mLyricsLowerLineTopPosition - mLyricsLineGap - mLyricsTextHeight);
		
		// The old banner is destroyed before being replaced, so repeated layout passes do not
		// leave the previous object's resources held.
		if (mInterludeStringObject != null)
		{
			mInterludeStringObject.DestoryValue();
			mInterludeStringObject = null;
		}
		
		mInterludeStringObject = new LyricsStringObject(mContext, mTypeface, 
				mInterludeTextSize, mInterludeStrokeSize, 
				mInterludeText, 
				mInterludeTextColor, mInterludeStrokeColor, mInterludeInverseTextColor, mInterludeInverseStrokeColor, true);
		
		// Centres the banner across the screen width less the view's left offset.
		int nDrawPosX = (int)(mDisplaySize.x - mDisplayLeft - mInterludeStringObject.GetWidth()) / 2;
		mInterludeStringObject.SetDrawPoint(nDrawPosX, (int)mInterludeMarginTop);
		
		// Rebuilt on every call, so countdown size and colour settings apply at the next layout;
		// entry 0 holds six spaces and entries 1 to 4 hold their digit.
		mSongStartCountStringObject = new LyricsStringObject[SONG_START_COUNT];
		for (int i = 0; i < SONG_START_COUNT; i++)
		{
			String strCount = "";
			
			if (i > 0)
				strCount = "" + i;
			else
				strCount = "      ";
			
			mSongStartCountStringObject[i] = new LyricsStringObject(mContext, mTypeface, 
					mStartCountTextSize, mStartCountStrokeSize, 
					strCount, 
					mStartCountTextColor, mStartCountStrokeColor, mStartCountTextColor, mStartCountStrokeColor, false);
			
			if (mSongStartCountResourceIDList != null)
			{
				// Entry 0 only takes the image's width and height for a transparent bitmap, and
				// the decoded image is recycled right away; the other entries keep their decoded
				// image.
				if (i == 0)
				{
					Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), mSongStartCountResourceIDList[i]);
					
					mSongStartCountStringObject[i].UpdateTransParentBitmap(bitmap.getWidth(), bitmap.getHeight());
					
					if (bitmap != null && bitmap.isRecycled() == false)
						bitmap.recycle();
				}
				else
					mSongStartCountStringObject[i].UpdateBitmap(BitmapFactory.decodeResource(mContext.getResources(), mSongStartCountResourceIDList[i]));
			}
			
			// Countdown x is a quarter of the screen width, shifted by the view's left offset and
			// by the width the view lacks; on a 1080-wide screen with a full-width view at x 0
			// this gives 270.
			nDrawPosX = (int)(mDisplaySize.x/4) + mDisplayLeft - (mDisplaySize.x - (int)getWidth());
			// Each countdown object sits just above the upper row, and its dirty area spans the
			// full width from its top down to the upper row, so redrawing a digit never touches
			// the lyrics.
			int nDrawPosY = (int)(mLyricsUpperLineTopPosition - mSongStartCountStringObject[i].GetHeight());

			mSongStartCountStringObject[i].SetDrawPoint(nDrawPosX, nDrawPosY);
			mSongStartCountStringObject[i].SetDirtyArea(0, nDrawPosY, mDisplaySize.x, mLyricsUpperLineTopPosition);
		}
	}
	

	/**
	 * Surface lifecycle is not tracked; each draw method instead returns early when lockCanvas
	 * gives null.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
	}
	
	public void SetOnLyricsSurfaceViewListener(OnLyricsSurfaceViewListener listener)
	{
		mOnLyricsSurfaceViewListener = listener;
	}
	
	/**
	 * Only stored; DestoryValues calls ClearData on it.
	 */
	public void SetSelectSong(SongInfo songinfo)
	{
		mSelectSong = songinfo;
	}
	
	public SongInfo GetSelectSong()
	{
		return  mSelectSong;
	}

	/**
	 * Must run before any line is queued, because DrawNewLyricsLine returns early while the queue
	 * list is null. It empties the queue and resets the cursor, arms a full repaint, sets the
	 * countdown to 4, clears the whole surface and enters INTRO.
	 */
	public void PlayLyrics()
	{	
		Log.i(TAG, "PlayLyrics()");
		
		ClearLyricsStringObjectListContents();
		if (mLyricsStringObjectList == null)
			mLyricsStringObjectList = new ArrayList<LyricsStringObject>();
		
		mCurrentLyricsStringObject = null;
		
		mReDrawAll = true;
		
		mSongStartCount = -1;
		mSongTempoSecond = -1;
		mSongStartCount = SONG_START_COUNT - 1;		
		
		ClearSurfaceView();
		mSongState = SONG_PLAY_STATE_INTRO;
	}
	
	/**
	 * In auto mode, a count above SONG_MIN_COUNT posts one countdown step, delayed by nTempoTime
	 * only when the stored count is above SONG_START_COUNT; in manual mode the given count is
	 * drawn at once. Example: nCount 4 with tempo 500 draws entries 3, 2, 1 and 0 every 500 ms,
	 * then clears the area.
	 */
	public void SetLyricsStartCount(int nCount, int nTempoTime, boolean bAuto)
	{
		if (bAuto == true)
		{
			if (nCount > SONG_MIN_COUNT)
			{
		        if (mSongStartCount > SONG_START_COUNT)
		        	mHandler.sendEmptyMessageDelayed(MSG_SONG_START_COUNT, nTempoTime);
		        else
		        	mHandler.sendEmptyMessage(MSG_SONG_START_COUNT);
			}
		}
		else
			DrawSongStartCount(nCount);
		
		// The posted step runs later on the handler's looper, so when this method is called on
		// that thread the step reads this count and tempo rather than the old ones.
		mSongStartCount = nCount;
		mSongTempoSecond = nTempoTime;
	}
	
	/**
	 * Keeps the caller's list itself, so trimming changes that list. Only trailing null or empty
	 * lines go, which keeps the gender list aligned by index and makes size()-1 the last real line
	 * that DrawNewLyricsLine checks for.
	 */
	public void SetLyricsList(ArrayList<String> lyricsList, ArrayList<Integer> genederList)
	{
		mLyricsList = lyricsList;
		// drop trailing empty lines
		for (int i = mLyricsList.size()-1; i >= 0; i--)
		{
			String strLyrics = mLyricsList.get(i);
			if (strLyrics == null || strLyrics.length() <= 0)
				mLyricsList.remove(i);
			else 
				break;
		}
		mLyricsGenderList = genederList;
	}
	
	/**
	 * Moves the fill cursor to the next queued line. Past the last object the cursor stays on it
	 * and no line is current, so the line added next (after the oldest is dropped from a full
	 * list) is the one the cursor moves to.
	 */
	public void ChangeToNextDrawTargetLyricsLine()
	{
		if (mLyricsStringObjectList.isEmpty())
		{
			// An empty queue resets the cursor to -1, so the first object added becomes index 0.
			mPosCurInLyricsStringObjectList = -1;
			mCurrentLyricsStringObject = null;
		}
		else if ((mPosCurInLyricsStringObjectList + 1) < mLyricsStringObjectList.size())
		{
			mCurrentLyricsStringObject = mLyricsStringObjectList.get(++mPosCurInLyricsStringObjectList);
		}
		else
		{
			mCurrentLyricsStringObject = null;
		}
	}
	
	/**
	 * Queues lyric line nLineIndex and repaints all queued lines. It returns without drawing for
	 * an out-of-range index, an empty line, a null queue (before PlayLyrics), or an index already
	 * queued, so repeated calls for the same line are harmless. bNotExistNextLine, or being the
	 * list's last line, marks the line as last and affects only where it goes when the queue is
	 * empty.
	 */
	public void DrawNewLyricsLine(int nLineIndex, boolean bNotExistNextLine)
	{
		if (nLineIndex < 0 )
		{
			return;
		}
		
		if (mLyricsList.size() <= nLineIndex)
			return;
		
		String strDrawingText = mLyricsList.get(nLineIndex);
		if (strDrawingText == null || strDrawingText.length() <= 0) 
		{
			return;
		}
		
		if (mLyricsStringObjectList == null)
			return;
		
		if (mLyricsStringObjectList.size() > 0)
		{
			for (int i = 0; i < mLyricsStringObjectList.size(); i++)
			{
				if (mLyricsStringObjectList.get(i).GetIndex() == nLineIndex)
				{	
					return;
				}
			}
		}
		
		boolean bLastDrawLyrics = bNotExistNextLine;
		if (nLineIndex == mLyricsList.size()-1)
			bLastDrawLyrics = true;
		
		int nLyricsDisplayPosition;
		
		// Evicts the oldest object first, so the queue never holds more than mLyricsDisplyMaxCount
		// lines.
		if (mLyricsStringObjectList.size() >= mLyricsDisplyMaxCount)
			RemoveLyricsStringObjectAt(0);
		
		if (mLyricsStringObjectList.isEmpty())
		{
			if (bLastDrawLyrics)
				nLyricsDisplayPosition = mLyricsDisplyMaxCount-1;
			else
				nLyricsDisplayPosition = SONG_LYRICS_DISPLAY_POSITION_FIRST;
		}
		else
			nLyricsDisplayPosition = GetLastLyricsDisplayPosition() + 1;
		
		if (nLyricsDisplayPosition < 0 || nLyricsDisplayPosition >= mLyricsDisplyMaxCount)
			nLyricsDisplayPosition = SONG_LYRICS_DISPLAY_POSITION_FIRST;
		
		// Leaving an interlude clears the whole surface so the banner does not stay under the new
		// lyrics.
		if (mSongState == SONG_PLAY_STATE_INTERLUDE)
		{
			ClearSurfaceView();
			mSongState = SONG_PLAY_STATE_PLAYING;
		}
		
		if (mSongState == SONG_PLAY_STATE_INTRO)
			mSongState = SONG_PLAY_STATE_PLAYING;
		
		int nFontColor = mLyricsNoneTextColor;
		int nStrokeColor = mLyricsNoneStrokeColor;
		int nFontColor2 = mLyricsNoneInverseTextColor;
		int nStrokeColor2 = mLyricsNoneInverseStrokeColor;
		
		// Gender codes 0 to 5 pick female, male, duet, chant, script or rap colours; any other
		// code, or a missing entry, keeps the default colours.
		if (mLyricsGenderList != null && mLyricsGenderList.size() > nLineIndex)
		{
			int nLyricsGender = mLyricsGenderList.get(nLineIndex);
			
			if (nLyricsGender == 0) // female
			{
				nFontColor = mLyricsFemaleTextColor;
				nStrokeColor = mLyricsFemaleStrokeColor;
				nFontColor2 = mLyricsFemaleInverseTextColor;
				nStrokeColor2 = mLyricsFemaleInverseStrokeColor;
			}
			else if (nLyricsGender == 1) // male
			{
				nFontColor = mLyricsMaleTextColor;
				nStrokeColor = mLyricsMaleStrokeColor;
				nFontColor2 = mLyricsMaleInverseTextColor;
				nStrokeColor2 = mLyricsMaleInverseStrokeColor;
			}
			else if (nLyricsGender == 2) // duet
			{
				nFontColor = mLyricsDuetTextColor;
				nStrokeColor = mLyricsDuetStrokeColor;
				nFontColor2 = mLyricsDuetInverseTextColor;
				nStrokeColor2 = mLyricsDuetInverseStrokeColor;
			}
			else if (nLyricsGender == 3) // chant
			{
				nFontColor = mLyricsChantTextColor;
				nStrokeColor = mLyricsChantStrokeColor;
				nFontColor2 = mLyricsChantInverseTextColor;
				nStrokeColor2 = mLyricsChantInverseStrokeColor;
			}
			else if (nLyricsGender == 4) // script
			{
				nFontColor = mLyricsScriptTextColor;
				nStrokeColor = mLyricsScriptStrokeColor;
				nFontColor2 = mLyricsScriptInverseTextColor;
				nStrokeColor2 = mLyricsScriptInverseStrokeColor;
			}			
			else if (nLyricsGender == 5) // rap
			{
				nFontColor = mLyricsRapTextColor;
				nStrokeColor = mLyricsRapStrokeColor;
				nFontColor2 = mLyricsRapInverseTextColor;
				nStrokeColor2 = mLyricsRapInverseStrokeColor;
			}
		}
		
		LyricsStringObject newLyricsStringObject = new LyricsStringObject(mContext, mTypeface, 
				mLyricsTextSize, mLyricsStrokeSize,
				strDrawingText, 
				nFontColor, nStrokeColor, nFontColor2, nStrokeColor2, true);
		
		newLyricsStringObject.SetIndex(nLineIndex);
		newLyricsStringObject.SetLyricsDisplayPosition(nLyricsDisplayPosition);
		newLyricsStringObject.SetShowObject(true);
		
		if (mLyricsDisplayMode == SONG_LYRICS_MODE_ONE_LINE)
		{
			SetOneLyricsLine(newLyricsStringObject);
		}
		else if (mLyricsDisplayMode == SONG_LYRICS_MODE_TWO_LINE)
		{
			SetDoubleLyricsLine(newLyricsStringObject);
		}

		mLyricsStringObjectList.add(newLyricsStringObject);
		
		// Gives the cursor a target when none is current, for example the first line after
		// PlayLyrics or a line added after the cursor ran past the end.
		if (mCurrentLyricsStringObject == null)
			ChangeToNextDrawTargetLyricsLine();
		
		// DrawLyrics below repaints every queued line, so a pending full repaint is no longer
		// needed.
		if (mReDrawAll == true)
			mReDrawAll = false;
		
		DrawLyrics();
	}
	
	/**
	 * nNewWidth is how far, in the object's pixels, the current line is filled. The first fill
	 * after a reset repaints every queued line; later fills redraw only the current line's area.
	 */
	public void DrawFillCurrentLyricsLine(int nNewWidth)
	{
		if (mCurrentLyricsStringObject == null)
			return;
		
		if (mSongState == SONG_PLAY_STATE_INTRO)
			mSongState = SONG_PLAY_STATE_PLAYING;
		
		if (mSongState == SONG_PLAY_STATE_INTERLUDE)
		{
			ClearSurfaceView();			
			mSongState = SONG_PLAY_STATE_PLAYING;
		}
		
		if (mSongState == SONG_PLAY_STATE_PLAYING)
		{
			if (mReDrawAll == true)
			{
				mReDrawAll = false;
				DrawLyricsLineAndReDrawAll(mCurrentLyricsStringObject, nNewWidth);
			}
			else
				DrawLyricsLine(mCurrentLyricsStringObject, nNewWidth);
		}
	}

	/**
	 * Fills the current line to its full width, doing nothing when it is already full.
	 */
	public void DrawFillMaxCurrentLyricsLine()
	{
		if (mCurrentLyricsStringObject == null)
			return;
		
		if (mSongState == SONG_PLAY_STATE_INTRO)
			mSongState = SONG_PLAY_STATE_PLAYING;

		if (mSongState == SONG_PLAY_STATE_INTERLUDE)
			mSongState = SONG_PLAY_STATE_PLAYING;
		
		if (mSongState == SONG_PLAY_STATE_PLAYING && mCurrentLyricsStringObject.GetFilledPosition() < mCurrentLyricsStringObject.GetWidth())
		{
			if (mReDrawAll == true)
			{
				mReDrawAll = false;
				DrawLyricsLineAndReDrawAll(mCurrentLyricsStringObject, mCurrentLyricsStringObject.GetWidth());
			}
			else
				DrawLyricsLine(mCurrentLyricsStringObject, mCurrentLyricsStringObject.GetWidth());
		}
	}
	
	/**
	 * Drops all queued lines and resets the cursor, then draws the banner with no fill; a fill of
	 * 0 is never treated as unchanged, so the banner is always drawn.
	 */
	public void DrawInterlude()
	{
		mSongState = SONG_PLAY_STATE_INTERLUDE;

		ClearLyricsStringObjectListContents();
		
		mInterludeStringObject.InitFillPosition();
		DrawLyricsLine(mInterludeStringObject, 0);
	}
	
	/**
	 * Cancels pending countdown steps and empties the queue without touching mSongState or the
	 * screen; the next line or fill still sees INTERLUDE and clears the banner then.
	 */
	public void SkipInterlude()
	{
		mHandler.removeMessages(MSG_SONG_START_COUNT);
		
		ClearLyricsStringObjectListContents();
	}
	
	/**
	 * Repaints what the current state shows: the banner during an interlude, or every queued line
	 * plus any countdown digit still above 0 while playing, using DrawTextForce. NONE and INTRO
	 * only clear the surface.
	 */
	public void DrawPreviousLyrics()
	{
		if (mSongState == SONG_PLAY_STATE_INTERLUDE)
		{
			if (mInterludeStringObject != null)
				DrawLyricsLineForce(mInterludeStringObject, 0);
		}
		else if (mSongState == SONG_PLAY_STATE_PLAYING)
		{
			DrawLyricsForce();
			mReDrawAll = true;
			if (mSongStartCount > 0)
				DrawSongStartCount(mSongStartCount);
		}
		else
		{
			ClearSurfaceView();	
		}
	}
	
	/**
	 * One-line mode places every line on the lower row, centred, with a dirty area the full screen
	 * width and one row high.
	 */
	private void SetOneLyricsLine(LyricsStringObject lyricsStringObject)
	{
		final int nDisplayTop = mLyricsLowerLineTopPosition;
		final int nDisplayBottom = (int)(nDisplayTop + mLyricsTextHeight);
		int nDrawPosX = (int)(mDisplaySize.x - mDisplayLeft - lyricsStringObject.GetWidth()) / 2;
		
		lyricsStringObject.SetDirtyArea(0, nDisplayTop, mDisplaySize.x, nDisplayBottom);
		lyricsStringObject.SetDrawPoint(nDrawPosX, nDisplayTop);
	}
	
	/**
	 * FIRST goes on the upper row and any other position on the lower row; centring and the dirty
	 * area follow the one-line rules.
	 */
	private void SetDoubleLyricsLine(LyricsStringObject lyricsStringObject)
	{
		int nDisplayTop = mLyricsUpperLineTopPosition;
		if (lyricsStringObject.GetLyricsDisplayPosition() == SONG_LYRICS_DISPLAY_POSITION_FIRST)
			nDisplayTop = mLyricsUpperLineTopPosition;
		else
			nDisplayTop = mLyricsLowerLineTopPosition;
			
		final int nDisplayBottom = (int)(nDisplayTop + mLyricsTextHeight);
		int nDrawPosX = (int)(mDisplaySize.x - mDisplayLeft - lyricsStringObject.GetWidth()) / 2;
		
		lyricsStringObject.SetDirtyArea(0, nDisplayTop, mDisplaySize.x, nDisplayBottom);
		lyricsStringObject.SetDrawPoint(nDrawPosX, nDisplayTop);
	}
	
	public LyricsStringObject GetCurrentLyricsStringObject()
	{
		return mCurrentLyricsStringObject;
	}
	
	public int GetSongState()
	{
		return mSongState;
	}
	
	/**
	 * A fill below 0 or beyond the object's width becomes the full width; for example, 350 on a
	 * 300 px line draws 300. A positive fill equal to the one already drawn skips the redraw. The
	 * canvas is posted in finally, so the surface is unlocked even if drawing throws.
	 */
	private void DrawLyricsLine(LyricsStringObject drawingLyricsStringObject, int nNewFillPositon)
	{
		if (drawingLyricsStringObject == null)
			return;
		
		if (nNewFillPositon < 0 || nNewFillPositon > drawingLyricsStringObject.GetWidth())
			nNewFillPositon = drawingLyricsStringObject.GetWidth();
		
		if (nNewFillPositon > 0)
		{
			if (drawingLyricsStringObject.GetFilledPosition() == nNewFillPositon)
				return;
		}
		
		Rect rectDirty = drawingLyricsStringObject.GetDirtyArea();
		if ( mSurfaceHolder != null ) 
		{
			Canvas canvas = mSurfaceHolder.lockCanvas(rectDirty);
			if ( canvas == null )
				return;
		
			try 
			{
				synchronized (mSurfaceHolder) 
				{
					canvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
	
					drawingLyricsStringObject.DrawText(canvas, nNewFillPositon);
				}
			}
			finally 
			{
				if ( canvas != null )
					mSurfaceHolder.unlockCanvasAndPost( canvas );
			}
		}
	}
	
	/**
	 * Locks one rectangle from the topmost queued row, the object with the smallest display
	 * position, down to the bottom margin, so both rows are cleared and redrawn together. The line
	 * matching drawingLyricsStringObject's index gets the new fill; here an out-of-range fill
	 * becomes 0 rather than full width. Other lines are redrawn at their stored fill, with a
	 * negative fill drawn as 0.
	 */
	private void DrawLyricsLineAndReDrawAll(LyricsStringObject drawingLyricsStringObject, int nNewFillPositon)
	{
		if (drawingLyricsStringObject == null)
			return;
		
		
		LyricsStringObject firstLyricsString = null;
		for (int i = 0; i < mLyricsStringObjectList.size(); i++)
		{
			if (firstLyricsString == null)
				firstLyricsString = mLyricsStringObjectList.get(i);
			else if (firstLyricsString.GetLyricsDisplayPosition() > mLyricsStringObjectList.get(i).GetLyricsDisplayPosition())
				firstLyricsString = mLyricsStringObjectList.get(i);
		}
		
		if (firstLyricsString == null)
			return;
		
		Rect rectDirty = new Rect(firstLyricsString.GetDirtyArea().left, firstLyricsString.GetDirtyArea().top, mDisplaySize.x, (int)(mDisplaySize.y - mLyricsMarginBottom));
		if ( mSurfaceHolder != null ) 
		{
			Canvas canvas = mSurfaceHolder.lockCanvas(rectDirty);
			if ( canvas == null )
				return;
		
			try 
			{
				synchronized (mSurfaceHolder) 
				{
					canvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
					
					for (int i = 0; i < mLyricsStringObjectList.size(); i++)
					{
						LyricsStringObject item = mLyricsStringObjectList.get(i);
						
						if (item.IsShow() == false)
							continue;
						
						if (drawingLyricsStringObject.GetIndex() == item.GetIndex())
						{
							if (nNewFillPositon < 0 || nNewFillPositon > item.GetWidth())
								nNewFillPositon = 0;
							
							if (nNewFillPositon > item.GetWidth())
								nNewFillPositon = item.GetWidth();
							
							if (nNewFillPositon > 0)
							{
								if (item.GetFilledPosition() == nNewFillPositon)
									continue;
							}
							
							item.DrawText(canvas, nNewFillPositon);
						}
						else
						{
							int nPosition =  item.GetFilledPosition();
							if (nPosition < 0)
								nPosition = 0;
							
							item.DrawText(canvas, nPosition);
						}
					}
				}
			}
			finally 
			{
				if ( canvas != null )
					mSurfaceHolder.unlockCanvasAndPost( canvas );
			}
		}
	}
	
	/**
	 * Redraws one object in its dirty area through DrawTextForce, with no clamping and no
	 * unchanged-fill check.
	 */
	private void DrawLyricsLineForce(LyricsStringObject drawingLyricsStringObject, int nNewFillPositon)
	{
		if (drawingLyricsStringObject == null)
			return;
		
		Rect rectDirty = drawingLyricsStringObject.GetDirtyArea();
		if ( mSurfaceHolder != null ) 
		{
			Canvas canvas = mSurfaceHolder.lockCanvas(rectDirty);
			if ( canvas == null )
				return;
		
			try 
			{
				synchronized (mSurfaceHolder) 
				{
					canvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
					drawingLyricsStringObject.DrawTextForce(canvas, nNewFillPositon);
				}
			}
			finally 
			{
				if ( canvas != null )
					mSurfaceHolder.unlockCanvasAndPost( canvas );
			}
		}
	}
	
	/**
	 * Repaints every shown queued line at its stored fill through DrawTextForce, over the same
	 * rectangle as DrawLyricsLineAndReDrawAll; an empty queue draws nothing.
	 */
	private void DrawLyricsForce()
	{
		LyricsStringObject firstLyricsString = null;
		for (int i = 0; i < mLyricsStringObjectList.size(); i++)
		{
			if (firstLyricsString == null)
				firstLyricsString = mLyricsStringObjectList.get(i);
			else if (firstLyricsString.GetLyricsDisplayPosition() > mLyricsStringObjectList.get(i).GetLyricsDisplayPosition())
				firstLyricsString = mLyricsStringObjectList.get(i);
		}
		
		if (firstLyricsString == null)
			return;
		
		Rect rectDirty = new Rect(firstLyricsString.GetDirtyArea().left, firstLyricsString.GetDirtyArea().top, mDisplaySize.x, (int)(mDisplaySize.y - mLyricsMarginBottom));
		if ( mSurfaceHolder != null ) 
		{
			Canvas canvas = mSurfaceHolder.lockCanvas(rectDirty);
			if ( canvas == null )
				return;
		
			try 
			{
				synchronized (mSurfaceHolder) 
				{
					canvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
	
					for (int i = 0; i < mLyricsStringObjectList.size(); i++)
					{
						LyricsStringObject item = mLyricsStringObjectList.get(i);
						
						if (item.IsShow() == false)
							continue;
						
						int nPosition =  item.GetFilledPosition();
						if (nPosition < 0)
							nPosition = 0;
						
						item.DrawTextForce(canvas, nPosition);
					}
				}
			}
			finally 
			{
				if ( canvas != null )
					mSurfaceHolder.unlockCanvasAndPost( canvas );
			}
		}
	}
	
	/**
	 * Same repaint using DrawText; DrawNewLyricsLine calls it after placing a new line so that
	 * both rows show at their current fill.
	 */
	private void DrawLyrics()
	{
		LyricsStringObject firstLyricsString = null;
		for (int i = 0; i < mLyricsStringObjectList.size(); i++)
		{
			if (firstLyricsString == null)
				firstLyricsString = mLyricsStringObjectList.get(i);
			else if (firstLyricsString.GetLyricsDisplayPosition() > mLyricsStringObjectList.get(i).GetLyricsDisplayPosition())
				firstLyricsString = mLyricsStringObjectList.get(i);
		}
		
		if (firstLyricsString == null)
			return;
		
		Rect rectDirty = new Rect(firstLyricsString.GetDirtyArea().left, firstLyricsString.GetDirtyArea().top, mDisplaySize.x, (int)(mDisplaySize.y - mLyricsMarginBottom));
		if ( mSurfaceHolder != null ) 
		{
			Canvas canvas = mSurfaceHolder.lockCanvas(rectDirty);
			if ( canvas == null )
				return;
		
			try 
			{
				synchronized (mSurfaceHolder) 
				{
					canvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
	
					for (int i = 0; i < mLyricsStringObjectList.size(); i++)
					{
						LyricsStringObject item = mLyricsStringObjectList.get(i);
						
						if (item.IsShow() == false)
							continue;
						
						int nPosition =  item.GetFilledPosition();
						if (nPosition < 0)
							nPosition = 0;
						
						item.DrawText(canvas, nPosition);
					}
				}
			}
			finally 
			{
				if ( canvas != null )
					mSurfaceHolder.unlockCanvasAndPost( canvas );
			}
		}
	}
	
	/**
	 * count indexes mSongStartCountStringObject directly, so it must be at most
	 * SONG_START_COUNT-1. A negative count only clears the area of entry 0, which ends the
	 * countdown on screen.
	 */
	private void DrawSongStartCount(int count)
	{
		Rect rectDirty;
		LyricsStringObject lyricsStringObject = null;
		
		if (count >= 0)
		{
			lyricsStringObject = mSongStartCountStringObject[count];
			rectDirty = lyricsStringObject.GetDirtyArea();
		}
		else
			rectDirty = mSongStartCountStringObject[0].GetDirtyArea();
		
		if ( mSurfaceHolder != null ) 
		{
			Canvas canvas = mSurfaceHolder.lockCanvas(rectDirty);
			if ( canvas == null )
				return;
		
			try 
			{
				synchronized (mSurfaceHolder) 
				{
					canvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
					if (lyricsStringObject != null)
						lyricsStringObject.DrawText(canvas, 0);
				}
			}
			finally 
			{
				if ( canvas != null )
					mSurfaceHolder.unlockCanvasAndPost( canvas );
			}
		}
		
	}
	
	/**
	 * Locks the whole surface rather than a dirty rectangle and clears it to transparent.
	 */
	public void ClearSurfaceView()
	{
		if ( mSurfaceHolder != null ) 
		{
			Canvas canvas = mSurfaceHolder.lockCanvas();
			if ( canvas == null )
				return;
	
			try 
			{
				synchronized (mSurfaceHolder) 
				{
					canvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
				}
			}
			finally 
			{
				if ( canvas != null )
					mSurfaceHolder.unlockCanvasAndPost( canvas );
			}
			
		}
	}
	
	/**
	 * Returns to NONE, clears the surface and the queue, and arms a full repaint.
	 * removeCallbacksAndMessages(null) removes every pending message, including countdown steps.
	 */
	public void CancelLyricsSurface()
	{
		mSongState = SONG_PLAY_STATE_NONE;
		ClearSurfaceView();
		ClearLyricsStringObjectListContents();
		mReDrawAll = true;
		
		if (mHandler != null)
		{
			mHandler.removeMessages(MSG_START_SONG);
			mHandler.removeCallbacksAndMessages(null);
		}
	}
	
	// Splits a line into two parts near its middle, preferring a word boundary.
	private String[] DivideString(String strOneLine)
	{
		// With no space, both halves include the middle character: "abcdef" gives "abcd" and
		// "def". Otherwise each word counts its length plus one space, and the cut falls at the
		// end of the first word that passes half the length, or before it if it is the last word.
		// "ab cd ef" gives "ab cd" and "ef"; "a bcdefgh" gives "a" and "bcdefgh".
		String strResult[] = new String[2];
		String strSplit[] = strOneLine.split(" ");
		int nHalfLength = strOneLine.length() / 2;
		
		if (strSplit.length == 1)
		{
			strResult[0] = strOneLine.substring(0, nHalfLength+1);
			strResult[1] = strOneLine.substring(nHalfLength, strOneLine.length());
		}
		else
		{
			int nCurLength = 0;
			for (int i = 0; i < strSplit.length; i++)
			{
				nCurLength += strSplit[i].length() + 1;
				if (nCurLength > nHalfLength)
				{
					if (i == strSplit.length - 1)
						nCurLength -= strSplit[i].length() + 1;
					--nCurLength;
					break;
				}
			}
			
			strResult[0] = strOneLine.substring(0, nCurLength);
			strResult[1] = strOneLine.substring(nCurLength + 1, strOneLine.length());
		}
		
		return strResult;
	}
	
	
	/**
	 * Display position of the most recently added object, which DrawNewLyricsLine advances by one
	 * for the next line; -1 when the queue is empty.
	 */
	private int GetLastLyricsDisplayPosition()
	{
		if (mLyricsStringObjectList.isEmpty())
			return -1;
		
		int nDisplayPosition = mLyricsStringObjectList.get(mLyricsStringObjectList.size()-1).GetLyricsDisplayPosition();
		return nDisplayPosition;
	}
	
	
	/**
	 * Removes one object and keeps the cursor on the same object. Removing an earlier object
	 * shifts the index down by one. Removing the current object makes whatever now sits at that
	 * index current, or sets the cursor to -1 if nothing does. The removed object is destroyed
	 * only after the list and cursor are consistent.
	 */
	private void RemoveLyricsStringObjectAt(int nIndex)
	{
		if (mLyricsStringObjectList == null)
			return;
			
		if (nIndex < 0 || nIndex >= mLyricsStringObjectList.size())
			return;
		
		LyricsStringObject removeString = mLyricsStringObjectList.get(nIndex);
		
		mLyricsStringObjectList.remove(nIndex);
		if (mPosCurInLyricsStringObjectList == nIndex)
		{
			if (mPosCurInLyricsStringObjectList >= mLyricsStringObjectList.size())
			{
				mCurrentLyricsStringObject = null;
				mPosCurInLyricsStringObjectList = -1;
			}
			else
			{
				mCurrentLyricsStringObject = mLyricsStringObjectList.get(mPosCurInLyricsStringObjectList);
			}
		}
		else if (mPosCurInLyricsStringObjectList > nIndex)
		{
			mPosCurInLyricsStringObjectList--;
		}
		
		removeString.DestoryValue();
	}
	
	/**
	 * Resets the cursor before emptying the queue, destroying each object; the list itself is kept
	 * for reuse.
	 */
	private void ClearLyricsStringObjectListContents()
	{
		mCurrentLyricsStringObject = null;
		mPosCurInLyricsStringObjectList = -1;
		if (mLyricsStringObjectList != null)
		{
			while (mLyricsStringObjectList.isEmpty() == false)
			{
				LyricsStringObject item = mLyricsStringObjectList.get(0);
				mLyricsStringObjectList.remove(0);
				item.DestoryValue();
			}
		}
	}

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that built
	 * the view. Each countdown step draws the next lower entry and re-posts itself after
	 * mSongTempoSecond until the count passes below 0.
	 */
	private Handler mHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{                
				case MSG_SONG_START_COUNT :
				{
					DrawSongStartCount(mSongStartCount-1);
					mSongStartCount--;
					if (mSongStartCount >= 0)
						mHandler.sendEmptyMessageDelayed(MSG_SONG_START_COUNT, mSongTempoSecond);
	                break;
				}
				case MSG_START_SONG :
				{
					if (mOnLyricsSurfaceViewListener != null)
						mOnLyricsSurfaceViewListener.StartSong();
					break;
				}
			}
		}
	};
	
	
	/**
	 * Also drops the list, so DrawNewLyricsLine returns early until PlayLyrics creates a new one.
	 */
	private void ClearLyricsStringObjectList()
	{
		if (mLyricsStringObjectList != null)
		{		
			ClearLyricsStringObjectListContents();			
			mLyricsStringObjectList = null;
		}
	}
	
	/**
	 * Used only when SetLyricsLayout rebuilds the countdown objects on the next layout pass or
	 * UpdateLayout.
	 */
	public void SetStartCountValue(float fStartCountTextSize, float fStartCountStrokeSize, int nStartCountTextColor, int nStartCountStrokeColor)
	{
		mStartCountTextSize = fStartCountTextSize;
		mStartCountStrokeSize = fStartCountStrokeSize;
		mStartCountTextColor = nStartCountTextColor;
		mStartCountStrokeColor = nStartCountStrokeColor;
	}

	/**
	 * Takes effect when SetLyricsLayout next rebuilds the banner.
	 */
	public void SetInterludeString(String strInterlude)
	{
		mInterludeText = strInterlude;
	}
	
	/**
	 * All values apply when SetLyricsLayout next rebuilds the banner; the margin is a y position
	 * within the view, not a distance from the bottom.
	 */
	public void SetInterludeValue(float fInterludeMarginTop, float fInterludeTextSize, float fInterludeStrokeSize, String strInterlude, int nTextColor, int nStrokeColor, int nInverseTextColor, int nInverseStrokeColor)
	{
		mInterludeMarginTop = fInterludeMarginTop;
		mInterludeTextSize = fInterludeTextSize;		
		mInterludeStrokeSize = fInterludeStrokeSize;
		mInterludeText = strInterlude;
		mInterludeTextColor = nTextColor;
		mInterludeStrokeColor = nStrokeColor;
		mInterludeInverseTextColor = nInverseTextColor;
		mInterludeInverseStrokeColor = nInverseStrokeColor;
	}
	
	/**
	 * The text size and stroke apply to lines created afterwards; row positions and row height
	 * change only when SetLyricsLayout runs again.
	 */
	public void SetLyricsValue(float fLyricsTextSize, float fLyricsStrokeSize, float fLyricsMarginBottom, float fLyricsLineGap)
	{
		mLyricsTextSize = fLyricsTextSize;
		mLyricsStrokeSize = fLyricsStrokeSize;
		mLyricsMarginBottom = fLyricsMarginBottom;
		mLyricsLineGap = fLyricsLineGap;
	}
	
	/**
	 * The colour arguments are resource IDs resolved through getColor, and the gender codes match
	 * DrawNewLyricsLine's. Any other code is ignored, and only lines created afterwards use the
	 * new colours.
	 */
	public void SetLyricsTextColor(int nGanderType, int nTextColor, int nStrokeColor, int nInverseTextColor, int nInverseStrokeColor)
	{
		if (mContext == null)
			return;
		
		switch (nGanderType)
		{
			case -1 : // none
			{
				mLyricsNoneTextColor = mContext.getResources().getColor(nTextColor);
				mLyricsNoneStrokeColor = mContext.getResources().getColor(nStrokeColor);
				mLyricsNoneInverseTextColor = mContext.getResources().getColor(nInverseTextColor);
				mLyricsNoneInverseStrokeColor = mContext.getResources().getColor(nInverseStrokeColor);
				break;
			}
			case 1 : // male                
			{
				mLyricsMaleTextColor = mContext.getResources().getColor(nTextColor);
				mLyricsMaleStrokeColor = mContext.getResources().getColor(nStrokeColor);
				mLyricsMaleInverseTextColor = mContext.getResources().getColor(nInverseTextColor);
				mLyricsMaleInverseStrokeColor = mContext.getResources().getColor(nInverseStrokeColor);
				break;
			}
			case 0 : // female
			{
				mLyricsFemaleTextColor = mContext.getResources().getColor(nTextColor);
				mLyricsFemaleStrokeColor = mContext.getResources().getColor(nStrokeColor);
				mLyricsFemaleInverseTextColor = mContext.getResources().getColor(nInverseTextColor);
				mLyricsFemaleInverseStrokeColor = mContext.getResources().getColor(nInverseStrokeColor);
				break;
			}  
			case 2 : // duet
			{
				mLyricsDuetTextColor = mContext.getResources().getColor(nTextColor);
				mLyricsDuetStrokeColor = mContext.getResources().getColor(nStrokeColor);
				mLyricsDuetInverseTextColor = mContext.getResources().getColor(nInverseTextColor);
				mLyricsDuetInverseStrokeColor = mContext.getResources().getColor(nInverseStrokeColor);
				break;
			}
			case 3 : // chant
			{
				mLyricsChantTextColor = mContext.getResources().getColor(nTextColor);
				mLyricsChantStrokeColor = mContext.getResources().getColor(nStrokeColor);
				mLyricsChantInverseTextColor = mContext.getResources().getColor(nInverseTextColor);
				mLyricsChantInverseStrokeColor = mContext.getResources().getColor(nInverseStrokeColor);
				break;
			}
			case 4 : // script
			{
				mLyricsScriptTextColor = mContext.getResources().getColor(nTextColor);
				mLyricsScriptStrokeColor = mContext.getResources().getColor(nStrokeColor);
				mLyricsScriptInverseTextColor = mContext.getResources().getColor(nInverseTextColor);
				mLyricsScriptInverseStrokeColor = mContext.getResources().getColor(nInverseStrokeColor);
				break;
			}
			case 5 : // rap
			{
				mLyricsRapTextColor = mContext.getResources().getColor(nTextColor);
				mLyricsRapStrokeColor = mContext.getResources().getColor(nStrokeColor);
				mLyricsRapInverseTextColor = mContext.getResources().getColor(nInverseTextColor);
				mLyricsRapInverseStrokeColor = mContext.getResources().getColor(nInverseStrokeColor);
				break;
			}
		}
	}
	
	/**
	 * Read by SetLyricsLayout, which indexes entries 0 to SONG_START_COUNT-1, so the array needs
	 * at least that many IDs.
	 */
	public void SetSongStartCountResourceIDList(int[] nResourceIDList)
	{
		mSongStartCountResourceIDList = nResourceIDList;
	}
	
	/**
	 * Takes the view's screen position before rebuilding the layout, since centring subtracts
	 * mDisplayLeft.
	 */
	public void UpdateLayout()
	{
		int[] nLocOnScreen = new int[2];
		this.getLocationOnScreen(nLocOnScreen);
		mDisplayLeft = nLocOnScreen[0];
		mDisplayTop = nLocOnScreen[1];
		SetLyricsLayout();
	}
	
	/**
	 * Detaches from the surface holder and releases what the view holds: the song's data, the
	 * lyrics list, the banner and every queued line. mLyricsList.clear() empties the list the
	 * caller passed to SetLyricsList, because the field holds that same reference.
	 */
	public void DestoryValues() 
	{
		if ( mSurfaceHolder != null) {
			mSurfaceHolder.removeCallback(this);
			mSurfaceHolder = null ;
		}
		
		if (mSelectSong != null)
		{
			mSelectSong.ClearData();
			mSelectSong = null;
		}
		

		if (mLyricsList != null)
		{
			mLyricsList.clear();
			mLyricsList = null;
		}
		
		if ( mDisplaySize != null ) {
			mDisplaySize = null ;
		}

		if (mOnLyricsSurfaceViewListener != null)
			mOnLyricsSurfaceViewListener = null;
		
		if (mInterludeStringObject != null)
		{
			mInterludeStringObject.DestoryValue();
			mInterludeStringObject = null;
		}
		
		if (mTypeface != null)
		{
			mTypeface = null;
		}
		
		ClearLyricsStringObjectList();

		mContext = null;
	}
}
