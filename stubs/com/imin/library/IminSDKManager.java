// Stand-in for the iMin terminal SDK (com.imin.library.IminSDKManager): opens the cash box on the
// terminal's built-in printer device; with no such device it throws.
package com.imin.library;

import standin.BuiltInPrinter;

public class IminSDKManager {
    public static void opencashBox() {
        BuiltInPrinter device = BuiltInPrinter.get();
        if (device == null) throw new IllegalStateException("no cash box on this terminal");
        device.openDrawer();
    }
}
