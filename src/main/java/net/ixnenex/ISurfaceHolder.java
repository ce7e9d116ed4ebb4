/*
 * Abstracts a drawable surface: lock a Canvas, draw, post it back.
 */
package net.ixnenex;

import android.graphics.Canvas;

public interface ISurfaceHolder {
    public Canvas lockCanvas();
    public void unlockCanvasAndPost(Canvas canvas);
}
