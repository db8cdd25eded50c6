/*
 * Test helpers for the print tests: a listener that records how a request ended, fixed JSON
 * inputs, bitmaps with known pixels, and a USB printer-class device placed in Robolectric's
 * UsbManager. Background print work posts its callback to the main looper, so await idles that
 * looper until Outcome.result is set. CapturingUsbManager stores every connection it opens in one
 * static list. UsbCapture notes the list's size when it is built and watches for the next entry,
 * so it must be created before the code under test opens the device. Its stop() should be called
 * only after that code has finished writing.
 */
package vn.valbetia.shopadmin.task.print;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import vn.valbetia.shopadmin.app_interface.KotlinOnPrintListener;
import vn.valbetia.shopadmin.app_interface.OnPrintListener;
import vn.valbetia.shopadmin.data.PrintNativePackage;

/** What the shop app supplies and observes: listener, inputs, a USB printer and its pipe. */
public final class PrintRig {

    /** Records the one callback a print or drawer request ends with. */
    public static class Outcome implements KotlinOnPrintListener, OnPrintListener {
        /**
         * Volatile because a background thread may set it while the test thread polls. It is null
         * until the first callback, and each later callback overwrites it, so the last one wins.
         */
        public volatile String result;

        @Override public void onPrintSuccess() { result = "success"; }
        @Override public void onPrintFailed() { result = "failed"; }
        @Override public void onNoConnectPrinter() { result = "noConnect"; }
    }

    /** Runs the main looper until the callback has come (background work posts it there). */
    public static String await(Outcome outcome) throws InterruptedException {
        // Runs at most 1000 rounds of idling the looper and sleeping 10 ms, which is roughly ten
        // seconds. It returns null if no callback arrives by then.
        for (int i = 0; i < 1000 && outcome.result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep is skipped once a result is set, so a callback delivered by idle() returns
            // at once.
            if (outcome.result == null) Thread.sleep(10);
        }
        return outcome.result;
    }

