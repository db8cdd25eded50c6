/*
 * The network printer lives only inside the try block, so it is closed before the USB half begins.
 * The USB capture runs from just before openCashDrawer until stop() returns the bytes it
 * collected. Both printers' bytes go through show so that control sequences stay readable next to
 * the text.
 */
package vn.valbetia.shopadmin.example;

import static vn.valbetia.shopadmin.task.print.PrintRig.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.NetworkPrinter;
import vn.valbetia.shopadmin.data.OpenCashPackage;
import vn.valbetia.shopadmin.task.print.AppPrintManager;
import vn.valbetia.shopadmin.task.print.PrintRig;

/**
 * Plays the shop app: prints a bill as text on the receipt printer at 127.0.0.1:9100, then opens
 * the cash drawer on the USB receipt printer, and shows what each printer received.
 * Run: mvn -B -ntp -q test -Dtest=ShopAppExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintRig.CapturingUsbManager.class)
public class ShopAppExample {

    @Test
    public void printBillAndOpenDrawer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (NetworkPrinter printer = new NetworkPrinter()) {
            Outcome printed = new Outcome();
            AppPrintManager.startPrint(null, pack(6, bill(), setting(1, "{\"typePrint\":1}")), app, printed);
            System.out.println("startPrint -> " + await(printed));
            System.out.println("--- receipt printer 127.0.0.1:9100 received (ESC/POS commands in <>) ---");
            System.out.println(show(printer.takeJob(5000)));
        }

        attachUsbPrinter(app, 1234, 5678, true);
        UsbCapture usb = new UsbCapture();
        OpenCashPackage drawer = new OpenCashPackage();
        // The vendor and product ids match the USB printer attached above, and type 9 is the USB
        // printer path.
        drawer.setTypePrinter(9);
        drawer.setVendorId(1234);
        drawer.setProductId(5678);
        Outcome opened = new Outcome();
        AppPrintManager.openCashDrawer(drawer, app, opened);
        byte[] pulse = usb.stop();
        System.out.println("openCashDrawer(type 9) -> " + opened.result);
        System.out.println("--- USB printer 1234:5678 received ---");
        System.out.println(show(pulse));
    }

    /** Text as text; control bytes (ESC/GS sequences) as hex in angle brackets. */
    private static String show(byte[] bytes) {
        if (bytes == null) return "(nothing)";
        StringBuilder out = new StringBuilder();
        String s = text(bytes);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Newlines and every char from 0x20 upward except 0x7F pass through as text; any other
            // char opens a bracket.
            if (c == '\n' || c >= 0x20 && c != 0x7F) {
                out.append(c);
            } else {
                out.append(String.format("<%02X", (int) c));
                // ESC and GS take two following chars as arguments, three when the next one is 'V'
                // and four when it is 'p'. For example, 1B 70 00 19 19 becomes "<1B 70 00 19 19>".
                // Argument reading also stops at the end of the string.
                int args = c == 0x1B || c == 0x1D ? 2 : 0;
                if (args > 0 && i + 2 < s.length() && s.charAt(i + 1) == 'V') args = 3;
                if (args > 0 && i + 1 < s.length() && s.charAt(i + 1) == 'p') args = 4;
                for (int k = 0; k < args && i + 1 < s.length(); k++) out.append(String.format(" %02X", (int) s.charAt(++i)));
                out.append('>');
            }
        }
        return out.toString();
    }
}
