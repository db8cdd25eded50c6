/*
 * Static helpers that look up attached USB devices through UsbManager and ask for access to them.
 * Each method builds a broadcast PendingIntent with the app's own USB permission action and passes
 * it to requestPermission. That call only starts an asynchronous user prompt and the answer is not
 * awaited, so a device just asked for still counts as lacking permission in the return value. A
 * device matches when either its vendor id or its product id equals the one given.
 */
package vn.valbetia.shopadmin.task.print.printer.usb_printer;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Map;

public class UsbUtils {
    /**
     * Walks the matching devices, requests permission for each one that lacks it, and stops at the
     * first that already has it. It returns true only when such a device is reached. For example,
     * with two matches where the first lacks permission and the second has it, a request goes out
     * for the first and the result is true.
     */
    public static boolean requestPermission(Context context, int productID, int vendorID){
        @SuppressLint("UnspecifiedImmutableFlag")
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context.getPackageName() + ".action.USB_PERMISSION"), 0);
        boolean granted = false;
        UsbManager mUSBManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> devices = mUSBManager.getDeviceList();
        for(Map.Entry<String, UsbDevice> entry : devices.entrySet()){
            UsbDevice device = entry.getValue();
            if((device.getVendorId()==vendorID || device.getProductId()==productID)){
                if(mUSBManager.hasPermission(device)){
                    granted = true;
                    break;
                }else{
                    granted = false;
                    mUSBManager.requestPermission(device, mPendingIntent);
                }
            }
        }
        return granted;
    }

    /**
     * Requests permission for every attached device that lacks it, with no id filter. Nothing in
     * the body throws a checked exception.
     */
    public static void requireAllPermisions(Context context) throws Exception{
        @SuppressLint("UnspecifiedImmutableFlag")
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context.getPackageName() + ".action.USB_PERMISSION"), 0);
        UsbManager mUSBManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> devices = mUSBManager.getDeviceList();
        for(Map.Entry<String, UsbDevice> entry : devices.entrySet()){
            UsbDevice device = entry.getValue();
            if(!mUSBManager.hasPermission(device)){
                mUSBManager.requestPermission(device, mPendingIntent);
            }
        }
    }

    /**
     * Decides on the first matching device only. Its current permission is returned, and a request
     * is started when it has none. Later matches are never looked at, even if one of them has
     * permission.
     */
    public static boolean checkPermission(Context context, int productID, int vendorID){
        @SuppressLint("UnspecifiedImmutableFlag")
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context.getPackageName() + ".action.USB_PERMISSION"), 0);
        boolean granted = false;
        UsbManager mUSBManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> devices = mUSBManager.getDeviceList();
        for(Map.Entry<String, UsbDevice> entry : devices.entrySet()){
            UsbDevice device = entry.getValue();
            if((device.getVendorId()==vendorID || device.getProductId()==productID)){
                if(mUSBManager.hasPermission(device)){
                    granted = true;
                }else{
                    granted = false;
                    mUSBManager.requestPermission(device, mPendingIntent);
                }
                break;
            }
        }
        return granted;
    }

    /**
     * The parameter order is vendor first, then product, the reverse of the other helpers. Returns
     * null when no device matches. Permission is requested only for the returned device, when it
     * lacks it.
     */
    public static UsbDevice getUsbDefine(Context context, int vendorID, int productID){
        @SuppressLint("UnspecifiedImmutableFlag")
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context.getPackageName() + ".action.USB_PERMISSION"), 0);
        UsbManager mUSBManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = mUSBManager.getDeviceList();
        boolean matches = true;
        for(Map.Entry<String, UsbDevice> entry : deviceList.entrySet()){
            UsbDevice device = entry.getValue();
            matches = (device.getVendorId()==vendorID || device.getProductId()==productID);
            if(matches){
                if(!mUSBManager.hasPermission(device)) mUSBManager.requestPermission(device, mPendingIntent);
                return device;
            }
        }
        return null;
    }
}
