/*
 * Sends one print job to the printer named by a PrintNativePackage, choosing a driver by printer
 * id and reporting the result to an OnPrintListener. The constructor stores its inputs and calls
 * print right away, so creating the object starts the job. Printer settings arrive as a JSON
 * string that Gson parses into PrintModelDb, and the advanced settings are parsed into
 * PrinterConfig. Epson can print either the bitmap or, when there is no bitmap and the config asks
 * for text, the text data formatted by FormatPrintText.
 */
package vn.valbetia.shopadmin.task.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.gson.Gson;

import vn.valbetia.shopadmin.app_interface.OnPrintListener;
import vn.valbetia.shopadmin.data.CommonFunction;
import vn.valbetia.shopadmin.data.DataPrintModel;
import vn.valbetia.shopadmin.data.PrintModelDb;
import vn.valbetia.shopadmin.data.PrintNativePackage;
import vn.valbetia.shopadmin.data.PrinterConfig;
import vn.valbetia.shopadmin.task.print.print_text.FormatPrintText;
import vn.valbetia.shopadmin.task.print.printer.epson_printer.EpsonPrinter;
import vn.valbetia.shopadmin.task.print.printer.imin_printer.IminPrinterManager;
import vn.valbetia.shopadmin.task.print.printer.sunmi_printer.SunmiPrinterManager;
import vn.valbetia.shopadmin.task.print.printer.usb_printer.GeneralUsbPrinter;
import vn.valbetia.shopadmin.task.print.printer.usb_printer.UsbUtils;
import vn.valbetia.shopadmin.task.print.printer.xprinter.XprinterManager;

public class PrintBitmapTask {
    Bitmap bitmap;
    OnPrintListener listener;
    Context mContext;
    /**
     * Carries the printer id, the settings JSON and the text data that print and the per-printer
     * methods read.
     */
    PrintNativePackage printPackage;

     /**
      * The fields are assigned before print is called, because print reads all of them; calling it
      * earlier would leave them null.
      */
     PrintBitmapTask(Bitmap bitmap, PrintNativePackage printPackage,
                           Context mContext, OnPrintListener listener) {
        this.bitmap = bitmap;
        this.listener = listener;
        this.mContext = mContext;
        this.printPackage = printPackage;
        print();
    }


    public void print(){
        // A job needs either a bitmap or non-empty text data. With neither, failure is reported
        // before any printer is chosen. A null bitmap with text data still passes, and in this
        // class only the Epson path reads that text.
        if(bitmap == null
                && TextUtils.isEmpty(printPackage.getDataPrint())){
            listener.onPrintFailed();
            return;
        }

        // An id not listed here reports that no printer is connected.
        switch (printPackage.getIdPrinter()){
            case 6:
                printEpson(bitmap, printPackage.getSetting());
                break;
            case 9:
                printUsbPrinter(bitmap, printPackage.getSetting());
                break;
            case 5:
                printSunmi(bitmap);
                break;
            case 8:
                printIminPrinter(bitmap);
                break;
            case 11:
                printXprinterLan(bitmap, printPackage.getSetting());
                break;
            case 10:
                printXprinterUsb(bitmap, printPackage.getSetting());
                break;
            default:
                listener.onNoConnectPrinter();
                break;
        }

    }

   /**
    * Binds the Xprinter service, then connects to the IP address from the parsed settings, then
    * prints the bitmap once connected. Each step runs in the callback of the step before, so the
    * order is fixed. Empty settings, or a parse that yields null, fail at once.
    */
   private void printXprinterLan(Bitmap bitmap, String setting){
       if(TextUtils.isEmpty(setting)){
           listener.onPrintFailed();
           return;
       }
       PrintModelDb printModelDb = convertJsonToPrintModelDb(setting);
       if(printModelDb != null){

           XprinterManager xprinter = new XprinterManager(mContext, listener);
           xprinter.startPrintService(new XprinterManager.OnBindServicePrintStickerListener() {
               @Override
               public void onBindSuccess() {
                   xprinter.connectLanPrinter(printModelDb.getIpAddress());
               }

               @Override
               public void onConnectSuccess() {
                   // This path passes true, where the USB path passes false.
                   xprinter.printBitmap(bitmap,true);
               }

               @Override
               public void onConnectFailure() {
                    PrintBitmapTask.this.listener.onPrintFailed();
               }
           });

       }else{
           listener.onPrintFailed();
       }
   }

    /**
     * Uses the same bind, connect and print chain as the LAN path, but connects over USB. The
     * parsed settings are only required to be non-null; nothing from them feeds the connection.
     */
    private void printXprinterUsb(Bitmap bitmap, String setting){
        if(TextUtils.isEmpty(setting)){
            listener.onPrintFailed();
            return;
        }
        PrintModelDb printModelDb = convertJsonToPrintModelDb(setting);
        if(printModelDb != null){

            XprinterManager xprinter = new XprinterManager(mContext, listener);
            xprinter.startPrintService(new XprinterManager.OnBindServicePrintStickerListener() {
                @Override
                public void onBindSuccess() {
                    // The two fixed numbers are passed as they are; the ids stored in printModelDb
                    // are not used here.
                    xprinter.connectUsbPrinter(8214,8137);
                }

                @Override
                public void onConnectSuccess() {
                    xprinter.printBitmap(bitmap,false);
                }

                @Override
                public void onConnectFailure() {
                    PrintBitmapTask.this.listener.onPrintFailed();
                }
            });

        }else{
            listener.onPrintFailed();
        }
    }

