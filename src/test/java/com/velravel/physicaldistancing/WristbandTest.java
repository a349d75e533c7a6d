/*
 * Drives the wristband channel with Robolectric's Bluetooth LE scanner standing in for the radio
 * and KBeaconSimulator standing in for the bands. Scans are started over the channel, and the test
 * feeds results to every registered callback. Sync requests are then queued over the channel, and
 * the looper clock is advanced so that time-based steps run. Results reach Dart as
 * wristbandDetected and wristbandSyncResultDetected calls, which the tests read back from the
 * messenger in the order they were sent.
 */
package com.velravel.physicaldistancing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.google.gson.Gson;
import com.kbeacon.kbeaconlib.KBSensorHistoryData.KBProximityRecord;
import com.kbeacon.kbeaconlib.KBeaconSimulator;
import com.velravel.physicaldistancing.model.WristbandSyncResult;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The wristband channel, with Robolectric's scanner as the radio and the KBeacon
 * stand-in's simulated bands.
 */
@RunWith(RobolectricTestRunner.class)
public class WristbandTest {

    /**
     * BAND and LOCKED_BAND differ only in the last byte. PHONE is never registered with the
     * simulator, so it only ever shows up in scans.
     */
    private static final String BAND = "C2:00:DD:35:00:01";
    private static final String LOCKED_BAND = "C2:00:DD:35:00:02";
    private static final String SILENT_BAND = "C2:00:DD:35:00:03";
    private static final String PHONE = "11:22:33:44:55:66";

    private Harness harness;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        harness = new Harness();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter must report itself enabled before a scan can start.
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() throws Exception {
        Harness.endProcess();
    }

