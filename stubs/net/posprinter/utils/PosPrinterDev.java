// Stand-in for the Xprinter SDK's device helper (net.posprinter.utils.PosPrinterDev): the USB
// path names of the attached devices.
package net.posprinter.utils;

import android.content.Context;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class PosPrinterDev {
    /** The device names, or null when no USB device is attached. */
    public static List<String> GetUsbPathNames(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<String> names = new ArrayList<>(manager.getDeviceList().keySet());
        return names.isEmpty() ? null : names;
    }
}
