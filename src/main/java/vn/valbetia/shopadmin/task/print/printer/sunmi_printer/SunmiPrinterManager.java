package vn.valbetia.shopadmin.task.print.printer.sunmi_printer;

import android.graphics.Bitmap;

import standin.BuiltInPrinter;
import vn.valbetia.shopadmin.app_interface.OnPrintListener;

/**
 * Prints on, and opens the drawer of, the printer built into a Sunmi terminal. Without one it
 * reports that no printer is connected.
 */
public class SunmiPrinterManager {

    public static void printImage(Bitmap bitmap, OnPrintListener listener) {
        BuiltInPrinter printer = BuiltInPrinter.get();
        if (printer == null) {
            listener.onNoConnectPrinter();
            return;
        }
        try {
            printer.printBitmap(bitmap);
            listener.onPrintSuccess();
        } catch (Exception e) {
            listener.onPrintFailed();
        }
    }

    public static void openCashDrawer(OnPrintListener listener) {
        BuiltInPrinter printer = BuiltInPrinter.get();
        if (printer == null) {
            listener.onNoConnectPrinter();
            return;
        }
        printer.openDrawer();
        listener.onPrintSuccess();
    }
}
