/*
 * Connects the Flutter-facing activity to the beacon, wristband, network and notification helpers,
 * all built once in onCreate. Activities reach the helpers only through the pass-through methods
 * here. Helper callbacks come back through the Listener that the current activity sets. A
 * Bluetooth state receiver, registered and unregistered on request, pauses and resumes beacon work
 * as the radio goes down and comes back. It reports the radio being off either to the visible
 * screen or as a system notification.
 */
package com.velravel.physicaldistancing;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.velravel.physicaldistancing.helper.BeaconHelper;
import com.velravel.physicaldistancing.helper.NetworkHelper;
import com.velravel.physicaldistancing.helper.NotificationHelper;
import com.velravel.physicaldistancing.helper.WristbandHelper;
import com.velravel.physicaldistancing.model.Exposure;
import com.velravel.physicaldistancing.model.WristbandSyncResult;

import io.flutter.app.FlutterApplication;
import io.flutter.embedding.engine.FlutterEngine;

import java.util.List;
import java.util.Map;

public class VelravelSafeApplication extends FlutterApplication implements BeaconHelper.Listener, WristbandHelper.Listener {

    private NotificationHelper notificationHelper;

    private NetworkHelper networkHelper;

    private BeaconHelper beaconHelper;

    private WristbandHelper wristbandHelper;

    /**
     * The activity sets this on each resume and no code here resets it. It may be null until then,
     * and it may point at a paused activity, which isInBackground reveals.
     */
    private Listener listener;

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing EXTRA_STATE falls back to ERROR, which matches no case below, so that
                // broadcast is ignored, as is STATE_TURNING_ON.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        if (listener != null) {
                            // In the background the user is told through a system notification
                            // with id 1. In the foreground the activity is told instead, so the
                            // screen can react.
                            if (listener.isInBackground()) {
                                notificationHelper.sendNotification(getString(R.string.notification_bluetooth_required_title), getString(R.string.notification_bluetooth_required), 1);
                            } else {
                                listener.onBluetoothTurnedOff();
                            }
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        // Beacon work stops while the radio goes down and restarts once it is back
                        // on, but only after the beacon helper reports itself initialized.
                        if (beaconHelper.isBeaconInitialized()) {
                            disableTransmittingAndMonitoring();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        if (beaconHelper.isBeaconInitialized()) {
                            enableTransmittingAndMonitoring();
                        }
                        break;
                }
            }
        }
    };

    public void disableTransmittingAndMonitoring() {
        beaconHelper.disableTransmittingAndMonitoring();
    }

    public void enableTransmittingAndMonitoring() {
        beaconHelper.enableTransmittingAndMonitoring();
    }

    public void initBeaconScanner(Map<String, String> params) {
        beaconHelper.initBeaconScanner(params);
    }

    public void initBeaconTransmitter(Map<String, String> params) {
        beaconHelper.initBeaconTransmitter(params);
    }

    public void initMethodChannel(FlutterEngine engine) {
        networkHelper.initMethodChannel(engine);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notificationHelper = new NotificationHelper(getApplicationContext(), (NotificationManager) getSystemService(NOTIFICATION_SERVICE));

        networkHelper = new NetworkHelper(this);

        beaconHelper = new BeaconHelper(this, this);

        wristbandHelper = new WristbandHelper(this, this);
    }

    /**
     * The listener, if set, is told first. The system notification with the given id is then
     * posted whether or not the app is visible.
     */
    public void onNotificationReceived(String title, String body, int notificationId) {
        if (listener != null) {
            listener.onNotificationReceived();
        }

        notificationHelper.sendNotification(title, body, notificationId);
    }

    @Override
    public void onWristbandDiscovered(List<String> addresses) {
        listener.onWristbandDiscovered(addresses);
    }

    @Override
    public void onWristbandSynced(WristbandSyncResult result) {
        listener.onWristbandSynced(result);
    }

    public void registerReceiver() {
        try {
            final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // The two-argument overload resolves to Context.registerReceiver, not this method, and
            // any failure is only logged.
            registerReceiver(bluetoothStateReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void startScanWristband() {
        wristbandHelper.startScanWristband();
    }

    public void stopScanWristband() {
        wristbandHelper.stopScanWristband();
    }

    @Override
    public void submitBatchExposure(List<Exposure> exposures) {
        networkHelper.submitBatchExposure(exposures);
    }

    public void syncWristband(String address) {
        wristbandHelper.syncWristband(address);
    }

    public void unregisterReceiver() {
        try {
            // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is
            // not registered, for example when the beacon is turned off before initScanner ran;
            // that is caught and logged.
            unregisterReceiver(bluetoothStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface Listener {

        boolean isInBackground();

        void onBluetoothTurnedOff();

        void onNotificationReceived();

        void onWristbandDiscovered(List<String> addresses);

        void onWristbandSynced(WristbandSyncResult result);
    }
}
