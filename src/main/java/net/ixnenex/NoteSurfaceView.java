/*
 * Renders scrolling karaoke pitch notes on a translucent surface above other views. Setup order
 * matters: SetNotePassLineX, SetNoteArea, SetNoteHeight and SetNotePassLineLayoutParams supply the
 * geometry and bitmaps that SetNoteList then bakes into each note's position and size. The caller
 * then drives frames by calling MoveAndDrawNote again and again. Each call admits notes to an
 * on-screen list as their time nears, moves and draws them, and drops those that Move reports
 * finished. DrawFilCurrentNote takes the same holder lock to update the score and paint of notes
 * already on screen.
 */
package net.ixnenex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Collections;

import net.ixnenex.song.SongLyricData;

public class NoteSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	    
	/**
	 * Score levels that double as paint codes: DrawFilCurrentNote passes the score to setPaint,
	 * and SetNoteList and MoveAndDrawNote pass 5 and 6 directly.
	 */
	public static final int NOTE_SCORE_MISS = 0;
	public static final int NOTE_SCORE_GOOD = 1;
	public static final int NOTE_SCORE_NICE = 2;
	public static final int NOTE_SCORE_GREAT = 3;
	public static final int NOTE_SCORE_PERFECT = 4;
	public static final int NOTE_SCORE_DEFAULT = 5;
	public static final int NOTE_SCORE_HIT = 6;

	/**
	 * Milliseconds before a note's start at which it joins the on-screen list.
	 */
	public static final int MOVING_TIME = 5000;

	private Context mContext;
	private SurfaceHolder mSurfaceHolder;

	/**
	 * Rebuilt in SetNoteList from each note's pitch as an int, used only to find the minimum and
	 * maximum.
	 */
	private ArrayList<Integer> mMaxMinList;

	private SongLyricData songNoteData;
	private ArrayList<SongLyricData.Data> songLyricsDataList;

	private long currentTime;

	private Rect mNoteArea;
	private float noteOffsetX;
	private float noteStartX;
	private int mNoteAreaTop;
	private int mNoteAreaBottom;
	private float mNotePassLineX;
	private float mNoteHeight;
	/**
	 * Index of the next note in songNoteData not yet admitted to songLyricsDataList; SetNoteList
	 * resets it to 0.
	 */
	private int mCurrentFillNoteIndex;
	private float dpToPixel;

	private Bitmap mBitmapPassLineOff;
	private Bitmap mBitmapPassLineOn;
	private int passLineMarginLeft;

	private boolean isShowPassLine;
	private boolean isComboVisible;
	private int combo;

	private Point mDisplaySize;

	public NoteSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaxMinList = new ArrayList<Integer>();

		this.mContext = context;
		this.mSurfaceHolder = this.getHolder();
		this.mSurfaceHolder.addCallback(this);
		this.mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
		this.setZOrderOnTop(true);

		mDisplaySize = KaraokeDefine.GetDisplaySize(mContext);
		dpToPixel = KaraokeDefine.GetdpToPixel(context, 1);

		songNoteData = new SongLyricData();

		songLyricsDataList = new ArrayList<SongLyricData.Data>();

		currentTime = 0;

		mNoteHeight = 0;
		noteStartX = mDisplaySize.x;
		mCurrentFillNoteIndex = 0;

		mNoteArea = new Rect();
		isShowPassLine = false;

		combo = 0;
	}

	public void SetNoteList(SongLyricData songNoteData) {
		float range;
		float raisedHeight;
		if (this.songNoteData != null) {
			if (this.songNoteData.getCount() != 0) {
				this.songNoteData.clearData();
			}
		}
		if(songLyricsDataList != null) {
			if(songLyricsDataList.size() != 0) {
				songLyricsDataList.clear();
			}
		}
		if(mMaxMinList != null) {
			if(mMaxMinList.size() != 0) {
				mMaxMinList.clear();
			}
		}

		currentTime = 0;
		mCurrentFillNoteIndex = 0;
		this.songNoteData = songNoteData;
		this.songNoteData.setOffsetX(noteOffsetX);
		this.songNoteData.setHitX(mNotePassLineX);
		
		
		for(int i = 0 ; i < songNoteData.getCount(); i++) {
			mMaxMinList.add((int) songNoteData.getNote(i));
		}
		
		// An empty note list makes Collections.min throw NoSuchElementException. Pitches spanning
		// 60 to 72 give a range of 12.
		int minNote = Collections.min(mMaxMinList);
		range = Collections.max(mMaxMinList) - minNote;
		
		for(int i = 0; i < songNoteData.getCount(); i++) {
			// The lowest pitch maps to 0 and the highest to 1. The equality test keeps a song with
			// a single pitch from dividing by a zero range. Pitch 66 within 60 to 72 gives 0.5.
			raisedHeight = songNoteData.getNote(i) == minNote ? 0 : (songNoteData.getNote(i) - minNote) / range;
			raisedHeight = ((float)(mNoteAreaBottom - mNoteAreaTop - (int)mNoteHeight) - 10*dpToPixel) * raisedHeight;		     
			songNoteData.getData(i).setX(noteStartX);
			// Tops run from mNoteAreaTop plus 5 dp for the highest pitch down to mNoteAreaBottom
			// minus the note height minus 5 dp for the lowest, so 5 dp stays clear at both edges.
			songNoteData.getData(i).setNoteTop(mNoteAreaBottom - (int)mNoteHeight - 10*dpToPixel - raisedHeight + 5*dpToPixel);
			songNoteData.getData(i).setNoteHeight(mNoteHeight);
		    // Width scales with duration: a duration of 450 gives 50 dp worth of pixels.
		    songNoteData.getData(i).setNoteWidth(songNoteData.getData(i).getDuration()/9.0f*dpToPixel);
		    // Paint code 5 matches NOTE_SCORE_DEFAULT, the look of a note that has no score yet.
		    songNoteData.getData(i).setPaint(5);
		}

	}

	public void MoveAndDrawNote(long startTime, long shiftTime) {
		if (mSurfaceHolder != null) {
			// Locks only the area set by SetNoteArea, so the redrawn region stays inside it.
			Canvas c = mSurfaceHolder.lockCanvas(mNoteArea);
			try {
				if (c == null)
					Thread.sleep(1);
				c.drawColor(Color.TRANSPARENT,
						android.graphics.PorterDuff.Mode.CLEAR);
				// Elapsed milliseconds since startTime, which must be a System.nanoTime value.
				currentTime = (System.nanoTime() - startTime) / 1000 / 1000;
				synchronized (mSurfaceHolder) {
					checkAndAddNote(currentTime);
					// Walking backwards lets remove(i) drop finished notes without skipping the
					// next one.
					for (int i = songLyricsDataList.size() - 1; i >= 0; i--) {				          
						if (songLyricsDataList.get(i).Move(shiftTime)) {
							songLyricsDataList.remove(i);
							continue;
						}

						songLyricsDataList.get(i).DrawOnCanvas(c);
						if (songLyricsDataList.get(i).IsDrawing() == true) {
							if (songLyricsDataList.get(i).IsHit() == true) {
								songLyricsDataList.get(i).DrawHit(c,
										mNotePassLineX);
								// While a note is being hit, the lit pass-line bitmap is drawn at
								// passLineMarginLeft.
								c.drawBitmap(mBitmapPassLineOn, passLineMarginLeft, 0f, null);
							}
							if (songLyricsDataList.get(i).IsPassHitLine() == true) {
								// Paint code 6 matches NOTE_SCORE_HIT and marks notes that have
								// passed the line.
								songLyricsDataList.get(i).setPaint(6);
							}
						}				
					}

					if (isShowPassLine == true) {	
						// Drawn after the loop, so the unlit line lands on top of the notes and of
						// any lit line.
						c.drawBitmap(mBitmapPassLineOff, passLineMarginLeft, 0f, null);
					}
				}
			} catch (Exception e) {
			} finally {
				// Posting in finally hands the canvas back even when drawing throws, since the
				// catch above swallows every Exception.
				if (c != null)
					mSurfaceHolder.unlockCanvasAndPost(c);
			}
		}
	}

	/**
	 * Admits at most one note per call, which assumes notes are sorted by start time. A note
	 * starting at 12000 ms joins once more than 7000 ms have passed. It is tagged with its index
	 * so DrawFilCurrentNote can find it.
	 */
	private void checkAndAddNote(long currentTimeMs) {
		if (mCurrentFillNoteIndex > songNoteData.getCount() - 1)
			return;

		SongLyricData.Data data = songNoteData.getData(mCurrentFillNoteIndex);
		data.setCurrentIndex(mCurrentFillNoteIndex);
		if (currentTimeMs > data.getMsNoteStart() - MOVING_TIME) {
			songLyricsDataList.add(data);
			mCurrentFillNoteIndex++;
		}
	}

	/**
	 * Only notes already in the on-screen list can be scored. A score of NOTE_SCORE_NICE or higher
	 * sets isComboVisible.
	 */
	public void DrawFilCurrentNote(int currentIndex, int score) {
		synchronized (mSurfaceHolder) {
			for (SongLyricData.Data data : songLyricsDataList) {
				if (data.getCurrentIndex() == currentIndex) {
					data.setScore(score);
					data.setPaint(score);
				}
			}
			isComboVisible = score >= NOTE_SCORE_NICE ? true : false;
		}

	}

	public void SetNotePassLineX(float xPos) {
		mNotePassLineX = xPos;
		// This is float math: a width of 1080 and xPos 200 give (880 * 17) / 5000 = 2.992.
		// SetNoteList passes this to songNoteData, so this must be called first.
		noteOffsetX = ((mDisplaySize.x - xPos) * 17) / 5000;
	}

	public void SetNoteArea(float top, float bottom) {
		mNoteAreaTop = (int) top;
		mNoteAreaBottom = (int) bottom;
		// A full-width rectangle between top and bottom, which MoveAndDrawNote uses as its lock
		// region.
		mNoteArea = new Rect(0, mNoteAreaTop, mDisplaySize.x, mNoteAreaBottom);
	}

	public void SetNoteHeight(float height) {
		// Truncates to whole pixels before storing the value in the float field.
		mNoteHeight = (int) height;
	}
	
	public void SetNotePassLineLayoutParams(Bitmap passLineBitmapOff, Bitmap passLineBitmapOn, float marginLeft, float width, float height) {
		// Crops the top-left width-by-height region of each source bitmap; a source smaller than
		// that makes createBitmap throw IllegalArgumentException.
		mBitmapPassLineOff = Bitmap.createBitmap(passLineBitmapOff, 0, 0, (int) width, (int) height);
		mBitmapPassLineOn = Bitmap.createBitmap(passLineBitmapOn, 0, 0, (int) width, (int) height);
		passLineMarginLeft = (int) marginLeft;
	}
	
	public void ShowPassLine(boolean isShowPassLine) {
		this.isShowPassLine = isShowPassLine;
		// Clears the surface right away; the flag only takes effect on the next MoveAndDrawNote
		// frame.
		ClearSurfaceView();
	}
	
	/**
	 * Clears the whole surface to transparent, just as ClearSurfaceView does.
	 */
	public void DrawCombo() {
		if(mSurfaceHolder != null) {
			Canvas c = mSurfaceHolder.lockCanvas();
			if (c == null) {
				return;
			}
			try {
				synchronized (mSurfaceHolder) {
					c.drawColor(Color.TRANSPARENT,
						android.graphics.PorterDuff.Mode.CLEAR);
				}

			}finally {
				if (c != null)
					mSurfaceHolder.unlockCanvasAndPost(c);
			}
		}
	}
	
	public void ClearSurfaceView() {
		if (mSurfaceHolder != null) {
			// lockCanvas returns null when the surface is not ready, and then this call does
			// nothing.
			Canvas c = mSurfaceHolder.lockCanvas();
			if (c == null) {
				return;
			}
			try {
				synchronized (mSurfaceHolder) {
					c.drawColor(Color.TRANSPARENT,
						android.graphics.PorterDuff.Mode.CLEAR);
				}

			}finally {
				if (c != null)
					mSurfaceHolder.unlockCanvasAndPost(c);
			}
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}

}
