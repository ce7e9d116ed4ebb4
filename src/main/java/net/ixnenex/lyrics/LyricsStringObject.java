/*
 * Renders one lyric line into an ARGB bitmap and reveals a karaoke-style fill from left to right
 * as playback advances. Construction or SetText measures the text, shrinks it if it is wider than
 * the display, and paints two pixel caches: one in the normal colors and one in the filled colors.
 * DrawText copies columns from the filled cache into the normal cache up to the column that
 * matches the given position. It pushes the result into the bitmap under a lock shared with
 * GetBitmap, then draws it at the draw point. InitFillPosition resets the fill state, and
 * SetDrawPoint must be called before drawing, GetX/GetY or Clone.
 */
package net.ixnenex.lyrics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import net.ixnenex.KaraokeDefine;
import net.ixnenex.R;

public class LyricsStringObject
{

	private final String TAG = "LyricsStringObject";
	
	/**
	 * DrawText moves the state to PREPARED, FILLING or FULL_FILLED, while SetTextBound and
	 * InitFillPosition set it back to READY.
	 */
	public static final int DRAW_STATE_READY = 0;		//그리기 전
	public static final int DRAW_STATE_PREPARED = 1;	//그리기 준비 완료
	public static final int DRAW_STATE_FILLING = 2;		//그리기 진행 중
	public static final int DRAW_STATE_FULL_FILLED = 3;	//그리기 완료
	
	/**
	 * In double-height mode the bitmap height is text size times this value, so a size of 40 gives
	 * 66 pixels; otherwise it is text size plus TEXT_HEIGHT_MARGIN, so 40 gives 44.
	 */
	public static final float TEXT_HEIGHT_SCALE = 1.65f;
	private final int TEXT_HEIGHT_MARGIN = 4;
	/**
	 * Extra width added to the measured text width, as a fraction of text size. With size 40 and a
	 * measured width of 300, the bitmap is 304 wide, or 316 when the Thai value applies.
	 */
	private final float OVERPLUS_VALUE_NORMAL = 0.1F;
	private final float OVERPLUS_VALUE_THAI = 0.4F;
	
	/**
	 * Both caches are drawn with the two normal paints, and CreateTextBitmap changes their colors
	 * between the two passes.
	 */
	private Paint mNormalTextPaint;
	private Paint mNormalTextStrokePaint;
	private Paint mFilledTextPaint;
	private Paint mFilledTextStrokePaint;
	
	private String mText;
	
	private int mWidth;
	private int mHeight;
	/**
	 * Positions given to DrawText are in this unit and are scaled to bitmap columns through it.
	 */
	private float mMeasureWidth;	//문자열의 정확한 측정 넓이
	private int mDrawState;

	private int mNormalTextColor;
	private int mNormalStrokeColor;
	private int mFilledTextColor;
	private int mFilledStrokeColor;
	
	private Typeface mTypeface;
	private float mTextSize;
	private float mStrokeSize;
	
	private Rect mTextBound;
	private Rect mStrokeBound;
	
	private boolean mIsDoubleHeight;
	
	private Context mContext;
	
	private Point mDrawPoint;
	private Rect mDirtyRect;
	
	private Bitmap mBitmap;
	private int mIndex;
	/**
	 * Holds the last position given to DrawText; -1 means nothing has been filled since the last
	 * reset.
	 */
	private int mFilledPosition;
	
	/**
	 * Row-major pixel caches indexed as mWidth * row + column. The normal cache is overwritten in
	 * place as the fill advances, so it holds the current look of the bitmap.
	 */
	private int [] mNormalColorArray;
	private int [] mFilledColorArray;
	
	/**
	 * Guards setPixels in DrawText against GetBitmap reading the bitmap at the same time.
	 */
	private Object mSyncObject;
	
