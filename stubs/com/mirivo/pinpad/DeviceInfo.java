/*
 * Stand-in for the pinpad vendor SDK's com.mirivo.pinpad.DeviceInfo: the identification a pinpad
 * reports.
 */
package com.mirivo.pinpad;

public class DeviceInfo {
    private final String serialNumber;

    DeviceInfo(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getDeviceSerialNumber() {
        return serialNumber;
    }
}
