/*
 * Receives Firebase Cloud Messaging messages and passes the title and body of any notification
 * payload to the application object. Messages without a notification payload are ignored.
 */
package com.velravel.physicaldistancing.service;

import com.velravel.physicaldistancing.VelravelSafeApplication;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FcmService extends FirebaseMessagingService {

    /**
     * Looked up on the first message and reused for later ones.
     */
    private VelravelSafeApplication application;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // The cast throws ClassCastException if the application class is not
        // VelravelSafeApplication.
        if (application == null) {

            application = (VelravelSafeApplication) getApplicationContext();
        }

        if (remoteMessage.getNotification() != null && application != null) {

            application.onNotificationReceived(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), 2);
        }
    }
}