	private boolean mIsShow;
	private int mLyricsDisplayPosition;
	/**
	 * SetTextBound checks whether the text contains any of these entries, and one match is enough
	 * to choose the wider Thai margin.
	 */
	private final String[] THAI_CHARACTER = {"ข","ฃ", "ค", "ฅ", "ฆ", "ง", "จ", "ฉ", "ช", "ซ", "ฌ", "ญ", "ฎ", "ฏ", "ฐ", "ฒ", "ณ", "ด", "ต", "ถ", "ท", 
		"ธ", "น", "บ", "ป", "ผ", "ฝ", "พ", "ฟ", "ภ", "ม", "ย", "ร", "ฤ", "ๅ", "ล", "ฦ", "ว", "ศ", "ษ", "ส", "ห", "ฬ", "อ", "ฮ", "ก", "กั", "กะ", "กิ",
		"กี", "กึ", "กื", "กุุ", "กู", "ก๎", "แ", "โ", "โะ", "ใ", "ไ", "อะ", "๎อ", "า", "ํา", "เ"};
	
	
	/**
	 * All four paints share the typeface, size and center alignment, and the stroke paints use
	 * round joins at strokeSize width. When the text is null or empty, no bitmap is built and the
	 * width and height stay 0.
	 */
	public LyricsStringObject(Context context, Typeface typeface, float textSize, float strokeSize, String text, int normalTextColor, int normalStrokeColor, int filledTextColor, int filledStrokeColor, boolean isDoubleHeight){
		mContext = context;
		mSyncObject = new Object();
		
		mIsShow = false;
		mLyricsDisplayPosition = -1;
		
		mTypeface = typeface;
		mText = text;
		mNormalTextColor = normalTextColor;
		mNormalStrokeColor = normalStrokeColor;
		mFilledTextColor = filledTextColor;
		mFilledStrokeColor = filledStrokeColor;
		mStrokeSize = strokeSize;
		mTextSize = textSize;
		mIsDoubleHeight = isDoubleHeight;
		
		//각종 Paint 생성
		mNormalTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mNormalTextPaint.setStyle(Paint.Style.FILL);
		mNormalTextPaint.setColor(mNormalTextColor);
		mNormalTextPaint.setTextSize(textSize);
		mNormalTextPaint.setTextAlign(Paint.Align.CENTER);
		mNormalTextPaint.setTypeface(typeface);
		
		mNormalTextStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mNormalTextStrokePaint.setStyle(Paint.Style.STROKE);
		mNormalTextStrokePaint.setColor(mNormalStrokeColor);
		mNormalTextStrokePaint.setTextSize(textSize);
		mNormalTextStrokePaint.setTextAlign(Paint.Align.CENTER);
		mNormalTextStrokePaint.setTypeface(typeface);
		mNormalTextStrokePaint.setStrokeWidth(mStrokeSize);
		mNormalTextStrokePaint.setStrokeJoin(Paint.Join.ROUND);
		
		mFilledTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mFilledTextPaint.setStyle(Paint.Style.FILL);
		mFilledTextPaint.setColor(mFilledTextColor);
		mFilledTextPaint.setTextSize(textSize);
		mFilledTextPaint.setTextAlign(Paint.Align.CENTER);
		mFilledTextPaint.setTypeface(typeface);
		
		mFilledTextStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mFilledTextStrokePaint.setStyle(Paint.Style.STROKE);
		mFilledTextStrokePaint.setColor(mFilledStrokeColor);
		mFilledTextStrokePaint.setTextSize(textSize);
		mFilledTextStrokePaint.setTextAlign(Paint.Align.CENTER);
		mFilledTextStrokePaint.setTypeface(typeface);
		mFilledTextStrokePaint.setStrokeWidth(mStrokeSize);
		mFilledTextStrokePaint.setStrokeJoin(Paint.Join.ROUND);
			
		if(mText != null && mText.length() > 0){
			SetTextBound();
		}
	}
	
