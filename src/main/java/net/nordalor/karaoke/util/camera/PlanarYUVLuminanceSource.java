package net.nordalor.karaoke.util.camera;

import com.google.zxing.LuminanceSource;

/**
 * Luminance of a whole camera frame: the first width * height bytes of the data are the Y plane
 * (NV21 / YUV_420_888 plane 0), one byte per pixel, row after row.
 */
public class PlanarYUVLuminanceSource extends LuminanceSource
{
	private final byte[] mYuvData;

	public PlanarYUVLuminanceSource(byte[] yuvData, int width, int height)
	{
		super(width, height);
		mYuvData = yuvData;
	}

	@Override
	public byte[] getRow(int y, byte[] row)
	{
		int width = getWidth();
		if (row == null || row.length < width)
		{
			row = new byte[width];
		}
		System.arraycopy(mYuvData, y * width, row, 0, width);
		return row;
	}

	@Override
	public byte[] getMatrix()
	{
		int area = getWidth() * getHeight();
		if (mYuvData.length == area)
		{
			return mYuvData;
		}

		byte[] matrix = new byte[area];
		System.arraycopy(mYuvData, 0, matrix, 0, area);
		return matrix;
	}
}
