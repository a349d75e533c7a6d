package com.velravel.physicaldistancing.beacon.kbeacon;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the passwords of the KBeacon wristbands, by address.
 */
public class SharePreferenceMgr {

    /**
     * The password a KBeacon band leaves the factory with.
     */
    private static final String DEFAULT_PASSWORD = "0000000000000000";

    private static SharePreferenceMgr instance;

    private final SharedPreferences prefs;

    private SharePreferenceMgr(Context context) {
        prefs = context.getSharedPreferences("kbeacon_passwords", Context.MODE_PRIVATE);
    }

    public static synchronized SharePreferenceMgr shareInstance(Context context) {
        if (instance == null) {
            instance = new SharePreferenceMgr(context.getApplicationContext());
        }
        return instance;
    }

    public String getSingleBeaconPassword(String address) {
        return prefs.getString(address, DEFAULT_PASSWORD);
    }
}
