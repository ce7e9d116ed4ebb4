/*
 * Shows a camera2 preview in a TextureView and records it to an MP4 file through MediaRecorder.
 * Resume starts a background handler thread and opens the camera, either at once or from the
 * surface-texture listener once the texture exists; the device callback then builds a preview-only
 * capture session. StartRecordingVideo replaces that session with one that feeds both the preview
 * and the recorder surface, and StopRecordingVideo returns to a plain preview. A single-permit
 * semaphore orders opening against closing, the display rotation polled on accelerometer events
 * drives the preview transform, and an optional touch listener lets the user drag the view within
 * the screen.
 */
package net.nordalor.karaoke.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class CameraView extends TextureView implements SensorEventListener, View.OnTouchListener {

    /**
     * Sensor mounting angles in degrees, matched against the camera's SENSOR_ORIENTATION in
     * SetUpMediaRecorder; 90 is also the rotation step ConfigureTransform applies.
     */
    private static final int SENSOR_ORIENTATION_DEFAULT_DEGREES = 90;
    private static final int SENSOR_ORIENTATION_INVERSE_DEGREES = 270;

    /**
     * Maps a Surface.ROTATION_* constant to degrees; SetUpMediaRecorder uses it to offset the
     * recording's orientation hint.
     */
    private static final SparseIntArray DEFAULT_ORIENTATIONS = new SparseIntArray();
    private static final SparseIntArray INVERSE_ORIENTATIONS = new SparseIntArray();

    static {
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_0, 0);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_90, 90);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_180, 180);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_270, 270);
    }

    static {
        // Same keys mapped to degrees counting down from 270.
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_0, 270);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_90, 180);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_180, 90);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_270, 0);
    }

    /**
     * Starts at -1; OpenCamera stores the sensor angle in degrees here, but ConfigureTransform and
     * onSensorChanged overwrite it with a Surface.ROTATION_* display rotation, which is what the
     * later switches compare against.
     */
    private int mSensorOrientation;
    /**
     * Numeric camera index; OpenCamera turns it into the string ID that CameraManager takes.
     */
    private int mCameraID;
    /**
     * Aspect ratio that onMeasure uses when mViewSize has no positive size; OpenCamera sets it
     * from the preview size, swapped in portrait.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * Fixed measured size; when both sides are positive, onMeasure uses it and ignores the aspect
     * ratio.
     */
    private Size mViewSize;
    /**
     * Size handed to MediaRecorder; it and mPreviewSize default to 1280x720.
     */
    private Size mVideoSize;
    private Size mPreviewSize;
    private Handler mBackgroundHandler;
    private CameraDevice mCameraDevice;
    private CameraManager mCameraManager;
    private boolean mIsRecordingVideo;
    private boolean mIsScalable;
    private OnCameraViewListener mOnCameraViewListener;

    private MediaRecorder mMediaRecorder;
    private HandlerThread mBackgroundThread;
    private CameraCaptureSession mCameraCaptureSession;
    /**
     * Single permit. OpenCamera takes it and a CameraDevice.StateCallback gives it back (or
     * OpenCamera itself when the open fails first), so an open stays locked until it has a result.
     */
    private Semaphore mSemaphore;
    private CaptureRequest.Builder mCaptureRequestBuilder;
    /**
     * Sensor angle in degrees kept apart from mSensorOrientation, so SetUpMediaRecorder can still
     * pick its 90 or 270 branch after rotation updates overwrite that field.
     */
    private int mCameraSensorOrientation;

    private Context mContext;
    private WindowManager mWindowManager;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Point mScreenSize;
    private String mRecordCameraFilePath;
    /**
     * View position and raw touch point captured on ACTION_DOWN; ACTION_MOVE adds the finger's
     * displacement to the starting position.
     */
    private float mInitialX, mInitialY;
    private float mInitialTouchX, mInitialTouchY;

    /**
     * OnOpenedCamera arrives on the camera background thread, because the device callback is
     * posted to mBackgroundHandler; OnError can come from that thread or from the thread calling
     * StartRecordingVideo.
     */
    public interface OnCameraViewListener {
        void OnOpenedCamera();
        void OnError();
    }

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        Initialize();
    }

    /**
     * Looks up the system services and the accelerometer, sets the 1280x720 defaults, reads the
     * screen size used for drag clamping, and creates the single-permit semaphore.
     */
    private void Initialize() {
        mSensorOrientation = -1;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);

        mViewSize = new Size(0, 0);
        mVideoSize = new Size(1280, 720);
        mPreviewSize = new Size(1280, 720);
        mScreenSize = new Point();

        // getRealSize includes the system bars, so onTouch clamps against the whole physical
        // display.
        Display display = ((DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY);
        display.getRealSize(mScreenSize);

        mSemaphore = new Semaphore(1);
        mIsScalable = false;
    }

    /**
     * A zero side makes onMeasure fall back to the aspect ratio.
     */
    public void SetViewSize(int weight, int height) {
        mViewSize = new Size(weight, height);
    }

    public void SetRecordVideoSize(int weight, int height) {
        mVideoSize = new Size(weight, height);
    }

    /**
     * Used for the preview buffer and, through SetAspectRatio in OpenCamera, for measuring; it
     * takes effect on the next open or preview.
     */
    public void SetPreviewSize(int weight, int height) {
        mPreviewSize = new Size(weight, height);
    }

    public void SetOnCameraViewListener(OnCameraViewListener listener) {
        mOnCameraViewListener = listener;
    }

    public void SetCameraID(int cameraID) {
        mCameraID = cameraID;
    }

    public int GetCameraID() {
        return mCameraID;
    }

    public boolean IsRecordingVideo() {
        return mIsRecordingVideo;
    }

    /**
     * This view acts as its own touch listener only while dragging is enabled.
     */
    public void SetScalable(boolean isScalable) {
        mIsScalable = isScalable;
        if (mIsScalable) setOnTouchListener(this);
        else setOnTouchListener(null);
    }

    public boolean IsScalable() {
        return mIsScalable;
    }

    public void SetAspectRatio(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    /**
     * Calls Pause before clearing, because CloseCamera needs mSemaphore; once the managers are
     * null, Resume or Pause would dereference them, so this must be the last call.
     */
    public void DestoryValues() {
        Pause();
        mRecordCameraFilePath = null;
        mCaptureRequestBuilder = null;
        mViewSize = null;
        mVideoSize = null;
        mPreviewSize = null;
        mCameraManager = null;
        mOnCameraViewListener = null;
        mAccelerometer = null;
        mSensorManager = null;
        mWindowManager = null;
        mSemaphore = null;
        mContext = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // When neither size is set, the measurement from super stays as it is.
        if (mViewSize != null && mViewSize.getWidth() > 0 && mViewSize.getHeight() > 0) {
            setMeasuredDimension(mViewSize.getWidth(), mViewSize.getHeight());
        } else if (mPreviewWidth > 0 && mPreviewHeight > 0) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            int height = View.MeasureSpec.getSize(heightMeasureSpec);
            // Fits the largest box of ratio mPreviewWidth:mPreviewHeight in the spec. For a
            // 1080x2000 spec and ratio 720:1280, 2000*720/1280 = 1125 and 1080 < 1125, so the
            // result is 1080 by 1080*1280/720 = 1920.
            if (width < height * mPreviewWidth / mPreviewHeight) {
                setMeasuredDimension(width, width * mPreviewHeight / mPreviewWidth);
            } else {
                setMeasuredDimension(height * mPreviewWidth / mPreviewHeight, height);
            }
        }
    }

    /**
     * Installed by Resume only when the texture is not ready yet, so the camera opens as soon as
     * the surface exists.
     */
    private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Passes the view's laid-out size rather than the buffer size the callback reports.
            OpenCamera(getWidth(), getHeight());
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // While recording, the transform is left unchanged.
            if (!mIsRecordingVideo) ConfigureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    /**
     * Waits up to 2.5 s for the permit. The permit is released in mStateCallback, or here when the
     * open fails before a callback can come. The
     * timeout and the missing-map case throw RuntimeException, which the catch list below does not
     * include.
     */
    private void OpenCamera(int width, int height) {
        try {
            if (!mSemaphore.tryAcquire(2500L, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }

            String cameraID = mCameraID + "";
            CameraCharacteristics characterisitc = mCameraManager.getCameraCharacteristics(cameraID);
            StreamConfigurationMap streamConfigurationMap = characterisitc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // An absent value unboxes to a NullPointerException, which the catch below handles.
            mSensorOrientation = characterisitc.get(CameraCharacteristics.SENSOR_ORIENTATION);
            mCameraSensorOrientation = mSensorOrientation;

            if (streamConfigurationMap == null) {
                mSemaphore.release();
                throw new RuntimeException("Cannot get available preview/video sizes");
            }

            // The preview size is landscape (1280x720 by default), so in portrait onMeasure gets
            // the swapped ratio 720:1280.
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                SetAspectRatio(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            } else {
                SetAspectRatio(mPreviewSize.getHeight(), mPreviewSize.getWidth());
            }

            ConfigureTransform(width, height);
            // A new recorder is created on each open; CloseCamera releases it.
            mMediaRecorder = new MediaRecorder();

            // The permit stays held until mStateCallback runs on mBackgroundHandler, so
            // StartBackgroundThread must already have run.
            mCameraManager.openCamera(cameraID, mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException | SecurityException | NullPointerException | InterruptedException e) {
            // An interrupted wait never obtained the permit, so only the other failures give it
            // back.
            if (!(e instanceof InterruptedException) && mSemaphore != null) mSemaphore.release();
            e.printStackTrace();
        }
    }

    /**
     * Receives the open result on the background thread and is where a successful or failed open
     * returns the permit.
     */
    private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            mCameraDevice = camera;
            // The session is requested before the permit is released, so a waiting CloseCamera
            // cannot close the device in the middle of this step.
            StartPreview();
            mSemaphore.release();
            ConfigureTransform(getWidth(), getHeight());

            if (mOnCameraViewListener != null) {
                mOnCameraViewListener.OnOpenedCamera();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Releases first so a waiting CloseCamera can go on; the device is closed and
            // forgotten without telling the listener.
            mSemaphore.release();
            camera.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            mSemaphore.release();
            camera.close();
            mCameraDevice = null;

            if (mOnCameraViewListener != null) {
                mOnCameraViewListener.OnError();
            }
        }
    };

    /**
     * Waits for any open in progress to finish, then closes the session, the device and the
     * recorder in that order, returning the permit in finally.
     */
    private void CloseCamera() {
        try {
            mSemaphore.acquire();
            ClosePreviewSession();

            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }

            if (mMediaRecorder != null) {
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            mSemaphore.release();
        }
    }

    /**
     * Does nothing until the device is open and the texture exists. Replaces any session with a
     * preview-only one; the repeating request starts later, in onConfigured on the background
     * thread.
     */
    public void StartPreview() {
        if (mCameraDevice == null || !isAvailable() || mPreviewSize == null)
            return;

        try {
            ClosePreviewSession();
            SurfaceTexture surfaceTexture = getSurfaceTexture();
            // Set before the texture is wrapped in a Surface, so the preview stream is produced at
            // mPreviewSize rather than at the view's size.
            surfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());

            mCaptureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            Surface previewSurface = new Surface(surfaceTexture);
            mCaptureRequestBuilder.addTarget(previewSurface);

            mCameraDevice.createCaptureSession(Collections.singletonList(previewSurface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    mCameraCaptureSession = session;
                    UpdatePreview();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // On failure only a toast is shown; the listener is not told.
                    Toast.makeText(mContext, "Failed", Toast.LENGTH_SHORT).show();
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a repeating capture with automatic control mode on the current session; it needs
     * mCaptureRequestBuilder and mCameraCaptureSession, both set before the session callbacks call
     * it. Any exception is caught and logged.
     */
    private void UpdatePreview() {
        if (mCameraDevice == null) return;

        try {
            mCaptureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            HandlerThread thread = new HandlerThread("CameraPreview");
            thread.start();
            thread.quitSafely();

            // Without a capture callback, per-frame results are not observed.
            mCameraCaptureSession.setRepeatingRequest(mCaptureRequestBuilder.build(), null, mBackgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counter-rotates the texture content for the display rotation. For 90 or 270 the target rect
     * is the current view with its sides swapped, centred on the view, so FILL scales before
     * rotating. A 1080x1920 view at ROTATION_90 maps to a 1920x1080 rect centred at (540, 960) and
     * then turns -90 degrees.
     */
    private void ConfigureTransform(int viewWidth, int viewHeight) {
        if (mPreviewSize == null) {
            return;
        }

        // Stores the display rotation in the shared field that onSensorChanged compares against.
        mSensorOrientation = mWindowManager.getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        RectF displayRect;

        if (mSensorOrientation == Surface.ROTATION_90 || mSensorOrientation == Surface.ROTATION_270) {
            // The swapped rect uses the current getWidth and getHeight, not the arguments.
            displayRect = new RectF(0, 0, this.getHeight(), this.getWidth());
        } else {
            displayRect = new RectF(0, 0, getWidth(), getHeight());
        }

        displayRect.offset(centerX - displayRect.centerX(), centerY - displayRect.centerY());
        matrix.setRectToRect(viewRect, displayRect, Matrix.ScaleToFit.FILL);

        if (mSensorOrientation == Surface.ROTATION_90) {
            matrix.postRotate(-SENSOR_ORIENTATION_DEFAULT_DEGREES, centerX, centerY);
        } else if (mSensorOrientation == Surface.ROTATION_270) {
            matrix.postRotate(SENSOR_ORIENTATION_DEFAULT_DEGREES, centerX, centerY);
        } else if (mSensorOrientation == Surface.ROTATION_180) {
            matrix.postRotate(180, centerX, centerY);
        }

        setTransform(matrix);
    }

    /**
     * Each call starts a new background thread, so calls must alternate with Pause. It also
     * registers the accelerometer so rotation changes are noticed.
     */
    public void Resume() {
        StartBackgroundThread();

        if (isAvailable()) {
            OpenCamera(getWidth(), getHeight());
        } else {
            setSurfaceTextureListener(mSurfaceTextureListener);
        }

        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Closes the camera while the background thread still runs, then stops the thread and the
     * sensor updates.
     */
    public void Pause() {
        CloseCamera();
        StopBackgroundThread();
        mSensorManager.unregisterListener(this);
    }

    private void StartBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * quitSafely lets already-queued messages finish, and join waits for the thread to end before
     * the handler is dropped.
     */
    private void StopBackgroundThread() {
        try {
            if (mBackgroundThread != null) {
                mBackgroundThread.quitSafely();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ClosePreviewSession() {
        if (mCameraCaptureSession != null) {
            mCameraCaptureSession.close();
            mCameraCaptureSession = null;
        }
    }

    public String GetRecordCameraFilePath() {
        return mRecordCameraFilePath;
    }

    /**
     * Configures in the order MediaRecorder requires: source, output format, then file, bitrate,
     * frame rate, size and encoder, then prepare. Any file already at the path is deleted first.
     * The bitrate is fixed at 2,097,152 bits per second and the frame rate at 60.
     */
    private void SetUpMediaRecorder(String path) throws IOException {
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        mRecordCameraFilePath = path;
        if (new File(mRecordCameraFilePath).exists()) {
            new File(mRecordCameraFilePath).delete();
        }

        int bitrate = 2 * 1024 * 1024;
        int frameRate = 60;

        mMediaRecorder.setOutputFile(mRecordCameraFilePath);
        mMediaRecorder.setVideoEncodingBitRate(bitrate);
        mMediaRecorder.setVideoFrameRate(frameRate);
        mMediaRecorder.setVideoSize(mVideoSize.getWidth(), mVideoSize.getHeight());
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

        int rotation = mWindowManager.getDefaultDisplay().getRotation();
        // The hint can be set up to three times and the last call wins, so for a 90 or 270 degree
        // sensor the switch on mCameraSensorOrientation decides.
        mMediaRecorder.setOrientationHint(DEFAULT_ORIENTATIONS.get(rotation));
        // mSensorOrientation holds the display rotation here, as set by ConfigureTransform.
        switch (mSensorOrientation) {
            case Surface.ROTATION_90:
                mMediaRecorder.setOrientationHint(0);
                break;
            case Surface.ROTATION_270:
                mMediaRecorder.setOrientationHint(180);
                break;
        }

        // For a 90 degree sensor at ROTATION_0, (90 - 0 + 360) % 360 = 90; at ROTATION_90 it gives
        // 0. For a 270 degree sensor at ROTATION_90, (270 + 90) % 360 = 0.
        switch (mCameraSensorOrientation) {
            case SENSOR_ORIENTATION_DEFAULT_DEGREES:
                mMediaRecorder.setOrientationHint((SENSOR_ORIENTATION_DEFAULT_DEGREES - DEFAULT_ORIENTATIONS.get(rotation) + 360) % 360);
                break;
            case SENSOR_ORIENTATION_INVERSE_DEGREES:
                mMediaRecorder.setOrientationHint((SENSOR_ORIENTATION_INVERSE_DEGREES + DEFAULT_ORIENTATIONS.get(rotation)) % 360);
                break;
        }

        mMediaRecorder.prepare();
    }

    /**
     * A null path returns with the preview still running. Otherwise it closes the preview session,
     * prepares the recorder and builds a record session targeting the texture and the recorder;
     * recording starts in onConfigured on the background thread.
     */
    public void StartRecordingVideo(String filePath) {
        if (mCameraDevice == null || !isAvailable() || mPreviewSize == null) {
            return;
        }

        try {
            if (filePath == null)
                return;

            ClosePreviewSession();
            SetUpMediaRecorder(filePath);
            SurfaceTexture surfaceTexture = getSurfaceTexture();
            mCaptureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);

            List<Surface> surfaces = new ArrayList<>();
            Surface previewSurface = new Surface(surfaceTexture);
            surfaces.add(previewSurface);
            mCaptureRequestBuilder.addTarget(previewSurface);

            // getSurface is valid only after prepare, which is why SetUpMediaRecorder runs first.
            Surface recorderSurface = mMediaRecorder.getSurface();
            surfaces.add(recorderSurface);
            mCaptureRequestBuilder.addTarget(recorderSurface);

            mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    mCameraCaptureSession = session;

                    UpdatePreview();
                    // The flag is set just before start, so onSensorChanged and
                    // onSurfaceTextureSizeChanged see recording from this point.
                    mIsRecordingVideo = true;
                    mMediaRecorder.start();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // The caller is told only through OnError; no preview session is rebuilt here.
                    if (mOnCameraViewListener != null) {
                        mOnCameraViewListener.OnError();
                    }
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException | IOException e) {
            e.printStackTrace();
            // reset returns the recorder to idle, and the plain preview is rebuilt before the
            // listener is notified.
            mMediaRecorder.reset();
            StartPreview();
            if (mOnCameraViewListener != null) {
                mOnCameraViewListener.OnError();
            }
        }
    }

    /**
     * Returns false if stop throws, as MediaRecorder does when no valid data was recorded; the
     * recorder is then not reset. The path is cleared either way, so read GetRecordCameraFilePath
     * before calling.
     */
    public boolean StopRecordingVideo() {
        boolean isStop;
        mIsRecordingVideo = false;

        try {
            mMediaRecorder.stop();
            mMediaRecorder.reset();
            isStop = true;
        } catch (Exception e) {
            e.printStackTrace();
            isStop = false;
        }

        mRecordCameraFilePath = null;
        StartPreview();
        return isStop;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mIsScalable) {
                    mInitialX = getX();
                    mInitialY = getY();
                    mInitialTouchX = motionEvent.getRawX();
                    mInitialTouchY = motionEvent.getRawY();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mIsScalable) {
                    // The displacement is truncated to whole pixels before it is added.
                    float newX = mInitialX + (int) (motionEvent.getRawX() - mInitialTouchX);
                    float newY = mInitialY + (int) (motionEvent.getRawY() - mInitialTouchY);

                    if (getWidth() + newX > mScreenSize.x) {
                        setX(mScreenSize.x - getWidth());
                    } else if (newX < 0) {
                        setX(0);
                    } else {
                        setX(newX);
                    }

                    if (getHeight() + newY > mScreenSize.y) {
                        setY(mScreenSize.y - getHeight());
                    } else if (newY < 0) {
                        setY(0);
                    } else {
                        setY(newY);
                    }

                    requestLayout();
                }
                break;
        }

        return true;
    }

    /**
     * The accelerometer values are ignored; each event only polls the display rotation. A change
     * reapplies the transform and, while recording, sets the hint for ROTATION_90 or ROTATION_270,
     * catching IllegalStateException.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        int newOrientation = mWindowManager.getDefaultDisplay().getRotation();

        if (mSensorOrientation != newOrientation) {
            mSensorOrientation = newOrientation;
            ConfigureTransform(getWidth(), getHeight());
            if (mMediaRecorder != null && mIsRecordingVideo) {
                try {
                    switch (mSensorOrientation) {
                        case Surface.ROTATION_90:
                            mMediaRecorder.setOrientationHint(0);
                            break;
                        case Surface.ROTATION_270:
                            mMediaRecorder.setOrientationHint(180);
                            break;
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Orders sizes by pixel area, multiplying in long so that large sizes cannot overflow int;
     * signum reduces the difference to -1, 0 or 1.
     */
    private static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size size1, Size size2) {
            return Long.signum((long) size1.getWidth() * size1.getHeight() - (long) size2.getWidth() * size2.getHeight());
        }
    }
}
