/*
 * Scans QR codes from the camera preview and uses the decoded text to open an MQTT connection to
 * an OTT device, closing the screen once that device answers that it is paired with this phone.
 * The camera view is a TextureView on Lollipop and later and a SurfaceView before that, and the
 * camera starts either in onResume or in the surface callback, whichever finds the surface ready.
 * A decoded code is parsed for an OTT id, Mqtt.Connect runs on a worker thread, and a delayed
 * handler message gives the device ten seconds to answer before OnReceiveMessage cancels it on a
 * code-101 reply. The mConnectingQRCode flag, along with the visible dialogs and progress layout,
 * makes new decodes get ignored while one attempt is under way. The MQTT listener is set in
 * onResume and cleared in onPause, so replies are handled only while this screen is in front.
 */
package net.nordalor.karaoke.ui.activity;

import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.File;

import net.ixnenex.KaraokeDefine;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.network.mqtt.Mqtt;
import net.nordalor.karaoke.ui.activity.base.BaseActionBarActivity;
import net.nordalor.karaoke.ui.dialog.ConfirmDialog;
import net.nordalor.karaoke.util.camera.AutoFitTextureView;
import net.nordalor.karaoke.util.camera.CameraUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class QRReaderActivity extends BaseActionBarActivity implements Mqtt.MqttListener
{
    private final String TAG = "QRReaderActivity";

    private RelativeLayout mPreviewLayout;
    private View mCameraView;

    private CameraUtil mCameraUtil;
    /**
     * Whether the pre-Lollipop SurfaceView has a surface; onResume starts the camera only when
     * this is true, and otherwise surfaceCreated starts it later.
     */
    private boolean mIsSurfaceViewCreated;

    /**
     * Worker thread running Mqtt.Connect; a new attempt interrupts and replaces it, onDestroy
     * interrupts it, and the thread clears the field itself when it finishes.
     */
    private Thread mConnectThread;
    /**
     * Set true when a decoded code starts an attempt; while true, every later decode is only
     * logged. It goes back to false on an invalid code, a confirmed failure dialog, any code-101
     * reply, or onDestroy.
     */
    private boolean mConnectingQRCode;

    /**
     * Constant true; if it were false, the timeout message would never be posted, checked or
     * removed.
     */
    private final boolean IS_CHECK_CONNECTION = true;
    private final int MSG_TIME_OUT_CONNECT_OTT = 100;
    private final int MSG_SHOW_TOAST = 200;
    private final int MSG_DISMISS_PROGRESS = 300;
    /**
     * 10*1000 = 10,000 ms between calling ConnectOTT and treating the missing reply as a failure.
     */
    private final int DELAY_TIME_TIME_OUT_CONNECT_OTT = 10*1000;

    /**
     * Created with the default constructor while the activity is built, so it runs on the main
     * thread; the worker thread and OnReceiveMessage post here to touch views.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                //QR코드로 Connection 요청 시간 초과
                case MSG_TIME_OUT_CONNECT_OTT:
                {
                    // Fires only if no code-101 reply removed it within ten seconds; the
                    // connection is closed only if it is still open, and mConnectingQRCode stays
                    // true until the user confirms the failure dialog.
                    if(IS_CHECK_CONNECTION)
                    {
                        if(Mqtt.IsConnected())
                        {
                            Mqtt.Close();
                            mProgressLayout.setVisibility(View.GONE);

                            ShowConfirmDialog(getString(R.string.dialog_title_fail_to_connect));
                        }
                    }
                    break;
                }

                // The success toast is posted through the handler because OnReceiveMessage calls
                // finish() right after queuing it.
                case MSG_SHOW_TOAST:
                {
                    ShowToastMessage((String) msg.obj);
                    break;
                }

                case MSG_DISMISS_PROGRESS:
                {
                    mProgressLayout.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    };

    /**
     * One dialog created in onCreate and reused for every failure or invalid-code message through
     * ShowConfirmDialog.
     */
    private ConfirmDialog mConfirmDialog;
    private ConfirmDialog mDisconnectAndConnectDialog;

    /**
     * Receives decode results from CameraUtil; only OnDecodedQRCodeFromCamera is handled here.
     */
    private CameraUtil.OnCameraUtilListener mOnCameraUtilListener = new CameraUtil.OnCameraUtilListener()
    {
        @Override
        public void OnTakenPicture(byte[] jpegData, int sizeType)
        {
        }

        @Override
        public void OnDecodedQRCodeFromCamera(int sizeType, String connectInfo)
        {
            //QR코드가 정상적으로 인식된 경우
            if((sizeType == 1) && (connectInfo != null) && (connectInfo.length() > 0))
            {
                //메세지 다이얼로그가 떠있는 경우 QR코드 백그라운드로 실행 막음.
                if((mConfirmDialog != null) && (mConfirmDialog.isShowing()))
                {
                    Log.i(TAG, "QR - showing dialog");
                }
                //진행중인 다이얼로그가 떠있는 경우 QR코드 백그라운드로 실행 막음.
                else if((mProgressLayout != null) && (mProgressLayout.getVisibility() == View.VISIBLE))
                {
                    Log.i(TAG, "QR - showing progress");
                }
                //접속끊기 다이얼로그가 떠있는 경우 QR코드 백그라운드로 실행 막음.
                else if((mDisconnectAndConnectDialog != null) && (mDisconnectAndConnectDialog.isShowing()))
                {
                    Log.i(TAG, "QR - showing disconnect dialog");
                }
                //QR코드 접속중인 경우 QR코드 백그라운드로 실행 막음.
                else if(mConnectingQRCode)
                {
                    Log.i(TAG, "QR - connecting....");
                }
                else
                {
                    // Set before parsing so that decodes that keep arriving during the connect are
                    // dropped by the check above.
                    mConnectingQRCode = true;

                    // For example "SMARTKTV/abc123" splits into ["SMARTKTV", "abc123"]; text
                    // without any "/" gives one element and falls to the invalid-code branch.
                    String[] connectInfoString = connectInfo.split("/");

                    if((connectInfoString != null) && (connectInfoString.length >= 2))
                    {
                        String ottId = null;
                        //KTV QR코드이고 접속정보 중 OttId가 있는 경우 접속 시도
                        if(connectInfoString[0].equals("SMARTKTV"))
                        {
                            ottId = connectInfoString[1];
                        }
                        else
                        {
                            // Second accepted form: text starting with the configured prefix and
                            // containing "SMARTKTV" anywhere.
                            String appServiceInstallCheck = GlobalDefine.GetFeatures().GetMqttQRPrefix();

                            if((connectInfo.startsWith(appServiceInstallCheck)) && (connectInfo.contains("SMARTKTV")))
                            {
                                // The id is taken from the last "/" segment, e.g.
                                // "appServiceInstallCheck.do?SMARTKTV=abc123" becomes "abc123"
                                // after both replace calls.
                                ottId = connectInfoString[connectInfoString.length - 1].replace("appServiceInstallCheck.do?", "").replace("SMARTKTV=", "");
                            }
                        }

                        if((ottId != null) && (ottId.length() > 0))
                        {
                            mProgressLayout.setVisibility(View.VISIBLE);

                            // A leftover thread from an earlier attempt is interrupted before a
                            // new one is started.
                            if(mConnectThread != null)
                            {
                                mConnectThread.interrupt();
                                mConnectThread = null;
                            }

                            // Copied into a final local because the anonymous Runnable can only
                            // capture final variables.
                            final String ottID = ottId;

                            mConnectThread = new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // A true result sends ConnectOTT and arms the ten-second
                                    // timeout; a false result shows the failure dialog, and its
                                    // confirm button clears mConnectingQRCode.
                                    if(Mqtt.Connect(ottID))
                                    {
                                        Mqtt.ConnectOTT(getApplicationContext());

                                        if(IS_CHECK_CONNECTION)
                                        {
                                            mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT_CONNECT_OTT, DELAY_TIME_TIME_OUT_CONNECT_OTT);
                                        }
                                    }
                                    else
                                    {
                                        //다이얼로그는 UI 스레드에서 표시
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                DismissProgressLayout();
                                                ShowConfirmDialog(getString(R.string.dialog_title_fail_to_connect));
                                            }
                                        });
                                    }

                                    // Cleared from the worker thread once the attempt has been
                                    // sent or has failed.
                                    mConnectThread = null;
                                }
                            });
                            mConnectThread.start();
                        }
                        else
                        {
                            // An empty id clears the flag at once, although new decodes stay
                            // ignored while this dialog is showing.
                            ShowConfirmDialog(getString(R.string.dialog_title_not_valid_qr_code));
                            mConnectingQRCode = false;
                        }
                    }
                    else
                    {
                        ShowConfirmDialog(getString(R.string.dialog_title_not_valid_qr_code));
                        mConnectingQRCode = false;
                    }
                }
            }
            else
            {
                ShowConfirmDialog(getString(R.string.dialog_title_not_valid_qr_code));
                mConnectingQRCode = false;
            }
        }
    };

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate()");

        Initialize(R.layout.activity_qr_reader, R.id.toolbar_qr_reader, R.string.activity_qr_reader_title);

        // The screen is kept on while the preview is scanning.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // TextureView on Lollipop and later, SurfaceView with a holder callback before that;
        // onResume and onDestroy branch on the same check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            //LOLLIPOP 버젼일 경우 FIX
            mCameraView = new AutoFitTextureView(this);
        }
        else
        {
            mCameraView = new SurfaceView(this);
            ((SurfaceView) mCameraView).getHolder().addCallback(mSurfaceHolderCallback);
        }

        mCameraView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mCameraUtil = new CameraUtil(this, mOnCameraUtilListener);

        mPreviewLayout = findViewById(R.id.qrcode_preview_layout);
        if(mCameraView != null)
        {
            mPreviewLayout.addView(mCameraView);
        }

        mConnectingQRCode = false;

        // A failure here leaves mConfirmDialog null, and ShowConfirmDialog then fails inside its
        // own try block.
        try
        {
            mConfirmDialog = new ConfirmDialog(this, 1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume()
    {
        Log.i(TAG, "onResume()");

        super.onResume();

        Mqtt.SetMqttListener(this);

        try
        {
            if(mCameraUtil != null)
            {
                // The camera starts here if the texture is already available, for example when
                // coming back from pause; otherwise the listener starts it once the texture
                // exists.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    AutoFitTextureView textureView = (AutoFitTextureView) mCameraView;
                    if (textureView.isAvailable())
                    {
                        mCameraUtil.StartCameraForDecodingQRCode(1, mCameraView.getWidth(), mCameraView.getHeight());
                    }
                    else
                    {
                        textureView.setSurfaceTextureListener(mSurfaceTextureListener);
                    }
                }
                else
                {
                    if (mIsSurfaceViewCreated)
                    {
                        mCameraUtil.StartCameraForDecodingQRCode(1, mCameraView.getWidth(), mCameraView.getHeight());
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            // Any exception while starting the camera is rethrown as an AssertionError, which ends
            // the app.
            throw new AssertionError("[ERROR] :: Exception caused by StartCamera()");
        }
    }

    @Override
    protected void onPause()
    {
        Log.i(TAG, "onPause()");

        super.onPause();

        Mqtt.SetMqttListener(null);

        if(IS_CHECK_CONNECTION)
        {
            // The pending timeout is dropped, so an attempt still running when the screen leaves
            // is not closed by the timeout.
            mHandler.removeMessages(MSG_TIME_OUT_CONNECT_OTT);
        }

        if(mCameraUtil != null)
        {
            mCameraUtil.StopCamera();
        }
    }

    @Override
    protected void onDestroy()
    {
        Log.i(TAG, "onDestroy()");

        super.onDestroy();

        // The camera view is removed from the layout before CameraUtil is finalized and the
        // references are cleared.
        if(mPreviewLayout != null)
        {
            mPreviewLayout.removeAllViews();
        }

        if(mCameraUtil != null)
        {
            mCameraUtil.Finalize();
            mCameraUtil = null;
        }

        if(mCameraView != null)
        {
            if(mCameraView instanceof SurfaceView)
            {
                ((SurfaceView) mCameraView).getHolder().removeCallback(mSurfaceHolderCallback);
            }
            mCameraView = null;
        }

        if(mConfirmDialog != null)
        {
            if(mConfirmDialog.isShowing())
            {
                mConfirmDialog.dismiss();
            }

            mConfirmDialog = null;
        }

        if(mDisconnectAndConnectDialog != null)
        {
            if(mDisconnectAndConnectDialog.isShowing())
            {
                mDisconnectAndConnectDialog.dismiss();
            }
            mDisconnectAndConnectDialog = null;
        }

        if(mConnectThread != null)
        {
            mConnectThread.interrupt();
            mConnectThread = null;
        }

        mConnectingQRCode = false;
    }

    @Override
    public void onBackPressed()
    {
        if(IS_CHECK_CONNECTION)
        {
            // A pending timeout means a connection has been sent but not answered, so leaving with
            // back closes it before the activity finishes.
            if(mHandler.hasMessages(MSG_TIME_OUT_CONNECT_OTT))
            {
                Mqtt.Close();
                mHandler.removeMessages(MSG_TIME_OUT_CONNECT_OTT);
            }
        }

        super.onBackPressed();
    }

    /**
     * Reuses the single dialog; the positive button clears mConnectingQRCode so scanning can start
     * again, while the negative button only dismisses the dialog and leaves the flag as it is.
     */
    private void ShowConfirmDialog(String message)
    {
        try
        {
            mConfirmDialog.SetMessage(message);
            mConfirmDialog.SetPositiveButtonText(getString(R.string.dialog_btn_confirm));
            mConfirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener()
            {
                @Override
                public void OnPositiveClick()
                {
                    //확인 버튼 눌렀을 경우 다이얼로그를 닫고 QR코드 재인식 허용
                    mConfirmDialog.dismiss();
                    mConnectingQRCode = false;
                }

                @Override
                public void OnNegativeClick()
                {
                    mConfirmDialog.dismiss();
                }
            });

            mConfirmDialog.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void OnReceiveMessage(String topic, String message)
    {
        if(GlobalDefine.IsDebugMode())
        {
            Log.i("DEVTAG", "OnReceiveMessage - " + topic + ", " + message);
        }

        // Only topics under "SMARTKTV/<current OTT id>" are handled; for id "abc123" the prefix is
        // "SMARTKTV/abc123", since File.separator is "/" on Android.
        final String connectOTT = Mqtt.GetConnectOTTID();
        final String MQTT_TOPIC_KARAOKE = "SMARTKTV";
        if((topic != null) && (connectOTT != null) && topic.startsWith(MQTT_TOPIC_KARAOKE + File.separator + connectOTT))
        {
            try
            {
                JSONObject jsonObject = new JSONObject(message);
                int responseCode = jsonObject.getInt("Code");
                // Codes other than 101 are ignored and leave both the timeout and the flag in
                // place.
                if(responseCode == 101)
                {
                    if(Mqtt.IsConnected())
                    {
                        if(IS_CHECK_CONNECTION)
                        {
                            mHandler.removeMessages(MSG_TIME_OUT_CONNECT_OTT);
                        }

                        // getString throws JSONException if a key is missing, and the catch below
                        // then skips the rest without clearing the flag.
                        String ottId = jsonObject.getString("ott_id");
                        String deviceId = jsonObject.getString("device_id");
                        // Success needs the reply to name both the current OTT id and this
                        // device's UUID; the toast goes through the handler before finish().
                        if(connectOTT.equals(ottId) && deviceId.equals(KaraokeDefine.GetDeviceUUID()))
                        {
                            Message msg = Message.obtain();
                            msg.what = MSG_SHOW_TOAST;
                            msg.obj = getString(R.string.toast_msg_read_qr_code_success);
                            mHandler.sendMessage(msg);
                            finish();
                        }
                        else
                        {
                            // A reply for another device closes the connection and shows the
                            // failure dialog.
                            Mqtt.Close();
                            mProgressLayout.setVisibility(View.GONE);
                            ShowConfirmDialog(getString(R.string.dialog_title_fail_to_connect));
                        }
                    }
                    mConnectingQRCode = false;
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

    }


    /**
     * Registered only on the pre-Lollipop SurfaceView.
     */
    private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback()
    {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder)
        {
            Log.d(TAG, "surfaceCreated()+");

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if(mCameraUtil != null)
                {
                    mCameraUtil.SetCameraView((SurfaceView) mCameraView);
                }

                // Starts the camera here because onResume skipped it while the surface did not
                // exist yet.
                if (!mIsSurfaceViewCreated && mCameraUtil != null) {
                    mCameraUtil.StartCameraForDecodingQRCode(1, mCameraView.getWidth(), mCameraView.getHeight());
                }
            }

            mIsSurfaceViewCreated = true;
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
        {
            Log.d(TAG, "surfaceChanged()+");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder)
        {
            Log.d(TAG, "surfaceDestroyed()+");
            // Cleared so the next onResume does not start the camera on a surface that is gone.
            mIsSurfaceViewCreated = false;
        }
    };

    /**
     * Set in onResume only when the texture is not available yet.
     */
    private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            Log.d(TAG, "onSurfaceTextureAvailable()+");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(mCameraUtil != null)
                {
                    mCameraUtil.SetCameraView((AutoFitTextureView) mCameraView);
                    // Uses the sizes from the callback, since the view may not have been measured
                    // when onResume ran.
                    mCameraUtil.StartCameraForDecodingQRCode(1, width, height);
                }
            }

        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            Log.d(TAG, "onSurfaceTextureSizeChanged()+");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(mCameraUtil != null)
                {
                    // Passes the new size to CameraUtil so the preview transform matches the view.
                    mCameraUtil.ConfigureTransform(width, height);
                }
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Log.d(TAG, "onSurfaceTextureDestroyed()+");
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

}
