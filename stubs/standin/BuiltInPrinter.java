// Stand-in for the printer and cash drawer built into a Sunmi or iMin terminal. The terminal's
// device is installed with attach (none is attached on other hardware); it keeps every bitmap it
// prints, as its paper roll, and counts the drawer pulses it gives.
package standin;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BuiltInPrinter {
    private static BuiltInPrinter attached;

    private final List<Bitmap> paper = new ArrayList<>();
    private int drawerPulses;

    public static synchronized void attach(BuiltInPrinter printer) {
        attached = printer;
    }

    /** The terminal's printer, or null when the terminal has none. */
    public static synchronized BuiltInPrinter get() {
        return attached;
    }

    public synchronized void printBitmap(Bitmap bitmap) throws IOException {
        if (bitmap == null || bitmap.isRecycled()) throw new IOException("nothing to print");
        paper.add(bitmap.copy(Bitmap.Config.ARGB_8888, false));
    }

    public synchronized void openDrawer() {
        drawerPulses++;
    }

    public synchronized List<Bitmap> printed() {
        return new ArrayList<>(paper);
    }

    public synchronized int drawerPulses() {
        return drawerPulses;
    }
}
