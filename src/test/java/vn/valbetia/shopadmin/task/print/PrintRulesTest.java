package vn.valbetia.shopadmin.task.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static vn.valbetia.shopadmin.task.print.PrintRig.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.NetworkPrinter;
import vn.valbetia.shopadmin.task.print.tool.BitmapToByte;

/** The rules the print paths rest on: routing of id 6, raster conversion, text columns. */
@RunWith(RobolectricTestRunner.class)
public class PrintRulesTest {
    private static final String TEXT_MODE = setting(1, "{\"typePrint\":1}");
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void epsonTextModeRejectsWhatItCannotPrintBeforeConnecting() throws Exception {
        try (NetworkPrinter printer = new NetworkPrinter()) {
            for (String data : new String[]{"", "not json", bill().replace("\"typePrint\":1", "\"typePrint\":3"),
                    bill().replaceAll("\"listItems\":\"\\[.*\\]\"", "\"listItems\":\"[]\"")}) {
                Outcome outcome = new Outcome();
                AppPrintManager.startPrint(null, pack(6, data, TEXT_MODE), app, outcome);
                assertEquals(data, "failed", outcome.result);
            }
            assertNull(printer.takeJob(300));
        }
    }

    @Test
    public void aBitmapIsPrintedAsRasterEvenInTextMode() throws Exception {
        try (NetworkPrinter printer = new NetworkPrinter()) {
            Outcome outcome = new Outcome();
            AppPrintManager.startPrint(stripe(8, 1, 8), pack(6, bill(), TEXT_MODE), app, outcome);
            assertEquals("success", await(outcome));
            assertArrayEquals(new byte[]{0x1B, 0x40, 0x1B, 0x61, 0, 0x1D, 0x76, 0x30, 0, 1, 0, 1, 0, (byte) 0xFF,
                    0x1D, 0x56, 0x42, 0}, printer.takeJob(5000));
        }
    }

    @Test
    public void usbChunksCoverEveryRowAtAnyHeight() {
        BitmapToByte converter = new BitmapToByte();
        int[][] cases = {{1000, 1000}, {2000, 1000, 1000}, {2500, 1000, 1000, 500}};
        for (int[] c : cases) {
            ArrayList<byte[]> commands = converter.initBitmapForUSB(stripe(8, c[0], 0), 8, 1000);
            assertEquals(c.length - 1 + 3, commands.size());
            for (int i = 1; i < c.length; i++) {
                byte[] chunk = commands.get(i - 1);
                assertEquals(c[i], (chunk[9] & 0xFF) + 256 * (chunk[10] & 0xFF));
                assertEquals(11 + c[i] + 1, chunk.length);
            }
        }
    }

    @Test
    public void aPixelPrintsWhenAnyChannelIsBelow226AndRowsPadToWholeBytes() {
        Bitmap bmp = stripe(10, 1, 0);
        bmp.setPixel(0, 0, Color.rgb(200, 255, 255));
        bmp.setPixel(1, 0, Color.rgb(240, 240, 240));
        bmp.setPixel(9, 0, Color.BLACK);
        byte[] command = new BitmapToByte().initBitmapNotCutPaper(bmp, 10);
        assertArrayEquals(new byte[]{0x1B, 0x61, 0, 0x1D, 0x76, 0x30, 0, 2, 0, 1, 0, (byte) 0x80, 0x40}, command);
    }

    @Test
    public void largeKitchenColumnsAndMissingFields() throws Exception {
        String noCodeNoPhone = bill().replace("\"typePrint\":1", "\"typePrint\":2")
                .replace("\"billCode\":\"HD0042\",", "").replace("\"customerName\":\"Nguyễn Văn An\",", "");
        try (NetworkPrinter printer = new NetworkPrinter()) {
            Outcome kitchenOutcome = new Outcome();
            AppPrintManager.startPrint(null, pack(6, noCodeNoPhone,
                    setting(1, "{\"typePrint\":1,\"showPriceKitchen\":true,\"textLargeForKitchen\":true}")), app, kitchenOutcome);
            assertEquals("success", await(kitchenOutcome));
            String kitchen = text(printer.takeJob(5000));
            assertTrue(kitchen.contains(String.format("%-11s %-3s%9s\n", " Cà phê sữa", "2", "25,000")));
            assertTrue(kitchen.contains("Bàn 5\n"));
            assertFalse(kitchen.contains("null"));

            Outcome billOutcome = new Outcome();
            AppPrintManager.startPrint(null, pack(6, bill().replace("\"shopPhone\":\"0243 812 345\",", "")
                    .replace("\"placeName\":\"Bàn 5\",", ""), TEXT_MODE), app, billOutcome);
            assertEquals("success", await(billOutcome));
            assertTrue(text(printer.takeJob(5000)).contains(String.format("%-9s%19s%19s\n", "  2", "25,000", "50,000")));
        }
    }
}
