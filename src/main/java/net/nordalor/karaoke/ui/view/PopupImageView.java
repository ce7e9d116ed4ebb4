/*
 * Image view that draws its content through a clip path. Each constructor reads the corner radius
 * from a dimension resource. Each onDraw builds a new path over the current width and height and
 * clips the canvas before the superclass draws the image.
 */
package net.nordalor.karaoke.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import net.nordalor.karaoke.R;

/**
 * ImageView for popup banners, clipped with rounded top corners.
 */
public class PopupImageView extends AppCompatImageView {
    //초기화
    private float mRadius = 0f;

    public PopupImageView(Context context) {
        super(context);
        // getDimension returns pixels scaled for the display density, so the radius is in the same
        // units as the path.
        mRadius = getResources().getDimension(R.dimen.activity_home_popup_corner_radius);
    }

    public PopupImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = getResources().getDimension(R.dimen.activity_home_popup_corner_radius);
    }

    public PopupImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRadius = getResources().getDimension(R.dimen.activity_home_popup_corner_radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clipping has to come before super.onDraw to affect the image. The path is rebuilt on
        // every draw, so it follows size changes.
        canvas.clipPath(getPath(mRadius, true, true, false, false));
        super.onDraw(canvas);
    }

    /**
     * Builds a rectangle path over the whole view, rounding only the selected corners.
     */
    private Path getPath(float radius, boolean leftTop, boolean rightTop, boolean rightBottom, boolean leftBottom) {
        Path path = new Path();

        // Eight entries hold an x and a y radius per corner, clockwise from top-left. Unset
        // entries stay 0 and give square corners. With a radius of 12 and only the top flags set,
        // the array is {12,12,12,12,0,0,0,0}.
        float[] radii = new float[8];
        if (leftTop) radii[0] = radii[1] = radius;
        if (rightTop) radii[2] = radii[3] = radius;
        if (rightBottom) radii[4] = radii[5] = radius;
        if (leftBottom) radii[6] = radii[7] = radius;

        path.addRoundRect(
                new RectF(0, 0, getWidth(), getHeight()), radii,
                Path.Direction.CW
        );

        return path;
    }

}
