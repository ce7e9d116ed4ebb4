/*
 * Picks one camera back end at construction, by API level, and forwards every camera, picture and
 * QR decode call to it. On Lollipop or later the Camera2-based helper is built and a TextureView
 * is expected; below that the older helper is built and a SurfaceView is expected. With the older
 * helper, SetCameraView must come before any start call, because starting reads that view's size
 * and holder. Camera decode results and captured pictures reach the caller through the listener
 * given to the constructor, while file decoding returns a Message directly.
 */
package net.nordalor.karaoke.util.camera;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

public class CameraUtil 
{

	/**
	 * Camera to Use
	 */
	public static final int CAMERA_FRONT = 0;
	public static final int CAMERA_BACK = 1;
	
	/**
	 * The result value of QR code scan (DecodeQRCodeFromFile)
	 */
	public static final int QRCODE_SCAN_SUCCESS					=	1;
	public static final int QRCODE_SCAN_FAILED_ERROR			=	0;		///<Failed to get the result from decoder
	public static final int QRCODE_SCAN_FAILED_DECODE_BITMAP	=	-1;		///<Failed to decode bitmap
	public static final int QRCODE_SCAN_WRONG_READER			=	-2;		///<Failed to get the result due to wrong reader 
	public static final int QRCODE_SCAN_NOT_FOUND_EXCEPTION		=	-3;		///<Occured Notfoundexception
	public static final int QRCODE_SCAN_ETC_EXCEPTION			=	-4;		///<occured exception
	

	/**
	 * Reader configuration
	 */
	public static boolean KEY_DECODE_1D = true;
	public static boolean KEY_DECODE_QR = true;
	public static boolean KEY_DECODE_DATA_MATRIX = true;
	
	private static final String TAG = CameraUtil.class.getSimpleName();
	
	// Context for using CameraManager
	Context mContext;
	
	// Helper for using Camera2
	CameraUtilwithCamera2 mUtilwithCamera2 = null;
	
	// Helper for using Camera
	CameraUtilwithCamera mUtilwithCamera = null;
	
	/**
	 * Value getColumnIndex returns when the cursor has no column of that name.
	 */
	private final int NONE_EXIST_INDEX = -1;
	
	
	/**
	 * Callbacks come from the active helper. In the older helper, OnDecodedQRCodeFromCamera
	 * carries 1 and the decoded text, and OnTakenPicture carries the picture bytes and an
	 * orientation.
	 */
	public interface OnCameraUtilListener
	{
		void OnDecodedQRCodeFromCamera(int result, String obj);
		void OnTakenPicture(byte[] obj, int orientation);
	}
	
	/**
	 * Exactly one helper is built, chosen by SDK_INT, and the other field stays null. That is why
	 * each forwarding method repeats the same SDK test and null check.
	 */
	public CameraUtil(Context context, OnCameraUtilListener listener) 
	{
		Log.i(TAG, "CameraUtil()+");
		mContext = context;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
		{
			mUtilwithCamera2 = 
					new CameraUtilwithCamera2(mContext, listener);
		}
		else {
			mUtilwithCamera = 
					new CameraUtilwithCamera(mContext, listener);
		}
	}
	
	/**
	 * Start Camera for decoding QR code
	 */
	public void StartCameraForDecodingQRCode(int directionOfCamera, int viewWidth, int viewHeight)
	{
		Log.i(TAG, "StartCameraForDecodingQRCode(), directionOfCamera: " + directionOfCamera 
					+ ", viewWidth: " + viewWidth + ", viewHeight: " + viewHeight);
		
		// Any exception from a helper is logged and swallowed, including the NullPointerException
		// the older helper throws when no view was set. The caller gets no sign that starting
		// failed.
		try {
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
			{
				if (mUtilwithCamera2 != null) 
				{
					mUtilwithCamera2.StartCameraForDecodingQRCode(
							directionOfCamera, viewWidth, viewHeight);
				}
			}
			else {
				if (mUtilwithCamera != null) 
				{
					// The older helper takes only the direction and sizes the preview from its
					// SurfaceView instead of these arguments.
					mUtilwithCamera.StartCameraForDecodingQRCode(
							directionOfCamera);
				}
			}
			
		} catch (Exception e) {
			Log.e(TAG, "[ERROR] :: StartCamera");
			e.printStackTrace();
		}
	}
	
