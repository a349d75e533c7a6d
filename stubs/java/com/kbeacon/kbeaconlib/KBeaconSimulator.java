package com.kbeacon.kbeaconlib;

import com.kbeacon.kbeaconlib.KBSensorHistoryData.KBProximityRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the KBeacon stand-in: the simulated wristbands in radio range, each with its address,
 * password and the proximity records it holds. The example or a test registers them.
 */
public final class KBeaconSimulator {

    static final Map<String, Band> BANDS = new HashMap<>();

    private KBeaconSimulator() {
    }

    public static void register(String mac, String password, List<KBProximityRecord> records) {
        BANDS.put(mac, new Band(password, new ArrayList<>(records)));
    }

    /**
     * Puts in range a band that connects but never answers a read.
     */
    public static void registerSilent(String mac, String password) {
        BANDS.put(mac, new Band(password, null));
    }

    public static void reset() {
        BANDS.clear();
    }

    static final class Band {
        final String password;
        /**
         * Null for a band that never answers a read.
         */
        final List<KBProximityRecord> records;

        Band(String password, List<KBProximityRecord> records) {
            this.password = password;
            this.records = records;
        }
    }
}
