/*
 * Drives the pre-Lollipop camera through CameraManager, decoding barcodes from preview frames and
 * passing captured pictures to the listener. Starting for decoding opens the driver on the
 * SurfaceView, starts preview, and asks for one frame to be posted to mHandler. CaptureOutput
 * rotates and decodes that frame. On failure the handler requests the next frame, so scanning
 * loops until a decode succeeds or StopCamera clears the pending messages. The MultiFormatReader
 * is built once in the constructor from CameraUtil's format flags. It is shared by camera and file
 * decoding and is reset after every attempt.
 */
package net.nordalor.karaoke.util.camera;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import net.nordalor.karaoke.GlobalDefine;

public class CameraUtilwithCamera implements View.OnKeyListener 
{

    private final String TAG= CameraUtilwithCamera.class.getSimpleName();
    
	private MultiFormatReader mMultiFormatReader = null;
	private SurfaceView mSurfaceView = null;
	private SurfaceHolder mSurfaceHolder = null;
	/**
	 * Created on the first start and kept across stop and start cycles; StopCamera closes the
	 * driver but does not drop the object.
	 */
	private CameraManager mCameraMaganer = null;
	private CameraUtil.OnCameraUtilListener mListener = null;
	/**
	 * Blocks a second capture request until the picture message is handled or the camera stops.
	 */
	private boolean mIsTakingPicture = false;
    
	// Handler to communicate through threads
    private final int MSG_DECODE_FROM_CAMERA = 21;
    private final int MSG_DECODE_FAILED = 22;
    private final int MSG_DECODE_SUCCEEDED = 23;
    private final int MSG_TAKE_PICTURE = 24;
    
	// Activity References
	private Context mContext;
    
	// Handler
	/**
	 * Message handler
	 */
	private Handler mHandler = new Handler()
	{

		// The Handler was created without a Looper argument, so messages run on the thread that
		// constructed this helper.
		@Override
		public void handleMessage(Message msg)
		{

			if (msg != null)
			{
				switch (msg.what)
				{

					case MSG_DECODE_FROM_CAMERA:
					{
						// arg1 and arg2 are passed on as the frame's width and height.
						CaptureOutput((byte[]) msg.obj, msg.arg1, msg.arg2);
						break;
					}

					case MSG_DECODE_FAILED:
					{
						// Requesting the next frame is what keeps scanning going; each failed
						// decode costs exactly one frame.
						if (mCameraMaganer != null)
						{
							mCameraMaganer.requestPreviewFrame(this,
									MSG_DECODE_FROM_CAMERA);
						}
						break;
					}

					case MSG_DECODE_SUCCEEDED:
					{
						Log.d(TAG, "Got decode succeeded message");

						Result result = (Result) msg.obj;

						if (GlobalDefine.IsDebugMode()) 
						{
							Log.e(TAG, "result : " + result);
						}

						// Reports 1, the value of QRCODE_SCAN_SUCCESS, with the Result's text. No
						// new frame is requested here, so scanning stops after the first
						// successful decode.
						if (mListener != null)
						{
							mListener.OnDecodedQRCodeFromCamera(
									1,
									result == null ? null : result.toString());
						}

						break;
					}

					case MSG_TAKE_PICTURE:
					{
						Log.d(TAG, "take a picture");

						if (mListener != null)
						{
							mListener.OnTakenPicture((byte[]) msg.obj,
									msg.arg1);
						}
						
						// Cleared after the listener runs, so TakePicture calls made from inside
						// the callback are still refused.
						mIsTakingPicture = false;

						break;
					}

					default:
						break;
				}
			}
		}
	};
    
    
	public CameraUtilwithCamera(Context context, CameraUtil.OnCameraUtilListener listener)
	{
		// Building the reader here means only the format flags set before construction count.
		Log.i(TAG, "CameraUtilwithCamera()+");
		mContext = context;
		mListener = listener;

		// Initialize MultiFormatReader
		InitMultiFormatReader();
	}
	
	
	/**
	 * Set Surface View
	 */
	public void SetCameraSurfaceView(SurfaceView surfaceView)
	{
		Log.d(TAG, "SetCameraSurfaceView()+");
		
		// Must run before either start method, which read this view's width, height and holder.
		mSurfaceView = surfaceView;
		mSurfaceHolder = surfaceView.getHolder();
	}
	
    /**
     * Start QR code detection
     * 
     */
    public void StartCameraForDecodingQRCode(int directionOfCamera) throws Exception
	{
		Log.d(TAG, "StartCameraForDecodingQRCode()+");
		
		try {

			if (mCameraMaganer == null)
			{
				mCameraMaganer = new CameraManager(mContext);
			}

			// The driver is opened with the view's current pixel size; a view that has not been
			// laid out yet reports 0 by 0.
			mCameraMaganer.openDriver(directionOfCamera, 
					mSurfaceHolder, mSurfaceView.getWidth(), mSurfaceView.getHeight());
			
			mCameraMaganer.startPreview();

			// Asks for a single frame; after that, frames are requested one at a time from the
			// MSG_DECODE_FAILED case.
			mCameraMaganer.requestPreviewFrame(mHandler,
					MSG_DECODE_FROM_CAMERA);

		} catch (Exception e) {
			throw e;
		}
	}

