package com.cylalix.smartpos.tysmartposapi.pos.deviceupdate;

import android.content.Context;

import com.cylalix.smartpos.service.SmartPosService;
import com.cylalix.smartpos.tysmartposapi.pos.deviceapi.DeviceApi;

/**
 * Upgrade of the security chip: hands the firmware image and its key file to the device, which
 * restarts the chip (TYSmartPosApi then sees onSecurityChipStarted).
 */
public class TYUpdate {

    public static boolean isSecurityChipStart = false;

    private final HardwareUpgradeListener listener;
    private final Context context;

    public TYUpdate(HardwareUpgradeListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public void init(byte[] file, byte[] keyFile) {
        isSecurityChipStart = false;
        new DeviceApi(SmartPosService.get()).upgradeFirmware(file, keyFile);
    }
}
