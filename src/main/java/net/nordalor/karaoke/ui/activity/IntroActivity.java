/*
 * Runs the splash screen that readies the app before it hands off to HomeActivity. onCreate reads
 * a recommender ID from a deep link or a notice ID from the extras, restores any saved login and
 * checks permissions. When every permission is granted, it requests the server app version and
 * starts a worker thread that copies the built-in background movies. That thread posts to
 * mHandler, which calls RequestInitInfo; its response may start essential downloads, then may log
 * in, and ends in MoveToHomeActivity. That method cleans local storage and schedules the fade-out,
 * whose end starts HomeActivity with the saved IDs.
 */
package net.nordalor.karaoke.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import net.ixnenex.KaraokeDefine;
import net.ixnenex.KaraokeFeatures;
import net.nordalor.karaoke.ApplicationUpdate;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.DownloadFileData;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.network.DownloadManager;
import net.nordalor.karaoke.network.DownloadSongManager;
import net.nordalor.karaoke.network.mqtt.Mqtt;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.view.ProgressCircleView;
import net.nordalor.karaoke.util.Result;
import net.nordalor.karaoke.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Listens to the fade-out animation so its end can launch HomeActivity, and to ApplicationUpdate
 * so a finished update also leads to the fade-out.
 */
public class IntroActivity extends Activity implements Animation.AnimationListener, ApplicationUpdate.OnApplicationUpdateListener
{
    private static final String TAG = "IntroActivity";

    /**
     * Delay in milliseconds between scheduling the fade and starting it, so the intro stays fully
     * visible for one second.
     */
    private final int DISPLAY_TIME = 1000;
    /**
     * Length of the fade-out in milliseconds; HomeActivity starts only after it completes, in
     * onAnimationEnd.
     */
    private final int FADE_OUT_TIME = 1000;
    private final float MAX_ALPHA = 1.0f;
    private final float MIN_ALPHA = 0.0f;

    /**
     * Message codes for mHandler; both are handled on the thread that built the handler, so work
     * posted from the copy thread reaches the UI thread through them.
     */
    private final int MSG_ALPHA_FADE_OUT_ANIMATION = 99;
    /**
     * Sent by the background-movie copy thread when it finishes; this is the only route in this
     * class to RequestInitInfo.
     */
    private final int MSG_FINISH_COPY_DEFAULT_BUILT_IN_BACKGRUND_MOVIE_FILE_LIST = 100;

    private RelativeLayout mIntroLayout;
    private RelativeLayout mTestVersionLayout;
    private TextView mTestInfoMessageTextView;
    /**
     * Full-screen overlay shown while the network and download work runs; its visibility also
     * decides whether MoveToHomeActivity schedules the fade.
     */
    private RelativeLayout mFullProgressLayout;
    private ProgressCircleView mProgressCircleView;

    private AlphaAnimation mFadeOutAnimation;

    /**
     * Each in-flight Retrofit call is kept so onDestroy can cancel it; each callback sets its
     * field back to null when it finishes, and the callback acts only while the field is non-null.
     */
    private Call<JsonObject> mRetrofitAppVersion;
    private Call<JsonObject> mRetrofitInitInfo;
    private Call<JsonObject> mRetrofitLogin;
    private ApplicationUpdate mAppUpdate;
    /**
     * Download task for essential files; onDestroy stops it, and its result callback clears it.
     */
    private DownloadManager.DownloadEssentialFileTask mDownloadEssentialFileTask;
    private Thread mCopyDefaultBuiltInBackgroundMovieFileListThread;

    /**
     * Set only from a matching deep link and passed to HomeActivity as "recommender_id", unless a
     * notice ID is also present.
     */
    private String mRecommenderID;
    /**
     * Set only from the "notice_id" extra when the activity is not opened by ACTION_VIEW; an empty
     * string is stored as null.
     */
    private String mNoticeID;

    /**
     * Set when login reports "device_regist_count_over_error", and passed to HomeActivity as
     * "check_device_list".
     */
    private boolean mCheckDeviceList;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * handleMessage runs on the UI thread even for messages sent from the copy thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_ALPHA_FADE_OUT_ANIMATION:
                    if (mIntroLayout != null && mFadeOutAnimation != null)
                    {
                        // setFillAfter(true) on this animation keeps the layout at alpha 0 once it
                        // ends, so the intro does not reappear before HomeActivity is shown.
                        mIntroLayout.startAnimation(mFadeOutAnimation);
                    }
                    break;
                case MSG_FINISH_COPY_DEFAULT_BUILT_IN_BACKGRUND_MOVIE_FILE_LIST:
                {
                    // Runs on the UI thread after the built-in movies are copied. If the activity
                    // was already destroyed, RequestInitInfo returns at once, because the progress
                    // layout is null.
                    RequestInitInfo();
                }
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The stored language is applied before setContentView, so any locale change it makes is
        // in place when the layout inflates; the value "default" leaves the system locale alone.
        String language = GlobalDefine.GetUseLanguage(this);
        if (!language.equals("default"))
        {
            Utils.ChangeLanguage(this, language);
        }

