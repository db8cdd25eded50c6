/*
 * Robolectric tests of the print paths: printer id 6 over the network, USB printing via
 * GeneralUsbPrinter and printer id 9, an Xprinter label job and USB device lookup. Most tests send
 * a PrintRig package through AppPrintManager.startPrint and read the raw bytes that a
 * NetworkPrinter on the loopback received through takeJob, which returns null if no job arrives
 * within the wait. The raster tests call BitmapToByte directly and trace the ESC/POS GS v 0
 * header. The USB tests install shadows through @Config; those shadows keep static counters and
 * lists, which each test resets before use.
 */
package vn.valbetia.shopadmin.task.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.valbetia.shopadmin.task.print.PrintRig.*;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.posprinter.service.PosprinterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import standin.NetworkPrinter;
import vn.valbetia.shopadmin.task.print.printer.epson_printer.EpsonPrinter;
import vn.valbetia.shopadmin.task.print.printer.usb_printer.GeneralUsbPrinter;
import vn.valbetia.shopadmin.task.print.printer.usb_printer.UsbUtils;
import vn.valbetia.shopadmin.task.print.printer.xprinter.XprinterManager;
import vn.valbetia.shopadmin.task.print.tool.BitmapToByte;

/** The rules the print paths rest on: routing of id 6, raster conversion, text columns. */
@RunWith(RobolectricTestRunner.class)
public class PrintRulesTest {
    /**
     * Text mode: paper type 1 with typePrint 1 in the advanced settings.
     */
    private static final String TEXT_MODE = setting(1, "{\"typePrint\":1}");
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void epsonTextModeRejectsWhatItCannotPrintBeforeConnecting() throws Exception {
        try (NetworkPrinter printer = new NetworkPrinter()) {
            // Four inputs: empty, not JSON, a bill with typePrint 3, and a bill with an empty
            // listItems array.
            for (String data : new String[]{"", "not json", bill().replace("\"typePrint\":1", "\"typePrint\":3"),
                    bill().replaceAll("\"listItems\":\"\\[.*\\]\"", "\"listItems\":\"[]\"")}) {
                Outcome outcome = new Outcome();
                AppPrintManager.startPrint(null, pack(6, data, TEXT_MODE), app, outcome);
                // Checked without await, so each rejection must call onPrintFailed before
                // startPrint returns.
                assertEquals(data, "failed", outcome.result);
            }
            // A null after 300 ms shows that no job reached the printer, so the rejection happens
            // before any connection is made.
            assertNull(printer.takeJob(300));
        }
    }

    @Test
    public void aBitmapIsPrintedAsRasterEvenInTextMode() throws Exception {
        try (NetworkPrinter printer = new NetworkPrinter()) {
            Outcome outcome = new Outcome();
            AppPrintManager.startPrint(stripe(8, 1, 8), pack(6, bill(), TEXT_MODE), app, outcome);
            assertEquals("success", await(outcome));
            // ESC @ initialises and ESC a 0 aligns left. GS v 0 mode 0 follows with xL,xH = 1,0
            // (one byte per row) and yL,yH = 1,0 (one row). 0xFF is the eight black pixels. GS V
            // 66 0 then cuts the paper. No text from the bill is sent.
            assertArrayEquals(new byte[]{0x1B, 0x40, 0x1B, 0x61, 0, 0x1D, 0x76, 0x30, 0, 1, 0, 1, 0, (byte) 0xFF,
                    0x1D, 0x56, 0x42, 0}, printer.takeJob(5000));
        }
    }

