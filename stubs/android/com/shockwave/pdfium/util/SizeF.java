// Stand-in for PdfiumAndroid: a scaled page size.
package com.shockwave.pdfium.util;

public class SizeF {
    private final float mWidth, mHeight;

    public SizeF(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }
}
