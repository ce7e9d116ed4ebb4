// Stand-in for Firebase Cloud Messaging: a push message with its data and optional notification.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> mData;
    private final Notification mNotification;

    private RemoteMessage(Map<String, String> data, Notification notification) {
        mData = data;
        mNotification = notification;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {
        private final String mTitle, mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }

    public static class Builder {
        private final Map<String, String> mData = new HashMap<>();
        private Notification mNotification;

        /**
         * Drops the recipient; the real builder keeps it for getTo().
         */
        public Builder(String to) {
        }

        public Builder addData(String key, String value) {
            mData.put(key, value);
            return this;
        }

        /**
         * Not in the real builder, where notifications come only from the server.
         */
        public Builder setNotification(String title, String body) {
            mNotification = new Notification(title, body);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(mData, mNotification);
        }
    }
}