    @Test
    public void usbChunksCoverEveryRowAtAnyHeight() {
        BitmapToByte converter = new BitmapToByte();
        // Each case is {bitmap height, expected rows per chunk...}. With 1000 as the last
        // argument, 2500 rows become chunks of 1000, 1000 and 500.
        int[][] cases = {{1000, 1000}, {2000, 1000, 1000}, {2500, 1000, 1000, 500}};
        for (int[] c : cases) {
            ArrayList<byte[]> commands = converter.initBitmapForUSB(stripe(8, c[0], 0), 8, 1000);
            // One command per chunk plus three more, so 2500 rows give 3 + 3 = 6 commands.
            assertEquals(c.length - 1 + 3, commands.size());
            for (int i = 1; i < c.length; i++) {
                byte[] chunk = commands.get(i - 1);
                // Bytes 9 and 10 are yL and yH, little-endian: 500 is 0xF4 + 256 × 0x01.
                assertEquals(c[i], (chunk[9] & 0xFF) + 256 * (chunk[10] & 0xFF));
                // 11 header bytes (3 for ESC a, 8 for GS v 0) plus one byte per row, because width
                // 8 fits one byte. One further byte closes each chunk.
                assertEquals(11 + c[i] + 1, chunk.length);
            }
        }
    }

    @Test
    public void aPixelPrintsWhenAnyChannelIsBelow226AndRowsPadToWholeBytes() {
        Bitmap bmp = stripe(10, 1, 0);
        // Red 200 is below 226, so this pixel prints even though green and blue are 255. The next
        // pixel has every channel at 240, so it stays blank.
        bmp.setPixel(0, 0, Color.rgb(200, 255, 255));
        bmp.setPixel(1, 0, Color.rgb(240, 240, 240));
        bmp.setPixel(9, 0, Color.BLACK);
        byte[] command = new BitmapToByte().initBitmapNotCutPaper(bmp, 10);
        // Width 10 pads to 2 bytes per row (xL = 2). Column 0 sets bit 0x80 of the first byte, and
        // column 9 is bit 1 of the second byte, 0x40. Padding columns 10 to 15 stay 0. This
        // variant sends neither ESC @ nor a cut.
        assertArrayEquals(new byte[]{0x1B, 0x61, 0, 0x1D, 0x76, 0x30, 0, 2, 0, 1, 0, (byte) 0x80, 0x40}, command);
    }

    @Test
    public void largeKitchenColumnsAndMissingFields() throws Exception {
        // Kitchen ticket (typePrint 2) with billCode and customerName removed.
        String noCodeNoPhone = bill().replace("\"typePrint\":1", "\"typePrint\":2")
                .replace("\"billCode\":\"HD0042\",", "").replace("\"customerName\":\"Nguyễn Văn An\",", "");
        try (NetworkPrinter printer = new NetworkPrinter()) {
            Outcome kitchenOutcome = new Outcome();
            AppPrintManager.startPrint(null, pack(6, noCodeNoPhone,
                    setting(1, "{\"typePrint\":1,\"showPriceKitchen\":true,\"textLargeForKitchen\":true}")), app, kitchenOutcome);
            assertEquals("success", await(kitchenOutcome));
            String kitchen = text(printer.takeJob(5000));
            // With showPriceKitchen and textLargeForKitchen, the name is left-aligned in 11
            // characters with a leading space, the quantity fills 3, and the price is
            // right-aligned in 9: 11 + 1 + 3 + 9 = 24 characters.
            assertTrue(kitchen.contains(String.format("%-11s %-3s%9s\n", " Cà phê sữa", "2", "25,000")));
            assertTrue(kitchen.contains("Bàn 5\n"));
            // Removed fields must be left out of the ticket, not printed as "null".
            assertFalse(kitchen.contains("null"));

            Outcome billOutcome = new Outcome();
            AppPrintManager.startPrint(null, pack(6, bill().replace("\"shopPhone\":\"0243 812 345\",", "")
                    .replace("\"placeName\":\"Bàn 5\",", ""), TEXT_MODE), app, billOutcome);
            assertEquals("success", await(billOutcome));
            // Bill item line: the quantity is left-aligned in 9 after two spaces, and the unit
            // price and line total are each right-aligned in 19, with 2 × 25,000 = 50,000.
            assertTrue(text(printer.takeJob(5000)).contains(String.format("%-9s%19s%19s\n", "  2", "25,000", "50,000")));
        }
    }

