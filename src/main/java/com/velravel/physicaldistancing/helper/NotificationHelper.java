/*
 * Posts a notification that, when tapped, opens MainActivity in a fresh task with
 * "notificationDestinationPage" set to "/notification".
 */
package com.velravel.physicaldistancing.helper;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.velravel.physicaldistancing.R;
import com.velravel.physicaldistancing.activity.MainActivity;

public class NotificationHelper {

    private NotificationManager notificationManager;
    private Context context;

    public NotificationHelper(Context context, NotificationManager notificationManager) {
        this.context = context;
        this.notificationManager = notificationManager;
    }


    public void sendNotification(String title, String body, int id) {
        // The channel id is the app name string, the same id under which BeaconHelper registers
        // its channel on Android O and later.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, context.getString(R.string.app_name));
        notification.setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        Intent intent = MainActivity.newIntent(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("notificationDestinationPage", "/notification");
        stackBuilder.addNextIntent(intent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras each time; posting with an id already in use replaces that notification.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setContentIntent(pendingIntent);

        notificationManager.notify(id, notification.build());
    }
}
