package com.velravel.physicaldistancing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.kbeacon.kbeaconlib.KBeaconSimulator;
import com.velravel.physicaldistancing.activity.MainActivity;
import com.velravel.physicaldistancing.api.storage.SessionSharedPreferences;
import com.velravel.physicaldistancing.beacon.kbeacon.SharePreferenceMgr;

import io.flutter.plugin.common.BinaryMessenger;
import io.reactivex.plugins.RxJavaPlugins;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;

import org.altbeacon.beacon.BeaconManager;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the hosts for a test: Android starts MainActivity, and the Dart side calls its channels.
 */
final class Harness {

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final VelravelSafeApplication app;
    final BinaryMessenger messenger;

    Harness() {
        this(null);
    }

    Harness(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        app = (VelravelSafeApplication) activity.getApplication();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /**
     * Calls a channel method and runs the main looper until the reply arrives (network replies
     * come back from an IO thread).
     */
    BinaryMessenger.Reply call(String channel, String method, Object arguments) throws InterruptedException {
        BinaryMessenger.Reply reply = messenger.callFromDart("com.velravel.physicaldistancing/" + channel, method, arguments);
        for (int i = 0; i < 6000 && reply.kind == null; i++) {
            idle();
            Thread.sleep(10);
        }
        assertNotNull(method + " got no reply", reply.kind);
        return reply;
    }

    /**
     * Calls a channel method that replies success at once, and runs what it posted.
     */
    void send(String channel, String method, Object arguments) {
        BinaryMessenger.Reply reply = messenger.callFromDart("com.velravel.physicaldistancing/" + channel, method, arguments);
        assertEquals(method + " got no reply", "success", reply.kind);
        idle();
    }

    /**
     * Ends the process: the app's singletons go with it, as they would on a device.
     */
    static void endProcess() throws ReflectiveOperationException {
        for (Class<?> type : new Class<?>[]{SessionSharedPreferences.class, SharePreferenceMgr.class, BeaconManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        RxJavaPlugins.reset();
        KBeaconSimulator.reset();
    }

    /**
     * Runs what is due on the main looper, moving its clock by the given milliseconds.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
