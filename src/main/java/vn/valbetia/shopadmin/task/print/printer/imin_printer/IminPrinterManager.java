package vn.valbetia.shopadmin.task.print.printer.imin_printer;

import android.content.Context;
import android.graphics.Bitmap;

import standin.BuiltInPrinter;
import vn.valbetia.shopadmin.app_interface.OnPrintListener;

/**
 * The printer built into an iMin terminal. startConnectPrinter connects at once, so
 * isPrinterEnabled can be read right after it.
 */
public class IminPrinterManager {
    private BuiltInPrinter printer;

    public IminPrinterManager(Context context) {
    }

    public void startConnectPrinter() {
        printer = BuiltInPrinter.get();
    }

    public boolean isPrinterEnabled() {
        return printer != null;
    }

    public void printBitmap(Bitmap bitmap, OnPrintListener listener) {
        try {
            printer.printBitmap(bitmap);
            listener.onPrintSuccess();
        } catch (Exception e) {
            listener.onPrintFailed();
        }
    }
}
