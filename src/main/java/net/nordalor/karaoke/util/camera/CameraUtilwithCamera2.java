/*
 * Shows a live camera preview on a TextureView through the Camera2 API, can feed preview frames to
 * a ZXing MultiFormatReader for barcode decoding, takes single JPEG pictures, and decodes barcodes
 * from image files. StartCamera and StartCameraForDecodingQRCode start a background HandlerThread,
 * choose the camera id and sizes, fit the view, then open the device. mStateCallback continues on
 * that thread, where onOpenedFunc builds the capture session and the repeating preview request.
 * mCamBusyStatus records which transition is in progress; SwitchCamera and TakePicture refuse to
 * run unless it is NONE. Decoded frame results travel from the background thread through mHandler
 * to the listener.
 */
package net.nordalor.karaoke.util.camera;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import net.nordalor.karaoke.GlobalDefine;

public class CameraUtilwithCamera2 {
	private final String TAG = CameraUtilwithCamera2.class.getSimpleName();
	/**
	 * Frames for barcode decoding use the YUV format, whose first plane carries the luminance that
	 * CaptureOutput hands to the decoder; still pictures use JPEG so the listener receives encoded
	 * bytes.
	 */
	private final int IMAGE_FORMAT_YUV = ImageFormat.YUV_420_888;
	private final int IMAGE_FORMAT_JPG = ImageFormat.JPEG;
	/**
	 * Caps for the JPEG size chosen in TakePicture.
	 */
	private final int MAX_PREVIEW_WIDTH = 1920;
	private final int MAX_PREVIEW_HEIGHT = 1080;
	/**
	 * Caps for the decoding ImageReader; chooseOptimalSize also uses this pair as the required 4:3
	 * aspect ratio.
	 */
	private final int MAX_IMAGE_READER_WIDTH = 640;
	private final int MAX_IMAGE_READER_HEIGHT = 480;

	private Context mContext = null;
	private CameraUtil.OnCameraUtilListener mListener = null;
	private MultiFormatReader mMultiFormatReader = null;
	private TextureView mTextureView = null;
	private String mCameraId = null;
	private CaptureRequest mPreviewRequest = null;
	private CaptureRequest.Builder mPreviewRequestBuilder = null;
	private CameraCaptureSession mPreviewCaptureSession = null;
	private CameraDevice mCameraDevice = null;
	/**
	 * Counts frames delivered to the decoding reader so that only every second one is decoded.
	 */
	private int mFrameCount = 0;
	/**
	 * Non-null only after a start with barcode decoding; onOpenedFunc adds its surface to the
	 * preview session, and onClosedFunc closes and clears it.
	 */
	private ImageReader mImageReader = null;
	/**
	 * First SurfaceTexture output size the camera lists; it sets the preview buffer size, the
	 * aspect ratio used by configureTransform and the aspect TakePicture looks for.
	 */
	private Size mPreviewSize = null;
	/**
	 * Camera callbacks, the decoding reader and still capture are handed this thread's looper.
	 */
	private Handler mBackgroundHandler = null;
	private HandlerThread mBackgroundThread = null;

	private final int CAM_BUSY_STATUS_NONE = 0;
	private final int CAM_BUSY_STATUS_STARTING = 1;
	private final int CAM_BUSY_STATUS_STOPING = 2;
	private final int CAM_BUSY_STATUS_SWITCHING = 3;
	private final int CAM_BUSY_STATUS_CAPTURE = 4;
	/**
	 * SwitchCamera and TakePicture run only when this is NONE, onOpened accepts a device only
	 * while STARTING or SWITCHING, and onClosed reopens only while SWITCHING. Each path sets it
	 * back to NONE when its work ends or fails.
	 */
	private int mCamBusyStatus = CAM_BUSY_STATUS_NONE;
	/**
	 * Serializes closing the device and session against the open, close and capture steps that run
	 * on the background thread.
	 */
	private Object mSyncObj = new Object();

	public CameraUtilwithCamera2(Context context, CameraUtil.OnCameraUtilListener listener) {
		Log.i(TAG, "CameraUtilwithCamera2()+");

		mContext = context;
		mListener = listener;
		// The reader's hints are set once here and reused by every decode; each decode resets the
		// reader afterwards.
		InitMultiFormatReader();
	}

	private void InitMultiFormatReader() {
		Log.d(TAG, "InitMultiFormatReader() start");

		Map<DecodeHintType,Object> hints = new EnumMap<>(DecodeHintType.class);
		Collection<BarcodeFormat> decodeFormats = EnumSet.noneOf(BarcodeFormat.class);

		// Formats are enabled by CameraUtil flags; if all of them are off the hint set is empty.
		if (CameraUtil.KEY_DECODE_1D)
			decodeFormats.addAll(DecodeFormatManager.ONE_D_FORMATS);
		if (CameraUtil.KEY_DECODE_QR)
			decodeFormats.addAll(DecodeFormatManager.QR_CODE_FORMATS);
		if (CameraUtil.KEY_DECODE_DATA_MATRIX)
			decodeFormats.addAll(DecodeFormatManager.DATA_MATRIX_FORMATS);

		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);