	/**
	 * Call this last, because it nulls the paints, text, caches and lock that the measure, draw
	 * and GetBitmap methods use. A failure while recycling the bitmap is only printed.
	 */
	public void DestoryValue(){
		
		if(mBitmap != null)
		{
			try
			{
				if(!mBitmap.isRecycled())
				{
					mBitmap.recycle();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		 mIsShow = false;
		 mLyricsDisplayPosition = -1;
		 
		 mNormalTextPaint = null;
		 mNormalTextStrokePaint = null;
		 
		 mTextBound = null;
		 mStrokeBound = null;
		 
		 mNormalColorArray = null;
		 mFilledColorArray = null;
		 
		 mText = null;
		 
		 mSyncObject = null;
		 
		 mWidth = 0;
		 mHeight = 0;
		 
		 mNormalTextColor = 0;
		 mNormalStrokeColor = 0;
	}
	
	/**
	 * Measures with the stroke paint at the current, possibly shrunk, text size and truncates to
	 * int.
	 */
	public int getMeasureTextWidth(){
		return (int) mNormalTextStrokePaint.measureText(mText);
	}
	
	public int getMeasureTextWidth(String text){
		return (int) mNormalTextStrokePaint.measureText(text);
	}
	
	/**
	 * Adds the same Thai margin that SetTextBound uses, 0.4 times the current text size.
	 */
	public int getTextImageWidth(String text){
		return (int) (mNormalTextStrokePaint.measureText(text) + (mTextSize * OVERPLUS_VALUE_THAI));
	}
	
	/**
	 * Pixels are copied only when the position moves forward, from the previous position up to the
	 * new column. The new column is found by scaling the position from the measured text width to
	 * the bitmap width.
	 */
	public void DrawText(Canvas canvas, int position){
		//필 포지션 변경
		if(mFilledPosition < position){
			// position * mWidth is computed as an int and then divided by the float width. For
			// example, 150 * 316 / 300.0 gives column 158.
			int filledPostion = (int) (position * mWidth / mMeasureWidth);
			
			if(filledPostion >= mWidth)
				filledPostion = mWidth;
			
			// After a reset the stored position is -1, so copying starts at column 0.
			if(mFilledPosition < 0)
				mFilledPosition = 0;
			
			boolean bFilled = false;
			
			for(int i = mFilledPosition; i < filledPostion; i++){
				if(mNormalColorArray != null && mFilledColorArray != null){
					for(int j = 0; j < mHeight; j++){
						if((mWidth * j) + i < mWidth * mHeight){
							mNormalColorArray[(mWidth * j) + i] = mFilledColorArray[(mWidth * j) + i];
						}
					}
				}
				
				bFilled = true;
			}
			
			// The bitmap is rewritten only when at least one column changed.
			if(bFilled && mBitmap != null && mNormalColorArray != null){
				synchronized(mSyncObject){				
					mBitmap.setPixels(mNormalColorArray, 0, mWidth, 0, 0, mWidth, mHeight);
				}
			}
		}
		
		if(mBitmap != null){
			// Once the state is FULL_FILLED the bitmap is no longer drawn.
			if(canvas != null && mDrawState != DRAW_STATE_FULL_FILLED){
				canvas.drawBitmap(mBitmap, mDrawPoint.x, mDrawPoint.y, mNormalTextStrokePaint);
			}
		}else{
			Log.i(TAG, "bitmap is null, " + this.mText);
		}
		
		// The raw position is stored, not the column, and the next call compares against it.
		mFilledPosition = position;
		
		//날아갈 때 쯤에는 bitmap을 그릴 필요가 없으니
		if(mFilledPosition == 0){
			mDrawState = DRAW_STATE_PREPARED;
		}else if(mFilledPosition == mWidth - 1){
			mDrawState = DRAW_STATE_FULL_FILLED;
		}else{
			mDrawState = DRAW_STATE_FILLING;
		}
	}
	
	/**
	 * Rebuilds the fill from column 0 on a copy of the normal cache, so repeated calls do not
	 * build up. It copies only pixels that are non-zero in the normal cache and leaves
	 * mFilledPosition, mDrawState and the caches unchanged. It needs the caches from
	 * CreateTextBitmap and mDrawPoint.
	 */
	public void DrawTextForce(Canvas canvas, int position){
		
		//어차피 한번만 하기 때문에 bool을 넣을 필요가 없다.
		int filledPostion = (int) (position * mWidth / mMeasureWidth);
		
		if(filledPostion >= mWidth)
			filledPostion = mWidth;
		
		int[] tempArray = mNormalColorArray.clone();
		
		for(int i = 0; i < filledPostion; i++){
			for(int j = 0; j < mHeight; j++){
				if((mWidth * j) + i < mWidth * mHeight && mNormalColorArray[(mWidth * j) + i] != 0){
					tempArray[(mWidth * j) + i] = mFilledColorArray[(mWidth * j) + i];
				}
			}
		}
		
		if(mBitmap != null){
			
			mBitmap.setPixels(tempArray, 0, mWidth, 0, 0, mWidth, mHeight);
			
			
			if(canvas != null && mDrawState != DRAW_STATE_FULL_FILLED){
				canvas.drawBitmap(mBitmap, mDrawPoint.x, mDrawPoint.y, mNormalTextStrokePaint);
			}
		}
	}
	
	public int GetDrawState(){
		return mDrawState;
	}
	public int GetWidth(){
		return (int)mWidth;
	}
	
	public int GetHeight(){
		return (int)mHeight;
	}
	
	/**
	 * Null or empty text keeps the previous bitmap, size and fill state.
	 */
	public void SetText(String word){
		mText = word;
		
		if(mText != null && mText.length() > 0)
			SetTextBound();
	}
	
	public String GetText(){
		return mText;
	}
	
	/**
	 * The next DrawText starts copying from column 0 and sets the state again.
	 */
	public void InitFillPosition(){
		mFilledPosition = -1;
		
		mDrawState = DRAW_STATE_READY;
	}
	
	public int GetFilledPosition(){
		return mFilledPosition;
	}
	
	/**
	 * Must be set before DrawText draws, before GetX/GetY and before Clone.
	 */
	public void SetDrawPoint(int x, int y){
		mDrawPoint = new Point(x, y);
	}
	
	public Point GetDrawPoint(){
		return mDrawPoint;
	}
	
	public int GetX(){
		return mDrawPoint.x;
	}
	
	public int GetY(){
		return mDrawPoint.y;
	}
		
	/**
	 * Clone copies this rectangle, so it must be set first.
	 */
	public void SetDirtyArea(int left, int top, int right, int bottom){
		mDirtyRect = new Rect(left, top, right, bottom);
	}
	
	public void ClearDirtyArea(){
		mDirtyRect = null;
	}
	
	public Rect GetDirtyArea(){
		return mDirtyRect;
	}
	
	/**
	 * Fills in bounds, measured width and bitmap size, builds both caches and resets the fill. The
	 * else branch releases the bitmap and zeroes all sizes.
	 */
	private void SetTextBound(){
		//Step 1. 가사 문자열의 Bound 정보 저장
		if(mText != null && mText.length() > 0){
			mTextBound = new Rect();
			mNormalTextPaint.getTextBounds(mText, 0, mText.length(), mTextBound);
			
			mStrokeBound = new Rect();
			mNormalTextStrokePaint.getTextBounds(mText, 0, mText.length(), mStrokeBound);
			
			mMeasureWidth = mNormalTextPaint.measureText(mText); //정확한 측정 넓이
			
			//Step 2. Bitmap의 넓이와 높이 정보 저장
			float overPlus;
			int bHasThaiWord = 0;
			
			//가사 문장에 태국어가 있는지 판단
			for(String word: THAI_CHARACTER){
				if(mText.contains(word)){
					bHasThaiWord = 1;
					break;
				}
			}
					
			//태국어가 포함되었을 경우 여분을 더 크게 가져간다.
			if(bHasThaiWord == 1)
				overPlus = mTextSize * OVERPLUS_VALUE_THAI;
			else
				overPlus = mTextSize * OVERPLUS_VALUE_NORMAL;
			
			mWidth = (int) (mMeasureWidth + overPlus);						
			
			// Only the display width is used to decide whether the text must shrink.
			Point dispSize = KaraokeDefine.GetDisplaySize(mContext);
			
			//문자열이 화면보다 넓으면 글자 크기를 줄인다.
			if(mWidth > dispSize.x){
				// Scales the size by the ratio of usable width (display width minus 0.8 text
				// sizes) to the current width. For example, size 40, width 1200 and display 1080
				// give 40 * 1048 / 1200 ≈ 34.9. The text is then measured again and the width
				// recomputed with the same margin rule.
				mTextSize = mTextSize * (dispSize.x - (mTextSize * OVERPLUS_VALUE_THAI * 2)) / mWidth;
				
				mNormalTextPaint.setTextSize(mTextSize);
				
				mNormalTextStrokePaint.setTextSize(mTextSize);
				mMeasureWidth =  mNormalTextStrokePaint.measureText(mText); //정확한 측정 넓이
				mNormalTextPaint.getTextBounds(mText, 0, mText.length(), mTextBound);
				mNormalTextStrokePaint.getTextBounds(mText, 0, mText.length(), mStrokeBound);
								
				if(bHasThaiWord == 1)
					mWidth = (int) (mMeasureWidth + (mTextSize * OVERPLUS_VALUE_THAI));
				else
					mWidth = (int) (mMeasureWidth + (mTextSize * OVERPLUS_VALUE_NORMAL));
			}
			
			//Step 3. 텍스트 공간 높이 설정 (Bitmap의 높이)
			if(mIsDoubleHeight)
				mHeight = (int) (mTextSize * TEXT_HEIGHT_SCALE);
			else
				mHeight = (int) (mTextSize + TEXT_HEIGHT_MARGIN);
			
			//Step 4. 텍스트 이미지 생성
			CreateTextBitmap();
			
			//Step 5. 초기값 설정
			mFilledPosition = -1;
			
			mDrawState = DRAW_STATE_READY;
		}else{
			mTextBound = null;
			mStrokeBound = null;
			mMeasureWidth = 0;
			
			mWidth = 0;
			mHeight = 0;
			
			if (mBitmap != null && !mBitmap.isRecycled()) {
				mBitmap.recycle();
			}
			mBitmap = null;
		}
	}
	
	/**
	 * Draws the text twice, stroke first and fill on top, once in the normal colors and once in
	 * the filled colors. Each pass is copied into its cache. The normal paints are left in the
	 * filled colors until the next call resets them.
	 */
	private void CreateTextBitmap(){
		//Step 1. 가사 문자 비트맵 초기화
		if(mBitmap != null && !mBitmap.isRecycled()){
			mBitmap.recycle();
		}
		
		mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(mBitmap);
		// Center alignment makes x the horizontal middle of the bitmap.
		int startPointX = mBitmap.getWidth() / 2;
		// Baseline that centers the stroke bounds vertically: a height of 44 with a bound height
		// of 30 gives 37.
		int startPointY = (int) ((mBitmap.getHeight() + mStrokeBound.height()) / 2);
		
		if(mIsDoubleHeight){
			// In double-height mode the baseline sits one full line height down, raised by the
			// resource percentage of the text size.
			float mainPointY = mNormalTextPaint.descent() - mNormalTextPaint.ascent();
			
			//글자 높이에서 리소스에 정의된 비율(%)만큼 위로 올린다.
			startPointY = (int) (mainPointY - ((mTextSize * mContext.getResources().getInteger(R.integer.text_height_margin_value)) / 100));
		}
		
		mNormalTextPaint.setColor(mNormalTextColor);
		mNormalTextStrokePaint.setColor(mNormalStrokeColor);
		
		canvas.drawText(mText, startPointX, startPointY, mNormalTextStrokePaint);
		canvas.drawText(mText, startPointX, startPointY, mNormalTextPaint);
		
		//Step 2. 선택되지 않은 문자열 캐쉬 이미지 생성
		mNormalColorArray = new int [mWidth * mHeight];
		
		mBitmap.getPixels(mNormalColorArray, 0, mWidth, 0, 0, mWidth, mHeight);
		
		//Step 3. 선택된 문자열 캐쉬 이미지 생성
		mFilledColorArray = new int[mWidth * mHeight];
		
		mNormalTextPaint.setColor(mFilledTextColor);
		mNormalTextStrokePaint.setColor(mFilledStrokeColor);
		
		Bitmap filledBitmap;
		Canvas filledCanvas;
		
		filledBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		
		filledCanvas = new Canvas(filledBitmap);
		
		filledCanvas.drawText(mText, startPointX, startPointY, mNormalTextStrokePaint);
		filledCanvas.drawText(mText, startPointX, startPointY, mNormalTextPaint);
		
		filledBitmap.getPixels(mFilledColorArray, 0, mWidth, 0, 0, mWidth, mHeight);
		
		// The temporary bitmap is recycled because only its pixels are kept.
		if(filledBitmap != null)
			filledBitmap.recycle();
	}
	
	/**
	 * Holding the lock keeps this read from overlapping the setPixels call in DrawText.
	 */
	public Bitmap GetBitmap(){
		synchronized(mSyncObject){
			return mBitmap;
		}
	}
	
	/**
	 * Builds a new object from the current text and text size, so it has its own unfilled bitmap.
	 * The draw point and dirty area are copied, and both must already be set.
	 */
	public LyricsStringObject Clone(){
		LyricsStringObject strObject = new LyricsStringObject(mContext, mTypeface, mTextSize, mStrokeSize, mText, mNormalTextColor, mNormalStrokeColor, mFilledTextColor, mFilledStrokeColor, mIsDoubleHeight);
		
		strObject.SetDrawPoint(mDrawPoint.x, mDrawPoint.y);
		strObject.SetDirtyArea(mDirtyRect.left, mDirtyRect.top, mDirtyRect.right, mDirtyRect.bottom);
		
		return strObject;
	}
		
	/**
	 * Takes the given non-null bitmap and recycles the previous one. With the caches null,
	 * DrawText skips pixel copying and only draws, and mMeasureWidth is left unchanged.
	 */
	public void UpdateBitmap(Bitmap bitmap){
		if(mBitmap != null){
			if(!mBitmap.isRecycled()){
				mBitmap.recycle();
			}
			
			mBitmap = null;
		}
		
		mBitmap = bitmap;
		mWidth = bitmap.getWidth();
		mHeight = mBitmap.getHeight();
		
		mNormalColorArray = null;
		mFilledColorArray = null;
	}
	
	/**
	 * Creates a blank bitmap of the given size with zero-filled caches, since Java int arrays
	 * start at 0, which equals Color.TRANSPARENT.
	 */
	public void UpdateTransParentBitmap(int width, int height){
		if(mBitmap != null){
			if(!mBitmap.isRecycled()){
				mBitmap.recycle();
			}
			
			mBitmap = null;
		}
		
		mWidth = width;
		mHeight = height;
		
		mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		
		mNormalColorArray = new int [mWidth * mHeight];
		mFilledColorArray = new int [mWidth * mHeight];
		
		for(int i = 0; i < mWidth; i++){
			for(int j = 0; j < mHeight; j++){
				mNormalColorArray[j] = Color.TRANSPARENT;
			}
		}
	}
	
	public void SetIndex(int value){
		this.mIndex = value;
	}
	
	public int GetIndex(){
		return this.mIndex;
	}
	
	// 현재 표시중이였던 객체인가를 뜻한다.
	public void SetShowObject(boolean value){
		
		mIsShow = value;
	}
	
	public boolean IsShow(){
		return mIsShow;
	}
	
	/**
	 * Starts at -1 and returns to -1 in DestoryValue.
	 */
	public void SetLyricsDisplayPosition(int nPosition){
		mLyricsDisplayPosition = nPosition;
	}
	
	public int GetLyricsDisplayPosition(){
		return mLyricsDisplayPosition;
	}
}
