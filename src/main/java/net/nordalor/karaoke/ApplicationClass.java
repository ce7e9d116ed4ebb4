/*
 * Sets up process-wide state once, when the app process starts. It keeps the application context
 * in a static field and initializes global features. In development server mode it turns on
 * Facebook SDK debug logging. On Android 8.0 and later it registers the notification channel.
 * Last, it starts loading the audio converter library.
 */
package net.nordalor.karaoke;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import net.nordalor.karaoke.util.androidaudioconverter.AndroidAudioConverter;
import net.nordalor.karaoke.util.androidaudioconverter.callback.ILoadCallback;

public class ApplicationClass extends Application
{
    /**
     * Static so code without its own Context can reach the application context; it stays null
     * until onCreate has run.
     */
    public static Context mApplicationContext;

    public static final String notificationChannelId = "nofiticationChannelId";

    @Override
    public void onCreate()
    {
        super.onCreate();

        mApplicationContext = getApplicationContext();
        GlobalDefine.InitializeFeatures(getApplicationContext());

        // 개발 서버 모드
        if(GlobalDefine.GetCurrentServerMode() == GlobalDefine.SERVER_TYPE_DEVELOPMENT)
        {
            // Facebook 설정
            FacebookSdk.setIsDebugEnabled(true);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        }

        // NotificationChannel exists only from API 26, and older versions post notifications
        // without a channel, so this block is skipped there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // Notifications must be posted with this same notificationChannelId to land in this
            // channel.
            NotificationChannel mChannel = new NotificationChannel(notificationChannelId,"Notice", NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setShowBadge(true);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // Audio Converter Library 초기화
        AndroidAudioConverter.load(this, new ILoadCallback() {
            @Override
            public void onSuccess() {
            }
            @Override
            public void onFailure(Exception error) {
            }
        });
    }
}
