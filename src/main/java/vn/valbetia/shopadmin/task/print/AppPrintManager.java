/*
 * Static entry points that wrap a KotlinOnPrintListener in the OnPrintListener the Java print code
 * expects. startPrint hands a bitmap and print package to PrintBitmapTask, whose constructor
 * starts printing at once. openCashDrawer builds an OpenCashManager and calls openCash. Each
 * wrapper forwards its three callbacks one to one.
 */
package vn.valbetia.shopadmin.task.print;

import android.content.Context;
import android.graphics.Bitmap;

import vn.valbetia.shopadmin.app_interface.KotlinOnPrintListener;
import vn.valbetia.shopadmin.app_interface.OnPrintListener;
import vn.valbetia.shopadmin.data.OpenCashPackage;
import vn.valbetia.shopadmin.data.PrintNativePackage;
import vn.valbetia.shopadmin.task.open_cash.OpenCashManager;

public class AppPrintManager {

    public static void startPrint(Bitmap bitmap, PrintNativePackage printPackage, Context context,
                                  KotlinOnPrintListener ktListener) {

        // The task object is not kept, because constructing it is what starts the print.
        new PrintBitmapTask(bitmap, printPackage, context, new OnPrintListener() {
            @Override
            public void onPrintSuccess() {
                ktListener.onPrintSuccess();
            }

            @Override
            public void onPrintFailed() {
                ktListener.onPrintFailed();
            }

            @Override
            public void onNoConnectPrinter() {
                ktListener.onNoConnectPrinter();
            }
        });
    }

    public static void openCashDrawer(OpenCashPackage cashPackage,Context context,
                                      KotlinOnPrintListener ktListener){
        // ktListener must be non-null, since every wrapper method calls it directly.
        OpenCashManager manager = new OpenCashManager(context, cashPackage, new OnPrintListener() {
            @Override
            public void onPrintSuccess() {
                ktListener.onPrintSuccess();
            }

            @Override
            public void onPrintFailed() {
                ktListener.onPrintFailed();
            }

            @Override
            public void onNoConnectPrinter() {
                ktListener.onNoConnectPrinter();
            }
        });

        manager.openCash();
    }
}
