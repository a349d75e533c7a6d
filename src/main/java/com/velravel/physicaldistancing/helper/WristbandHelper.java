/*
 * Scans for Bluetooth LE devices for five seconds, reports their addresses, and syncs chosen
 * wristbands one at a time through per-address extractors. Scan results fill devicesByAddress and
 * discoveredAddresses, and a handler message ends the scan and passes the list to the listener.
 * syncWristband starts at once when idle and otherwise queues the address; each extraction's
 * finish callback starts the next queued one, and extracted data is forwarded to the listener.
 */
package com.velravel.physicaldistancing.helper;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velravel.physicaldistancing.interfaces.WristbandExtractor;
import com.velravel.physicaldistancing.interfaces.WristbandExtractorCallback;
import com.velravel.physicaldistancing.interfaces.impl.KBeaconWristbandExtractor;
import com.velravel.physicaldistancing.model.WristbandSyncResult;
import com.velravel.physicaldistancing.utils.StringsUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class WristbandHelper implements WristbandExtractorCallback {

    public interface Listener {
        void onWristbandSynced(WristbandSyncResult result);

        void onWristbandDiscovered(List<String> addresses);
    }

    private Listener listener;
    private Context context;
    private BluetoothLeScannerCompat scanner;
    private Queue<String> pendingAddresses;
    private Map<String, BluetoothDevice> devicesByAddress;
    private Map<String, WristbandExtractor> extractors;
    private List<String> discoveredAddresses;
    private String currentAddress;
    private boolean scanning = false;
    /**
     * Created without a Looper, so it uses the constructing thread's Looper; the helper must be
     * built on a thread that has one, such as the main thread.
     */
    private Handler handler = new ScanTimeoutHandler();

    public WristbandHelper(Context context, Listener listener) {

        this.listener = listener;
        this.context = context;
        this.scanner = BluetoothLeScannerCompat.getScanner();

        this.devicesByAddress = new LinkedHashMap<>();
        this.extractors = new LinkedHashMap<>();

        this.discoveredAddresses = new ArrayList<>();
        this.pendingAddresses = new LinkedList<>();
    }

    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.d("Scan Result", "error");
        }

        @Override
        public void onScanResult(int callbackType, ScanResult scanResult) {
            // Only the first result per address in a scan is kept. Addresses containing "DD:35"
            // get a KBeaconWristbandExtractor, which replaces any earlier one for that address;
            // other devices are listed but have no extractor.
            String address = scanResult.getDevice().getAddress();
            if (!devicesByAddress.containsKey(address)) {
                devicesByAddress.put(address, scanResult.getDevice());
                discoveredAddresses.add(scanResult.getDevice().getAddress());

                if (address.contains("DD:35")) {
                    extractors.put(address, new KBeaconWristbandExtractor(context, WristbandHelper.this));
                }
            }
        }
    };


    @Override
    public void onWristbandDataExtracted(WristbandSyncResult result) {
        listener.onWristbandSynced(result);
    }

    @Override
    public void onWristbandExtractionFinished() {
        // If the queue head passes the emptiness check, the next address is taken and synced;
        // otherwise currentAddress is cleared, so the next syncWristband starts straight away.
        if (!StringsUtils.isEmpty(pendingAddresses.peek())) {
            String nextAddress = pendingAddresses.poll();
            currentAddress = nextAddress;
            extractors.get(nextAddress).syncWristband(nextAddress, devicesByAddress.get(nextAddress));
        } else {
            currentAddress = null;
        }
    }

    public void startScanWristband() {
        if (!scanning) {
            // Clearing both collections restarts discovery, so a device is reported again in this
            // scan; extractors are kept.
            devicesByAddress.clear();
            discoveredAddresses.clear();
            scanner.startScan(scanCallback);
            scanning = true;

            // scan timeout message; one left by a scan stopped early would end this one too soon
            handler.removeMessages(304);
            handler.sendEmptyMessageDelayed(304, 5000);
        }
    }

    public void stopScanWristband() {
        if (scanning) {
            scanner.stopScan(scanCallback);
            scanning = false;
        }
    }

    /**
     * currentAddress marks a sync in progress: calling this for A and then B syncs A and queues B
     * until A's extractor reports that it has finished.
     */
    public void syncWristband(String toAddress) {
        if (StringsUtils.isEmpty(currentAddress)) {
            currentAddress = toAddress;
            extractors.get(toAddress).syncWristband(toAddress, devicesByAddress.get(toAddress));
        } else {
            pendingAddresses.offer(toAddress);
        }
    }

    private class ScanTimeoutHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 304) {
                stopScanWristband();

                // The list passed is the live collection, which the next startScanWristband
                // clears.
                listener.onWristbandDiscovered(discoveredAddresses);
            }
        }
    }
}
