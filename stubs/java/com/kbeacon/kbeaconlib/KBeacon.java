package com.kbeacon.kbeaconlib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kbeacon.kbeaconlib.KBSensorHistoryData.KBProximityRecord;

import java.util.List;

/**
 * Stand-in for the KBeacon library's beacon (a wristband device's library, not served). It
 * connects to the simulated band of its address (KBeaconSimulator), answering later on the main
 * looper as radio callbacks do: state 3 connected; state 0 disconnected, with reason 6 on a wrong
 * password, 1 when no band answers within the timeout, and 0 on disconnect().
 */
public class KBeacon {

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTED = 3;
    private static final long RADIO_DELAY_MS = 50;

    private final String mac;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothDevice device;
    private ConnStateDelegate delegate;
    private KBeaconSimulator.Band band;

    public KBeacon(String mac, Context context) {
        this.mac = mac;
    }

    /**
     * The second argument is the library's beacon manager, which the project does not use.
     */
    public void attach2Device(BluetoothDevice device, Object beaconMgr) {
        this.device = device;
    }

    public boolean connectEnhanced(String password, int timeout, KBConnPara connPara, ConnStateDelegate delegate) {
        if (device == null || this.delegate != null) {
            return false;
        }
        this.delegate = delegate;
        KBeaconSimulator.Band found = KBeaconSimulator.BANDS.get(mac);
        if (found == null) {
            handler.postDelayed(() -> disconnected(1), timeout);
        } else if (!found.password.equals(password)) {
            handler.postDelayed(() -> disconnected(6), RADIO_DELAY_MS);
        } else {
            handler.postDelayed(() -> {
                band = found;
                delegate.onConnStateChange(this, STATE_CONNECTED, 0);
            }, RADIO_DELAY_MS);
        }
        return true;
    }

    public void disconnect() {
        if (band != null) {
            handler.postDelayed(() -> disconnected(0), RADIO_DELAY_MS);
        }
    }

    public String getMac() {
        return mac;
    }

    /**
     * For the stand-in's reader: the connected band's records, or null when none is connected.
     */
    public List<KBProximityRecord> connectedRecords() {
        return band == null ? null : band.records;
    }

    /**
     * For the stand-in's reader: delivers a callback later on the main looper, unless the connected
     * band never answers.
     */
    public void postRadioCallback(Runnable callback) {
        if (band == null || band.records != null) {
            handler.postDelayed(callback, RADIO_DELAY_MS);
        }
    }

    private void disconnected(int reason) {
        ConnStateDelegate current = delegate;
        band = null;
        delegate = null;
        // A second disconnect() before the first one's event is reported once.
        if (current != null) {
            current.onConnStateChange(this, STATE_DISCONNECTED, reason);
        }
    }

    public interface ConnStateDelegate {
        void onConnStateChange(KBeacon beacon, int state, int reason);
    }
}
