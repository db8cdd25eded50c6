package com.cylalix.smartpos.tysmartposapi.pos;

public class DeviceInfo {

    private String vendor;
    private String model;

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
