/*
 * Holds three fixed sets of ZXing barcode formats for configuring a reader: eleven one-dimensional
 * formats, QR code alone, and Data Matrix alone. Each set is an EnumSet, so membership checks are
 * cheap.
 */
package net.nordalor.karaoke.util.camera;

import com.google.zxing.BarcodeFormat;

import java.util.Collection;
import java.util.EnumSet;

/**
 * Barcode format groups that the readers are configured with (CameraUtil.KEY_DECODE_*).
 */
final class DecodeFormatManager
{
	static final Collection<BarcodeFormat> ONE_D_FORMATS = EnumSet.of(
			BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
			BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
			BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR);

	static final Collection<BarcodeFormat> QR_CODE_FORMATS = EnumSet.of(BarcodeFormat.QR_CODE);

	static final Collection<BarcodeFormat> DATA_MATRIX_FORMATS = EnumSet.of(BarcodeFormat.DATA_MATRIX);

	/**
	 * The private constructor keeps the class from being instantiated, so it only serves its
	 * constants.
	 */
	private DecodeFormatManager()
	{
	}
}
