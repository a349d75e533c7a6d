/*
 * Describes one exposure to another beacon, identified by company id and user id, with the
 * measured distance, RSSI, transmit power, a timestamp and the Source device. Gson maps each field
 * to the JSON key of the same name, and @Expose lets every field through when Gson is set to
 * require that annotation. The only computed value is the key below.
 */
package com.velravel.physicaldistancing.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Exposure {

    @SerializedName("timestamp")
    @Expose
    private long timestamp;
    @SerializedName("otherBeaconCompanyId")
    @Expose
    private int otherBeaconCompanyId;
    @SerializedName("otherBeaconUserId")
    @Expose
    private int otherBeaconUserId;
    @SerializedName("distance")
    @Expose
    private double distance;
    @SerializedName("rssi")
    @Expose
    private int rssi;
    @SerializedName("txPower")
    @Expose
    private int txPower;
    @SerializedName("source")
    @Expose
    private Source source;

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * Joins company id and user id with a dash, so company 12 and user 345 give "12-345";
     * exposures to the same other beacon share a key whatever their time or distance.
     */
    public String getExposureKey() {
        return String.valueOf(this.otherBeaconCompanyId)
                .concat("-")
                .concat(String.valueOf(this.otherBeaconUserId));
    }

    public int getOtherBeaconCompanyId() {
        return otherBeaconCompanyId;
    }

    public void setOtherBeaconCompanyId(int otherBeaconCompanyId) {
        this.otherBeaconCompanyId = otherBeaconCompanyId;
    }

    public int getOtherBeaconUserId() {
        return otherBeaconUserId;
    }

    public void setOtherBeaconUserId(int otherBeaconUserId) {
        this.otherBeaconUserId = otherBeaconUserId;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getTxPower() {
        return txPower;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    @Override
    public String toString() {
        // Lists every field. Source does not override toString, so the source shows in Object's
        // default form, or as null when unset.
        return "Exposure{" + "timestamp=" + timestamp + ", otherBeaconCompanyId=" + otherBeaconCompanyId + ", otherBeaconUserId=" + otherBeaconUserId + ", distance=" + distance + ", rssi=" + rssi + ", txPower=" + txPower + ", source=" + source + '}';
    }
}
