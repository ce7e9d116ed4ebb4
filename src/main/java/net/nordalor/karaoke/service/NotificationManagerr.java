/*
 * Static helpers around the system notification service. sendNotification builds a simple
 * auto-cancelling notification and posts it under a caller-given id. RemoveBadgeCount clears the
 * launcher badge through ShortcutBadger and cancels the notification posted under notificationId.
 * The Channel annotation groups the channel name strings and is kept only in source.
 */
package net.nordalor.karaoke.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NotificationManagerr {

    public static final String notificationChannelId = "nofiticationChannelId";
    /**
     * Id that RemoveBadgeCount cancels, so only a notification posted under this id is removed
     * there.
     */
    public static int notificationId = 123;

    private static final String GROUP_TED_PARK = "ez_ok_v2_android";

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    public void RemoveBadgeCount(Context context) {
        ShortcutBadger.removeCount(context);
        getManager(context).cancel(notificationId);
    }
    public static void SetBadgeCount(Context context, int badgeCount) {
    }

    public static void deleteChannel(Context context, String channelName) {
        getManager(context).deleteNotificationChannel(channelName);
    }


    public static void sendNotification(Context context, int id, String channel, String title, String message) {

        // From Android O the builder takes the channel id; on earlier versions the channel
        // argument is ignored.
        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channel)
                : new Notification.Builder(context))
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(getSmallIcon())
                .setAutoCancel(true);
        // Posting with an id already shown replaces that notification instead of adding a second
        // one.
        getManager(context).notify(id, builder.build());
    }

    private static int getSmallIcon() {
        return android.R.drawable.stat_notify_chat;
    }

    // 알림 종류
    @Retention(RetentionPolicy.SOURCE)
    public @interface Channel {
        String NOTICE = "notice";
        String MESSAGE = "message";
        String COMMENT = "comment";
    }

}
