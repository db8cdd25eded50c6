// Stand-in for the smart-POS printer service's interface (AIDL): Stub is the bound Binder,
// asInterface turns it back into the service.
package com.cylalix.smartpos.typrintermanager.aidl;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

public interface IPrinter extends IInterface {

    void setParameters(Bundle bundle) throws RemoteException;

    void tphOverrideFont(int size, int type) throws RemoteException;

    int tphSetYSpace(int space) throws RemoteException;

    void startPrint() throws RemoteException;

    void stopPrint() throws RemoteException;

    int getPrinterDeviceStatus() throws RemoteException;

    void printText(String text) throws RemoteException;

    void printBitmap(Bitmap bitmap) throws RemoteException;

    void printBarcode(int type, String data) throws RemoteException;

    boolean printBarcodeSync(int type, String data) throws RemoteException;

    void feedPaper(int steps) throws RemoteException;

    void setPrinterListener(PrinterListener listener) throws RemoteException;

    void printTemplate(Map map, String template, int templateType, int ySpace, int printType) throws RemoteException;

    void printCustomTemplate(Map map, String type, String template, int templateType) throws RemoteException;

    abstract class Stub extends Binder implements IPrinter {

        private static final String DESCRIPTOR = "com.cylalix.smartpos.typrintermanager.aidl.IPrinter";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPrinter asInterface(IBinder binder) {
            return binder == null ? null : (IPrinter) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