		mMultiFormatReader = new MultiFormatReader();
		mMultiFormatReader.setHints(hints);
	}

	public void SetCameraTextureView(TextureView textureView) {
		Log.d(TAG, "SetCameraTextureView()");
		mTextureView = textureView;
	}

	/**
	 * Same sequence as StartCamera except that a YUV ImageReader is set up, so preview frames are
	 * also offered to the barcode decoder. The thread has to exist before SetUpCameraOutputs,
	 * because the reader's listener is bound to mBackgroundHandler.
	 */
	public void StartCameraForDecodingQRCode(int directionOfCamera, int width, int height) {
		Log.i(TAG, "StartCameraForDecodingQRCode(), directionOfCamera: " + directionOfCamera + ", width: " + width + ", height: " + height);

		// 카메라 스레드 생성, 벡그라운드 스레드 생성하고, 벡그라운드 핸들러 생성이 같이 이루어 진다
		startBackgroundThread();

		// The status must be STARTING before openCamera, since onOpened closes any device that
		// arrives in another state.
		mCamBusyStatus = CAM_BUSY_STATUS_STARTING;

		// 카메라 키를 얻고 화면크기를 설정한다.
		SetUpCameraOutputs(directionOfCamera, width, height, true);
		configureTransform(width, height);

		// 카메라를 연다. stateCallback을 기다려서 화면출력과 분석의 Session을 만든다(내부에서 처리)
		CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
		try {
			// Opening is asynchronous: success continues in mStateCallback.onOpened on the
			// background thread; only a failure thrown right here resets the status.
			manager.openCamera(mCameraId, mStateCallback, mBackgroundHandler);
		} catch(Exception e) {
			mCamBusyStatus = CAM_BUSY_STATUS_NONE;
			e.printStackTrace();
		}
	}

	/**
	 * Starts a preview without decoding: the preview session gets only the TextureView surface.
	 */
	public void StartCamera(int directionOfCamera, int width, int height) {
		Log.i(TAG, "StartCamera(), directionOfCamera: " + directionOfCamera + ", width: " + width + ", height: " + height);

		// 카메라 스레드 생성, 벡그라운드 스레드 생성하고, 벡그라운드 핸들러 생성이 같이 이루어 진다
		startBackgroundThread();

		mCamBusyStatus = CAM_BUSY_STATUS_STARTING;

		// 카메라 키를 얻고 화면크기를 설정한다.
		SetUpCameraOutputs(directionOfCamera, width, height, false);
		configureTransform(width, height);

		// 카메라를 연다. stateCallback을 기다려서 화면출력과 분석의 Session을 만든다(내부에서 처리)
		CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
		try {
			manager.openCamera(mCameraId, mStateCallback, mBackgroundHandler);
		} catch(Exception e) {
			mCamBusyStatus = CAM_BUSY_STATUS_NONE;
			e.printStackTrace();
		}
	}

	/**
	 * Teardown runs under the lock so it can't interleave with onOpenedFunc or onClosed; STOPING
	 * makes an onConfigured that arrives later close its session instead of starting the preview.
	 * Pending decode results in mHandler are dropped, and the thread is stopped only after the
	 * lock is released.
	 */
	public void StopCamera() {
		Log.i(TAG, "StopCamera()+");

		// 카메라와 바인딩된 핸들러를 모두 중단 시킨다.
		synchronized(mSyncObj) {
			mCamBusyStatus = CAM_BUSY_STATUS_STOPING;

			if(mPreviewCaptureSession != null) {
				mPreviewCaptureSession.close();
				mPreviewCaptureSession = null;
			}

			if(mCameraDevice != null) {
				mCameraDevice.close();
				mCameraDevice = null;
			}

			if(mHandler != null)
				mHandler.removeCallbacksAndMessages(null);
		}

		// 카메라 스레드 중지
		stopBackgroundThread();
	}

	/**
	 * Returns false without changing anything when busy. No thread is created here; the reopen
	 * runs in onClosed on the background thread started earlier.
	 */
	public boolean SwitchCamera(int directionOfCamera, int width, int height) {
		if(mCamBusyStatus != CAM_BUSY_STATUS_NONE) {
			Log.e(TAG, "SwitchCamera() - camera is busy, mCamBusyStatus: " + mCamBusyStatus);
			return false;
		}

		mCamBusyStatus = CAM_BUSY_STATUS_SWITCHING;

		// mCameraId is updated here before the close request, so onClosed reopens using this new
		// id while the status is SWITCHING. fromQRCode is false, so no ImageReader is attached
		// after a switch.
		SetUpCameraOutputs(directionOfCamera, width, height, false);
		configureTransform(width, height);

		if(mPreviewCaptureSession != null) {
			mPreviewCaptureSession.close();
			mPreviewCaptureSession = null;
		}

		// Closing the device triggers onClosed, which performs the reopen.
		if(mCameraDevice != null) {
			mCameraDevice.close();
			mCameraDevice = null;
		}

		if(mHandler != null)
			mHandler.removeCallbacksAndMessages(null);

		return true;
	}

	/**
	 * Only interrupts the background thread; quitting and joining it happen in StopCamera. The
	 * interrupt makes onOpenedFunc abandon an open still in flight. Afterwards the context, view
	 * and listener are gone, so methods that read mContext can no longer run.
	 */
	public void Finalize() {
		Log.d(TAG, "Finalize()");

		synchronized(mSyncObj) {
			if(mBackgroundThread != null) {
				mBackgroundThread.interrupt();
				mBackgroundThread = null;
				mBackgroundHandler = null;
			}
			mListener = null;
			mTextureView = null;
			mContext = null;
		}
	}

	/**
	 * Chooses the camera id and derives the preview and reader sizes; returns early, leaving
	 * mPreviewSize and mImageReader unchanged, when the characteristics can't be read.
	 */
	private void SetUpCameraOutputs(int directionOfCamera, int width, int height, boolean fromQRCode) {
		CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
		CameraCharacteristics characteristics = null;
		try {
			// Any direction other than LENS_FACING_FRONT selects the back camera; the id string is
			// built from the legacy Camera facing constants.
			if (directionOfCamera == CameraCharacteristics.LENS_FACING_FRONT)
				mCameraId = String.valueOf(Camera.CameraInfo.CAMERA_FACING_FRONT);
			else
				mCameraId = String.valueOf(Camera.CameraInfo.CAMERA_FACING_BACK);
			characteristics = manager.getCameraCharacteristics(mCameraId);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(characteristics == null) {
			Log.e(TAG, "SetUpCameraOutputs(), characteristics is null");
			return;
		}

		StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

		WindowManager windowmanager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		windowmanager.getDefaultDisplay().getSize(size);
		int new_width = size.x, new_height = size.y;
		int rotatedPreviewWidth = width, rotatedPreviewHeight = height;
		int displayRotation = windowmanager.getDefaultDisplay().getRotation();
		int mSensorOrientation = (int) characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
		boolean swappedDimensions = false;

		// 디스플레이 회전과 센서 방향이 어긋나면 가로/세로를 바꾼다
		switch (displayRotation) {
			case Surface.ROTATION_0:
			case Surface.ROTATION_180:
				if (mSensorOrientation == 90 || mSensorOrientation == 270) {
					swappedDimensions = true;
				}
				break;
			case Surface.ROTATION_90:
			case Surface.ROTATION_270:
				if (mSensorOrientation == 0 || mSensorOrientation == 180) {
					swappedDimensions = true;
				}
				break;
			default:
				Log.e(TAG, "Display rotation is invalid: " + displayRotation);
		}
		// Example: a portrait display at ROTATION_0 with a sensor at 90 degrees turns a 1080x1920
		// view into 1920x1080, matching the sensor's landscape sizes.
		if(swappedDimensions) {
			rotatedPreviewWidth = height;
			rotatedPreviewHeight = width;
		}

		// The preview size is the first listed output, independent of the view size; only the
		// decoding reader goes through chooseOptimalSize.
		mPreviewSize = map.getOutputSizes(SurfaceTexture.class)[0];
		if(fromQRCode) {
			// With a rotated 1920x1080 view no 4:3 size within 640x480 is big enough, so the
			// largest one within the cap is taken, 640x480 itself if listed. Twenty buffers are
			// allowed.
			Size imageReaderSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class),
					rotatedPreviewWidth, rotatedPreviewHeight,
					MAX_IMAGE_READER_WIDTH, MAX_IMAGE_READER_HEIGHT, new Size(MAX_IMAGE_READER_WIDTH, MAX_IMAGE_READER_HEIGHT));
			mImageReader = ImageReader.newInstance(
					imageReaderSize.getWidth(), imageReaderSize.getHeight(),
					IMAGE_FORMAT_YUV, 20);
			mImageReader.setOnImageAvailableListener(mOnQRCodeImageListener, mBackgroundHandler);
		}
	}

	/**
	 * Scales the TextureView so the preview fills it without distortion, cropping the overflow,
	 * and counter-rotates for landscape displays. Does nothing until a preview size is known.
	 */
	public void configureTransform(int width, int height) {
		Log.i(TAG, "configureTransform()+, viewWidth: " + width + ", viewHeight: " + height);

		if (null == mTextureView || null == mPreviewSize) {
			return;
		}

		Matrix matrix = new Matrix();
		RectF viewRect = new RectF(0, 0, width, height);
		float centerX = viewRect.centerX();
		float centerY = viewRect.centerY();
		// Height over width, e.g. 1080/1920 = 0.5625 for a 1920x1080 preview, which is the image's
		// width-to-height ratio when seen in portrait.
		float aspectRatio = (float) mPreviewSize.getHeight() / mPreviewSize.getWidth();

		int newWidth, newHeight;
		// Fits the preview inside the view. Example: a 1080x2400 view has ratio 0.45 < 0.5625, so
		// newHeight = 1080/0.5625 = 1920 and newWidth = 1080.
		if((float)width / height < aspectRatio) {
			newHeight = (int)((float)width / aspectRatio);
			newWidth = width;
			int y = (height - newHeight)/2;
		} else {
			newWidth = (int)((float)height * aspectRatio);
			newHeight = height;
			int x = (width - newWidth)/2;
		}

		float h_scale = (float)width / (float)newWidth;
		float v_scale = (float)height / (float)newHeight;

		// The larger scale makes the fitted rectangle cover the view: above, h_scale = 1 and
		// v_scale = 2400/1920 = 1.25, so the buffer rect becomes 1350x2400, centred on the view.
		float scale = v_scale < h_scale ? h_scale : v_scale;

		RectF bufferRect = new RectF(0, 0, newWidth * scale, newHeight * scale);
		bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());

		// Mapping the view rect onto that larger centred rect stretches the content 1.25 times
		// horizontally, restoring the aspect and cropping the sides.
		matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);

		WindowManager windowmanager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		int rotation = windowmanager.getDefaultDisplay().getRotation();
		switch (rotation) {
			case Surface.ROTATION_90:
			case Surface.ROTATION_270:
				// ROTATION_90 gives 90*(1-2) = -90 degrees and ROTATION_270 gives 90*(3-2) = 90,
				// undoing the display's rotation around the view centre.
				matrix.postRotate(90 * (rotation - 2), centerX, centerY);
				break;
			case Surface.ROTATION_180:
				matrix.postRotate(180, centerX, centerY);
				break;
		}

		mTextureView.setTransform(matrix);
	}

	/**
	 * Keeps only sizes within maxWidth x maxHeight whose aspect matches aspectRatio exactly in
	 * integer math, e.g. 320x240 against 640x480 since 320*480/640 = 240. Returns the smallest one
	 * at least as large as the view, else the largest smaller one, else choices[0].
	 */
	private Size chooseOptimalSize(Size[] choices, int textureViewWidth, int textureViewHeight, int maxWidth, int maxHeight, Size aspectRatio) {
		List<Size> bigEnough = new ArrayList<Size>();
		List<Size> notBigEnough = new ArrayList<Size>();
		int w = aspectRatio.getWidth();
		int h = aspectRatio.getHeight();
		for(Size option : choices) {
			if(option.getWidth() <= maxWidth && option.getHeight() <= maxHeight &&
				option.getHeight() == option.getWidth() * h / w) {
				if(option.getWidth() >= textureViewWidth && option.getHeight() >= textureViewHeight)
					bigEnough.add(option);
				else
					notBigEnough.add(option);
			}
		}

		if(bigEnough.size() > 0)
			return Collections.min(bigEnough, new CompareSizesByArea());
		else if(notBigEnough.size() > 0)
			return Collections.max(notBigEnough, new CompareSizesByArea());
		else {
			Log.e(TAG, "Couldn't find any suitable preview size");
			return choices[0];
		}
	}

	/**
	 * Returns a Message whose what is -1 when the file can't be decoded as a bitmap, 0 when no
	 * barcode is found, and 1 with the barcode text in obj on success. Runs on the caller's thread
	 * and shares mMultiFormatReader with the camera path.
	 */
	public Message DecodeQRCodeFromFile(String filePath) {
		Result rawResult = null;
		Message resultMsg = new Message();

		if(GlobalDefine.IsDebugMode())
			Log.e(TAG, "DecodeQRCodeFromFile(), filePath = " + filePath);

		long start = System.currentTimeMillis();
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		if(bitmap == null) {
			Log.e(TAG, "DecodeQRCodeFromFile(), bitmap is null");
			resultMsg.what = -1;
			return resultMsg;
		}

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Log.d(TAG, "bitmap width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
		int[] intArray = new int[width * height];
		// Pixels are copied out as packed ARGB ints, so the bitmap can be recycled before
		// decoding.
		bitmap.getPixels(intArray, 0, width, 0, 0, width, height);
		bitmap.recycle();

		LuminanceSource source = new RGBLuminanceSource(width, height, intArray);
		BinaryBitmap zxingBinaryBitmap = new BinaryBitmap(new HybridBinarizer(source));

		if(mMultiFormatReader != null) {
			try {
				rawResult = mMultiFormatReader.decodeWithState(zxingBinaryBitmap);
			} catch(NotFoundException e) {
				Log.e(TAG, "DecodeQRCodeFromFile(), NotFoundException()");
				e.printStackTrace();
				rawResult = null;
			} catch(Exception e) {
				Log.e(TAG, "DecodeQRCodeFromFile(), Exception()");
				e.printStackTrace();
				rawResult = null;
			} finally {
				// reset clears the reader's state after each attempt, whether it found a code or
				// threw.
				mMultiFormatReader.reset();
			}
		} else
			Log.e(TAG, "DecodeQRCodeFromFile(), mQRReader is null");

		if(rawResult != null) {
			long end = System.currentTimeMillis();
			Log.d(TAG, "Found barcode in " + (end - start) +" ms");

			resultMsg.what = 1;
			resultMsg.obj = rawResult.toString();
		} else {
			resultMsg.what = 0;
			Log.e(TAG, "DecodeQRCodeFromFile(), rawResult is null");
		}
		return resultMsg;
	}

	/**
	 * Decodes one camera frame from its luminance plane alone; ZXing needs only brightness, so the
	 * chroma planes are left unread.
	 */
	private void CaptureOutput(Image image) {
		Result rawResult = null;

		if(image == null) {
			mMultiFormatReader.reset();
			return;
		}

		try {
			ByteBuffer buffer = image.getPlanes()[0].getBuffer();	// Get the Y data
			byte[] imageInBytes = new byte[buffer.remaining()];
			buffer.get(imageInBytes);

			int width = image.getWidth();
			int height = image.getHeight();

			LuminanceSource source = new PlanarYUVLuminanceSource(
					imageInBytes,
					width, height);
			BinaryBitmap zxingBinaryBitmap = new BinaryBitmap(new HybridBinarizer(source));

			rawResult = mMultiFormatReader.decodeWithState(zxingBinaryBitmap);
		} catch(NotFoundException e) {
			Log.e(TAG, "CaptureOutput(), NotFoundException");
			e.printStackTrace();
		} catch(Exception e) {
			Log.e(TAG, "CaptureOutput(), Exception");
			e.printStackTrace();
		} finally {
			// The image is handed back to its reader in every case; left open, it would count
			// against the reader's twenty-image limit.
			mMultiFormatReader.reset();

			if(image != null)
				image.close();
		}

		if(rawResult != null) {
			Log.e(TAG, "CaptureOutput(), Decoding successful!, rawResult: " + rawResult.toString());

			// The result is posted rather than handed over directly, so the listener is called on
			// mHandler's thread instead of the camera background thread.
			if(mHandler != null)
				Message.obtain(mHandler, MSG_DECODE_SUCCEEDED, rawResult).sendToTarget();
		}
	}

	/**
	 * Orders sizes by pixel area, e.g. 640x480 (307200) before 1280x720 (921600).
	 */
	static class CompareSizesByArea implements Comparator<Size> {
		@Override
		public int compare(Size lhs, Size rhs) {
			// We cast here to ensure the multiplications won't overflow
			return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
		}
	}

	/**
	 * Needs an open device and an idle status; takes one JPEG through a temporary ImageReader and
	 * a separate capture session, then delivers the bytes through OnTakenPicture.
	 */
	public void TakePicture() {
		Log.i(TAG, "TakePicture()+");

		if(mCameraDevice == null) {
			Log.e(TAG, "mCameraDevice is null");
			return;
		}

		if(mCamBusyStatus != CAM_BUSY_STATUS_NONE) {
			Log.e(TAG, "TakePicture() - camera is busy, mCamBusyStatus: " + mCamBusyStatus);
			return;
		}

		mCamBusyStatus = CAM_BUSY_STATUS_CAPTURE;

		int convertedWidth = 0;
		int convertedHeight = 0;

		CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
		CameraCharacteristics characteristics = null;
		try {
			characteristics = manager.getCameraCharacteristics(mCameraId);
		} catch (CameraAccessException e) {
			Log.e(TAG, "[ERROR] :: getCameraCharacteristics CameraAccessException");
			e.printStackTrace();
		}

		if(characteristics != null) {
			StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			// Looks for a JPEG size with the preview's aspect, capped at 1920x1080; a 1920x1080
			// preview picks 1920x1080 if listed, the smallest size at least as large as the
			// preview. If the characteristics can't be read, the preview size is used as is.
			Size imageReaderSize = chooseOptimalSize(map.getOutputSizes(ImageFormat.JPEG),
					mPreviewSize.getWidth(), mPreviewSize.getHeight(),
					MAX_PREVIEW_WIDTH, MAX_PREVIEW_HEIGHT, mPreviewSize);
			convertedWidth = imageReaderSize.getWidth();
			convertedHeight = imageReaderSize.getHeight();
		} else {
			convertedWidth = mPreviewSize.getWidth();
			convertedHeight = mPreviewSize.getHeight();
		}

		Log.i(TAG, "[JE] TakePicture(), imageReader width: " + convertedWidth + ", height: " + convertedHeight);



		// Room for exactly one image, matching the single capture.
		ImageReader imageReader = ImageReader.newInstance(convertedWidth, convertedHeight, IMAGE_FORMAT_JPG, 1);
		imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {

			@Override
			public void onImageAvailable(ImageReader reader) {
				Image image = reader.acquireLatestImage();

				if (null != image) {
					ByteBuffer buffer = image.getPlanes()[0].getBuffer();
					// bytes holds the whole buffer capacity; facing index 0 means the back camera
					// id and 1 anything else.
					byte[] bytes = new byte[buffer.capacity()];
					buffer.get(bytes);

					if(mListener != null) {
						int facingidx = 1;
						if(mCameraId != null && mCameraId.equals(String.valueOf(Camera.CameraInfo.CAMERA_FACING_BACK)))
							facingidx = 0;
						mListener.OnTakenPicture(bytes, facingidx);
					}

					image.close();
					// The reader exists only for this capture, so it is closed once its image is
					// delivered. The status returns to NONE here only when an image was acquired.
					reader.close();

					mCamBusyStatus = CAM_BUSY_STATUS_NONE;
				}
			}
		}, mBackgroundHandler);

		synchronized(mSyncObj) {
			try {
				final CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
				captureBuilder.addTarget(imageReader.getSurface());
				captureBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);

				WindowManager windowmanager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
				int rotation = windowmanager.getDefaultDisplay().getRotation();
				int orientation = GetSensorOrientation(mCameraId);
				// Example: a back camera with sensor 90 on a display at ROTATION_90 gives (90 - 90
				// + 360) % 360 = 0; a front camera with sensor 270 at ROTATION_0 gives 270.
				if(String.valueOf(Camera.CameraInfo.CAMERA_FACING_FRONT).equals(mCameraId))
					orientation = (orientation + rotation * 90) % 360;
				else
					orientation = (orientation - rotation * 90 + 360) % 360;
				captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, orientation);

				// Under Camera2 rules creating this session replaces the preview session, so the
				// repeating preview stops once the still capture starts.
				mCameraDevice.createCaptureSession(Arrays.asList(imageReader.getSurface()),
						new CameraCaptureSession.StateCallback() {
							@Override
							public void onConfigured(CameraCaptureSession session) {
								try {
									session.capture(captureBuilder.build(), null, mBackgroundHandler);
									// Closing right after capture() still lets the queued single
									// capture finish and deliver its image.
									session.close();
								} catch (CameraAccessException e) {
									mCamBusyStatus = CAM_BUSY_STATUS_NONE;
									Log.e(TAG, "TakePicture(), error to capture");
									e.printStackTrace();
								}
							}

							@Override
							public void onConfigureFailed(CameraCaptureSession session) {
								mCamBusyStatus = CAM_BUSY_STATUS_NONE;
								Log.e(TAG, "TakePicture(), onConfigureFailed");
							}
						},
						mBackgroundHandler);
			} catch (CameraAccessException e) {
				mCamBusyStatus = CAM_BUSY_STATUS_NONE;
				Log.e(TAG, "TakePicture(), CameraAccessException error");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Falls back to 0 degrees when the characteristics can't be read.
	 */
	private int GetSensorOrientation(String id) {
		CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
		try {
			CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
			return characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
		} catch(CameraAccessException e) {
			Log.e(TAG, "[ERROR] :: GetSensorOrientation(), CameraAccessException");
			e.printStackTrace();
			return 0;
		}
	}

	private ImageReader.OnImageAvailableListener mOnQRCodeImageListener = new ImageReader.OnImageAvailableListener() {
		@Override
		public void onImageAvailable(ImageReader reader) {

			if(reader == null)
				return;

			Image image = reader.acquireLatestImage();
			if(image != null) {
				// Only even counts are decoded, halving the decoding load; odd frames are closed
				// at once to free their buffer. After an int overflow the parity still alternates,
				// since MAX_VALUE is odd and MIN_VALUE even.
				mFrameCount++;
				if(mFrameCount % 2 == 0)
					CaptureOutput(image);
				else
					image.close();
			}
		}
	};

	private final int MSG_DECODE_SUCCEEDED = 23;
	/**
	 * Bound to the looper of the thread that constructs this object, so decode results reach the
	 * listener on that thread; the status code passed on is always 1.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if(msg != null) {
				switch(msg.what) {
					case MSG_DECODE_SUCCEEDED:
						Log.d(TAG, "[j] Got decode succeeded message");
						Result rawResult = (Result) msg.obj;
						Log.e(TAG, "result : " + rawResult);
						if(mListener != null)
							mListener.OnDecodedQRCodeFromCamera(1, rawResult == null ? null : rawResult.toString());
						break;
				}
			}
		}
	};

	private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
		@Override
		public void onOpened(CameraDevice cameraDevice) {

			// A device that arrives in any other state, e.g. after StopCamera ran during the open,
			// is closed straight away.
			if(mCamBusyStatus != CAM_BUSY_STATUS_STARTING && mCamBusyStatus != CAM_BUSY_STATUS_SWITCHING) {
				Log.e(TAG, "onOpened(), wrong mCamBusyStatus: " + mCamBusyStatus);
				cameraDevice.close();
				return;
			}
			onOpenedFunc(cameraDevice);
		}

		@Override
		public void onClosed(CameraDevice cameraDevice) {
			// onClosed follows a close of the device from StopCamera, SwitchCamera or onOpened;
			// releasing the reader here means a camera reopened by a switch has no decoding
			// reader.
			synchronized(mSyncObj) {
				onClosedFunc(cameraDevice);

				if(mCamBusyStatus == CAM_BUSY_STATUS_SWITCHING) {
					try {
						CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
						manager.openCamera(mCameraId, this, mBackgroundHandler);
					} catch(Exception e) {
						mCamBusyStatus = CAM_BUSY_STATUS_NONE;
						Log.e(TAG, "[ERROR] :: failed to switch - open camera");
						e.printStackTrace();
					}
				} else
					mCamBusyStatus = CAM_BUSY_STATUS_NONE;
			}
		}

		@Override
		public void onDisconnected(CameraDevice cameraDevice) {
			// Disconnect and error end any transition, then close the device and shut down the
			// background thread.
			mCamBusyStatus = CAM_BUSY_STATUS_NONE;
			onDisconnectedFunc(cameraDevice);
		}

		@Override
		public void onError(CameraDevice cameraDevice, int i) {
			mCamBusyStatus = CAM_BUSY_STATUS_NONE;
			onErrorFunc(cameraDevice, i);
		}
	};

	private void onOpenedFunc(CameraDevice cameraDevice) {
		Log.i(TAG, "onOpenedFunc()+");

		// Finalize or a disconnect interrupts the background thread this runs on; the check aborts
		// the open so no session is built on that thread.
		if(Thread.currentThread().isInterrupted()) {
			Log.e(TAG, "current camera thread is interrupted");
			cameraDevice.close();
			mCamBusyStatus = CAM_BUSY_STATUS_NONE;
			return;
		}

		try {
			synchronized(mSyncObj) {
				mCameraDevice = cameraDevice;
				SurfaceTexture texture = null;

				if(mTextureView != null)
					texture = mTextureView.getSurfaceTexture();

				if(mCameraDevice == null || mTextureView == null || texture == null) {
					Log.e(TAG, "mCameraDevice or mTextureView or texture is null");
					mCamBusyStatus = CAM_BUSY_STATUS_NONE;
					return;
				}

				// The camera writes preview frames at mPreviewSize, the size configureTransform
				// scaled for.
				texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
				Surface surface = new Surface(texture);

				mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
				mPreviewRequestBuilder.addTarget(surface);

				List<Surface> surfaces;
				if(mImageReader != null) {
					// With the decoding reader present, each repeating preview request fills both
					// surfaces, so preview frames also reach mOnQRCodeImageListener.
					mPreviewRequestBuilder.addTarget(mImageReader.getSurface());
					surfaces = Arrays.asList(surface, mImageReader.getSurface());
				} else
					surfaces = Arrays.asList(surface);

				if(Thread.currentThread().isInterrupted()) {
					Log.e(TAG, "current camera thread is interrupted");
					cameraDevice.close();
					mCamBusyStatus = CAM_BUSY_STATUS_NONE;
					return;
				}

				// A null handler delivers these callbacks on the current thread's looper, which
				// here is the background thread.
				mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {

					@Override
					public void onConfigured(CameraCaptureSession cameraCaptureSession) {
						Log.d(TAG, "createCaptureSession(), onConfigured()+");

						// A StopCamera that ran while the session was being configured leaves
						// STOPING, so the new session is closed instead of started.
						if(mCamBusyStatus == CAM_BUSY_STATUS_STOPING) {
							Log.e(TAG, "onConfigured(), camera is stoping");
							cameraCaptureSession.close();
							return;
						}

						mPreviewCaptureSession = cameraCaptureSession;
						try {
							mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
							mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
							mPreviewRequest = mPreviewRequestBuilder.build();

							mPreviewCaptureSession.setRepeatingRequest(
									mPreviewRequest, null,
									mBackgroundHandler
							);
						} catch (Exception e) {
							e.printStackTrace();
							Log.e(TAG, "createCaptureSession(), Exception");
						} finally {
							// Success or not, the start or switch is over once the session is
							// configured.
							mCamBusyStatus = CAM_BUSY_STATUS_NONE;
						}
					}

					@Override
					public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
						Log.d(TAG, "createCaptureSession(), onConfigureFailed()+");
						Toast.makeText(mContext, "Error", Toast.LENGTH_SHORT).show();
						mCamBusyStatus = CAM_BUSY_STATUS_NONE;
					}
				}, null);
			}
		} catch(Exception e) {
			mCamBusyStatus = CAM_BUSY_STATUS_NONE;
			e.printStackTrace();
			Log.e(TAG, "onOpened()-, Exception");
		}
	}

	private void onClosedFunc(CameraDevice cameraDevice) {
		Log.i(TAG, "onClosedFunc()+");

		// The reader is only cleared while a preview builder exists, that is after onOpenedFunc
		// got as far as building the request.
		if(mPreviewRequestBuilder != null) {
			if(mImageReader != null) {
				mPreviewRequestBuilder.removeTarget(mImageReader.getSurface());
				mImageReader.close();
				mImageReader = null;
			}
			mPreviewRequestBuilder = null;
		}
	}

	private void onDisconnectedFunc(CameraDevice cameraDevice) {
		Log.i(TAG, "onDisconnectedFunc()+");

		cameraDevice.close();
		mCameraDevice = null;
		if(mBackgroundThread != null) {
			mBackgroundThread.interrupt();
			// quitSafely lets messages already due finish before the looper stops; the reference
			// is cleared so the next start creates a fresh thread.
			mBackgroundThread.quitSafely();
			mBackgroundThread = null;
		}
	}

	private void onErrorFunc(CameraDevice cameraDevice, int i) {
		Log.i(TAG, "onErrorFunc()+, error = " + i);

		cameraDevice.close();
		mCameraDevice = null;
		if(mBackgroundThread != null) {
			mBackgroundThread.interrupt();
			mBackgroundThread.quitSafely();
			mBackgroundThread = null;
		}
	}

	/**
	 * Reuses an existing thread, so calling a start twice doesn't create a second one.
	 */
	private void startBackgroundThread() {
		Log.d(TAG, "startBackgroundThread()+");
		if(mBackgroundThread == null) {
			mBackgroundThread = new HandlerThread("CameraBackground");
			mBackgroundThread.start();
			mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
		}
	}

	/**
	 * join blocks the caller until the looper has finished, so nothing queued on the background
	 * thread runs after StopCamera returns. The handler is cleared even when there was no thread.
	 */
	private void stopBackgroundThread() {
		Log.d(TAG, "stopBackgroundThread()+");
		try {
			if(mBackgroundThread != null) {
				mBackgroundThread.quitSafely();
				mBackgroundThread.join();
				mBackgroundThread = null;
			}
			mBackgroundHandler = null;
		} catch (InterruptedException e) {
			Log.e(TAG, "[ERROR] :: stopBackgroundThread() InterruptedException");
			e.printStackTrace();
		}
	}

	/**
	 * Reads the MediaStore DATA column of the first row; returns null when there is no context,
	 * the query yields no cursor, the cursor is empty or the column is missing.
	 */
	public String GetAbsoulteFilePathFromUri(Uri contentUri) {

		if(GlobalDefine.IsDebugMode())
			Log.d(TAG, "GetAbsoulteFilePathFromUri()+, uri: " + contentUri);

		String fullFilePath = null;
		if(mContext != null) {
			Cursor cursor = mContext.getContentResolver().query(contentUri, null, null, null, null);
			if(cursor != null) {
				int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if(cursor.moveToFirst() && columnIndex >= 0)
					fullFilePath = cursor.getString(columnIndex);
				cursor.close();
			}
		}

		if(GlobalDefine.IsDebugMode())
			Log.d(TAG, "GetAbsoulteFilePathFromUri()-, absoluteFilePath: " + fullFilePath);
		return fullFilePath;
	}
}
