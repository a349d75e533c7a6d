package com.google.firebase.messaging;

import android.os.Bundle;

/**
 * Stand-in for Firebase Messaging's message (a push service that can't start here), made from the
 * extras a push carries: "gcm.notification.title" and "gcm.notification.body" make a notification;
 * a message without them is data only.
 */
public class RemoteMessage {

    private final Bundle data;

    public RemoteMessage(Bundle data) {
        this.data = data;
    }

    public Notification getNotification() {
        if (data.containsKey("gcm.notification.title") || data.containsKey("gcm.notification.body")) {
            return new Notification(data.getString("gcm.notification.title"), data.getString("gcm.notification.body"));
        }
        return null;
    }

    public static class Notification {

        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
