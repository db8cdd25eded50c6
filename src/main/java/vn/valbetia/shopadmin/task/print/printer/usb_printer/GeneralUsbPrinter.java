/*
 * Sends raw bytes to a USB printer found by vendor or product id: either a bitmap turned into
 * print data, or the drawer-open command. Each public call first asks UsbUtils.checkPermission.
 * Then findUsbConnected stores a device, its printer interface and a bulk OUT endpoint in shared
 * fields. The connection is opened and the interface claimed, sndByte writes the data, and ending
 * closes the connection. Each path through a public call reports to the OnPrintListener once. The
 * two constructors differ only in storing a bitmap, and without one print reports failure.
 */
package vn.valbetia.shopadmin.task.print.printer.usb_printer;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import vn.valbetia.shopadmin.app_interface.OnPrintListener;
import vn.valbetia.shopadmin.task.print.tool.BitmapToByte;

public class GeneralUsbPrinter {
    /**
     * With both ids zero, findUsbConnected returns at once and leaves mDevice as it was.
     */
    private int product_id = 0;
    private int vendor_id = 0;
    private UsbManager 		mUsbManager = null;

    /**
     * mDevice, mInterface and mEndpoint are written only by findUsbConnected and never reset, so
     * they keep values from an earlier call when a later search finds nothing.
     */
    private UsbDevice 		mDevice;
    private UsbInterface 	mInterface;
    /**
     * Set by openDevice in print or openCashDrawer and set back to null by ending.
     */
    private UsbDeviceConnection mConnection;
    private UsbEndpoint 	mEndpoint;

    private Context         mContext;
    private Bitmap			mBitmap;
    private PendingIntent	mPending;
    OnPrintListener listener;
    @SuppressLint("UnspecifiedImmutableFlag")
    public GeneralUsbPrinter(Context context, int productID, int vendorID, OnPrintListener listener){
        // The action string is the same one UsbUtils builds for its permission requests.
        String ACTION_USB_PERMISSION = context.getPackageName() + ".action.USB_PERMISSION";
        mContext = context;
        this.listener = listener;
        product_id = productID;
        vendor_id = vendorID;
        mUsbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);

        mPending = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    public GeneralUsbPrinter(Context context, Bitmap bitmap, int productID, int vendorID, OnPrintListener listener){
        String ACTION_USB_PERMISSION = context.getPackageName() + ".action.USB_PERMISSION";
        mContext = context;
        mBitmap = bitmap;
        this.listener = listener;
        product_id = productID;
        vendor_id = vendorID;
        mUsbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
        mPending = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
    }
    public void openCashDrawer(){
        // checkPermission looks only at the first device matching either id. When that device
        // lacks permission it also starts an asynchronous request, so this call fails and a later
        // call can succeed once the user grants access.
        if(!UsbUtils.checkPermission(mContext, product_id, vendor_id)){
            listener.onPrintFailed();
            return;
        }
        findUsbConnected();
        if(mDevice !=null){
            // Asked again because mDevice can be a different device from the one checkPermission
            // looked at: that check stops at the first match, while the search keeps the last
            // match with a printer interface.
            if(mUsbManager.hasPermission(mDevice)){
                try{
                    mConnection = mUsbManager.openDevice(mDevice);
                    // openDevice returns null when the device cannot be opened, so claimInterface
                    // then throws and the catch reports failure. The true argument forces any
                    // kernel driver off the interface.
                    mConnection.claimInterface(mInterface, true);
                } catch(Exception ex){
                    listener.onPrintFailed();
                    return;
                }
                boolean result = sndByte(BitmapToByte.FULL_COMMAND_OPEN_DRAWER);
                // The connection is closed before the listener runs, so every call reopens the
                // device.
                ending();
                if(!result) listener.onPrintFailed();
                else listener.onPrintSuccess();
            }else{
                listener.onPrintFailed();
            }
        }else{
            listener.onPrintFailed();
        }
    }
    public void print(){
        // Unlike openCashDrawer, every way of not reaching the device here reports
        // onNoConnectPrinter, and onPrintFailed is left for a failed send.
        if(!UsbUtils.checkPermission(mContext, product_id, vendor_id)){
            listener.onNoConnectPrinter();
            return;
        }
        findUsbConnected();
        if(mDevice !=null){
            if(mUsbManager.hasPermission(mDevice)){
                try{
                    mConnection = mUsbManager.openDevice(mDevice);
                    mConnection.claimInterface(mInterface, true);
                } catch(Exception ex){
                    listener.onNoConnectPrinter();
                    return;
                }
                boolean result = false;
                BitmapToByte bitmapToByte = new BitmapToByte();
                // A missing bitmap or a null list counts as failure. Otherwise every chunk is still
                // sent after one fails, and any failed chunk makes the whole print fail.
                ArrayList<byte[]> chunks = mBitmap == null ? null : bitmapToByte.initBitmapForUSB(mBitmap, mBitmap.getWidth(), 1000);
                if(chunks!=null){
                    result = true;
                    for(int i=0;i<chunks.size();i++){
                        boolean sent = sndByte(chunks.get(i));
                        if(!sent) result = false;
                    }
                }
                ending();
                if(!result) listener.onPrintFailed();
                else listener.onPrintSuccess();
            }else{
                listener.onNoConnectPrinter();
            }
        }else{
            listener.onNoConnectPrinter();
        }
    }

