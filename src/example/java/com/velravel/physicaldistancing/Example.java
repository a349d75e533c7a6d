/*
 * Runs one scripted session inside a single Robolectric test method: run starts the BackendStandIn
 * server, routes RxJava's computation scheduler to a TestScheduler, builds MainActivity, and then
 * works through sections in order (REST bridge, beacons, Bluetooth, push, topics, wristbands,
 * beacon off). The helpers dart, bluetooth and push each inject one event and end with report.
 * report prints only what is new, using the counters sentShown and requestsShown and the identity
 * set shown. Time moves only through idleFor on the main looper and through advance, which steps
 * the TestScheduler and the looper together. State such as the saved token, the Bluetooth setting
 * and advertising carries from one section into the next, so the sections' order matters.
 */
package com.velravel.physicaldistancing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import backend.BackendStandIn;

import com.google.gson.Gson;
import com.kbeacon.kbeaconlib.KBSensorHistoryData.KBProximityRecord;
import com.kbeacon.kbeaconlib.KBeaconSimulator;
import com.velravel.physicaldistancing.activity.MainActivity;
import com.velravel.physicaldistancing.model.RequestModel;
import com.velravel.physicaldistancing.service.FcmService;

import io.flutter.plugin.common.BinaryMessenger;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.BeaconService;
import org.altbeacon.beacon.simulator.StaticBeaconSimulator;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs the app under Robolectric, its host, and plays the hosts' part (Android, the
 * Bluetooth radio and nearby devices, the push service, the backend and the Dart side), printing
 * each channel call and its reply, each call the app makes to Dart, each notification posted and
 * each request the backend stand-in received. Run by the README's start command; not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * The transmitter advertises this UUID, and two of the three simulated beacons use it; the
     * third uses a different UUID.
     */
    private static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

    /**
     * Installed as the computation scheduler in run, so RxJava timers on it fire only when advance
     * calls advanceTimeBy.
     */
    private final TestScheduler clock = new TestScheduler();
    /**
     * Kept by identity, so a Notification object is printed once however many reports see it,
     * while a new object posted under the same id prints again.
     */
    private final Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
    private BackendStandIn backend;
    private BinaryMessenger messenger;
    private VelravelSafeApplication app;
    /**
     * Index of the next entry in the messenger's sent-to-Dart list that report has not printed
     * yet; it is reset to 0 when a new activity brings a new messenger.
     */
    private int sentShown;
    /**
     * Index of the next backend request report has not printed yet.
     */
    private int requestsShown;
    /**
     * The application flags with FLAG_DEBUGGABLE set, captured in run and written back by advance
     * after each step.
     */
    private int flags;

    /**
     * The app builds its HTTP client when it starts, and the client reads the trust store then.
     */
    @BeforeClass
    public static void trustBackend() throws Exception {
        BackendStandIn.trustAuthority();
    }

    @Test
    public void run() throws Exception {
        backend = BackendStandIn.start();
        // Every request for the computation scheduler now gets clock. It is set before the
        // activity is built, so work scheduled during setup also waits for advance.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);

        // setup() takes the activity through create, start and resume, so the Flutter engine and
        // its channels exist before the first call.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = (VelravelSafeApplication) controller.get().getApplication();
        // dart and report both use this messenger, so it has to be fetched again whenever a new
        // MainActivity is built, as is done after the notification tap.
        messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        System.out.println("== start: " + app.getClass().getSimpleName() + " and " + controller.get().getClass().getSimpleName() + " resumed");

        // Bluetooth is set on, with LE advertising supported and the BLE system feature, so the
        // transmitter and scanner can start.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        flags = app.getApplicationInfo().flags;
        // AltBeacon's service is built here, and its binder is registered for that component, so
        // the app's bind to BeaconService connects to this instance.
        BeaconService service = Robolectric.buildService(BeaconService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class),
                service.onBind(new Intent(app, BeaconService.class)));

        System.out.println("== REST bridge and session token");
        // This GET runs before any token is saved; the next requests follow saveToken, covering
        // POST with and without a body, GET, PUT and DELETE, then one more GET after clearToken.
        dart("network", "handle", request("GET", null));
        dart("network", "saveToken", "token-of-this-device");
        dart("network", "handle", request("POST", "[{\"otherBeaconUserId\":1}]"));
        dart("network", "handle", request("POST", null));
        dart("network", "handle", request("GET", null));
        dart("network", "handle", request("PUT", "[{\"otherBeaconUserId\":2}]"));
        dart("network", "handle", request("DELETE", null));
        dart("network", "clearToken", null);
        dart("network", "handle", request("GET", null));

        System.out.println("== beacon transmitter, scanner and exposure upload");
        // The token is saved again because clearToken above removed it, so HeaderInterceptor sends
        // it on this section's requests.
        dart("network", "saveToken", "token-of-this-device");
        // Two beacons carry UUID (minors 2 and 3) and one carries another UUID; BeaconTest expects
        // only the UUID's beacons in the uploaded batches.
        StaticBeaconSimulator nearby = new StaticBeaconSimulator();
        nearby.setBeacons(new ArrayList<>(Arrays.asList(beacon(UUID, "1", "2"), beacon(UUID, "1", "3"),
                beacon("11111111-2222-3333-4444-555555555555", "1", "4"))));
        BeaconManager.setBeaconSimulator(nearby);
        Map<String, String> transmitter = new HashMap<>();
        // In AltBeacon layout syntax, bytes 2-3 must read 0215, the three identifiers sit at bytes
        // 4-19, 20-21 and 22-23, and the power byte is at 24.
        transmitter.put("IBEACON_LAYOUT", "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
        transmitter.put("UUID", UUID);
        transmitter.put("MAJOR_ID", "1");
        transmitter.put("MINOR_ID", "9");
        transmitter.put("BEACON_MANUFACTURER_ID", "004c");
        // BeaconTest shows that a non-numeric power here leads to no advertisement, so this value
        // must parse as a number.
        transmitter.put("BEACON_TX_POWER", "-59");
        dart("beacon", "initTransmitter", transmitter);
        System.out.println("advertising: " + advertising(adapter));
        Map<String, String> scanner = new HashMap<>();
        scanner.put("SCAN_DURATION", "2");
        scanner.put("SCAN_PERIOD", "5");
        scanner.put("FOREGROUND_NOTIFICATION_ID", "456");
        scanner.put("ENABLE_SCHEDULED_SCAN_JOBS", "false");
        scanner.put("BACKGROUND_SCAN_PERIOD", "1100");
        dart("beacon", "initScanner", scanner);
        // 8000 ms is moved in 80 steps of 100 ms, so the scan timer and the looper never drift
        // apart by more than one step.
        advance(8000);
        // The server receives on its own thread, so this waits in real time until two requests
        // beyond those already printed have arrived, or until the retries run out.
        waitForRequests(requestsShown + 2);
        report();

        System.out.println("== Bluetooth status");
        // The status is read with the adapter enabled and then disabled; Bluetooth is switched
        // back on so later sections run with it on.
        dart("bluetooth", "getBluetoothStatus", null);
        shadowOf(adapter).setEnabled(false);
        dart("bluetooth", "getBluetoothStatus", null);
        shadowOf(adapter).setEnabled(true);

        System.out.println("== Bluetooth state");
        // STATE_OFF is sent in the foreground and again after pause; BeaconTest shows the first
        // reaches Dart as bluetoothStateChanged and the second posts notification 1 with no
        // further Dart call.
        bluetooth(BluetoothAdapter.STATE_OFF, "in the foreground");
        controller.pause();
        bluetooth(BluetoothAdapter.STATE_OFF, "in the background");
        controller.resume();
        // BeaconTest expects the advertisement count to drop to 0 after TURNING_OFF and return to
        // 1 after STATE_ON, which the two prints show.
        bluetooth(BluetoothAdapter.STATE_TURNING_OFF, "");
        System.out.println("advertising: " + advertising(adapter));
        bluetooth(BluetoothAdapter.STATE_ON, "");
        System.out.println("advertising: " + advertising(adapter));

        System.out.println("== push notifications");
        // Only this push carries notification title and body extras; ChannelsTest shows it alone
        // posts notification 2 and calls didReceiveNotification, while the data-only push does
        // neither.
        push(new Intent().putExtra("gcm.notification.title", "Exposure alert").putExtra("gcm.notification.body", "You were close to someone for 15 minutes"));
        push(new Intent().putExtra("kind", "data only"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's PendingIntent is unwrapped to the Intent a tap would launch.
        Intent tapped = shadowOf(shadowOf(notifications).getNotification(2).contentIntent).getSavedIntent();
        System.out.println("tap notification 2 while MainActivity runs: " + tapped.getComponent().getShortClassName() + " with " + tapped.getExtras());
        // Handing that Intent to the running activity makes it finish and start a new
        // MainActivity; the started Intent is caught and a fresh controller is built from it.
        controller.newIntent(tapped);
        Intent restarted = shadowOf(controller.get()).getNextStartedActivity();
        System.out.println("MainActivity finishes and starts again with " + restarted.getExtras());
        controller = Robolectric.buildActivity(MainActivity.class, restarted).setup();
        // The new activity has its own engine, whose sent-to-Dart list starts empty, so sentShown
        // goes back to 0.
        messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        sentShown = 0;
        // ChannelsTest expects "/notification" from the first call and null from the second, so
        // the navigation target is given out once.
        dart("notification", "getNotificationNavigation", null);
        dart("notification", "getNotificationNavigation", null);
        dart("notification", "requestPermission", null);

        System.out.println("== topics");
        // ChannelsTest shows the topic is added to FirebaseMessaging's topic list by subscribe and
        // removed by unsubscribe.
        dart("notification", "subscribe", "exposures");
        dart("notification", "unsubscribe", "exposures");

        System.out.println("== wristbands");
        List<KBProximityRecord> records = new ArrayList<>();
        // For example, i = 31 gives address C2:00:DD:35:10:1F, time 1765000000 + 1860 = 1765001860
        // and value 61; all 32 records go to both bands.
        for (int i = 0; i < 32; i++) {
            records.add(new KBProximityRecord(String.format("C2:00:DD:35:10:%02X", i), 1765000000L + 60 * i, 30 + i));
        }
        // The two bands share the same records and differ only in password, so the two syncs below
        // show how each password is handled.
        KBeaconSimulator.register("C2:00:DD:35:00:01", "0000000000000000", records);
        KBeaconSimulator.register("C2:00:DD:35:00:02", "a password this app does not know", records);
        dart("wristband", "startScanWristband", null);
        // The callbacks are copied first, because a callback may start or stop scans while results
        // are delivered, which changes the shadow's list.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            // The results include a repeated band address and one address outside the bands'
            // C2:00:DD:35 prefix.
            for (String address : new String[]{"C2:00:DD:35:00:01", "44:55:66:77:88:99", "C2:00:DD:35:00:02", "C2:00:DD:35:00:01"}) {
                // Callback type 1 is CALLBACK_TYPE_ALL_MATCHES; each result has RSSI -60, no scan
                // record and timestamp 0.
                callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice(address), null, -60, 0));
            }
        }
        // Five seconds of main-looper time let delayed discovery work run before its Dart calls
        // are reported.
        idleFor(5000);
        report();
        // Both syncs are started before idling, so their connections run in the same 15 seconds of
        // looper time.
        dart("wristband", "startSyncWristband", "C2:00:DD:35:00:01");
        dart("wristband", "startSyncWristband", "C2:00:DD:35:00:02");
        idleFor(15000);
        report();

        System.out.println("== beacon off");
        // BeaconTest expects zero advertisements and no notifications after turnOffBeacon, and no
        // uploads in the 6 seconds that follow.
        dart("beacon", "turnOffBeacon", null);
        System.out.println("advertising: " + advertising(adapter) + ", notifications shown: " + notifications.getActiveNotifications().length);
        advance(6000);
        report();
        backend.stop();
    }

    /**
     * Builds the JSON the network channel's handle method receives; the URL never changes, and
     * Gson leaves out a null body by default.
     */
    private static String request(String requestType, String body) {
        RequestModel request = new RequestModel();
        request.setRequestType(requestType);
        request.setUrl("https://api.service.example/me/exposures/batch");
        request.setBody(body);
        return new Gson().toJson(request);
    }

    /**
     * Every simulated beacon has RSSI -65, power -59, manufacturer 0x004c and one data field of 0.
     */
    private static Beacon beacon(String uuid, String major, String minor) {
        return new Beacon.Builder().setId1(uuid).setId2(major).setId3(minor).setRssi(-65).setTxPower(-59)
                .setManufacturer(0x004c).setDataFields(Arrays.asList(0L)).build();
    }

    /**
     * The shadow advertiser's request count; BeaconTest sees it fall to 0 when advertising stops.
     */
    private static int advertising(BluetoothAdapter adapter) {
        return shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount();
    }

    /**
     * The Dart side calls a channel method; a reply that comes back from another thread is waited for.
     */
    private void dart(String channel, String method, Object arguments) throws InterruptedException {
        // The Reply's kind stays null until a handler answers.
        BinaryMessenger.Reply reply = messenger.callFromDart("com.velravel.physicaldistancing/" + channel, method, arguments);
        // Only these channels are polled, for up to 3000 × 10 ms; on the others an answer that is
        // not given by the time of the final idle prints as "no reply".
        boolean waits = channel.equals("network") || channel.equals("notification") || channel.equals("bluetooth");
        for (int i = 0; waits && i < 3000 && reply.kind == null; i++) {
            idleFor(0);
            Thread.sleep(10);
        }
        // One more idle runs main-looper work posted by the reply before anything is printed.
        idleFor(0);
        System.out.println("dart -> " + channel + "." + method + "(" + arguments + ") => " + (reply.kind == null ? "no reply" : reply));
        report();
    }

    private void bluetooth(int state, String where) {
        System.out.println("broadcast Bluetooth state " + state + " " + where);
        // Robolectric queues the broadcast on the main looper, so the idle is what delivers it to
        // registered receivers.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idleFor(0);
        report();
    }

    private void push(Intent message) {
        System.out.println("push " + message.getExtras());
        // create() and then startCommand(0, 1) (flags 0, start id 1) hand the message to the
        // service the same way the system would.
        Robolectric.buildService(FcmService.class, message.setClass(app, FcmService.class)).create().startCommand(0, 1);
        idleFor(0);
        report();
    }

    /**
     * Moves the scan timer's clock and the main looper's together. AltBeacon's simulator check
     * masks the application's flags in place, which Robolectric shares with its package records,
     * so they are put back.
     */
    private void advance(long millis) {
        // Time is moved in whole 100 ms steps, so a value that is not a multiple rounds up:
        // advance(150) moves both clocks 200 ms.
        for (long t = 0; t < millis; t += 100) {
            clock.advanceTimeBy(100, TimeUnit.MILLISECONDS);
            idleFor(100);
            app.getApplicationInfo().flags = flags;
        }
    }

    /**
     * With 0 this runs only tasks that are already due.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void waitForRequests(int count) throws InterruptedException {
        // Gives up after about 1000 × 10 ms without failing; the report that follows shows however
        // many requests arrived.
        for (int i = 0; i < 1000 && backend.getReceived().size() < count; i++) {
            idleFor(0);
            Thread.sleep(10);
        }
        idleFor(0);
    }

    /**
     * Prints what happened since the last report: calls to Dart, notifications, backend requests.
     */
    private void report() {
        List<BinaryMessenger.Sent> sent = messenger.getSentToDart();
        // The counter moves forward as it prints, so the next report starts where this one
        // stopped.
        for (; sentShown < sent.size(); sentShown++) {
            System.out.println("app -> dart: " + sent.get(sentShown));
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : notifications.getActiveNotifications()) {
            // add returns false for a Notification object already printed, which keeps
            // notifications that stay active from printing again.
            if (shown.add(posted.getNotification())) {
                System.out.println("notification " + posted.getId() + ": " + shadowOf(posted.getNotification()).getContentTitle()
                        + " / " + shadowOf(posted.getNotification()).getContentText());
            }
        }
        List<RecordedRequest> received = backend.getReceived();
        for (; requestsShown < received.size(); requestsShown++) {
            System.out.println("backend <- " + BackendStandIn.describe(received.get(requestsShown)));
        }
    }
}
