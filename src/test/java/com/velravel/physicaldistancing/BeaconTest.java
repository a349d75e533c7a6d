/*
 * Each test gets a new Harness; setUp starts the server, routes RxJava's computation scheduler to
 * clock, enables Bluetooth and LE advertising, binds AltBeacon's BeaconService and installs nearby
 * as the beacon simulator, and tearDown stops the server and ends the process. Tests swap nearby's
 * beacon list between advance calls to choose what each scan window sees. They then read the
 * uploaded exposure arrays back through batches.
 */
package com.velravel.physicaldistancing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import backend.BackendStandIn;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.BeaconService;
import org.altbeacon.beacon.simulator.StaticBeaconSimulator;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The beacon channel and Bluetooth state, with AltBeacon's own service, its simulator as the
 * nearby beacons and the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

    private static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    /**
     * Used for a beacon the scanner must leave out of the uploads.
     */
    private static final String OTHER_UUID = "11111111-2222-3333-4444-555555555555";

    private final TestScheduler clock = new TestScheduler();
    /**
     * One simulator per test, whose list the tests replace mid-scan with setBeacons.
     */
    private final StaticBeaconSimulator nearby = new StaticBeaconSimulator();
    private BackendStandIn backend;
    private Harness harness;
    private BluetoothAdapter adapter;
    /**
     * Application flags with FLAG_DEBUGGABLE set, which advance writes back after each step.
     */
    private int flags;

    @BeforeClass
    public static void trustBackend() throws Exception {
        BackendStandIn.trustAuthority();
    }

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        // Set before the Harness is built, so scan timers created during startup run on clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        harness = new Harness();
        Context app = harness.app;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        flags = app.getApplicationInfo().flags;
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        BeaconService service = Robolectric.buildService(BeaconService.class).create().get();
        // Registers the built service's binder, so the app's bind to BeaconService connects to
        // this instance.
        shadowOf(harness.app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class),
                service.onBind(new Intent(app, BeaconService.class)));
        BeaconManager.setBeaconSimulator(nearby);
        // A token is saved before scanning, so the upload requests carry it.
        harness.call("network", "saveToken", "beacon-token");
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
        Harness.endProcess();
    }

    /**
     * Only the power varies, so a test can pass a non-numeric one.
     */
    private static Map<String, String> transmitterConfig(String txPower) {
        Map<String, String> config = new HashMap<>();
        config.put("IBEACON_LAYOUT", "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
        config.put("UUID", UUID);
        config.put("MAJOR_ID", "7");
        config.put("MINOR_ID", "8");
        config.put("BEACON_MANUFACTURER_ID", "004c");
        config.put("BEACON_TX_POWER", txPower);
        return config;
    }

    private void startScanning() {
        harness.send("beacon", "initTransmitter", transmitterConfig("-59"));
        Map<String, String> config = new HashMap<>();
        // The scan settings, like the transmitter's, are passed as strings.
        config.put("SCAN_DURATION", "3");
        config.put("SCAN_PERIOD", "5");
        config.put("FOREGROUND_NOTIFICATION_ID", "456");
        config.put("ENABLE_SCHEDULED_SCAN_JOBS", "false");
        config.put("BACKGROUND_SCAN_PERIOD", "1100");
        harness.send("beacon", "initScanner", config);
    }

    /**
     * RSSI is a parameter, so a test can check which sighting's value an upload reports.
     */
    private static Beacon beacon(String uuid, String major, String minor, int rssi) {
        return new Beacon.Builder().setId1(uuid).setId2(major).setId3(minor).setRssi(rssi).setTxPower(-59)
                .setManufacturer(0x004c).setDataFields(Arrays.asList(0L)).build();
    }

    /**
     * Moves both clocks, the scan timer's and the main looper's, a tenth of a second at a time.
     * AltBeacon's simulator check masks the application's flags in place (&=); a device keeps
     * that copy apart from its package records, Robolectric shares it, so the flags are put back.
     */
    private void advance(long millis) {
        // For example, advance(3500) runs 35 steps; a value that is not a multiple of 100 rounds
        // up to the next step.
        for (long t = 0; t < millis; t += 100) {
            clock.advanceTimeBy(100, TimeUnit.MILLISECONDS);
            Harness.idleFor(100);
            harness.app.getApplicationInfo().flags = flags;
        }
    }

    /**
     * The exposure batches the backend received, once the given number has arrived.
     */
    private List<JsonArray> batches(int expected) throws InterruptedException {
        List<JsonArray> batches = new ArrayList<>();
        // Polls up to 500 times with 10 ms sleeps, rebuilding the list from every received request
        // each time, and stops once it holds at least expected arrays.
        for (int i = 0; i < 500 && batches.size() < expected; i++) {
            Harness.idle();
            Thread.sleep(10);
            batches.clear();
            for (RecordedRequest request : backend.getReceived()) {
                // Only POSTs to the batch path count, so other requests are skipped.
                if ("/me/exposures/batch".equals(request.getPath()) && "POST".equals(request.getMethod())) {
                    // The body is cloned so reading it leaves the recorded buffer intact for later
                    // calls to read again.
                    batches.add(new JsonParser().parse(request.getBody().clone().readUtf8()).getAsJsonArray());
                }
            }
        }
        return batches;
    }

    private int advertising() {
        return shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount();
    }

    @Test
    public void transmitterAdvertisesOnlyAWellFormedBeacon() {
        // "loud" is not a number, so no advertisement starts; the well-formed config then starts
        // exactly one.
        harness.send("beacon", "initTransmitter", transmitterConfig("loud"));
        assertEquals(0, advertising());

        harness.send("beacon", "initTransmitter", transmitterConfig("-59"));
        assertEquals(1, advertising());
    }

    @Test
    public void scannerPostsEachWindowsFirstSightingOfEachBeaconWithTheUuid() throws Exception {
        // Trace: in the first 3500 ms, minor 2 is seen at -50 and then at -90, and minor 3 at -60.
        // The other UUID's beacon is dropped, so the first batch holds minors 2 and 3, with minor
        // 2 at -50 (its first sighting). Once only minor 3 remains, the second batch holds it
        // alone.
        nearby.setBeacons(new ArrayList<>(Arrays.asList(beacon(UUID, "1", "2", -50), beacon(UUID, "1", "3", -60),
                beacon(OTHER_UUID, "1", "4", -70))));
        startScanning();
        advance(1200);
        nearby.setBeacons(new ArrayList<>(Arrays.asList(beacon(UUID, "1", "2", -90), beacon(UUID, "1", "3", -60))));
        advance(2300);
        // The first batch is awaited before the list changes, so the next set falls into the
        // following window.
        batches(1);
        nearby.setBeacons(new ArrayList<>(Arrays.asList(beacon(UUID, "1", "3", -60))));
        advance(5000);

        List<JsonArray> batches = batches(2);
        assertEquals(2, batches.size());
        JsonArray first = batches.get(0);
        assertEquals(2, first.size());
        JsonObject exposure = first.get(0).getAsJsonObject();
        // The major (1) is uploaded as otherBeaconCompanyId and the minor as otherBeaconUserId.
        assertEquals(1, exposure.get("otherBeaconCompanyId").getAsInt());
        assertEquals(2, exposure.get("otherBeaconUserId").getAsInt());
        assertEquals(-50, exposure.get("rssi").getAsInt());
        assertEquals(3, first.get(1).getAsJsonObject().get("otherBeaconUserId").getAsInt());
        assertEquals(1, batches.get(1).size());
        assertEquals(3, batches.get(1).get(0).getAsJsonObject().get("otherBeaconUserId").getAsInt());
        // The state-change receiver is still registered while scanning runs.
        assertTrue(receiverRegistered());
    }

    private void broadcastBluetooth(int state) {
        harness.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        Harness.idle();
    }

    private boolean receiverRegistered() {
        // True when any registered receiver's filter has ACTION_STATE_CHANGED.
        return shadowOf(harness.app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Test
    public void bluetoothStateStopsAndRestartsBeaconWorkAndReportsOff() throws Exception {
        nearby.setBeacons(new ArrayList<>(Arrays.asList(beacon(UUID, "1", "2", -50))));
        startScanning();
        advance(100);
        // TURNING_OFF stops advertising; the test then expects no uploads over 6 seconds.
        broadcastBluetooth(BluetoothAdapter.STATE_TURNING_OFF);
        assertEquals(0, advertising());
        advance(6000);
        assertEquals(0, batches(0).size());

        // STATE_ON starts one advertisement again, and 3500 ms later one batch has been uploaded.
        broadcastBluetooth(BluetoothAdapter.STATE_ON);
        assertEquals(1, advertising());
        advance(3500);
        assertEquals(1, batches(1).size());

        broadcastBluetooth(BluetoothAdapter.STATE_OFF);
        // In the foreground, STATE_OFF goes to Dart as the first call sent.
        assertEquals("bluetoothStateChanged", harness.messenger.getSentToDart().get(0).call.method);
        harness.controller.pause();
        // After pause, the same state posts notification 1 instead, and the Dart call count stays
        // at 1.
        broadcastBluetooth(BluetoothAdapter.STATE_OFF);
        NotificationManager notifications = (NotificationManager) harness.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Bluetooth is off", shadowOf(shadowOf(notifications).getNotification(1)).getContentTitle());
        assertEquals(1, harness.messenger.getSentToDart().size());
    }

    @Test
    public void turnOffBeaconStopsAllBeaconWorkAndNotifications() throws Exception {
        nearby.setBeacons(new ArrayList<>(Arrays.asList(beacon(UUID, "1", "2", -50))));
        startScanning();
        advance(100);
        // Posts notification 2 directly, so the test can check that turnOffBeacon clears it.
        harness.app.onNotificationReceived("Title", "Body", 2);
        assertTrue(receiverRegistered());

        // turnOffBeacon stops advertising, unregisters the state receiver and leaves no
        // notifications.
        harness.send("beacon", "turnOffBeacon", null);
        assertEquals(0, advertising());
        assertFalse(receiverRegistered());
        NotificationManager notifications = (NotificationManager) harness.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
        advance(6000);
        assertEquals(0, batches(0).size());
    }
}