    /**
     * Start Camera
     * 
     */
    public void StartCamera(int directionOfCamera) throws Exception
	{
		Log.d(TAG, "StartCamera()+");

		try {

			if (mCameraMaganer == null)
			{
				mCameraMaganer = new CameraManager(mContext);
			}

			mCameraMaganer.openDriver(directionOfCamera, 
						mSurfaceHolder, mSurfaceView.getWidth(), mSurfaceView.getHeight());
			mCameraMaganer.startPreview();

		} catch (Exception e) {
			throw e;
		}
	}
	
	public void StopCamera()
	{
		Log.d(TAG, "StopCamera()+");
		
		if (mHandler != null) 
		{
			// Dropping every pending message first ends the decode loop, so no queued failure asks
			// a closed driver for a frame. It also drops any unhandled picture message, which is
			// why the flag is reset below.
			mHandler.removeCallbacksAndMessages(null);
		}

		if (mCameraMaganer != null)
		{
			mCameraMaganer.stopPreview();
			mCameraMaganer.closeDriver();
		}

		mIsTakingPicture = false;
	}
	
	
	public void TakePicture()
	{
		// If it is taking a picture, just return.
		if (mIsTakingPicture == true)
		{
			Log.e(TAG, "It is taking picture");
			return;
		}
		else {
			// Marked busy only when a manager exists; without one the call does nothing and the
			// flag stays false.
			mIsTakingPicture = (mCameraMaganer != null);
		}

		if (mCameraMaganer != null)
		{
			mCameraMaganer.TakePicture(mHandler, MSG_TAKE_PICTURE);
		}

	}
	
	/**
	 * Initialize MultiFormatReader
	 */
	private void InitMultiFormatReader()
	{
		Log.d(TAG, "InitMultiFormatReader()+");

		Map<DecodeHintType, Object> hintMap = new EnumMap<DecodeHintType, Object>(
				DecodeHintType.class);

		Collection<BarcodeFormat> decodeFormats = EnumSet.noneOf(BarcodeFormat.class);
		if (CameraUtil.KEY_DECODE_1D)
		{
			decodeFormats.addAll(DecodeFormatManager.ONE_D_FORMATS);
		}
		
		if ( CameraUtil.KEY_DECODE_QR)
		{
			decodeFormats.addAll(DecodeFormatManager.QR_CODE_FORMATS);
		}

		if (CameraUtil.KEY_DECODE_DATA_MATRIX)
		{
			decodeFormats.addAll(DecodeFormatManager.DATA_MATRIX_FORMATS);
		}

		// POSSIBLE_FORMATS restricts the decoder to the formats whose flags were true.
		hintMap.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);

