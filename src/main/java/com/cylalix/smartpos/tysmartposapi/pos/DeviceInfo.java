/*
 * Holds a device's vendor and model strings; both stay null until their setters run.
 */
package com.cylalix.smartpos.tysmartposapi.pos;

public class DeviceInfo {

    private String vendor;
    private String model;

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
