/*
 * Names the device an exposure came from by manufacturer, device and model, all strings, which
 * Gson maps to keys of the same names.
 */
package com.velravel.physicaldistancing.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Source {

    @SerializedName("manufacturer")
    @Expose
    private String manufacturer;
    @SerializedName("device")
    @Expose
    private String device;
    @SerializedName("model")
    @Expose
    private String model;

    /**
     * The only constructor takes all three values, so each Source is built whole; the setters can
     * still change them afterwards.
     */
    public Source(String manufacturer, String device, String model) {
        this.manufacturer = manufacturer;
        this.device = device;
        this.model = model;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getManufacturer() {
        return manufacturer;
    }


    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }


    public String getModel() {
        return model;
    }


    public void setModel(String model) {
        this.model = model;
    }

}
