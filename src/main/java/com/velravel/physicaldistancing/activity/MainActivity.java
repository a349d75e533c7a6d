/*
 * Hosts the Flutter UI and bridges four method channels (beacon, bluetooth, notification and
 * wristband) to the shared application object and the platform. Dart calls arrive through the
 * handlers set in configureFlutterEngine and are forwarded to the application. The activity
 * registers itself as the application's listener on each resume and pushes helper events back to
 * Dart over the same channels. The inBackground flag, set on pause and cleared on resume, decides
 * whether a Bluetooth-off event reaches the screen or becomes a notification. A tapped
 * notification's destination page is read from the launching intent and handed to Dart once.
 */
package com.velravel.physicaldistancing.activity;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.velravel.physicaldistancing.VelravelSafeApplication;
import com.velravel.physicaldistancing.model.WristbandSyncResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.List;
import java.util.Map;

public class MainActivity extends FlutterActivity implements VelravelSafeApplication.Listener {

    private VelravelSafeApplication application;

    private MethodChannel beaconChannel;

    private MethodChannel bluetoothChannel;

    private boolean inBackground;

    private String notificationDestinationPage;

    private MethodChannel notificationChannel;

    private MethodChannel wristbandChannel;

    private Gson gson;

    public static Intent newIntent(Context context) {
        return withNewEngine().build(context);
    }

    public static Intent newIntent(Context context, String initialRoute) {
        return withNewEngine().initialRoute(initialRoute).build(context);
    }

    /**
     * Uses the subclass below so the built intent launches MainActivity, with a fresh engine,
     * rather than the base FlutterActivity.
     */
    public static IntentBuilder withNewEngine() {
        return new IntentBuilder(MainActivity.class);
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);

        ((VelravelSafeApplication) getApplicationContext()).initMethodChannel(flutterEngine);

        // Each channel name must match the one used on the Dart side. Calls to a method a handler
        // does not know get notImplemented.
        beaconChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.velravel.physicaldistancing/beacon");
        bluetoothChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.velravel.physicaldistancing/bluetooth");
        notificationChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.velravel.physicaldistancing/notification");
        wristbandChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.velravel.physicaldistancing/wristband");

        beaconChannel.setMethodCallHandler((methodCall, result) -> {
            switch (methodCall.method) {
                case "initScanner":
                    Map scannerParams = methodCall.arguments();
                    application.initBeaconScanner(scannerParams);
                    // Initializing the scanner also starts listening for Bluetooth state changes,
                    // so beacon work follows the radio from then on; turnOffBeacon undoes both.
                    application.registerReceiver();
                    result.success(null);
                    break;
                case "initTransmitter":
                    Map transmitterParams = methodCall.arguments();
                    application.initBeaconTransmitter(transmitterParams);
                    result.success(null);
                    break;
                case "turnOffBeacon":
                    turnOffBeacon();
                    result.success(null);
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        });

        bluetoothChannel.setMethodCallHandler((methodCall, result) -> {
            switch (methodCall.method) {
                case "getBluetoothStatus":
                    replyBluetoothStatus(result);
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        });

        notificationChannel.setMethodCallHandler((methodCall, result) -> {
            switch (methodCall.method) {
                case "requestPermission":
                    // No runtime check is made; Dart is always told permission is granted.
                    result.success(true);
                    break;
                case "subscribe":
                    subscribeTopic(methodCall.arguments(), result);
                    break;
                case "unsubscribe":
                    unsubscribeTopic(methodCall.arguments(), result);
                    break;
                case "getNotificationNavigation":
                    // The destination is handed out once and then cleared, so later calls get null
                    // until a new launch intent carries one.
                    result.success(notificationDestinationPage);
                    notificationDestinationPage = null;
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        });

        wristbandChannel.setMethodCallHandler((methodCall, result) -> {
            switch (methodCall.method) {
                case "startScanWristband":
                    application.startScanWristband();
                    result.success(null);
                    break;
                case "startSyncWristband":
                    // The argument is expected to be the wristband address as a single string.
                    String address = methodCall.arguments();
                    application.syncWristband(address);
                    result.success(null);
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        });
    }

    @Override
    public boolean isInBackground() {
        return inBackground;
    }

    @Override
    public void onBluetoothTurnedOff() {
        bluetoothChannel.invokeMethod("bluetoothStateChanged", null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = ((VelravelSafeApplication) getApplicationContext());

        notificationDestinationPage = getIntent().getStringExtra("notificationDestinationPage");

        gson = new Gson();
    }

    @Override
    public void onDestroy() {
        // Scanning is stopped before the activity goes away, since the application object outlives
        // it.
        application.stopScanWristband();

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        // Restart the activity using the new intent. The restarted activity reads its extras, such
        // as a tapped notification's destination page, from that intent.
        finish();
        startActivity(intent);
    }

    @Override
    public void onNotificationReceived() {
        // invokeMethod must run on the Android main thread, so the call is posted there in case
        // the caller is on another thread.
        runOnUiThread(() -> notificationChannel.invokeMethod("didReceiveNotification", null));
    }

    @Override
    public void onPause() {
        super.onPause();

        inBackground = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-registering on every resume makes the most recently resumed activity the one that
        // receives callbacks.
        application.setListener(this);

        inBackground = false;
    }

    @Override
    public void onWristbandDiscovered(List<String> addresses) {
        wristbandChannel.invokeMethod("wristbandDetected", addresses);
    }

    @Override
    public void onWristbandSynced(WristbandSyncResult result) {
        // The result reaches Dart as a JSON string that Gson builds from the object's fields, not
        // as a map.
        String jsonString = gson.toJson(result);

        wristbandChannel.invokeMethod("wristbandSyncResultDetected", jsonString);
    }

    /**
     * Stops beacon work and Bluetooth state listening, then clears every notification this app has
     * posted, including the Bluetooth-off one.
     */
    private void turnOffBeacon() {
        application.disableTransmittingAndMonitoring();
        application.unregisterReceiver();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    private void subscribeTopic(String topic, MethodChannel.Result result) {
        // Replies true once the task completes, whether it succeeded or failed, so Dart cannot
        // tell the two apart.
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnCompleteListener(task -> result.success(true));
    }

    private void unsubscribeTopic(String topic, MethodChannel.Result result) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                .addOnCompleteListener(task -> result.success(true));
    }

    /**
     * Replies false when the device has no Bluetooth adapter or it is disabled, and true only when
     * it is enabled.
     */
    private void replyBluetoothStatus(MethodChannel.Result result) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // Device does not support Bluetooth
            result.success(false);
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            result.success(false);
            return;
        }

        result.success(true);
    }

    /**
     * Exists to reach NewEngineIntentBuilder's protected constructor so that the target class can
     * be MainActivity.
     */
    public static class IntentBuilder extends NewEngineIntentBuilder {

        protected IntentBuilder(@NonNull Class<? extends FlutterActivity> activityClass) {
            super(activityClass);
        }
    }
}
