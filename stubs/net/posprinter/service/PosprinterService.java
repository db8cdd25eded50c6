// Stand-in for the Xprinter SDK's printing service (net.posprinter.service.PosprinterService).
// Its binder keeps one open port, a TCP socket or a claimed USB bulk OUT endpoint, does the port
// work on a background thread in call order, and reports each result on the main thread.
package net.posprinter.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.UiExecute;

public class PosprinterService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new PrinterBinder();
    }

    /** An open port: bytes go out through write, close releases it. */
    private interface Port extends Closeable {
        void write(byte[] data) throws IOException;
    }

    public static class PrinterBinder extends Binder implements IMyBinder {
        private static final int CONNECT_TIMEOUT_MS = 5000;
        private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "posprinter-port");
            t.setDaemon(true);
            return t;
        });
        private final Handler main = new Handler(Looper.getMainLooper());
        private Port port;

        private interface Work {
            void run() throws Exception;
        }

        private void submit(UiExecute execute, Work work) {
            worker.execute(() -> {
                boolean ok;
                try {
                    work.run();
                    ok = true;
                } catch (Exception e) {
                    ok = false;
                }
                final boolean result = ok;
                main.post(() -> {
                    if (result) execute.onsucess();
                    else execute.onfailed();
                });
            });
        }

        @Override
        public void connectNetPort(String ip, int portNumber, UiExecute execute) {
            submit(execute, () -> {
                closePort();
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(ip, portNumber), CONNECT_TIMEOUT_MS);
                OutputStream out = socket.getOutputStream();
                port = new Port() {
                    public void write(byte[] data) throws IOException {
                        out.write(data);
                        out.flush();
                    }

                    public void close() throws IOException {
                        socket.close();
                    }
                };
            });
        }

        @Override
        public void connectUsbPort(Context context, String usbPathName, UiExecute execute) {
            submit(execute, () -> {
                closePort();
                UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                UsbDevice device = manager.getDeviceList().get(usbPathName);
                if (device == null || !manager.hasPermission(device)) {
                    throw new IOException("no USB device " + usbPathName);
                }
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    UsbInterface usbInterface = device.getInterface(i);
                    for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                        UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                                && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            UsbDeviceConnection connection = manager.openDevice(device);
                            if (connection == null || !connection.claimInterface(usbInterface, true)) {
                                throw new IOException("cannot open " + usbPathName);
                            }
                            port = new Port() {
                                public void write(byte[] data) throws IOException {
                                    for (int sent = 0; sent < data.length; ) {
                                        int n = connection.bulkTransfer(endpoint, data, sent,
                                                Math.min(16384, data.length - sent), 0);
                                        if (n < 0) throw new IOException("USB write failed");
                                        sent += n;
                                    }
                                }

                                public void close() {
                                    connection.releaseInterface(usbInterface);
                                    connection.close();
                                }
                            };
                            return;
                        }
                    }
                }
                throw new IOException("no bulk OUT endpoint on " + usbPathName);
            });
        }

        @Override
        public void disconnectCurrentPort(UiExecute execute) {
            submit(execute, () -> {
                if (port == null) throw new IOException("no port connected");
                closePort();
            });
        }

        @Override
        public void writeDataByYouself(UiExecute execute, ProcessData processData) {
            submit(execute, () -> {
                if (port == null) throw new IOException("no port connected");
                List<byte[]> data = processData.processDataBeforeSend();
                for (byte[] command : data) port.write(command);
            });
        }

        private void closePort() throws IOException {
            if (port != null) {
                Port open = port;
                port = null;
                open.close();
            }
        }
    }
}
