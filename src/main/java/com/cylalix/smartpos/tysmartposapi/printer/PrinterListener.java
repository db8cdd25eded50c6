/*
 * Printer callbacks: an error code, paper out, and the start and end of printing for a printer
 * type.
 */
package com.cylalix.smartpos.tysmartposapi.printer;

/**
 * Printer events for the app.
 */
public interface PrinterListener {

    void onPrinterError(String errorCode);

    void onPrinterOutOfPaper();

    void onPrinterStart(String printerType);

    void onPrinterEnd(String printerType);
}
