package vn.valbetia.shopadmin.task.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.valbetia.shopadmin.task.print.PrintRig.*;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.epson.epos2.Epos2Exception;

import net.posprinter.service.PosprinterService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.BuiltInPrinter;
import standin.NetworkPrinter;
import vn.valbetia.shopadmin.data.OpenCashPackage;
import vn.valbetia.shopadmin.task.print.printer.epson_printer_sdk.PrintEpson;

/** From the shop app's call, each printer path delivers to its device and reports. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintRig.CapturingUsbManager.class)
public class AppPrintManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void detachBuiltIn() {
        BuiltInPrinter.attach(null);
    }

    @Test
    public void lanEscPosPrinterGetsRasterOfBitmap() throws Exception {
        Bitmap receipt = stripe(20, 3, 9);
        Outcome outcome = new Outcome();
        try (NetworkPrinter printer = new NetworkPrinter()) {
            AppPrintManager.startPrint(receipt, pack(6, "", setting(1, "{}")), app, outcome);
            assertEquals("success", await(outcome));
            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            expected.write(new byte[]{0x1B, 0x40, 0x1B, 0x61, 0, 0x1D, 0x76, 0x30, 0, 3, 0, 3, 0});
            for (int row = 0; row < 3; row++) expected.write(new byte[]{(byte) 0xFF, (byte) 0x80, 0});
            expected.write(new byte[]{0x1D, 0x56, 0x42, 0});
            assertArrayEquals(expected.toByteArray(), printer.takeJob(5000));
        }
        Outcome nobodyListening = new Outcome();
        AppPrintManager.startPrint(receipt, pack(6, "", setting(1, "{}")), app, nobodyListening);
        assertEquals("failed", await(nobodyListening));
    }

    @Test
    public void billAndKitchenTicketTextReachEpsonPrinter() throws Exception {
        try (NetworkPrinter printer = new NetworkPrinter()) {
            Outcome billOutcome = new Outcome();
            AppPrintManager.startPrint(null, pack(6, bill(), setting(1, "{\"typePrint\":1}")), app, billOutcome);
            assertEquals("success", await(billOutcome));
            String bill = text(printer.takeJob(5000));
            assertTrue(bill.contains(" Quán Cà Phê Mây\n") && bill.contains("Phiếu thanh toán\n") && bill.contains("HD0042\n\n"));
            assertTrue(bill.contains("  Cà phê sữa\n") && bill.contains("  Trà đào\n"));
            assertTrue(bill.contains(String.format("%-9s%19s%19s\n", "  2", "25,000", "50,000")));
            assertTrue(bill.contains(String.format("%-9s%19s%19s\n", "  1", "35,000", "35,000")));
            assertTrue(bill.contains(String.format("  Khách hàng%36s\n", "Nguyễn Văn An")));
            assertTrue(bill.contains(String.format("  Tổng thanh toán%31s\n", "85,000")));
            for (String row : new String[]{"2024-05-01 09:12", "2024-05-01 09:40", "Bàn 5", "Lan", "Minh", "0912345678", "85,000"}) {
                assertTrue(row, bill.contains(String.format("%48s\n", row)));
            }

            Outcome kitchenOutcome = new Outcome();
            AppPrintManager.startPrint(null, pack(6, bill().replace("\"typePrint\":1", "\"typePrint\":2"),
                    setting(1, "{\"typePrint\":1,\"showPriceKitchen\":true}")), app, kitchenOutcome);
            assertEquals("success", await(kitchenOutcome));
            String kitchen = text(printer.takeJob(5000));
            assertTrue(kitchen.contains("Phiếu bếp\n"));
            assertTrue(kitchen.contains(String.format("%-26s %-5s%16s\n", "  Cà phê sữa", "2", "25,000")));
            assertTrue(kitchen.contains(String.format("%-26s %-5s%16s\n", "  Trà đào", "1", "35,000")));
            assertTrue(kitchen.contains(String.format("%48s\n", "2024-05-01 09:12")));
            assertEquals(2, kitchen.split("2024-05-01 09:40", -1).length);
        }
    }

    @Test
    public void aTextJobThatFailsWhileLaidOutReportsAndHangsUp() throws Exception {
        try (NetworkPrinter printer = new NetworkPrinter()) {
            Outcome outcome = new Outcome();
            AppPrintManager.startPrint(null, pack(6, bill().replace("\\\"itemPrice\\\":25000,", ""),
                    setting(1, "{\"typePrint\":1}")), app, outcome);
            assertEquals("failed", await(outcome));
            assertArrayEquals(new byte[0], printer.takeJob(5000));
        }
    }

    @Test
    public void unknownPrinterAndNullSettingEachGetACallback() throws Exception {
        Outcome unknownPrinter = new Outcome(), nullSetting = new Outcome();
        AppPrintManager.startPrint(stripe(8, 1, 8), pack(7, "", setting(1, "{}")), app, unknownPrinter);
        AppPrintManager.startPrint(stripe(8, 1, 8), pack(6, "", "null"), app, nullSetting);
        assertEquals("noConnect", unknownPrinter.result);
        assertEquals("failed", nullSetting.result);
    }

    @Test
    public void epsonConnectAndSendResultsReachTheCaller() throws Exception {
        List<String> events = new ArrayList<>();
        PrintEpson.OnPrinterEpsonListener recorder = new PrintEpson.OnPrinterEpsonListener() {
            @Override public void onConnectError() { events.add("connectError"); }
            @Override public void onPrintFailure() { events.add("printFailure"); }
            @Override public void onPrintSuccessful() { events.add("printSuccessful"); }
            @Override public void onConnectionSuccessful() { events.add("connected"); }
        };
        PrintEpson offline = new PrintEpson();
        offline.setListener(recorder);
        offline.startConnectPrinter("127.0.0.1");
        Exception notSent = null;
        try {
            offline.printData();
        } catch (Exception e) {
            notSent = e;
        }
        assertTrue(notSent instanceof Epos2Exception);
        try (NetworkPrinter printer = new NetworkPrinter()) {
            PrintEpson online = new PrintEpson();
            online.setListener(recorder);
            online.startConnectPrinter("127.0.0.1");
            online.addText("ok\n");
            online.printData();
            online.disconnectPrinter();
            assertEquals("ok\n", text(printer.takeJob(5000)));
        }
        assertEquals(Arrays.asList("connectError", "connected"), events);
    }

    @Test
    public void usbPrinterGetsRasterOnlyWithPermission() throws Exception {
        Bitmap receipt = stripe(384, 100, 192);
        attachUsbPrinter(app, 1234, 5678, false);
        Outcome denied = new Outcome();
        AppPrintManager.startPrint(receipt, pack(9, "", setting(1, "{}")), app, denied);
        assertEquals("failed", denied.result);

        attachUsbPrinter(app, 1234, 5678, true);
        UsbCapture usb = new UsbCapture();
        Outcome outcome = new Outcome();
        AppPrintManager.startPrint(receipt, pack(9, "", setting(1, "{}")), app, outcome);
        byte[] sent = usb.stop();
        assertEquals("success", outcome.result);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(new byte[]{0x1B, 0x61, 0, 0x1D, 0x76, 0x30, 0, 48, 0, 100, 0});
        for (int i = 0; i < 48 * 100; i++) expected.write(i % 48 < 24 ? 0xFF : 0);
        expected.write(new byte[]{0x0C, 0x0A, 0x1D, 0x56, 0x42, 0, 0x0C});
        assertArrayEquals(expected.toByteArray(), sent);
    }

    @Test
    public void builtInPrintersGetTheBitmapWhenTheTerminalHasOne() throws Exception {
        Bitmap receipt = stripe(8, 2, 4);
        Outcome noSunmi = new Outcome(), noImin = new Outcome();
        AppPrintManager.startPrint(receipt, pack(5, "", ""), app, noSunmi);
        AppPrintManager.startPrint(receipt, pack(8, "", ""), app, noImin);
        assertEquals("noConnect", noSunmi.result);
        assertEquals("failed", noImin.result);

        BuiltInPrinter device = new BuiltInPrinter();
        BuiltInPrinter.attach(device);
        Outcome sunmi = new Outcome(), imin = new Outcome();
        AppPrintManager.startPrint(receipt, pack(5, "", ""), app, sunmi);
        AppPrintManager.startPrint(receipt, pack(8, "", ""), app, imin);
        assertEquals("success", sunmi.result);
        assertEquals("success", imin.result);
        assertEquals(2, device.printed().size());
        for (Bitmap paper : device.printed()) {
            assertEquals(Color.BLACK, paper.getPixel(3, 1));
            assertEquals(Color.WHITE, paper.getPixel(4, 1));
        }
    }

    @Test
    public void xprinterLanGetsTscLabel() throws Exception {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PosprinterService.class), new PosprinterService.PrinterBinder());
        try (NetworkPrinter printer = new NetworkPrinter()) {
            Outcome outcome = new Outcome();
            AppPrintManager.startPrint(stripe(16, 2, 8), pack(11, "", setting(1, "{}")), app, outcome);
            assertEquals("success", await(outcome));
            assertEquals("SIZE 400 dot,240 dot\r\nGAP 2 mm,0 mm\r\nCLS\r\nDIRECTION 1\r\n"
                            + "BITMAP 0,0,2,2,0,\u0000\u00FF\u0000\u00FF\r\nPRINT 1\r\n",
                    new String(printer.takeJob(5000), StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    public void xprinterUsbGetsTscLabelWhenTheLabelPrinterIsAttached() throws Exception {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PosprinterService.class), new PosprinterService.PrinterBinder());
        Outcome noDevice = new Outcome();
        AppPrintManager.startPrint(stripe(16, 2, 8), pack(10, "", setting(1, "{}")), app, noDevice);
        assertEquals("failed", await(noDevice));

        attachUsbPrinter(app, 8137, 8214, true);
        UsbCapture usb = new UsbCapture();
        Outcome outcome = new Outcome();
        AppPrintManager.startPrint(stripe(16, 2, 8), pack(10, "", setting(1, "{}")), app, outcome);
        assertEquals("success", await(outcome));
        String label = new String(usb.stop(), StandardCharsets.ISO_8859_1);
        assertTrue(label.startsWith("SIZE 400 dot,240 dot\r\nGAP 2 mm,0 mm\r\nCLS\r\nDIRECTION 1\r\nBITMAP 0,0,2,2,0,"));
        assertTrue(label.endsWith("\r\nPRINT 1\r\n"));
    }

    @Test
    public void cashDrawerPulsesOnUsbImiAndSunmiOnly() throws Exception {
        attachUsbPrinter(app, 1234, 5678, true);
        UsbCapture usb = new UsbCapture();
        Outcome usbDrawer = new Outcome();
        AppPrintManager.openCashDrawer(drawer(9), app, usbDrawer);
        assertArrayEquals(new byte[]{0x1B, 0x70, 0, 0x19, 0x19}, usb.stop());
        assertEquals("success", usbDrawer.result);

        Outcome noImin = new Outcome(), noSunmi = new Outcome();
        AppPrintManager.openCashDrawer(drawer(8), app, noImin);
        AppPrintManager.openCashDrawer(drawer(5), app, noSunmi);
        assertEquals("failed", noImin.result);
        assertEquals("noConnect", noSunmi.result);

        BuiltInPrinter device = new BuiltInPrinter();
        BuiltInPrinter.attach(device);
        Outcome imin = new Outcome(), sunmi = new Outcome(), other = new Outcome();
        AppPrintManager.openCashDrawer(drawer(8), app, imin);
        AppPrintManager.openCashDrawer(drawer(5), app, sunmi);
        AppPrintManager.openCashDrawer(drawer(6), app, other);
        assertEquals("success", imin.result);
        assertEquals("success", sunmi.result);
        assertEquals(2, device.drawerPulses());
        assertEquals("noConnect", other.result);
    }

    private static OpenCashPackage drawer(int typePrinter) {
        OpenCashPackage p = new OpenCashPackage();
        p.setTypePrinter(typePrinter);
        p.setVendorId(1234);
        p.setProductId(5678);
        return p;
    }
}
