/*
 * Opens a cash drawer through the printer type named in an OpenCashPackage and reports the outcome
 * to an OnPrintListener. openCash picks one of three paths by type: Sunmi (5), iMin (8) or a
 * generic USB printer (9). Any other type reports that no printer is connected. The context is
 * used only to reach the USB device.
 */
package vn.valbetia.shopadmin.task.open_cash;

import android.content.Context;

import com.imin.library.IminSDKManager;

import vn.valbetia.shopadmin.app_interface.OnPrintListener;
import vn.valbetia.shopadmin.data.OpenCashPackage;
import vn.valbetia.shopadmin.task.print.printer.sunmi_printer.SunmiPrinterManager;
import vn.valbetia.shopadmin.task.print.printer.usb_printer.GeneralUsbPrinter;
import vn.valbetia.shopadmin.task.print.printer.usb_printer.UsbUtils;

public class OpenCashManager {
    Context mContext;
    OpenCashPackage cashPackage;
    OnPrintListener listener;

    public OpenCashManager(Context mContext, OpenCashPackage cashPackage, OnPrintListener listener) {
        this.mContext = mContext;
        this.cashPackage = cashPackage;
        this.listener = listener;
    }

    public void openCash(){
        int typePrinter = cashPackage.getTypePrinter();

        if(typePrinter == 5){
            openCashBySunmiPrinter();
        }else if(typePrinter == 8){
            openCashDrawerImin();
        }else if (typePrinter == 9){
            openCashDrawerAndroidUsb();
        }else{
            if (listener != null) listener.onNoConnectPrinter();
        }
    }

    /**
     * The listener is called here without a null check, so it must be set for type 8.
     */
    private void openCashDrawerImin(){
        try {
            // Any exception from the SDK call is reported as a failure rather than thrown to the
            // caller.
            IminSDKManager.opencashBox();
            listener.onPrintSuccess();
        } catch (Exception e) {
            listener.onPrintFailed();
        }
    }

    private void openCashBySunmiPrinter() {
        SunmiPrinterManager.openCashDrawer(listener);
    }

    /**
     * The product and vendor ids come from the cash package. They are used both for the permission
     * check and to build the GeneralUsbPrinter, which gets the listener. Without permission,
     * failure is reported at once and no printer object is created.
     */
    private void openCashDrawerAndroidUsb() {
        boolean hasPermission = UsbUtils.checkPermission(mContext,
                cashPackage.getProductId(),
                cashPackage.getVendorId());

        if(hasPermission){
            GeneralUsbPrinter usbPrinter = new GeneralUsbPrinter
                    (mContext, cashPackage.getProductId(), cashPackage.getVendorId(), listener);

            usbPrinter.openCashDrawer();
        }else{
            listener.onPrintFailed();
        }

    }

}
