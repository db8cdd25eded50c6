// Stand-in for the smart-POS printer service: keeps what it is asked to print (bitmaps, texts,
// barcodes, templates, paper feeds) and its settings, and refuses to print when not ready.
package com.cylalix.smartpos.typrintermanager;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.RemoteException;

import com.cylalix.smartpos.typrintermanager.aidl.IPrinter;
import com.cylalix.smartpos.typrintermanager.aidl.PrinterListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrinterDevice extends IPrinter.Stub {

    /** 0 ready, 1 out of paper, -1..-3 print-head power faults */
    public int status;
    public boolean printing;
    public Bundle parameters;
    public final int[] fontSizes = new int[3];
    public int ySpace;
    /** everything printed, in order: Bitmap, String (text), "barcode:type:data", or a template */
    public final List<Object> printed = new ArrayList<>();
    public final List<Integer> feeds = new ArrayList<>();
    private PrinterListener listener;

    @Override
    public void setParameters(Bundle bundle) {
        parameters = bundle;
    }

    /** @param type 1 western, 2 Chinese */
    @Override
    public void tphOverrideFont(int size, int type) {
        fontSizes[type] = size;
    }

    @Override
    public int tphSetYSpace(int space) {
        ySpace = space;
        return 0;
    }

    @Override
    public void startPrint() {
        printing = true;
    }

    @Override
    public void stopPrint() {
        printing = false;
    }

    @Override
    public int getPrinterDeviceStatus() {
        return status;
    }

    private boolean print(Object what) {
        if (status != 0)
            return false;
        printed.add(what);
        return true;
    }

    @Override
    public void printText(String text) {
        print(text);
    }

    @Override
    public void printBitmap(Bitmap bitmap) {
        print(bitmap);
    }

    @Override
    public void printBarcode(int type, String data) {
        print("barcode:" + type + ":" + data);
    }

    @Override
    public boolean printBarcodeSync(int type, String data) {
        return print("barcode:" + type + ":" + data);
    }

    @Override
    public void feedPaper(int steps) {
        if (status == 0)
            feeds.add(steps);
    }

    @Override
    public void setPrinterListener(PrinterListener listener) {
        this.listener = listener;
    }

    @Override
    public void printTemplate(Map map, String template, int templateType, int ySpace, int printType) throws RemoteException {
        printWithEvents(template, "template", map);
    }

    @Override
    public void printCustomTemplate(Map map, String type, String template, int templateType) throws RemoteException {
        printWithEvents(template, type, map);
    }

    private void printWithEvents(String template, String type, Map map) throws RemoteException {
        if (listener != null)
            listener.onPrinterStart(type);
        if (!print(map + "\n" + template)) {
            if (listener != null)
                listener.onPrinterOutOfPaper();
        } else if (listener != null) {
            listener.onPrinterEnd(type);
        }
    }
}
