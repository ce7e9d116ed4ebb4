package net.nordalor.karaoke.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text drawn with a dark outline, so it stays readable over pictures and video.
 */
public class OutlineTextView extends TextView {

    private static final int OUTLINE_COLOR = Color.BLACK;
    private static final float OUTLINE_WIDTH_DP = 2.0f;

    private float mOutlineWidth;
    private boolean mIsDrawing = false;

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mOutlineWidth = OUTLINE_WIDTH_DP * getResources().getDisplayMetrics().density;
    }

    @Override
    public void invalidate() {
        // Changing the colour inside onDraw must not schedule another draw.
        if (!mIsDrawing) {
            super.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mIsDrawing = true;

        ColorStateList textColors = getTextColors();
        Paint paint = getPaint();

        // Outline first, then the text in its own colour on top.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(mOutlineWidth);
        setTextColor(OUTLINE_COLOR);
        super.onDraw(canvas);

        paint.setStyle(Paint.Style.FILL);
        setTextColor(textColors);
        super.onDraw(canvas);

        mIsDrawing = false;
    }
}
