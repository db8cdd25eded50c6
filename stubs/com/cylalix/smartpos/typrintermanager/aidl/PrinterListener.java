// Stand-in for the smart-POS printer service's callback interface (AIDL).
package com.cylalix.smartpos.typrintermanager.aidl;

import android.os.RemoteException;

public interface PrinterListener {

    void onPrinterOutOfPaper() throws RemoteException;

    void onPrinterStart(String printerType) throws RemoteException;

    void onPrinterEnd(String printerType) throws RemoteException;

    void onPrinterError(String errorMsg) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one extends no android.os.Binder and has no asInterface,
     * so it cannot carry calls between processes.
     */
    abstract class Stub implements PrinterListener {
    }
}