	/**
	 * Switch camera
	 */
	public boolean SwitchCamera(int directionOfCamera, int viewWidth, int viewHeight)
	{
		Log.i(TAG, "SwitchCamera()+, directionOfCamera: " + directionOfCamera);
		
		// Returns true when the Camera2 helper reports success or when the older helper restarts
		// without throwing. Returns false when no helper matches the SDK branch or an exception
		// was caught.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
			{
				if (mUtilwithCamera2 != null) 
				{
					return mUtilwithCamera2.SwitchCamera(directionOfCamera, viewWidth, viewHeight);
				}
			}
			else {
				if (mUtilwithCamera != null) 
				{
					// The older helper has no switch operation, so its camera is closed and
					// reopened. This restarts plain preview only, so QR decoding that was running
					// before does not resume.
					mUtilwithCamera.StopCamera();
					mUtilwithCamera.StartCamera(directionOfCamera);
					return true;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "[ERROR] :: SwitchCamera");
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Start Camera
	 */
	public void StartCamera(int directionOfCamera, int viewWidth, int viewHeight)
	{
		Log.i(TAG, "StartCamera(), directionOfCamera: " + directionOfCamera 
					+ ", viewWidth: " + viewWidth + ", viewHeight: " + viewHeight);
		
		try {
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
			{
				if (mUtilwithCamera2 != null) 
				{
					mUtilwithCamera2.StartCamera(directionOfCamera, viewWidth, viewHeight);
				}
			}
			else {
				if (mUtilwithCamera != null) 
				{
					mUtilwithCamera.StartCamera(directionOfCamera);
				}
			}
			
		} catch (Exception e) {
			Log.e(TAG, "[ERROR] :: StartCamera");
			e.printStackTrace();
		}
	}
	
	/**
	 * Stop Camera
	 */
	public void StopCamera()
	{
		Log.i(TAG, "StopCamera()+");
		
		// Unlike the start methods, this is not wrapped in try, so a helper exception reaches the
		// caller.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
		{
			if (mUtilwithCamera2 != null) 
			{
				mUtilwithCamera2.StopCamera();
			}
		}
		else {
			if (mUtilwithCamera != null) 
			{
				mUtilwithCamera.StopCamera();
			}
		}
	}
	
	/**
	 * Returns the helper's Message, or null when no helper matches the SDK branch, so callers must
	 * check for null before reading what.
	 */
	public Message DecodeQRCodeFromFile(String filepath)
	{
		Log.i(TAG, "DecodeQRCodeFromFile()+, filePath : " + filepath);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
		{
			if (mUtilwithCamera2 != null) 
			{
				return mUtilwithCamera2.DecodeQRCodeFromFile(filepath);
			}
		}
		else {
			if (mUtilwithCamera != null) 
			{
				return mUtilwithCamera.DecodeQRCodeFromFile(filepath);
			}
		}
		
		return null;
	}
	
	/**
	 * Take a Picture
	 */
	public void TakePicture()
	{
		// The picture arrives later through OnTakenPicture, not as a return value.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
		{
			if (mUtilwithCamera2 != null) 
			{
				mUtilwithCamera2.TakePicture();
			}
		}
		else {
			if (mUtilwithCamera != null) 
			{
				mUtilwithCamera.TakePicture();
			}
		}
	}
	
	/**
	 * Set proper camera view
	 */
	public void SetCameraView(View cameraView)
	{
		int sdkVersion = Build.VERSION.SDK_INT;
		
		if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) 
		{
			if (mUtilwithCamera2 != null) 
			{
				// A view of the wrong type is only logged, and no setter is called, so the helper
				// keeps whatever view it had before.
				if (cameraView != null && cameraView instanceof TextureView) 
				{
					mUtilwithCamera2.SetCameraTextureView((TextureView)cameraView);
				}
				else {
					Log.e(TAG, "[ERROR] need to set TextureView, SDK version: " + sdkVersion);
				}
			}
		}
		else {
			if (mUtilwithCamera != null) 
			{
				if (cameraView != null && cameraView instanceof SurfaceView) 
				{
					mUtilwithCamera.SetCameraSurfaceView((SurfaceView)cameraView);
				}
				else {
					Log.e(TAG, "[ERROR] need to set SurfaceView, SDK version: " + sdkVersion);
				}
			}
		}
	}
	
	/**
	 * Configure the transform value of TextureView
	 */
	public void ConfigureTransform(int viewWidth, int viewHeight)
	{
		// There is no SDK check here; below Lollipop the Camera2 field is null, so this does
		// nothing.
		if (mUtilwithCamera2 != null) 
		{
			mUtilwithCamera2.configureTransform(viewWidth, viewHeight);
		}
	}
	
	/**
	 * Helper fields are not cleared, so later calls still reach the finalized helper. With
	 * mContext null, the URI lookups below return their defaults.
	 */
	public void Finalize()
	{
    	Log.i(TAG, "Finalize()+");
    	
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
		{
			if (mUtilwithCamera2 != null) 
			{
				mUtilwithCamera2.Finalize();
			}
		}
		else {
			if (mUtilwithCamera != null) 
			{
				mUtilwithCamera.Finalize();
			}
		}
    	
    	mContext = null;
	}
	
	/**
	 * Reads the MediaStore DATA column of the first row the content resolver returns for the URI.
	 * Returns null when the context was cleared, the query gives no cursor, the cursor is empty,
	 * or the column is absent.
	 */
	public String GetAbsoulteFilePathFromUri(Uri uri)
	{
		Log.d(TAG, "GetAbsoulteFilePathFromUri()+, uri: " + uri);
		
		String absoluteFilePath = null;
		
		if (mContext != null) 
		{
			Cursor imgCursor = mContext.getContentResolver().query(
					uri, null, null,null, null);
			
			if (imgCursor != null && imgCursor.moveToFirst()) 
			{
				// get the _Data index infomation 
				final int idIndex = imgCursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (idIndex != NONE_EXIST_INDEX) 
				{
					absoluteFilePath = imgCursor.getString(idIndex);
				}
				else {
					Log.e(TAG, "[ERROR] :: DATA column name does not exist.");
				}
			}
			if (imgCursor != null) 
			{
				// The cursor is closed whether or not a row was read.
				imgCursor.close();
			}

		}
		
		Log.d(TAG, "GetAbsoulteFilePathFromUri()-, absoluteFilePath: " + absoluteFilePath);
		return absoluteFilePath;
	}

	/**
	 * Same lookup on the ORIENTATION column. The result is 0 in every failure case, so a failure
	 * looks the same as an unrotated image.
	 */
	public int GetFileOrientation(Uri path)
	{
    	int orientation = 0;
    	
    	if (mContext != null) 
		{
    		Cursor imgCursor = mContext.getContentResolver().query(
					path, null, null,null, null);
    		
    		if (imgCursor != null && imgCursor.moveToFirst()) 
    		{
    			// get the ORIENTATION index infomation 
				final int oriIndex = imgCursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
				if (oriIndex != NONE_EXIST_INDEX) 
				{
					orientation = imgCursor.getInt(oriIndex);
				}
				else {
					Log.e(TAG, "[ERROR] :: ORIENTATION column name does not exist.");
				}
    		}
    		if (imgCursor != null) 
    		{
    			imgCursor.close();
    		}
		}
    	
    	return orientation;
	}

}