    /**
     * A device qualifies when it already has permission and either its vendor id or its product id
     * matches. For example, a matching vendor with a different product still qualifies. Within
     * that device, the first interface of the printer class with subclass 1 and protocol 2 is
     * taken.
     */
    private void findUsbConnected(){
        UsbManager manager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
        if(product_id==0 && vendor_id==0) return;

        boolean isDeviceFound = false;
        HashMap<String, UsbDevice> devices = manager.getDeviceList();
        // the last matching device with a printer interface is used
        for(Map.Entry<String, UsbDevice> entry : devices.entrySet()){
            UsbDevice device = entry.getValue();

            if(mUsbManager.hasPermission(device) &&
                    (device.getVendorId()== vendor_id || device.getProductId()== product_id)){
                int interCount = device.getInterfaceCount();
                boolean found = false;
                for(int i=0;i<interCount;i++){
                    UsbInterface inter = device.getInterface(i);
                    if(inter.getInterfaceClass()==UsbConstants.USB_CLASS_PRINTER &&
                            inter.getInterfaceSubclass()==1 &&
                            inter.getInterfaceProtocol()==2){
                        found = true;
                        mInterface = inter;
                        break;
                    }
                }
                if(found){
                    mDevice = device;
                    isDeviceFound = true;
                }
            }
        }

        // The loop has no break, so the last bulk OUT endpoint of the interface wins. With none,
        // mEndpoint keeps its previous value.
        if(isDeviceFound){
            for(int i=0;i<mInterface.getEndpointCount();i++){
                UsbEndpoint endpoint = mInterface.getEndpoint(i);
                if(endpoint.getType()==UsbConstants.USB_ENDPOINT_XFER_BULK){
                    if(endpoint.getDirection()==UsbConstants.USB_DIR_OUT){
                        mEndpoint = endpoint;
                    }
                }
            }
        }
    }

    /**
     * Sends data in chunks of at most 16384 bytes with timeout 0, which waits without limit. For
     * example, 40000 bytes go as 16384, 16384 and 7232. start advances by the count bulkTransfer
     * returns, so a short write resends the rest. A failed transfer (a negative count) or any
     * exception returns false.
     */
    private boolean sndByte(byte[] data){
        int start=0;
        try{
            int length = 16384;
            while(start<data.length){
                if((data.length-start)<=length) length = data.length-start;
                byte[] chunk = copyOfRange(data, start, start+length);
                int status = mConnection.bulkTransfer(mEndpoint, chunk, chunk.length, 0);
                if(status<0) return false;
                start += status;
            }
        } catch(Exception ex){
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Does nothing when no connection is open.
     */
    private void ending(){
        if(mConnection!=null){
            mConnection.close();
            mConnection = null;
        }
    }

    /**
     * Copies original[from, to) into a new array. to is not checked against the length, so a to
     * past the end fails with ArrayIndexOutOfBoundsException from the loop itself; sndByte never
     * passes one.
     */
    private byte[] copyOfRange(byte []original, int from, int to) throws ArrayIndexOutOfBoundsException, IllegalArgumentException, NullPointerException {
        if (original == null) {
            throw new NullPointerException();
        }
        if (from < 0 || from > original.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        if (from > to) {
            throw new IllegalArgumentException();
        }
        byte[] result = new byte[to - from];
        for (int i = from; i < to; i++) {
            result[i - from] = original[i];
        }
        return result;
    }
}
