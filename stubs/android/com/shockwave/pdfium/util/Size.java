// Stand-in for PdfiumAndroid: a page size in points.
package com.shockwave.pdfium.util;

public class Size {
    private final int mWidth, mHeight;

    public Size(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
