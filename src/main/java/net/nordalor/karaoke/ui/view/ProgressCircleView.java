package net.nordalor.karaoke.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import net.nordalor.karaoke.R;

/**
 * 원형 Progress View
 */
public final class ProgressCircleView extends View {
    /* 레이아웃의 가로 크기 */
    private int mLayoutWidth = 0;
    /* 레이아웃의 세로 크기 */
    private int mLayoutHeight = 0;
    /* 원의 전체 반지름 (안쪽 원이 아님) */
    private int mFullRadius = 100;
    /* 안쪽 원의 반지름 */
    private int mCircleRadius = 80;
    /* Bar의 두께 */
    private int mBarWidth = 20;
    /* 원의 둘레의 두께 */
    private int mRimWidth = 20;
    /* Bar의 길이 (Bar가 펼쳐지는 정도) */
    private int mBarLength = 60;
    /* 원의 색상 윤곽선의 두께 */
    private float mContourSize = 0f;
    /* 원의 여백 크기 */
    private int mPaddingTop = 5;
    private int mPaddingBottom = 5;
    private int mPaddingLeft = 5;
    private int mPaddingRight = 5;
    /* Bar의 색상 */
    private int mBarColor = 0xAA000000;
    /* 원의 둘레의 색상 */
    private int mRimColor = 0xAADDDDDD;
    /* 안쪽 원의 색상 */
    private int mCircleColor = 0x00000000;
    /* 원의 색상 윤곽선의 색상 */
    private int mContourColor = 0xAA000000;
    /* 텍스트사이즈 */
    private int mTextSize = 20;
    /* 텍스트색상 */
    private int mTextColor = 0xFF000000;
    /* Bar Paint */
    private Paint mBarPaint = new Paint();
    /* 안쪽원 Paint */
    private Paint mCirclePaint = new Paint();
    /* 원의 둘레 Paint */
    private Paint mRimPaint = new Paint();
    /* 텍스트 Paint */
    private Paint mTextPaint = new Paint();
    /* 원의 색상 윤곽선의 Paint */
    private Paint mContourPaint = new Paint();
    /* 원의 둘레 영역 */
    private RectF mCircleBounds = new RectF();
    /* 원의 색상 윤곽선의 둘레 영역 */
    private RectF mCircleOuterContour = new RectF();
    /* 안쪽원의 윤곽선의 둘레 영역 */
    private RectF mCircleInnerContour = new RectF();
    /* 자동회전 - Progress가 회전하면서 Bar Length만큼 Bar를 그려주는 방식 */
    /* 동작 속도 */
    private int mSpinSpeed = 2;
    private int mDelayMillis = 0;
    /* 최대 값 (최대로 채워지는 값) */
    private int mMaxProgress = 360;
    /* Progress */
    private int mProgress = 0;
    /* 자동회전 여부 */
    private boolean mIsAutoSpinning = false;
    /* 텍스트 */
    private String mText = "";
    private String[] mSplitText = new String[]{};
    /**
     * Message 0 redraws the view. While auto spinning it also advances progress by one and posts
     * itself again after mDelayMillis, so the loop runs until StopAutoSpin or Destory removes the
     * pending message. Progress wraps to 0 only after passing the max: with max 360 it runs 0 to
     * 360, then 0.
     */
    private Handler mSpinHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                invalidate();
                if (mIsAutoSpinning) {
                    mProgress++;
                    if (mProgress > mMaxProgress) {
                        mProgress = 0;
                    }
                    mSpinHandler.sendEmptyMessageDelayed(0, mDelayMillis);
                }
            }
        }
    };

    public ProgressCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(context.obtainStyledAttributes(attrs, R.styleable.ProgressCircle));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int viewWidth = getMeasuredWidth();
        int viewHeight = getMeasuredHeight();

        // Forces a square content area from the smaller padded side. For example, 300x200 with 10
        // padding on every side gives min(280, 180) = 180, so the view measures 200x200.
        int diameter = Math.min((viewWidth - getPaddingLeft() - getPaddingRight()),
                (viewHeight - getPaddingTop() - getPaddingBottom()));

        setMeasuredDimension(getPaddingLeft() + diameter + getPaddingRight(),
                getPaddingTop() + diameter + getPaddingBottom());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mLayoutWidth = w;
        mLayoutHeight = h;

        setupBounds();
        setupPaints();
        invalidate();
    }

    /**
     * Set the properties of the paints we're using to
     * draw the progress wheel
     */
    private void setupPaints() {
        mBarPaint.setColor(mBarColor);
        mBarPaint.setAntiAlias(true);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(mBarWidth);

        mRimPaint.setColor(mRimColor);
        mRimPaint.setAntiAlias(true);
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(mRimWidth);

        mCirclePaint.setColor(mCircleColor);
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setStyle(Paint.Style.FILL);

        mTextPaint.setColor(mTextColor);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(mTextSize);

        mContourPaint.setColor(mContourColor);
        mContourPaint.setAntiAlias(true);
        mContourPaint.setStyle(Paint.Style.STROKE);
        mContourPaint.setStrokeWidth(mContourSize);
    }

    /**
     * Set the bounds of the component
     */
    private void setupBounds() {
        // Width should equal to Height, find the min value to steup the circle
        int minValue = Math.min(mLayoutWidth, mLayoutHeight);

        // Calc the Offset if needed
        int xOffset = mLayoutWidth - minValue;
        // Half of each offset goes to each side to center the circle in a non-square layout; an
        // odd offset loses a pixel (5 gives 2 per side). These writes replace any padding set by
        // attributes or the padding setters on every size change.
        int yOffset = mLayoutHeight - minValue;
        // Add the offset
        mPaddingTop = getPaddingTop() + (yOffset / 2);
        mPaddingBottom = getPaddingBottom() + (yOffset / 2);
        mPaddingLeft = getPaddingLeft() + (xOffset / 2);
        mPaddingRight = getPaddingRight() + (xOffset / 2);

        int width = getWidth();
        int height = getHeight();

        // Inset by the full bar width on each side so the bar stroke, which is centered on this
        // path, stays inside the padding.
        mCircleBounds = new RectF(mPaddingLeft + mBarWidth, mPaddingTop + mBarWidth, width - mPaddingRight - mBarWidth, height - mPaddingBottom - mBarWidth);

        // Offset by half the rim and half the contour stroke so the contour sits just inside the
        // rim stroke; the outer contour mirrors this outside the rim.
        mCircleInnerContour = new RectF(
                mCircleBounds.left + (mRimWidth / 2.0f) + (mContourSize / 2.0f),
                mCircleBounds.top + (mRimWidth / 2.0f) + (mContourSize / 2.0f),
                mCircleBounds.right - (mRimWidth / 2.0f) - (mContourSize / 2.0f),
                mCircleBounds.bottom - (mRimWidth / 2.0f) - (mContourSize / 2.0f));

        mCircleOuterContour = new RectF(
                mCircleBounds.left - (mRimWidth / 2.0f) - (mContourSize / 2.0f),
                mCircleBounds.top - (mRimWidth / 2.0f) - (mContourSize / 2.0f),
                mCircleBounds.right + (mRimWidth / 2.0f) + (mContourSize / 2.0f),
                mCircleBounds.bottom + (mRimWidth / 2.0f) + (mContourSize / 2.0f));

        // Derived from width only. For example, width 200, right padding 5 and bar 20 give 87.
        mFullRadius = (width - mPaddingRight - mBarWidth) / 2;
        mCircleRadius = mFullRadius - mBarWidth + 1;
    }

    /**
     * Parse the attributes passed to our view
     *
     * @param attributes : Paramters to parse
     */
    private void parseAttributes(TypedArray attributes) {

        // The indexes are positions within R.styleable.ProgressCircle, so they must follow that
        // styleable's attribute order. Dimensions are truncated to int.
        mBarWidth = (int) attributes.getDimension(2, mBarWidth);

        mRimWidth = (int) attributes.getDimension(12, mRimWidth);

        mBarLength = (int) attributes.getDimension(1, mBarLength);

        mContourSize = attributes.getDimension(5, mContourSize);

        mBarColor =
                attributes.getColor(0, mBarColor);
        mRimColor =
                attributes.getColor(11, mRimColor);
        mCircleColor =
                attributes.getColor(3, mCircleColor);
        mContourColor =
                attributes.getColor(4, mContourColor);

        mTextSize = (int) attributes.getDimension(16, mTextSize);

        mTextColor =
                attributes.getColor(15, mTextColor);

        mPaddingLeft = (int) attributes.getDimension(8, mPaddingLeft);

        mPaddingTop = (int) attributes.getDimension(10, mPaddingTop);

        mPaddingRight = (int) attributes.getDimension(9, mPaddingRight);

        mPaddingBottom = (int) attributes.getDimension(7, mPaddingBottom);

        if (attributes.hasValue(14)) {
            SetText(attributes.getString(14));
        }

        mSpinSpeed = (int) attributes.getDimension(13, mSpinSpeed);

        mDelayMillis = (int) attributes.getInteger(6, mDelayMillis);

        // A negative delay from XML is clamped to 0, meaning the next spin step is posted
        // immediately.
        if (mDelayMillis < 0) mDelayMillis = 0;

        // The TypedArray must not be read after this.
        attributes.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Any exception, including one from fields nulled by Destory, is printed and the rest of
        // the frame is skipped.
        try {
            // The fill is drawn before the rim so the rim stroke stays on top.
            canvas.drawArc(mCircleBounds, 360, 360, false, mCirclePaint);
            canvas.drawArc(mCircleBounds, 360, 360, false, mRimPaint);
            if (mContourSize > 0) {
                canvas.drawArc(mCircleOuterContour, 360, 360, false, mContourPaint);
                canvas.drawArc(mCircleInnerContour, 360, 360, false, mContourPaint);
            }

            if (mIsAutoSpinning) {
                // Draws a fixed arc of mBarLength degrees whose start moves with progress; -90
                // puts progress 0 at the top. With progress 90 and max 360, the start is 0, at
                // three o'clock.
                canvas.drawArc(mCircleBounds, ((360 * mProgress / mMaxProgress) - 90), mBarLength, false, mBarPaint);
            } else {
                // The sweep is proportional in integer math. With progress 50 and max 200 the
                // sweep is 90 degrees; fractions are truncated.
                canvas.drawArc(mCircleBounds, -90, ((360 * mProgress / mMaxProgress)), false, mBarPaint);
            }

            // Offset from the view's center to the baseline that vertically centers a line of
            // text.
            float sendToTextY = (mTextPaint.descent() - mTextPaint.ascent()) / 2 - mTextPaint.descent();
            float lineHeight = mTextPaint.descent() - mTextPaint.ascent();
            float textY = (getHeight() / 2) + sendToTextY - lineHeight * (mSplitText.length - 1) / 2;

            for (String splitText : mSplitText) {
                // Each line is centered horizontally by half its measured width.
                float sendToTextX = mTextPaint.measureText(splitText) / 2;
                canvas.drawText(splitText, getWidth() / 2 - sendToTextX, textY, mTextPaint);
                textY += lineHeight;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 자동회전 여부를 반환
     *
     * @return : 자동회전 여부
     */
    public boolean IsAutoSpinning() {
        return mIsAutoSpinning;
    }

    /**
     * 자동회전을 중단
     */
    public void StopAutoSpin() {
        // Removing message 0 ends the spin loop. No redraw is requested, so the last frame stays
        // until the next invalidate.
        mIsAutoSpinning = false;
        mProgress = 0;
        mSpinHandler.removeMessages(0);
    }

    /**
     * 자동회전을 시작
     */
    public void StartAutoSpin() {
        // This guard keeps a second message chain from starting, which would double the step rate.
        if (!mIsAutoSpinning) {
            mIsAutoSpinning = true;
            mProgress = 0;
            mSpinHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Progress의 최대값을 설정
     *
     * @param progress : 최대값
     */
    public void SetMax(int progress) {
        // Progress restarts whenever the max changes. A non-positive max becomes 1 so onDraw never
        // divides by zero.
        mProgress = 0;
        if (progress <= 0) {
            mMaxProgress = 1;
        } else {
            mMaxProgress = progress;
        }
    }

    /**
     * Progress의 최대값을 반환
     *
     * @return : 최대값
     */
    public int GetMax() {
        return mMaxProgress;
    }

    /**
     * Progress를 설정
     *
     * @param progress : Progress
     */
    public void SetProgress(int progress) {
        int value = progress;
        // Clamped to 0..max. A redraw is requested only when the value actually changes.
        if (value < 0) {
            value = 0;
        } else if (value > mMaxProgress) {
            value = mMaxProgress;
        }

        if (value != mProgress) {
            mProgress = value;
            invalidate();
        }
    }

    /**
     * 텍스트를 설정
     *
     * @param text : 텍스트
     */
    public void SetText(String text) {
        // Null and empty text are stored as "". Splitting "" yields one empty line, and trailing
        // newlines yield no extra lines.
        if (text != null && text.length() > 0) {
            mText = text;
        } else {
            mText = "";
        }

        mSplitText = mText.split("\n");
    }

    /**
     * 원형의 크기를 반환
     *
     * @return : 원형의 크기
     */
    public int GetCircleRadius() {
        return mCircleRadius;
    }

    /**
     * 원형의 크기를 설정
     *
     * @param radius : 원형의 크기
     */
    public void SetCircleRadius(int radius) {
        mCircleRadius = radius;
    }

    /**
     * Bar의 길이를 반환
     *
     * @return : Bar의 길이
     */
    public int GetBarLength() {
        return mBarLength;
    }

    /**
     * Bar의 길이를 설정
     *
     * @param length : Bar의 길이
     */
    public void SetBarLength(int length) {
        mBarLength = length;
    }

    /**
     * Bar의 크기를 반환
     *
     * @return : Bar의 크기
     */
    public int GetBarWidth() {
        return mBarWidth;
    }

    /**
     * Bar의 크기를 설정
     *
     * @param width : Bar의 크기
     */
    public void SetBarWidth(int width) {
        // Paints and bounds are rebuilt only in onSizeChanged, so width, size and color setters
        // take effect after the next size change.
        mBarWidth = width;
    }

    /**
     * 텍스트 크기를 반환
     *
     * @return : 텍스트 크기
     */
    public int GetTextSize() {
        return mTextSize;
    }

    /**
     * 텍스트 크기를 설정
     *
     * @param textSize : 텍스트 크기
     */
    public void SetTextSize(int textSize) {
        mTextSize = textSize;
    }

    /**
     * 상단 간격을 반환
     *
     * @return : 상단 간격
     */
    public int GetPaddingTop() {
        return mPaddingTop;
    }

    /**
     * 상단 간격을 설정
     *
     * @param paddingTop : 상단 간격
     */
    public void SetPaddingTop(int paddingTop) {
        // setupBounds overwrites padding fields on the next size change.
        mPaddingTop = paddingTop;
    }

    /**
     * 하단 간격을 반환
     *
     * @return : 하단 간격
     */
    public int GetPaddingBottom() {
        return mPaddingBottom;
    }

    /**
     * 하단 간격을 설정
     *
     * @param paddingBottom : 하단 간격
     */
    public void SetPaddingBottom(int paddingBottom) {
        mPaddingBottom = paddingBottom;
    }

    /**
     * 좌측 간격을 반환
     *
     * @return : 좌측 간격
     */
    public int GetPaddingLeft() {
        return mPaddingLeft;
    }

    /**
     * 좌측 간격을 설정
     *
     * @param paddingLeft : 좌측 간격
     */
    public void SetPaddingLeft(int paddingLeft) {
        mPaddingLeft = paddingLeft;
    }

    /**
     * 우측 간격을 반환
     *
     * @return : 우측 간격
     */
    public int GetPaddingRight() {
        return mPaddingRight;
    }

    /**
     * 우측 간격을 설정
     *
     * @param paddingRight : 우측 간격
     */
    public void SetPaddingRight(int paddingRight) {
        mPaddingRight = paddingRight;
    }

    /**
     * Bar 색상을 반환
     *
     * @return : Bar 색상
     */
    public int GetBarColor() {
        return mBarColor;
    }

    /**
     * Bar 색상을 설정
     *
     * @param barColor : Bar 색상
     */
    public void SetBarColor(int barColor) {
        mBarColor = barColor;
    }

    /**
     * 안쪽 원의 색상을 반환
     *
     * @return : 안쪽 원의 색상
     */
    public int GetCircleColor() {
        return mCircleColor;
    }

    /**
     * 안쪽 원의 색상을 설정
     *
     * @param circleColor : 안쪽 원의 색상
     */
    public void SetCircleColor(int circleColor) {
        mCircleColor = circleColor;
    }

    /**
     * 원의 둘레 색상을 반환
     *
     * @return : 원의 둘레 색상
     */
    public int GetRimColor() {
        return mRimColor;
    }

    /**
     * 원의 둘레 색상을 설정
     *
     * @param rimColor : 원의 둘레 색상
     */
    public void SetRimColor(int rimColor) {
        mRimColor = rimColor;
    }

    /**
     * 원의 둘레 Shader를 반환
     *
     * @return : 원의 둘레 Shader
     */
    public Shader GetRimShader() {
        return mRimPaint.getShader();
    }

    /**
     * 원의 둘레 Shader를 설정
     *
     * @param shader : 원의 둘레 Shader
     */
    public void SetRimShader(Shader shader) {
        // Applied to the paint directly, but shown only on the next redraw.
        mRimPaint.setShader(shader);
    }

    /**
     * 텍스트 색상을 반환
     *
     * @return : 텍스트 색상
     */
    public int GetTextColor() {
        return mTextColor;
    }

    /**
     * 텍스트 색상을 설정
     *
     * @param textColor : 텍스트 색상
     */
    public void SetTextColor(int textColor) {
        mTextColor = textColor;
    }

    /**
     * 자동회전 속도를 반환
     *
     * @return : 자동회전 속도
     */
    public int GetSpinSpeed() {
        return mSpinSpeed;
    }

    /**
     * 자동회전 속도를 설정
     *
     * @param spinSpeed : 자동회전 속도
     */
    public void SetSpinSpeed(int spinSpeed) {
        mSpinSpeed = spinSpeed;
    }

    /**
     * 원의 외곽선 크기를 반환
     *
     * @return : 원의 외곽선 크기
     */
    public int GetRimWidth() {
        return mRimWidth;
    }

    /**
     * 원의 외곽선 크기를 설정
     *
     * @param rimWidth : 원의 외곽선 크기
     */
    public void SetRimWidth(int rimWidth) {
        mRimWidth = rimWidth;
    }

    /**
     * 자동회전 지연 시간을 반환
     *
     * @return : 자동회전 지연 시간 (ms)
     */
    public int GetDelayMillis() {
        return mDelayMillis;
    }

    /**
     * 자동회전 지연 시간을 설정
     *
     * @param delayMillis : 자동회전 지연 시간 (ms)
     */
    public void SetDelayMillis(int delayMillis) {
        mDelayMillis = delayMillis;
    }

    /**
     * 자원을 해제
     */
    public void Destory() {
        // Pending spin messages are dropped before the handler is nulled. After this, spinning or
        // drawing the view reaches null fields.
        if (mSpinHandler != null) {
            mSpinHandler.removeCallbacksAndMessages(null);
            mSpinHandler = null;
        }

        if (mBarPaint != null) {
            mBarPaint = null;
        }

        if (mCirclePaint != null) {
            mCirclePaint = null;
        }

        if (mRimPaint != null) {
            mRimPaint = null;
        }

        if (mTextPaint != null) {
            mTextPaint = null;
        }

        if (mContourPaint != null) {
            mContourPaint = null;
        }

        if (mCircleBounds != null) {
            mCircleBounds = null;
        }

        if (mCircleOuterContour != null) {
            mCircleOuterContour = null;
        }

        if (mCircleInnerContour != null) {
            mCircleInnerContour = null;
        }

        if (mSplitText != null) {
            mSplitText = null;
        }
    }
}