        // 추천인 아이디 확인
        mRecommenderID = null;
        mNoticeID = null;
        // A deep link (ACTION_VIEW) and the notice extras are read in separate branches, so a
        // single launch sets at most one of the two IDs.
        final Intent intent = getIntent();
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW))
        {
            Uri data = intent.getData();
            if (data.getScheme().equals(getString(R.string.app_scheme)))
            {
                try
                {
                    if (data.toString().contains(getString(R.string.app_host)) == true)
                    {
                        String url = data.toString();
                        String[] arData = url.split("/");
                        if (arData != null && arData.length >= 2 && arData[3].equals("recommenderId"))
                        {
                            String param = arData[4];
                            if (param.startsWith("recommenderId"))
                            {
                                param = param.replace("recommenderId=", "");
                                if (param != null && param.length() > 0)
                                {
                                    mRecommenderID = param;
                                }
                            }
                        }
                    }
                } catch (Exception e)
                {
                    // Any exception while parsing the link, such as a link with fewer segments,
                    // clears both IDs, so the app starts without a referral.
                    mRecommenderID = null;
                    mNoticeID = null;
                }
            }
        } else
        {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                mNoticeID = bundle.getString("notice_id");
                // An empty notice_id is treated as absent, so HomeActivity gets no "notice_id"
                // extra and the notice count is not increased.
                if (mNoticeID != null && mNoticeID.length() <= 0)
                {
                    mNoticeID = null;
                }
            }
        }


        setContentView(R.layout.activity_intro);

        // Stays false unless ResponseLogin reports that too many devices are registered.
        mCheckDeviceList = false;

        //구독한다
        try {
            // Server type 0 subscribes to the "notice_android" push topic, and any other type to
            // the test topic; a NullPointerException from Firebase is logged and startup goes on.
            if (GlobalDefine.GetServerType(this) == 0) {
                FirebaseMessaging.getInstance().subscribeToTopic("notice_android");
            } else {
                FirebaseMessaging.getInstance().subscribeToTopic("noticetest2_android");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Restores the saved account into the login state before any network call. If
        // ResponseLogin later gets no response, it re-applies the same data.
        if (GlobalDefine.HasSavedLoginData(this))
        {
            GlobalDefine.SetLogin(this, GlobalDefine.GetSavedLoginData(this), true);
        }

        GlobalDefine.InitializeContentStateDefine();

        // Creates the device UUID that RequestLogin later sends as "device_uuid".
        KaraokeDefine.GenerateDeviceUUID(this);

        mTestVersionLayout = findViewById(R.id.layout_activity_intro_test_version_info);
        mTestInfoMessageTextView = findViewById(R.id.text_activity_intro_test_version_info_message);
        mIntroLayout = findViewById(R.id.layout_intro);

        mFadeOutAnimation = new AlphaAnimation(MAX_ALPHA, MIN_ALPHA);
        mFadeOutAnimation.setDuration(FADE_OUT_TIME);
        mFadeOutAnimation.setAnimationListener(this);
        mFadeOutAnimation.setFillAfter(true);

        mFullProgressLayout = findViewById(R.id.layout_full_progress);
        // Returning true consumes every touch on the overlay, so the views under it cannot be used
        // while it is visible.
        mFullProgressLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                return true;
            }
        });
        mProgressCircleView = findViewById(R.id.progress_circle_view);
        mProgressCircleView.SetMax(360);
        mProgressCircleView.StartAutoSpin();
        mTestInfoMessageTextView.setVisibility(View.GONE);
        Mqtt.SetContext(getApplicationContext());

        // Resets the server version codes before RequestAppVersion fills them from the response.
        GlobalDefine.InitializeServerAppVersionCode();

        // CheckPermissions never returns null; an empty list means every listed permission is
        // already granted, and startup goes on here without a prompt.
        ArrayList<String> needPermission = CheckPermissions();
        if (needPermission != null && needPermission.size() > 0)
        {
            // When a permission is missing, startup pauses here and goes on in
            // onRequestPermissionsResult under request code 0.
            SendPermission(needPermission);
        } else
        {
            if (mFullProgressLayout != null)
            {
                if (mFullProgressLayout.getVisibility() != View.VISIBLE)
                {
                    mFullProgressLayout.setVisibility(View.VISIBLE);

                    if (mProgressCircleView != null)
                    {
                        mProgressCircleView.SetText("");
                    }
                }
            }

            // The version request and the movie copy start together; RequestInitInfo waits only
            // for the copy thread, not for the version response.
            RequestAppVersion();
            UpdateDefaultBuiltInBackgroundMovieFileList();
        }
    }

    @Override
    protected void onResume()
    {
        Log.i(TAG, "onResume");

        super.onResume();

        // The screen stays on only while this activity is in the foreground; onPause clears the
        // flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause()
    {
        Log.i(TAG, "onPause");

        super.onPause();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Releases the views and stops all pending work. Cancelling a Retrofit call after nulling its
     * field means its onFailure sees a null field and skips the response handler.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        Log.i(TAG, "onDestroy()+");

        if (mTestVersionLayout != null)
        {
            mTestVersionLayout = null;
        }

        if (mTestInfoMessageTextView != null)
        {
            mTestInfoMessageTextView = null;
        }

        if (mIntroLayout != null)
        {
            mIntroLayout = null;
        }

        if (mFadeOutAnimation != null)
        {
            mFadeOutAnimation = null;
        }

        if (mFullProgressLayout != null)
        {
            mFullProgressLayout.setOnTouchListener(null);
            mFullProgressLayout = null;
        }

        if (mProgressCircleView != null)
        {
            mProgressCircleView = null;
        }

        if (mDownloadEssentialFileTask != null)
        {
            mDownloadEssentialFileTask.StopTask();
            mDownloadEssentialFileTask = null;
        }

        if (mRetrofitAppVersion != null)
        {
            mRetrofitAppVersion.cancel();
            mRetrofitAppVersion = null;
        }

        if (mRetrofitInitInfo != null)
        {
            mRetrofitInitInfo.cancel();
            mRetrofitInitInfo = null;
        }

        if (mRetrofitLogin != null)
        {
            mRetrofitLogin.cancel();
            mRetrofitLogin = null;
        }

        if (mAppUpdate != null)
        {
            mAppUpdate = null;
        }

        if (mCopyDefaultBuiltInBackgroundMovieFileListThread != null)
        {
            // Interrupts the copy thread and drops the reference. A completion message it has
            // already posted still reaches mHandler, and RequestInitInfo then returns early.
            mCopyDefaultBuiltInBackgroundMovieFileListThread.interrupt();
            mCopyDefaultBuiltInBackgroundMovieFileListThread = null;
        }
    }

    /**
     * A notice ID wins over a recommender ID. Only the notice path increases the stored notice
     * count. finish() removes the intro from the back stack.
     */
    @Override
    public void onAnimationEnd(Animation animation)
    {
        Intent intent = new Intent(IntroActivity.this, HomeActivity.class);

        intent.putExtra("check_device_list", mCheckDeviceList);
        if (mNoticeID != null && mNoticeID.length() > 0)
        {
            intent.putExtra("notice_id", mNoticeID);

            GlobalDefine.IncreaseNoticeCount(getApplicationContext());
        } else if (mRecommenderID != null && mRecommenderID.length() > 0)
        {
            intent.putExtra("recommender_id", mRecommenderID);
        }

        startActivity(intent);
        finish();
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
    }

    /**
     * Ignores isSuccess: the overlay is hidden and the fade is scheduled either way.
     */
    @Override
    public void OnFinishApplicationUpdate(boolean isSuccess)
    {
        mFullProgressLayout.setVisibility(View.GONE);
        mHandler.sendEmptyMessageDelayed(MSG_ALPHA_FADE_OUT_ANIMATION, DISPLAY_TIME);
    }

    /**
     * Only request code 0, which SendPermission uses, is handled. A denied external-storage write
     * permission shows a toast and closes the app; other denied permissions do not stop startup.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case 0:
                for (int i = 0; i < permissions.length; i++)
                {
                    if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                        {
                            Toast.makeText(IntroActivity.this, getString(R.string.toast_msg_permission_dinied_external_storage_necessory), Toast.LENGTH_LONG).show();
                            finish();
                            return;
                        }
                    }
                }

                // Shows the overlay again only if it is hidden, then starts the same two tasks
                // that onCreate runs when no prompt is needed.
                if (mFullProgressLayout != null)
                {
                    if (mFullProgressLayout.getVisibility() != View.VISIBLE)
                    {
                        mFullProgressLayout.setVisibility(View.VISIBLE);

                        if (mProgressCircleView != null)
                        {
                            mProgressCircleView.SetText("");
                        }
                    }
                }

                RequestAppVersion();
                UpdateDefaultBuiltInBackgroundMovieFileList();
                break;
        }
    }

    /**
     * Stores the current app version code, then posts the fade after DISPLAY_TIME; each call posts
     * its own delayed message.
     */
    private void FadeOutAnimation()
    {
        GlobalDefine.SetCurrentApplicationVersionCode(this);

        mHandler.sendEmptyMessageDelayed(MSG_ALPHA_FADE_OUT_ANIMATION, DISPLAY_TIME);
    }

    /**
     * Returns only the entries of GlobalDefine.REQUEST_PERMISSION_LIST that are denied, in list
     * order, or an empty list when none are.
     */
    private ArrayList<String> CheckPermissions()
    {
        ArrayList<String> needPermission = new ArrayList<String>();
        int check = -1;
        for (int i = 0; i < GlobalDefine.REQUEST_PERMISSION_LIST.length; i++)
        {
            check = ContextCompat.checkSelfPermission(getApplicationContext(), GlobalDefine.REQUEST_PERMISSION_LIST[i]);
            if (check == PackageManager.PERMISSION_DENIED)
            {
                needPermission.add(GlobalDefine.REQUEST_PERMISSION_LIST[i]);
            }
        }
        return needPermission;
    }

    /**
     * Copies the list into an array for requestPermissions with request code 0. A null or empty
     * list sends no request, so the result callback never runs.
     */
    public void SendPermission(ArrayList<String> needPermission)
    {
        if (needPermission != null && needPermission.size() > 0)
        {
            String[] objNeedPermissionList = new String[needPermission.size()];
            for (int i = 0; i < objNeedPermissionList.length; i++)
            {
                objNeedPermissionList[i] = needPermission.get(i);
            }

            ActivityCompat.requestPermissions(IntroActivity.this, objNeedPermissionList, 0);
        }
    }

    /**
     * Cleans the song cache, the favorites folder and the recording folder, restores the
     * download-song list, and then starts the fade. Every startup path that does not close the app
     * ends here.
     */
    public void MoveToHomeActivity()
    {
        {
            File cacheDirectory = new File(GlobalDefine.GetSongCacheDirectory(this));
            if (cacheDirectory != null && cacheDirectory.exists())
            {
                File[] cacheFileList = cacheDirectory.listFiles();
                if (cacheFileList != null && cacheFileList.length > 0)
                {
                    File cacheFile = null;
                    for (int i = 0; i < cacheFileList.length; i++)
                    {
                        cacheFile = cacheFileList[i];
                        if (cacheFile != null && cacheFile.exists())
                        {
                            // Empty cache files are always deleted. Non-empty ones are checked
                            // only when FEATURE_USE_VERSION2_FILES is on, and then kept only if
                            // their encryption version byte is one of the listed values.
                            if (cacheFile.length() <= 0)
                            {
                                cacheFile.delete();
                            } else
                            {
                                if (KaraokeFeatures.FEATURE_USE_VERSION2_FILES == true)
                                {
                                    byte version = KaraokeDefine.GetEncryptionFileVersion(cacheFile.getAbsolutePath());
                                    if (version == -79 ||
                                            version == -78 ||
                                            version == -77 ||
                                            version == -76 ||
                                            version == -75 ||
                                            version == -71)
                                    {
                                        // supported encryption version, keep the file
                                    } else
                                    {
                                        cacheFile.delete();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        {
            // Every non-empty file whose name ends with the encryption extension is entered into
            // the favorites table under its song number; all other files in the folder are
            // deleted.
            String strFavoriteDirectory = GlobalDefine.GetSongDirectory(this);
            File objFavoriteDirectory = new File(strFavoriteDirectory);
            File[] objSongFileList = objFavoriteDirectory.listFiles();
            if (objSongFileList != null && objSongFileList.length > 0)
            {
                for (int i = 0; i < objSongFileList.length; i++)
                {
                    File objSongFile = objSongFileList[i];
                    if (objSongFile != null && objSongFile.length() > 0)
                    {
                        String fileName = objSongFile.getName();
                        if (fileName != null && fileName.endsWith("." + KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION))
                        {
                            fileName = fileName.replace("." + KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION, "");
                            // Example: "1234.<ext>" becomes "1234" and is stored as 1234. A base
                            // name that is not a decimal integer makes parseInt throw
                            // NumberFormatException, and this method does not catch it.
                            int iSongNumber = Integer.parseInt(fileName);
                            KaraokeSongDBHelper.getInstance(this).InsertFavoriteSong(iSongNumber);
                        } else
                        {
                            objSongFile.delete();
                        }
                    } else
                    {
                        objSongFile.delete();
                    }
                }
            }
        }

        {
            String strRecordDirectory = GlobalDefine.GetRecordlDirectory();
            File objRecordDirectory = new File(strRecordDirectory);
            File[] objRecordFileList = objRecordDirectory.listFiles();
            if (objRecordFileList != null && objRecordFileList.length > 0)
            {
                for (int i = 0; i < objRecordFileList.length; i++)
                {
                    File objRecordFile = objRecordFileList[i];
                    if (objRecordFile != null)
                    {
                        String fileName = objRecordFile.getName();
                        // The marker checks run before the extension check, so a name such as
                        // "a_voice.dat" is deleted even though it ends in ".dat".
                        if (fileName.contains("_voice") ||
                                fileName.contains("_mp3") ||
                                fileName.contains("_midi") ||
                                fileName.contains("_resample") ||
                                fileName.contains("_camera"))
                        {
                            objRecordFile.delete();
                        } else if (fileName.endsWith(".dat") || fileName.endsWith(".dav"))
                        {
                            // recording data file, keep it
                        } else
                        {
                            objRecordFile.delete();
                        }
                    }
                }
            }
        }

        // Rebuilds the download-song list through DownloadSongManager after the folders have been
        // cleaned.
        DownloadSongManager.getInstance(this).RestoreDownloadSongFileList(this);

        // The fade is scheduled only when the overlay is still showing, so a second call after it
        // is hidden adds no second fade or second HomeActivity start.
        if (mFullProgressLayout != null)
        {
            if (mFullProgressLayout.getVisibility() != View.GONE)
            {
                mFullProgressLayout.setVisibility(View.GONE);
                FadeOutAnimation();
            }
        }
    }

    /**
     * Asks the server for version data for the OS name "android" and this package; the answer goes
     * to ResponseAppVersion, and the result does not gate the rest of startup.
     */
    public void RequestAppVersion()
    {
        String osName = "android";
        String packageId = getPackageName();

        RetrofitAPIService retrofitAPIService = RetrofitClient.GetClient(this).create(RetrofitAPIService.class);
        mRetrofitAppVersion = retrofitAPIService.AppVersion(osName, packageId);
        mRetrofitAppVersion.enqueue(new Callback<JsonObject>()
        {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response)
            {
                if (mRetrofitAppVersion != null)
                {
                    // Retrofit returns a null body for a non-2xx response, so
                    // ResponseAppVersion(null) resets the content state just as a network failure
                    // does.
                    JsonObject requestResult = response.body();
                    if (requestResult != null)
                    {
                        ResponseAppVersion(response.body());
                    } else
                    {
                        ResponseAppVersion(null);
                    }
                }

                mRetrofitAppVersion = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t)
            {
                if (mRetrofitAppVersion != null)
                {
                    if (t != null)
                    {
                        ResponseAppVersion(null);
                    }
                }

                mRetrofitAppVersion = null;
            }
        });
    }

    /**
     * Returns without a request once onDestroy has nulled the overlay. Otherwise it shows the
     * overlay and asks for init info with location "Phone" and database type "v2".
     */
    public void RequestInitInfo()
    {
        if (mFullProgressLayout == null)
        {
            return;
        }

        mFullProgressLayout.setVisibility(View.VISIBLE);

        String location = "Phone";
        String dbType = "v2";

        RetrofitAPIService retrofitAPIService = RetrofitClient.GetClient(this).create(RetrofitAPIService.class);
        mRetrofitInitInfo = retrofitAPIService.InitInfo(location, dbType);
        mRetrofitInitInfo.enqueue(new Callback<JsonObject>()
        {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response)
            {
                if (mRetrofitInitInfo != null)
                {
                    JsonObject requestResult = response.body();
                    if (requestResult != null)
                    {
                        ResponseInitInfo(response.body());
                    } else
                    {
                        ResponseInitInfo(null);
                    }
                }

                mRetrofitInitInfo = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t)
            {
                if (mRetrofitInitInfo != null)
                {
                    if (t != null)
                    {
                        ResponseInitInfo(null);
                    }
                }

                mRetrofitInitInfo = null;
            }
        });
    }

    /**
     * Uses the cached push token when one is set. Otherwise it fetches the FCM token first and
     * logs in only after it arrives; if fetching fails, it goes home without logging in.
     */
    public void RequestLogin()
    {
        if (GlobalDefine.MESSAGE_TOKEN != null && GlobalDefine.MESSAGE_TOKEN != "")
        {
            RequestLogin(
                    GlobalDefine.GetLoginAccountType(),
                    GlobalDefine.GetLoginID(),
                    GlobalDefine.GetLoginPassword());
        } else
        {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>()
                    {
                        @Override
                        public void onComplete(Task<String> task)
                        {
                            if (!task.isSuccessful())
                            {
                                Log.w(TAG, "Fetching FCM registration token failed", task.getException());

                                MoveToHomeActivity();
                                return;
                            }

                            // The token is cached in GlobalDefine, so later logins skip the fetch
                            // and RequestLogin sends it as "push_token".
                            GlobalDefine.MESSAGE_TOKEN = task.getResult();

                            RequestLogin(
                                    GlobalDefine.GetLoginAccountType(),
                                    GlobalDefine.GetLoginID(),
                                    GlobalDefine.GetLoginPassword());
                        }
                    });
        }
    }

    /**
     * Builds the login form from the saved account, the device type and UUID, the model and the
     * push token, and sends it to the server; the answer goes to ResponseLogin.
     */
    public void RequestLogin(final String loginAccountType, String userID, String userPassword)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", userID);
        params.put("pw", userPassword);
        params.put("account_type", loginAccountType);
        params.put("device_type", Utils.GetDeviceType(this));
        params.put("device_uuid", KaraokeDefine.GetDeviceUUID());
        params.put("model_name", Build.MODEL);
        params.put("push_token", GlobalDefine.MESSAGE_TOKEN);

        // Only these three social account types send "nickname"; other account types log in with
        // ID and password alone.
        if (loginAccountType.equals("line") || loginAccountType.equals("facebook") || loginAccountType.equals("google"))
        {
            params.put("nickname", GlobalDefine.GetLoginNickName());
        }

        RetrofitAPIService retrofitAPIService = RetrofitClient.GetClient(this).create(RetrofitAPIService.class);
        mRetrofitLogin = retrofitAPIService.Login(params);
        mRetrofitLogin.enqueue(new Callback<JsonObject>()
        {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response)
            {
                if (mRetrofitLogin != null)
                {
                    // A null body and a network failure both reach ResponseLogin(null), which
                    // keeps the saved login instead of logging out.
                    JsonObject requestResult = response.body();
                    if (requestResult != null)
                    {
                        ResponseLogin(response.body());
                    } else
                    {
                        ResponseLogin(null);
                    }
                }

                mRetrofitLogin = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t)
            {
                if (mRetrofitLogin != null)
                {
                    if (t != null)
                    {
                        ResponseLogin(null);
                    }
                }

                mRetrofitLogin = null;
            }
        });
    }

    /**
     * Example: {"app_version_code":"12"} with no minimum stores 12 and 1, because a missing key
     * defaults to 1. A value that is not numeric throws, and the content state is reset as it is
     * when no response arrives.
     */
    public void ResponseAppVersion(JsonObject appVersionJson)
    {
        if (appVersionJson != null)
        {
            try
            {
                GlobalDefine.UpdateServerAppVersionCode(appVersionJson.has("app_version_code") ? Integer.parseInt(appVersionJson.get("app_version_code").getAsString()) : 1, appVersionJson.has("min_app_version_code") ? Integer.parseInt(appVersionJson.get("min_app_version_code").getAsString()) : 1);
            } catch (Exception e)
            {
                e.printStackTrace();
                GlobalDefine.InitializeContentStateDefine();
            }
        } else
        {
            GlobalDefine.InitializeContentStateDefine();
        }
    }

    /**
     * Each section of the init info has its own try block, so a missing or malformed section is
     * skipped without losing the others. The sections are the song DB, thumbnails, movies, the
     * banned song list and the free song list.
     */
    public void ResponseInitInfo(JsonObject initInfoJson)
    {
        ArrayList<DownloadFileData> downloadFileDataList = new ArrayList<DownloadFileData>();

        if (initInfoJson != null)
        {
            try
            {
                JsonObject dbObject = initInfoJson.getAsJsonObject("db_info");

                long regDate = dbObject.get("db_regdate").getAsLong();
                String url = "";
                String filename = "";
                // Server type 2 ignores the URL and name from the server and uses a fixed DB file
                // and registration date; only db_regdate still has to parse.
                if (GlobalDefine.GetServerType(this) == 2)
                {
                    url = GlobalDefine.GetFeatures().GetFileServerURL() + "SongDB/" + "songs_200519_160600.db";
                    filename = "songs_200519_160600.db";
                    regDate = 20221231235959L;
                } else
                {
                    url = GlobalDefine.GetFeatures().GetFileServerURL() + dbObject.get("db_url").getAsString();
                    filename = dbObject.get("db_name").getAsString();
                }

                // The DB is queued only when the server date is newer than the stored one.
                // Example: server 5 against stored 3 queues it, while 3 against 3 does not.
                if (regDate > GlobalDefine.GetSongDBLatestUpdateDate(this))
                {
                    downloadFileDataList.add(new DownloadFileData(url, GlobalDefine.GetDatabaseDirectory(this), filename, regDate));
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                JsonObject thumbnailObject = initInfoJson.getAsJsonObject("thumbnail_info");

                long regDate = thumbnailObject.get("thumbnail_regdate").getAsLong();
                String url = "";
                String filename = "";
                if (GlobalDefine.GetServerType(this) == 2)
                {
                    url = GlobalDefine.GetFeatures().GetFileServerURL() + "Thumbnail/" + "thumbnail_221231_235959.zip";
                    filename = "thumbnail_221231_235959.zip";
                    regDate = 20221231235959L;
                } else
                {
                    url = GlobalDefine.GetFeatures().GetFileServerURL() + thumbnailObject.get("thumbnail_url").getAsString();
                    filename = thumbnailObject.get("thumbnail_name").getAsString();
                }

                if (regDate > GlobalDefine.GetThumbnailLatestUpdateDate(this))
                {
                    // The thumbnail entry is queued with an empty target directory, unlike the DB,
                    // which goes to the database directory.
                    downloadFileDataList.add(new DownloadFileData(url, "", filename, regDate));
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                JsonArray objBackgroundMovieFileList = initInfoJson.getAsJsonArray("movie_info");
                Hashtable<String, String> fileHashtable = new Hashtable<String, String>();
                if (objBackgroundMovieFileList != null && objBackgroundMovieFileList.size() > 0)
                {
                    int count = objBackgroundMovieFileList.size();
                    JsonObject movieObject = null;
                    for (int i = 0; i < count; i++)
                    {
                        movieObject = objBackgroundMovieFileList.get(i).getAsJsonObject();

                        String filename = movieObject.get("movie_name").getAsString();
                        String url = GlobalDefine.GetFeatures().GetFileServerURL() + movieObject.get("movie_url").getAsString();
                        long regDate = movieObject.get("movie_regdate").getAsLong();

                        File localFile = new File(GlobalDefine.GetMovieDirectory(this) + File.separator + filename);
                        boolean isEssential = false;

                        // A movie counts as essential unless "movie_optional" is present and
                        // equals "N".
                        if (movieObject.has("movie_optional") && movieObject.get("movie_optional").getAsString().equals("N"))
                        {
                            isEssential = false;
                        } else
                        {
                            isEssential = true;
                        }

                        // Missing essential movies are added to GlobalDefine's essential movie
                        // list, not to downloadFileDataList, so they alone never trigger
                        // DownloadEssentialFile here.
                        if (localFile.exists() == false && filename != null && filename.length() > 0 && filename.endsWith("dat"))
                        {
                            if (isEssential == true)
                            {
                                GlobalDefine.AddEssentialBackgroundMovieFileList(new DownloadFileData(url, GlobalDefine.GetMovieDirectory(this), filename, regDate));
                            }
                        }

                        // Every listed name is recorded, whether or not it is essential or
                        // present, so the sweep below keeps it.
                        fileHashtable.put(filename, filename);
                    }

                    // Deletes each local ".dat" movie the server no longer lists. This runs only
                    // when movie_info is non-empty, so an empty or missing list deletes nothing.
                    File movieDirectory = new File(GlobalDefine.GetMovieDirectory(this));
                    if (movieDirectory != null && movieDirectory.exists())
                    {
                        File[] localBackgroundMovieFileList = movieDirectory.listFiles();
                        if (localBackgroundMovieFileList != null && localBackgroundMovieFileList.length > 0)
                        {
                            File localBackgroundMovieFile = null;
                            for (int i = 0; i < localBackgroundMovieFileList.length; i++)
                            {
                                localBackgroundMovieFile = localBackgroundMovieFileList[i];
                                if (localBackgroundMovieFile != null && localBackgroundMovieFile.exists() && localBackgroundMovieFile.getName().endsWith(".dat"))
                                {
                                    if (fileHashtable.get(localBackgroundMovieFile.getName()) == null)
                                    {
                                        localBackgroundMovieFile.delete();
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                // The banned and free song lists are passed to GlobalDefine as received; a missing
                // key reaches it as null.
                JsonArray banSongList = initInfoJson.getAsJsonArray("ban_song_list");
                GlobalDefine.UpdateBanSongTable(banSongList);
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                JsonArray freeSongList = initInfoJson.getAsJsonArray("free_song_list");
                GlobalDefine.UpdateFreeSongTable(freeSongList);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        {
            // Copies the bundled game database into the database directory on every startup,
            // whether or not init info arrived.
            String defaultThumbnailFilename = "karaoke_game_20200611.db";
            Utils.CopyDB(this, defaultThumbnailFilename, GlobalDefine.GetDatabaseDirectory(this) + File.separator + defaultThumbnailFilename);
        }

        // Downloads come first. Without any, startup needs both the movie files and the song DB,
        // or it closes with a toast; a failed init request lands here with an empty list.
        if (downloadFileDataList.size() > 0)
        {
            DownloadEssentialFile(downloadFileDataList);
        } else
        {
            if (GlobalDefine.HasMovieFiles(this) == false || GlobalDefine.HasSongDBFile(this) == false)
            {
                Toast.makeText(this, getString(R.string.toast_msg_not_exist_init_files), Toast.LENGTH_LONG).show();
                finish();
            } else
            {
                // The saved login data, not the current login flag, decides whether to log in
                // before going home.
                if (GlobalDefine.HasSavedLoginData(this) == true)
                {
                    RequestLogin();
                } else
                {
                    MoveToHomeActivity();
                }
            }
        }
    }

    /**
     * Updates the login state from the server result and then always calls MoveToHomeActivity. A
     * result string not handled below leaves the login state as it was.
     */
    public void ResponseLogin(JsonObject loginJson)
    {
        if (loginJson != null)
        {
            try
            {
                if (loginJson.has("result") == true)
                {
                    String result = loginJson.get("result").getAsString();
                    if (result.equals("success"))
                    {
                        JsonObject contentJson = loginJson.getAsJsonObject("content");
                        GlobalDefine.UpdateContentStateDefine(this, contentJson);
                    } else if (result.equals("id_error"))
                    {
                        // An ID or password error, or a reply with no "result", logs out and
                        // clears the saved credentials so the next startup does not retry them.
                        GlobalDefine.SetLogout(getApplicationContext());
                        GlobalDefine.ClearSavedLoginData(this);
                    } else if (result.equals("pw_error"))
                    {
                        GlobalDefine.SetLogout(getApplicationContext());
                        GlobalDefine.ClearSavedLoginData(this);
                    } else if (result.equals("device_regist_count_over_error"))
                    {
                        // Too many devices logs out but keeps the saved credentials, and flags
                        // HomeActivity to check the device list.
                        mCheckDeviceList = true;
                        GlobalDefine.SetLogout(getApplicationContext());
                    }
                } else
                {
                    GlobalDefine.SetLogout(getApplicationContext());
                    GlobalDefine.ClearSavedLoginData(this);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                GlobalDefine.SetLogout(getApplicationContext());
                GlobalDefine.ClearSavedLoginData(this);
            }
        } else
        {
            // With no response, the saved account is applied again so the user stays logged in
            // offline.
            GlobalDefine.SetLogin(this, GlobalDefine.GetSavedLoginData(this), true);
        }

        MoveToHomeActivity();
    }

    /**
     * Starts the essential download through DownloadManager and keeps the task so onDestroy can
     * stop it. The listener reports progress as a percentage and a final Result.
     */
    private void DownloadEssentialFile(ArrayList<DownloadFileData> downloadEssentialFileDataList)
    {
        if (downloadEssentialFileDataList != null && downloadEssentialFileDataList.size() > 0)
        {
            mDownloadEssentialFileTask = DownloadManager.DownloadEssentialFile(this, downloadEssentialFileDataList, new DownloadManager.OnDownloadEssentialFileListener()
            {
                @Override
                public void OnDownloadEssentialFileResult(Result result)
                {
                    if (result != null)
                    {
                        // Code -1 continues startup: a logged-in user goes through RequestLogin,
                        // anyone else goes straight home.
                        if (result.GetCode() == -1)
                        {
                            if (GlobalDefine.IsLogined() == true)
                            {
                                RequestLogin();
                            } else
                            {
                                MoveToHomeActivity();
                            }
                        } else
                        {
                            // Codes 3, 8 and 4 each show their own error toast before closing. Any
                            // other code closes without a toast and logs the code only in debug
                            // mode.
                            if (result.GetCode() == 3)
                            {
                                Toast.makeText(getApplicationContext(), getString(R.string.error_insufficient_storage), Toast.LENGTH_LONG).show();
                                finish();
                            } else if (result.GetCode() == 8)
                            {
                                Toast.makeText(getApplicationContext(), getString(R.string.error_not_read_data_for_server), Toast.LENGTH_LONG).show();
                                finish();
                            } else if (result.GetCode() == 4)
                            {
                                Toast.makeText(getApplicationContext(), getString(R.string.error_broken_default_file), Toast.LENGTH_LONG).show();
                                finish();
                            } else
                            {
                                if (GlobalDefine.IsDebugMode() == true)
                                {
                                    Log.e("user01", "result code : " + result.GetCode());
                                }

                                finish();
                            }
                        }
                    }

                    // A null result neither continues nor closes startup; only the task reference
                    // is cleared.
                    mDownloadEssentialFileTask = null;
                }

                @Override
                public void OnDownloadEssentialFileProgress(int progressValue)
                {
                    // Example: progressValue 42 shows "42%" in the spinner that RequestInitInfo
                    // left visible.
                    if (mProgressCircleView != null)
                    {
                        mProgressCircleView.SetText(progressValue + "%");
                    }
                }
            });
        }
    }

    /**
     * Copies each bundled background movie that is missing from the movie directory, then posts
     * the completion message so RequestInitInfo runs on the UI thread.
     */
    private void UpdateDefaultBuiltInBackgroundMovieFileList()
    {
        mCopyDefaultBuiltInBackgroundMovieFileListThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                {
                    File file = null;
                    // The ID and name arrays are read by the same index, so entry i of the raw
                    // resource list is copied to file name i.
                    for (int i = 0; i < GlobalDefine.DEFAULT_BUILT_IN_BACKGROUND_MOVIE_FILE_ID_LIST.length; i++)
                    {
                        file = new File(GlobalDefine.GetMovieDirectory(getApplicationContext()) + File.separator + GlobalDefine.DEFAULT_BUILT_IN_BACKGROUND_MOVIE_FILE_NAME_LIST[i]);
                        // Files that already exist are left untouched, so a later startup copies
                        // only those that are missing.
                        if (file.exists() == false)
                        {
                            Utils.CopyFromRawFileToStorage(getApplicationContext(), GlobalDefine.DEFAULT_BUILT_IN_BACKGROUND_MOVIE_FILE_ID_LIST[i], file.getAbsolutePath(), null);
                        }
                    }
                }

                mHandler.sendEmptyMessage(MSG_FINISH_COPY_DEFAULT_BUILT_IN_BACKGRUND_MOVIE_FILE_LIST);
                mCopyDefaultBuiltInBackgroundMovieFileListThread = null;
            }
        });
        mCopyDefaultBuiltInBackgroundMovieFileListThread.start();

    }
}