    @Test
    public void noCutRasterCoversEveryRowAtAnyHeight() {
        // Each case is {height, expected rows per block...}. Blocks hold at most 1662 rows, so
        // 2000 rows split into 1662 + 338.
        int[][] cases = {{1662, 1662}, {3324, 1662, 1662}, {2000, 1662, 338}};
        for (int[] c : cases) {
            byte[] command = new BitmapToByte().initBitmapNotCutPaper(stripe(8, c[0], 8), 8);
            int at = 0;
            for (int i = 1; i < c.length; i++) {
                assertEquals(c[i], (command[at + 9] & 0xFF) + 256 * (command[at + 10] & 0xFF));
                // Blocks follow one another directly, each 11 header bytes plus one byte per row.
                // The final check shows that nothing follows the last block.
                at += 11 + c[i];
            }
            assertEquals(at, command.length);
        }
    }

    @Test
    public void epsonReportsADroppedConnectionAndClosesTheSocketOnAnError() throws Exception {
        try (ServerSocket dropping = new ServerSocket()) {
            // Reuse lets the bind succeed while sockets from earlier tests on port 9100 linger in
            // TIME_WAIT. The accept below shows that EpsonPrinter connects to port 9100.
            dropping.setReuseAddress(true);
            dropping.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9100));
            Outcome dropped = new Outcome();
            new EpsonPrinter(app, stripe(256, 1600, 8), "127.0.0.1", dropped).startPrintImage();
            try (Socket printer = dropping.accept()) {
                // A linger of 0 makes close() send a reset instead of a normal close.
                printer.setSoLinger(true, 0); // the printer resets the connection
            }
            assertEquals("failed", await(dropped));
        }
        try (NetworkPrinter printer = new NetworkPrinter()) {
            Outcome noBitmap = new Outcome();
            new EpsonPrinter(app, null, "127.0.0.1", noBitmap).startPrintImage();
            assertEquals("failed", await(noBitmap));
            // Only ESC @ arrives: the initialise command is sent before the null bitmap fails the
            // job.
            assertArrayEquals(new byte[]{0x1B, 0x40}, printer.takeJob(5000));
        }
    }

    /** A USB connection whose `stallAt`-th transfer fails; it counts the connections closed. */
    @Implements(UsbDeviceConnection.class)
    public static class StallingUsbConnection extends ShadowUsbDeviceConnection {
        /**
         * Static counters shared by all instances and reset by the test. A stallAt of 2 makes only
         * the second transfer fail.
         */
        static int stallAt, transfers, closed;

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Pre-increment: call 1 returns length, call 2 equals stallAt and returns -1, and
            // every later call succeeds because transfers has passed stallAt.
            return ++transfers == stallAt ? -1 : length;
        }

        @Implementation
        protected void close() {
            // Counts the close without calling Robolectric's close.
            closed++;
        }
    }

    @Test
    @Config(shadows = StallingUsbConnection.class)
    public void aFailedUsbTransferFailsThePrintAndEveryCallClosesItsConnection() throws Exception {
        attachUsbPrinter(app, 1234, 5678, true);
        StallingUsbConnection.stallAt = 2;
        StallingUsbConnection.transfers = StallingUsbConnection.closed = 0;
        Outcome outcome = new Outcome();
        // The product id comes before the vendor id in this constructor.
        GeneralUsbPrinter usb = new GeneralUsbPrinter(app, stripe(384, 400, 8), 5678, 1234, outcome);
        // The print runs synchronously, because the result is read without await. Its second
        // transfer stalls, so it fails, and its connection is closed once.
        usb.print();
        assertEquals("failed", outcome.result);
        assertEquals(1, StallingUsbConnection.closed);
        // Transfers 3 and onward succeed, so the drawer call and the second print both report
        // success. A close count of 3 means each of the three calls closed its own connection.
        usb.openCashDrawer();
        assertEquals("success", outcome.result);
        usb.print();
        assertEquals("success", outcome.result);
        assertEquals(3, StallingUsbConnection.closed);

        Outcome noBitmap = new Outcome();
        // Printer id 9 with no bitmap finds the device through the setting's vendor and product
        // ids. It fails but still closes its connection, which makes the count 4.
        AppPrintManager.startPrint(null, pack(9, bill(), setting(1, "{}")), app, noBitmap);
        assertEquals("failed", noBitmap.result);
        assertEquals(4, StallingUsbConnection.closed);
    }

    @Test
    public void xprinterWithoutItsServiceFailsAndATextLabelTurnsBeforeItPrints() throws Exception {
        Outcome unbound = new Outcome();
        // No service is bound yet, so printBitmap fails at once.
        new XprinterManager(app, unbound).printBitmap(stripe(8, 1, 8), true);
        assertEquals("failed", unbound.result);

        // Makes bindService for PosprinterService return its binder under Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PosprinterService.class), new PosprinterService.PrinterBinder());
        try (NetworkPrinter printer = new NetworkPrinter()) {
            XprinterManager xprinter = new XprinterManager(app, new Outcome());
            xprinter.startPrintService(new XprinterManager.OnBindServicePrintStickerListener() {
                // The callbacks chain in order: bind, then LAN connect to the loopback, then print
                // "A1" and disconnect.
                @Override public void onBindSuccess() { xprinter.connectLanPrinter("127.0.0.1"); }
                @Override public void onConnectSuccess() { xprinter.printText("A1"); xprinter.disConnectPrinter(); }
                @Override public void onConnectFailure() { }
            });
            byte[] job = null;
            // Idling the looper delivers the bind and connect callbacks. Between rounds the
            // printer is polled for 10 ms, up to 500 times.
            for (int i = 0; i < 500 && job == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                job = printer.takeJob(10);
            }
            // ISO-8859-1 maps each byte to one char, so indexes are byte offsets and no bytes are
            // replaced.
            String label = new String(job, StandardCharsets.ISO_8859_1);
            assertTrue(label, label.indexOf("DIRECTION 1") < label.indexOf("PRINT 1"));
        }
    }

    /** Robolectric's UsbManager, noting which devices permission is asked for. */
    @Implements(UsbManager.class)
    public static class AskingUsbManager extends ShadowUsbManager {
        static final List<String> asked = new ArrayList<>();

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            // Records the request without granting anything, so the device stays without
            // permission.
            asked.add(device.getDeviceName());
        }
    }

    @Test
    @Config(shadows = AskingUsbManager.class)
    public void labelPrinterLookupAsksPermissionOnlyForTheLabelPrinterLackingIt() {
        AskingUsbManager.asked.clear();
        // A non-printer device with vendor 1, product 2 and no configurations, attached without
        // permission. No permission request is expected for it.
        UsbDevice scanner = new UsbDevice.Builder("/dev/bus/usb/001/003", 1, 2, 0, 0, 0, "maker", "scanner", "1.0",
                new UsbConfiguration[0], "SN2", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(scanner, false);
        // The label printer (8137/8214) is attached without permission, so the lookup returns it
        // and asks for permission.
        UsbDevice label = attachUsbPrinter(app, 8137, 8214, false);
        assertEquals(label, UsbUtils.getUsbDefine(app, 8137, 8214));
        // After the same device is attached again with permission, the lookup returns it without
        // asking. That leaves exactly one request.
        attachUsbPrinter(app, 8137, 8214, true);
        assertEquals(label, UsbUtils.getUsbDefine(app, 8137, 8214));
        assertEquals(List.of(label.getDeviceName()), AskingUsbManager.asked);
    }
}
