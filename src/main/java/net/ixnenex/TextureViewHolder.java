package net.ixnenex;

import android.graphics.Canvas;
import android.view.TextureView;

/**
 * ISurfaceHolder over a TextureView: lockCanvas returns null while the view has no surface.
 */
public class TextureViewHolder implements ISurfaceHolder {
    private TextureView mTextureView;

    public TextureViewHolder(TextureView textureView) {
        mTextureView = textureView;
    }

    @Override
    public Canvas lockCanvas() {
        return mTextureView.lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        mTextureView.unlockCanvasAndPost(canvas);
    }
}
