package com.kbeacon.kbeaconlib.KBSensorHistoryData;

/**
 * Stand-in for the KBeacon library's proximity record (a wristband device's library, not served):
 * another band seen nearby, when (UTC seconds) and for how long (seconds).
 */
public class KBProximityRecord {

    public String mMacAddress;
    public long mNearbyUtcTime;
    public int mNearbyTime;

    public KBProximityRecord(String macAddress, long nearbyUtcTime, int nearbyTime) {
        this.mMacAddress = macAddress;
        this.mNearbyUtcTime = nearbyUtcTime;
        this.mNearbyTime = nearbyTime;
    }
}
