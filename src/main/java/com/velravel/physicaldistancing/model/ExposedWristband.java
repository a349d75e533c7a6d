/*
 * Holds one proximity record read from a wristband: the MAC of the band it detected, a timestamp
 * and a duration. The extractor fills these from the band's nearby UTC time and nearby time.
 */
package com.velravel.physicaldistancing.model;

public class ExposedWristband {
    private String detectedMacAddress;
    private long timestamp;
    private int duration;

    public String getDetectedMacAddress() {
        return detectedMacAddress;
    }

    public int getDuration() {
        return duration;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setDetectedMacAddress(String detectedMacAddress) {
        this.detectedMacAddress = detectedMacAddress;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
