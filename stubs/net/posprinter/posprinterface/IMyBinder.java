// Stand-in for the Xprinter SDK's service binder interface (net.posprinter.posprinterface.IMyBinder):
// connect one port (network or USB), write to it, disconnect it.
package net.posprinter.posprinterface;

import android.content.Context;

public interface IMyBinder {
    void connectNetPort(String ip, int port, UiExecute execute);

    void connectUsbPort(Context context, String usbPathName, UiExecute execute);

    void disconnectCurrentPort(UiExecute execute);

    void writeDataByYouself(UiExecute execute, ProcessData processData);
}