    /**
     * The resource must be on the test classpath; if it is missing, the stream is null and
     * readAllBytes throws NullPointerException. The try-with-resources block closes the stream.
     */
    public static String bill() throws Exception {
        try (InputStream in = PrintRig.class.getResourceAsStream("/vn/valbetia/shopadmin/bill.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Vendor 1234 and product 5678 match what the USB tests pass to attachUsbPrinter. `advanced`
     * is embedded as a JSON string, so its double quotes are escaped: setting(1,
     * "{\"typePrint\":1}") ends with "advancedSettings":"{\"typePrint\":1}"}.
     */
    public static String setting(int typePaper, String advanced) {
        return "{\"ipAddress\":\"127.0.0.1\",\"vendorId\":1234,\"productId\":5678,\"typePaper\":" + typePaper
                + ",\"advancedSettings\":\"" + advanced.replace("\"", "\\\"") + "\"}";
    }

    /**
     * Bundles the printer id, the job JSON and the settings JSON in the form
     * AppPrintManager.startPrint takes.
     */
    public static PrintNativePackage pack(int idPrinter, String dataPrint, String setting) {
        PrintNativePackage p = new PrintNativePackage();
        p.setIdPrinter(idPrinter);
        p.setDataPrint(dataPrint);
        p.setSetting(setting);
        return p;
    }

    /** Opaque, white, with the left `black` columns black. */
    public static Bitmap stripe(int width, int height, int black) {
        // Pixel i lies in column i % width. stripe(8, 1, 8) is one all-black row, a black of 0
        // gives an all-white bitmap, and any black of at least width gives an all-black one.
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) pixels[i] = i % width < black ? Color.BLACK : Color.WHITE;
        // Bitmap.createBitmap from a pixel array returns an immutable bitmap. The mutable copy
        // lets tests call setPixel on it.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Decodes as UTF-8 so Vietnamese text in a job can be compared with String.format
     * expectations.
     */
    public static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Attaches a USB printer-class device (class 7/1/2, one bulk OUT endpoint). */
    public static UsbDevice attachUsbPrinter(Context context, int vendorId, int productId, boolean permission) {
        // By the USB class codes, 7/1/2 means printer class, printer subclass, bidirectional
        // protocol.
        UsbInterface printer = new UsbInterface(0, 0, "printer", 7, 1, 2);
        // Address 0x01 has the direction bit clear, so the endpoint is OUT (host to device). It is
        // bulk, with a 512-byte maximum packet and interval 0.
        printer.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "default", 0, 50);
        config.setInterfaces(new UsbInterface[]{printer});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0,
                "maker", "receipt printer", "1.0", new UsbConfiguration[]{config}, "SN1",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The permission flag decides whether Robolectric reports permission for this device.
        // Attaching an equal device again updates that flag, which the label-printer test uses.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** Robolectric's UsbManager, keeping the connections it opens so a reader can reach their pipes. */
    @Implements(UsbManager.class)
    public static class CapturingUsbManager extends ShadowUsbManager {
        /**
         * Static, so it is shared by every test in the JVM and only ever grows. A copy-on-write
         * list lets the capture thread read it while openDevice adds to it from another thread.
         */
        static final List<UsbDeviceConnection> opened = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            UsbDeviceConnection connection = super.openDevice(device);
            opened.add(connection);
            return connection;
        }
    }

    /**
     * Reads what is written to the next connection opened, on its own thread: Robolectric's pipe
     * holds only 1 KB and blocks the writer until it is read.
     */
    public static class UsbCapture {
        /**
         * Written only by the reader thread. stop() reads it after join(), which makes those
         * writes visible.
         */
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private final Thread reader;
        /**
         * Volatile so the reader thread sees the request set by stop().
         */
        private volatile boolean stop;

        public UsbCapture() {
            // The capture takes the first connection opened after this point, not any earlier one.
            int index = CapturingUsbManager.opened.size();
            reader = new Thread(() -> {
                try {
                    PipedInputStream in = null;
                    while (true) {
                        if (CapturingUsbManager.opened.size() > index) {
                            // Robolectric creates the pipe field only in claimInterface, so it can
                            // still be null here; the loop keeps polling until it appears.
                            ShadowUsbDeviceConnection c = Shadow.extract(CapturingUsbManager.opened.get(index));
                            in = ReflectionHelpers.getField(c, "outgoingDataPipedInputStream"); // made by claimInterface
                        }
                        // If stop() comes before any pipe exists, `in` stays null, the drain loop
                        // is skipped, and stop() returns an empty array.
                        if (in != null || stop) break;
                        Thread.sleep(2);
                    }
                    byte[] buf = new byte[4096];
                    // After stop is set, the loop keeps reading while bytes remain, so data
                    // written before stop() is not lost. Bytes written later are not captured.
                    while (in != null && (!stop || in.available() > 0)) {
                        int n = in.available();
                        if (n > 0) {
                            // Reads no more than is available and no more than 4096 bytes. Because
                            // n > 0, read returns a positive count.
                            received.write(buf, 0, in.read(buf, 0, Math.min(n, buf.length)));
                            // notifyAll requires holding the monitor of `in`; without it the call
                            // would throw IllegalMonitorStateException.
                            synchronized (in) {
                                in.notifyAll(); // the pipe's writer waits up to 1 s for room otherwise
                            }
                        } else {
                            Thread.sleep(2);
                        }
                    }
                } catch (Exception e) {
                    // The exception ends only the reader thread and reaches its uncaught-exception
                    // handler; stop() still returns what was received so far.
                    throw new IllegalStateException(e);
                }
            }, "usb-capture");
            reader.start();
        }

        /**
         * Blocks until the reader has drained the pipe. It should be called only after the code
         * under test has finished its transfers.
         */
        public byte[] stop() throws InterruptedException {
            stop = true;
            reader.join();
            return received.toByteArray();
        }
    }

    private PrintRig() {}
}
