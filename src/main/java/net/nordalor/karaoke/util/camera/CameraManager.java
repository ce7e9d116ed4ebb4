package net.nordalor.karaoke.util.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * Legacy camera (android.hardware.Camera) driver for CameraUtilwithCamera: opens the front or back
 * camera on a SurfaceHolder, runs the preview, and hands single NV21 preview frames and JPEG
 * pictures to a Handler.
 */
@SuppressWarnings("deprecation")
public class CameraManager
{
	private static final String TAG = CameraManager.class.getSimpleName();

	private Context mContext;
	private Camera mCamera = null;
	/** Sensor orientation of the opened camera in degrees (CameraInfo.orientation) */
	private int mCameraOrientation = 0;
	private boolean mIsFrontCamera = false;
	private boolean mIsPreviewing = false;

	public CameraManager(Context context)
	{
		mContext = context;
	}

	/**
	 * Opens the camera and binds it to the surface. An open camera is closed first, so this also
	 * switches between front and back.
	 * @param cameraDirection - CameraUtil.CAMERA_FRONT or CameraUtil.CAMERA_BACK
	 * @param surfaceHolder - preview surface
	 * @param viewWidth - width of the preview view
	 * @param viewHeight - height of the preview view
	 */
	public void openDriver(int cameraDirection, SurfaceHolder surfaceHolder, int viewWidth, int viewHeight) throws IOException
	{
		closeDriver();

		int facing = (cameraDirection == CameraUtil.CAMERA_FRONT) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;

		int numberOfCameras = Camera.getNumberOfCameras();
		if (numberOfCameras <= 0)
		{
			throw new IOException("No camera");
		}

		// The first camera stands in when none faces the asked direction.
		int cameraId = 0;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int i = 0; i < numberOfCameras; i++)
		{
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == facing)
			{
				cameraId = i;
				break;
			}
		}
		Camera.getCameraInfo(cameraId, cameraInfo);

		Camera camera = Camera.open(cameraId);
		if (camera == null)
		{
			throw new IOException("Failed to open camera " + cameraId);
		}

		mCamera = camera;
		mCameraOrientation = cameraInfo.orientation;
		mIsFrontCamera = (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);

		try
		{
			int displayOrientation = GetDisplayOrientation();

			Camera.Parameters parameters = camera.getParameters();

			// Preview sizes are in sensor orientation; the view is measured on screen.
			boolean isRotated = (displayOrientation % 180) != 0;
			Camera.Size previewSize = GetBestPreviewSize(parameters.getSupportedPreviewSizes(),
					isRotated ? viewHeight : viewWidth, isRotated ? viewWidth : viewHeight);
			if (previewSize != null)
			{
				parameters.setPreviewSize(previewSize.width, previewSize.height);
			}
			parameters.setPreviewFormat(ImageFormat.NV21);

			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
			{
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}
			else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
			{
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}

			camera.setParameters(parameters);
			camera.setDisplayOrientation(displayOrientation);
			camera.setPreviewDisplay(surfaceHolder);
		}
		catch (IOException | RuntimeException e)
		{
			closeDriver();
			throw e;
		}
	}

	/**
	 * Releases the camera.
	 */
	public void closeDriver()
	{
		if (mCamera != null)
		{
			stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	public void startPreview()
	{
		if (mCamera != null && mIsPreviewing == false)
		{
			mCamera.startPreview();
			mIsPreviewing = true;
		}
	}

	public void stopPreview()
	{
		if (mCamera != null && mIsPreviewing == true)
		{
			mCamera.setOneShotPreviewCallback(null);
			mCamera.stopPreview();
			mIsPreviewing = false;
		}
	}

	/**
	 * Asks for the next preview frame. It arrives once as Message(what, arg1 = width,
	 * arg2 = height, obj = NV21 byte[]).
	 * @param handler
	 * @param what
	 */
	public void requestPreviewFrame(final Handler handler, final int what)
	{
		if (mCamera == null || mIsPreviewing == false)
		{
			Log.e(TAG, "requestPreviewFrame(), preview is not running");
			return;
		}

		mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback()
		{
			@Override
			public void onPreviewFrame(byte[] data, Camera camera)
			{
				Camera.Size size = camera.getParameters().getPreviewSize();
				handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
			}
		});
	}

	/**
	 * Takes a picture. It arrives as Message(what, obj = JPEG byte[], arg1 = sensor orientation).
	 * The preview stops with the shot.
	 * @param handler
	 * @param what
	 */
	public void TakePicture(final Handler handler, final int what)
	{
		if (mCamera == null || mIsPreviewing == false)
		{
			Log.e(TAG, "TakePicture(), preview is not running");
			return;
		}

		final int orientation = mCameraOrientation;
		mCamera.takePicture(null, null, new Camera.PictureCallback()
		{
			@Override
			public void onPictureTaken(byte[] data, Camera camera)
			{
				handler.obtainMessage(what, orientation, 0, data).sendToTarget();
			}
		});
		mIsPreviewing = false;
	}

	/**
	 * @return clockwise rotation of the preview that makes it upright on the current display
	 */
	private int GetDisplayOrientation()
	{
		int degrees = 0;
		WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		if (windowManager != null)
		{
			switch (windowManager.getDefaultDisplay().getRotation())
			{
				case Surface.ROTATION_90:
					degrees = 90;
					break;
				case Surface.ROTATION_180:
					degrees = 180;
					break;
				case Surface.ROTATION_270:
					degrees = 270;
					break;
				default:
					break;
			}
		}

		if (mIsFrontCamera)
		{
			// The front preview is mirrored.
			return (360 - (mCameraOrientation + degrees) % 360) % 360;
		}
		return (mCameraOrientation - degrees + 360) % 360;
	}

	/**
	 * @return the supported size whose aspect ratio is closest to the view's; of sizes with the same
	 * ratio, the one whose area is closest to the view's
	 */
	private static Camera.Size GetBestPreviewSize(List<Camera.Size> sizes, int width, int height)
	{
		if (sizes == null || sizes.isEmpty() || width <= 0 || height <= 0)
		{
			return null;
		}

		double targetRatio = (double) width / height;
		double bestRatioDiff = Double.MAX_VALUE;
		for (Camera.Size size : sizes)
		{
			bestRatioDiff = Math.min(bestRatioDiff, Math.abs((double) size.width / size.height - targetRatio));
		}

		long targetArea = (long) width * height;
		Camera.Size bestSize = null;
		long bestAreaDiff = Long.MAX_VALUE;
		for (Camera.Size size : sizes)
		{
			double ratioDiff = Math.abs((double) size.width / size.height - targetRatio);
			long areaDiff = Math.abs((long) size.width * size.height - targetArea);
			if (ratioDiff <= bestRatioDiff + 0.01 && areaDiff < bestAreaDiff)
			{
				bestSize = size;
				bestAreaDiff = areaDiff;
			}
		}
		return bestSize;
	}
}