    /**
     * The callbacks are copied before results are fed in, so a callback that stops or restarts the
     * scan during onScanResult cannot disturb the loop. Each address is sent to every callback.
     * The clock then moves 5000 ms, the scan length the tests expect before wristbandDetected is
     * sent.
     */
    private void scan(String... addresses) {
        harness.send("wristband", "startScanWristband", null);
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            for (String address : addresses) {
                callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice(address), null, -60, 0));
            }
        }
        Harness.idleFor(5000);
    }

    /**
     * Record i gets address suffix i in two hex digits, timestamp 1700000000 + i and duration i;
     * for example i = 44 gives C2:00:DD:35:10:2C, 1700000044 and 44. The two-digit format only
     * stays unique up to i = 255.
     */
    private static List<KBProximityRecord> records(int count) {
        List<KBProximityRecord> records = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            records.add(new KBProximityRecord(String.format("C2:00:DD:35:10:%02X", i), 1700000000L + i, i));
        }
        return records;
    }

    /**
     * The sync results sent to Dart, in order.
     */
    private List<WristbandSyncResult> syncResults() {
        List<WristbandSyncResult> results = new ArrayList<>();
        for (BinaryMessenger.Sent sent : harness.messenger.getSentToDart()) {
            if (sent.call.method.equals("wristbandSyncResultDetected")) {
                results.add(new Gson().fromJson((String) sent.call.arguments, WristbandSyncResult.class));
            }
        }
        return results;
    }

    @Test
    public void scanReportsEachAddressOnceAfterFiveSeconds() {
        // BAND is fed twice but is expected once, in order of first sighting, in a single call.
        scan(BAND, PHONE, BAND);

        assertEquals(1, harness.messenger.getSentToDart().size());
        BinaryMessenger.Sent sent = harness.messenger.getSentToDart().get(0);
        assertEquals("wristbandDetected", sent.call.method);
        assertEquals(Arrays.asList(BAND, PHONE), sent.call.arguments);
    }

    @Test
    public void scanRestartedSoonAfterTheActivityStoppedOneRunsFiveSeconds() {
        harness.send("wristband", "startScanWristband", null);
        Harness.idleFor(3000);
        // The first scan is only 3 s old when its activity is torn down. The new harness must
        // still wait the full 5 s: nothing has arrived at 4 s, and the report arrives at 5 s.
        harness.controller.pause().stop().destroy();
        harness = new Harness();

        harness.send("wristband", "startScanWristband", null);
        Harness.idleFor(4000);
        assertTrue(harness.messenger.getSentToDart().isEmpty());
        Harness.idleFor(1000);
        assertEquals("wristbandDetected", harness.messenger.getSentToDart().get(0).call.method);
    }

    @Test
    public void syncsReadEveryPageAndRunOneAtATimeInOrder() {
        // Going by the test name, "0000000000000000" is the password the app sends; LOCKED_BAND
        // has another one, and its sync ends with feedback code 1.
        KBeaconSimulator.register(BAND, "0000000000000000", records(45));
        KBeaconSimulator.register(LOCKED_BAND, "another password", records(3));
        scan(BAND, LOCKED_BAND);

        harness.send("wristband", "startSyncWristband", BAND);
        // Both syncs are queued at once. Their results come back in request order, one after the
        // other.
        harness.send("wristband", "startSyncWristband", LOCKED_BAND);
        Harness.idleFor(15000);

        List<WristbandSyncResult> results = syncResults();
        assertEquals(2, results.size());
        assertEquals(BAND, results.get(0).getAddressNumber());
        assertEquals(7, results.get(0).getFeedbackCode());
        assertEquals(45, results.get(0).getExposedWristbands().size());
        // Record 44 is the last of 45, so this checks that records past any first page were read
        // as well.
        assertEquals("C2:00:DD:35:10:2C", results.get(0).getExposedWristbands().get(44).getDetectedMacAddress());
        assertEquals(1700000044L, results.get(0).getExposedWristbands().get(44).getTimestamp());
        assertEquals(44, results.get(0).getExposedWristbands().get(44).getDuration());
        assertEquals(LOCKED_BAND, results.get(1).getAddressNumber());
        assertEquals(1, results.get(1).getFeedbackCode());
    }

    @Test
    public void syncReportsEmptyBandsMissingBandsAndLostDevices() {
        // BAND has no records and still ends with code 7 and an empty list. LOCKED_BAND is not
        // registered in this test, and its sync ends with code 2.
        KBeaconSimulator.register(BAND, "0000000000000000", Collections.emptyList());
        scan(BAND, LOCKED_BAND);

        harness.send("wristband", "startSyncWristband", BAND);
        Harness.idleFor(1000);
        harness.send("wristband", "startSyncWristband", LOCKED_BAND);
        Harness.idleFor(21000);
        // A new scan that sees only PHONE makes BAND a lost device, and its sync ends with code 3.
        // The result has already arrived when send's idle returns, without moving the clock.
        scan(PHONE);
        harness.send("wristband", "startSyncWristband", BAND);

        List<WristbandSyncResult> results = syncResults();
        assertEquals(3, results.size());
        assertEquals(7, results.get(0).getFeedbackCode());
        assertEquals(0, results.get(0).getExposedWristbands().size());
        assertEquals(2, results.get(1).getFeedbackCode());
        assertEquals(3, results.get(2).getFeedbackCode());
    }

    @Test
    public void syncTimesOutOnlyOnAPageThatGetsNoAnswerAndThenDisconnects() {
        // SILENT_BAND never answers a page and ends with code 5. BAND's 6300 records take many
        // answered pages within the 40 s, yet it still ends with code 7 and every record, so the
        // timeout applies only to a page that gets no answer.
        KBeaconSimulator.registerSilent(SILENT_BAND, "0000000000000000");
        KBeaconSimulator.register(BAND, "0000000000000000", records(6300));
        scan(SILENT_BAND, BAND);

        harness.send("wristband", "startSyncWristband", SILENT_BAND);
        harness.send("wristband", "startSyncWristband", BAND);
        Harness.idleFor(40000);

        List<WristbandSyncResult> results = syncResults();
        assertEquals(2, results.size());
        assertEquals(SILENT_BAND, results.get(0).getAddressNumber());
        assertEquals(5, results.get(0).getFeedbackCode());
        assertEquals(7, results.get(1).getFeedbackCode());
        assertEquals(6300, results.get(1).getExposedWristbands().size());
    }
}
