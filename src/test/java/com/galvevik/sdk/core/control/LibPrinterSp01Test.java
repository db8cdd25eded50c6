/*
 * Checks that LibPrinterSp01 reaches the printer through a bound service, prints text and a
 * bitmap, feeds paper and reports an out-of-paper status to its listener, and that it refuses to
 * be built on any model but P20L. The printing test needs a fixed order: grant the permission,
 * register the service binding, set the model, build the library, then idle the main looper so the
 * binding is connected before the first print call.
 */
package com.galvevik.sdk.core.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.cylalix.smartpos.typrintermanager.PrinterDevice;
import com.cylalix.smartpos.tysmartposapi.printer.PrinterListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

/** Printing on the smart POS's own printer (SP01). */
@RunWith(RobolectricTestRunner.class)
public class LibPrinterSp01Test {

    @Test
    public void printsTextAndBitmapAndFeedsPaperOnTheP20L() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.CLOUDPOS_PRINTER");
        PrinterDevice printer = new PrinterDevice();
        // Robolectric answers a bindService for an Intent with this package and action with the
        // given component and binder, so the library ends up talking to the test's PrinterDevice.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent()
                        .setPackage("com.cylalix.smartpos.typrintermanager").setAction("com.cylalix.smartpos.typrintermanager.PRINT_SERVICE"),
                new ComponentName("com.cylalix.smartpos.typrintermanager", "PrintService"), printer);
        // The model must be set before the constructor runs; the second test shows that any other
        // model makes it throw.
        ShadowBuild.setModel("P20L");
        // A one-element array lets the anonymous listener record what it was told; null means no
        // error was reported.
        String[] error = new String[1];
        LibPrinterSp01 lib = new LibPrinterSp01(app, new PrinterListener() {
            public void onPrinterError(String code) { error[0] = code; }
            public void onPrinterOutOfPaper() { error[0] = "paper"; }
            public void onPrinterStart(String type) { }
            public void onPrinterEnd(String type) { }
        });
        // Service connection callbacks are posted to the main looper, so idling it hands the
        // library its printer before printing starts.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(lib.printText("TOTAL 150,000 VND"));
        Bitmap logo = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
        assertTrue(lib.printBitmap(logo));
        lib.pushPage(2);

        assertEquals(null, error[0]);
        assertEquals(3, printer.parameters.getInt("size"));
        assertEquals(1, printer.parameters.getInt("align"));
        // Two items are expected: the text arrives as a Bitmap, then the logo as the very same
        // instance.
        assertEquals(2, printer.printed.size());
        assertTrue(printer.printed.get(0) instanceof Bitmap);
        assertSame(logo, printer.printed.get(1));
        // pushPage(2) is expected to become two feed calls of 5000 each.
        assertEquals(List.of(5000, 5000), printer.feeds);

        // With status 1, printBitmap returns false and the listener's out-of-paper callback sets
        // "paper".
        printer.status = 1;
        assertEquals(false, lib.printBitmap(logo));
        assertEquals("paper", error[0]);
        lib.disconnectPrinter();
    }

    @Test
    public void refusesAnyDeviceButTheP20L() {
        ShadowBuild.setModel("Pixel 8");
        try {
            new LibPrinterSp01(RuntimeEnvironment.getApplication(), null);
            fail();
        } catch (Exception e) {
            // The exact message is compared, so changing its wording breaks this test.
            assertEquals("Library is only use for reader SP01.", e.getMessage());
        }
    }
}