    /**
     * Empty settings fail at once. The advanced settings are then parsed into a PrinterConfig,
     * which is never null because convertJsonToConfig falls back to a default. With no bitmap and
     * config type 1, the text data is parsed and printed by FormatPrintText; every other case
     * sends the bitmap to EpsonPrinter at the IP address from the settings.
     */
    private void printEpson(Bitmap bitmap, String setting){
        if(TextUtils.isEmpty(setting)){
            listener.onPrintFailed();
            return;
        }

        PrintModelDb printModelDb = convertJsonToPrintModelDb(setting);
        PrinterConfig printerConfig = convertJsonToConfig(printModelDb == null ? null : printModelDb.getAdvancedSettings());

        // For example, a null bitmap with type 1 takes the text path. A bitmap with type 1 still
        // prints as an image. A null bitmap with type 0 reaches EpsonPrinter with that null
        // bitmap.
        if(bitmap == null && printerConfig.getTypePrint() == 1){
            DataPrintModel dataPrint = CommonFunction.INSTANCE
                    .convertJsonToDataPrintModel(printPackage.getDataPrint());
            if(dataPrint == null){
                listener.onPrintFailed();
                return;
            }
            // isPrintText checks the config type again, so here it only adds the rule that the
            // data's own type must be 0, 1 or 2; a data type of 3 fails.
            if(isPrintText(printerConfig, dataPrint.getTypePrint())){
                FormatPrintText formatPrintText = new FormatPrintText(mContext);
                formatPrintText.startPrintEpson(dataPrint,printModelDb,printerConfig,listener);
            }else{
                listener.onPrintFailed();
            }
        }else{
            if(printModelDb != null){
                EpsonPrinter printer = new EpsonPrinter(mContext,bitmap,
                        printModelDb.getIpAddress(), listener);
                printer.startPrintImage();
            }else{
                listener.onPrintFailed();
            }
        }

    }

    /**
     * Reads the product and vendor ids from the parsed settings, both for the permission check and
     * to build the GeneralUsbPrinter. Empty settings, a null parse or missing permission each
     * report failure without creating a printer.
     */
    private void printUsbPrinter(Bitmap bitmap, String setting){

        if(TextUtils.isEmpty(setting)){
            listener.onPrintFailed();
            return;
        }

        PrintModelDb printModelDb = convertJsonToPrintModelDb(setting);
        if(printModelDb != null){

            boolean hasPermission = UsbUtils.checkPermission(mContext,
                    printModelDb.getProductId(),
                    printModelDb.getVendorId());

            if(hasPermission){
                GeneralUsbPrinter usbPrinter = new GeneralUsbPrinter
                        (mContext,bitmap,printModelDb.getProductId(),printModelDb.getVendorId(),listener);

                usbPrinter.print();
            }else{
                listener.onPrintFailed();
            }

        }else{
            listener.onPrintFailed();
        }
    }


    /**
     * No settings are needed here; the bitmap and listener go straight to SunmiPrinterManager.
     */
    private void printSunmi(Bitmap bitmap){
        SunmiPrinterManager.printImage(bitmap, listener);
    }

    /**
     * Connects first and prints only if the manager then reports the printer as enabled. The check
     * runs right after startConnectPrinter returns, so it reflects whatever state that call
     * leaves.
     */
    private void printIminPrinter(Bitmap bitmap){
        IminPrinterManager manager = new IminPrinterManager(mContext);
        manager.startConnectPrinter();
        if(manager.isPrinterEnabled()){
            manager.printBitmap(bitmap, listener);
        }else{
            listener.onPrintFailed();
        }
    }



    /**
     * On a Gson exception this returns an empty PrintModelDb rather than null. The callers' null
     * checks therefore catch only input that Gson maps to null, such as the JSON text null.
     */
    PrintModelDb convertJsonToPrintModelDb(String json){
        try {
            Gson gson = new Gson();
            return gson.fromJson(json, PrintModelDb.class);
        }catch (Exception e){
            return new PrintModelDb();
        }

    }

    /**
     * Never returns null: a null result, including one from null input, or any parse exception
     * yields a default PrinterConfig, so callers can read getTypePrint directly.
     */
    PrinterConfig convertJsonToConfig(String json){
        try {
            Gson gson = new Gson();
            PrinterConfig config = gson.fromJson(json, PrinterConfig.class);
            if(config != null){
                return config;
            }else{
                return new PrinterConfig();
            }

        }catch (Exception e){
            return new PrinterConfig();
        }
    }

    /**
     * Returns true only when the data type is 0, 1 or 2 and the config type is 1. For example,
     * data type 2 with config type 0 gives false.
     */
    boolean isPrintText(PrinterConfig printerConfig, int typePrintText){
        if(typePrintText == 0 ||
                typePrintText == 1 ||
                typePrintText == 2){
            //check config
            if(printerConfig.getTypePrint() == 1){
                return true;
            }else{
                return false;
            }

        }

        return false;

    }


}