		mMultiFormatReader = new MultiFormatReader();
		mMultiFormatReader.setHints(hintMap);

	}

    /**
     * Capture QR code
     * 
     */
    private void CaptureOutput(byte[] data, int width, int height)
	{

		try {

			Result rawResult = null;
			int failedReason = CameraUtil.QRCODE_SCAN_ETC_EXCEPTION;

			long start =System.currentTimeMillis();

			// Rotates the luminance plane 90 degrees clockwise: source pixel (x, y) goes to row x,
			// column height-1-y of a frame that is height wide and width tall. For width 4 and
			// height 2, (0,1) lands at index 0 and (3,1) at index 6. Bytes past width*height are
			// left at zero.
			byte[] rotatedData = new byte[data.length];

			// Rotate the buffer
			for (int y = 0; y < height; y++)
			{
				for (int x = 0; x < width; x++)
				{
					rotatedData[x * height + height - y - 1] = data[x + y
							* width];
				}
			}

			// Build the luminance source from the rotated frame
			PlanarYUVLuminanceSource source = null;

			if (mCameraMaganer != null)
			{
				// Width and height are swapped to match the rotated buffer.
				source = new PlanarYUVLuminanceSource(rotatedData, height,
						width);
			}

			if (source != null)
			{
				BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
						source));

				if (mMultiFormatReader != null)
				{
					try {

						rawResult = mMultiFormatReader.decodeWithState(bitmap);

					} catch (Resources.NotFoundException e) {
						failedReason = CameraUtil.QRCODE_SCAN_NOT_FOUND_EXCEPTION;

						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Resetting in finally clears the reader's state after every attempt,
						// whether or not the decode succeeded.
						mMultiFormatReader.reset();
					}
				}
			}

			// Success posts the Result; anything else posts MSG_DECODE_FAILED, which requests the
			// next frame.
			if (rawResult != null)
			{
				long end =System.currentTimeMillis();

				if (mHandler != null)
				{
					Message message = Message.obtain(mHandler,
							MSG_DECODE_SUCCEEDED, rawResult);
					message.sendToTarget();
				}
			}
			else {
				if (mHandler != null)
				{
					Message.obtain(mHandler, MSG_DECODE_FAILED, failedReason)
							.sendToTarget();
				}
			}

		} catch (Exception e) {
			// An exception here, such as a null frame, is only printed. No message is posted, so
			// no further frame is requested until the camera is started again.
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Get QR information from the file
	 */
	public Message DecodeQRCodeFromFile(String filepath)
	{
		if (GlobalDefine.IsDebugMode()) 
		{
			Log.e(TAG, "DecodeQRCodeFromFile()+, filePath: " + filepath);
		}
		
		// This Message is only a result holder and is never sent: what takes a QRCODE_SCAN_* code,
		// and obj takes the decoded text on success.
		Message msg = new Message();
		
		long start = System.currentTimeMillis();
		Result rawResult = null;

		Bitmap bitmap = BitmapFactory.decodeFile(filepath);
		if (bitmap == null)
		{
			Log.e(TAG, "DecodeQRCodeFromFile(), bitmap is null");
			// An unreadable or missing file yields QRCODE_SCAN_FAILED_DECODE_BITMAP.
			msg.what = CameraUtil.QRCODE_SCAN_FAILED_DECODE_BITMAP;
			return msg;
		}

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		Log.d(TAG, "bitmap width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
		// One ARGB int per pixel; a 1000x800 image needs 800,000 ints, about 3.2 MB, held
		// alongside the bitmap until it is recycled.
		int[] pixels = new int[width * height];

		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// The pixels are already copied, so the bitmap can be released before decoding.
		bitmap.recycle();
		bitmap = null;

		RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
		BinaryBitmap binaryBmp = new BinaryBitmap(new HybridBinarizer(source));

		if (mMultiFormatReader != null)
		{
			try {

				rawResult = mMultiFormatReader.decodeWithState(binaryBmp);

			} catch (Resources.NotFoundException e) {
				Log.e(TAG, "DecodeQRCodeFromFile(), NotFoundException()");
				rawResult = null;
				e.printStackTrace();
			} catch (Exception e) {
				Log.e(TAG, "DecodeQRCodeFromFile(), Exception()");
				rawResult = null;
				e.printStackTrace();
			} finally {
				mMultiFormatReader.reset();
			}
		}
		else {
			Log.e(TAG, "DecodeQRCodeFromFile(), mQRReader is null");
		}

		// A missing reader and a decode exception both end here as QRCODE_SCAN_FAILED_ERROR.
		if (rawResult != null)
		{
			long end = System.currentTimeMillis();
			Log.d(TAG, "Found barcode in " + (end - start) + " ms");
			
			msg.what = CameraUtil.QRCODE_SCAN_SUCCESS;
			msg.obj = rawResult.toString(); 
		}
		else {
			Log.e(TAG, "DecodeQRCodeFromFile(), rawResult is null");
			msg.what = CameraUtil.QRCODE_SCAN_FAILED_ERROR;
		}
		
		return msg;
	}
	

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{

		// Consumes the focus and camera keys; every other key returns false and is left to other
		// handlers.
		if ((keyCode == KeyEvent.KEYCODE_FOCUS)
				|| (keyCode == KeyEvent.KEYCODE_CAMERA))
		{
			// Handle these events so they don't launch the Camera app
			return true;
		}

		return false;
	}
	

	/**
	 * Drops the view, context and listener references. The camera manager and pending handler
	 * messages are left as they are, so StopCamera should run first.
	 */
	public void Finalize()
	{
		Log.d(TAG, "Finalize()+");
	
		mSurfaceHolder = null;
		mSurfaceView = null;
		mContext = null;
		mListener = null;
	}
	
	/**
	 * Same DATA lookup as in CameraUtil, but the cursor is closed in finally. Returns null when
	 * the context was cleared, the cursor is empty, or the column is absent.
	 */
	public String GetAbsoulteFilePathFromUri(Uri uri)
	{
		Log.d(TAG, "GetAbsoulteFilePathFromUri()+, uri: " + uri);
		
		String absoluteFilePath = null;
		
		if (mContext != null) 
		{
			Cursor imgCursor = mContext.getContentResolver().query(
					uri, null, null,null, null);
			
			try {
				if (imgCursor.moveToFirst())
				{
					// get the _Data index infomation 
					final int idIndex = imgCursor.getColumnIndex(MediaStore.Images.Media.DATA);
					if (idIndex >= 0)
					{
						absoluteFilePath = imgCursor.getString(idIndex);
					}
				}
			} finally {
				imgCursor.close();
			}
		}
		
		Log.d(TAG, "GetAbsoulteFilePathFromUri()-, absoluteFilePath: " + absoluteFilePath);
		return absoluteFilePath;
	}
	
}
