/*
 * Receives Firebase Cloud Messaging messages and turns those that carry a notice id into a system
 * notification plus an in-app local broadcast. onMessageReceived takes the title and body from the
 * notification payload when there is one, otherwise from the data map, and passes them with the
 * notice id and title to SendNoticeNotification. That method raises the stored notice count
 * through GlobalDefine and uses it for both the notification number and the launcher badge.
 * Tapping the notification opens WebViewActivity on the notice detail page.
 */
package net.nordalor.karaoke.service.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.ui.activity.WebViewActivity;
import net.nordalor.karaoke.util.Utils;

public class KaraokeFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = "FCMMessagingService";

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "onMessageReceived()");

        Map<String, String> data = remoteMessage.getData();

        // 공지
        String notice_id = data.get(KaraokeFirebaseDefine.JSON_KEY_NOTICE_ID);
        String notice_title = data.get(KaraokeFirebaseDefine.JSON_KEY_NOTICE_TITLE);

        String title;
        String body;

        // A notification payload takes precedence over the data keys title and body; when neither
        // supplies them, both are passed on as null.
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
        } else {
            title = data.get(KaraokeFirebaseDefine.JSON_KEY_TITLE);
            body = data.get(KaraokeFirebaseDefine.JSON_KEY_BODY);
        }

        /* 공지 */
        if (notice_id != null && notice_id.length() > 0) {
            SendNoticeNotification(title, body, notice_id, notice_title);
            Intent intent = new Intent(KaraokeFirebaseDefine.INTENT_NAME_PUSH_NOTICE);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    private void SendNoticeNotification(String title, String message, String notice_id, String notice_title) {
        String channelId = getString(R.string.default_notification_channel_id);
        String channelName = getString(R.string.default_notification_channel_name);

        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("action_bar_title", notice_title);
        intent.putExtra("web_page_url", GlobalDefine.GetFeatures().GetNoticeDetailPageURL(notice_id));
        intent.putExtra("notice_id", notice_id);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is shared by every notice, so FLAG_UPDATE_CURRENT rewrites the extras of
        // any pending intent still outstanding with the newest notice. FLAG_ONE_SHOT lets it fire
        // once, and an explicit mutability flag is required from Android 12 on.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The increment comes before the read, so the number shown already counts this notice.
        GlobalDefine.IncreaseNoticeCount(getApplicationContext());
        int noticeCount = GlobalDefine.GetNoticeCount(getApplicationContext());
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The pattern alternates off and on in milliseconds: wait one second, then vibrate for one
        // second.
        long[] vibrate = new long[]{1000, 1000};

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setNumber(noticeCount)
                .setSound(defaultSoundUri)
                .setVibrate(vibrate)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setContentIntent(pendingIntent);

        builder.setChannelId(channelId);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        ShortcutBadger.applyCount(KaraokeFirebaseMessagingService.this, noticeCount);

        int importance = NotificationManager.IMPORTANCE_HIGH;

        // From Android 8 on, a notification needs an existing channel, so the channel is created
        // before notify. Older versions get a launcher badge broadcast in addition to
        // ShortcutBadger.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            Intent intentBadge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intentBadge.putExtra("badge_count_package_name", getApplicationContext().getPackageName());
            intentBadge.putExtra("badge_count_class_name", Utils.getLauncherClassName(KaraokeFirebaseMessagingService.this));
            intentBadge.putExtra("badge_count", noticeCount);
            sendBroadcast(intentBadge);
        }

        // Fixed id 0 means each new notice replaces the one already shown instead of stacking.
        notificationManager.notify(0, builder.build());
    }
}
