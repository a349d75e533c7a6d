/*
 * Each test builds its own Harness, and tearDown ends the process after it. The tests cover
 * channel registration on start, the Bluetooth status answer, push handling with the tap that
 * reopens MainActivity, and topic subscription. Results are read from harness.call replies, the
 * messenger's sent-to-Dart list, the shadow NotificationManager and FirebaseMessaging's topics.
 */
package com.velravel.physicaldistancing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.velravel.physicaldistancing.activity.MainActivity;
import com.velravel.physicaldistancing.service.FcmService;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * The start, the bluetooth channel, push notifications and topics.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    @After
    public void tearDown() throws Exception {
        Harness.endProcess();
    }

    @Test
    public void applicationStartsActivityWithAllChannelsAndListensOnResume() throws Exception {
        Harness harness = new Harness();
        // All five channels must have a handler once the activity is up.
        for (String name : new String[]{"beacon", "bluetooth", "notification", "wristband", "network"}) {
            assertTrue(name, harness.messenger.hasHandler("com.velravel.physicaldistancing/" + name));
        }
        // A discovered wristband list reaches Dart as wristbandDetected.
        harness.app.onWristbandDiscovered(Collections.singletonList("C2:00:DD:35:00:01"));
        assertEquals("wristbandDetected", harness.messenger.getSentToDart().get(0).call.method);
        // A method the network channel does not handle is answered as notImplemented.
        assertEquals("notImplemented", harness.call("network", "unknown", null).kind);
    }

    @Test
    public void bluetoothStatusIsTrueOnlyWithAnEnabledAdapter() throws Exception {
        Harness harness = new Harness();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(true, harness.call("bluetooth", "getBluetoothStatus", null).value);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(false, harness.call("bluetooth", "getBluetoothStatus", null).value);
        // With the adapter reported as unsupported, the status is false as well.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(false, harness.call("bluetooth", "getBluetoothStatus", null).value);
    }

    private static void push(Context context, Intent message) {
        // create() and then startCommand(0, 1) deliver the message to the service, and the idle
        // runs the work it posts on the main looper.
        Robolectric.buildService(FcmService.class, message.setClass(context, FcmService.class)).create().startCommand(0, 1);
        Harness.idle();
    }

    @Test
    public void pushNotifiesDartAndOpensTheNotificationPageOnce() throws Exception {
        Harness harness = new Harness();
        push(harness.app, new Intent().putExtra("gcm.notification.title", "Exposure").putExtra("gcm.notification.body", "You were close"));
        // The data-only push is sent second, so the counts below show it adds neither a Dart call
        // nor a notification.
        push(harness.app, new Intent().putExtra("type", "data-only"));

        assertEquals(1, harness.messenger.getSentToDart().size());
        assertEquals("didReceiveNotification", harness.messenger.getSentToDart().get(0).call.method);
        NotificationManager notifications = (NotificationManager) harness.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getNotification(2);
        assertEquals("Exposure", shadowOf(notification).getContentTitle());
        assertEquals("You were close", shadowOf(notification).getContentText());

        // The saved Intent is what tapping the notification would deliver.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        harness.controller.newIntent(tapped);
        // Receiving the tap Intent finishes the running activity, and a new Harness is built on
        // the activity it started.
        assertTrue(harness.activity.isFinishing());
        Harness opened = new Harness(shadowOf(harness.activity).getNextStartedActivity());
        // The first call returns "/notification" and the second returns null, so the target is
        // handed out only once.
        assertEquals("/notification", opened.call("notification", "getNotificationNavigation", null).value);
        assertNull(opened.call("notification", "getNotificationNavigation", null).value);
        assertEquals(true, opened.call("notification", "requestPermission", null).value);
    }

    @Test
    public void topicsAreSubscribedAndUnsubscribed() throws Exception {
        Harness harness = new Harness();
        // subscribe and unsubscribe both answer true; the topic list gains "news" and is then
        // empty again.
        assertEquals(true, harness.call("notification", "subscribe", "news").value);
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("news"));
        assertEquals(true, harness.call("notification", "unsubscribe", "news").value);
        assertTrue(FirebaseMessaging.getInstance().getTopics().isEmpty());
    }
}
