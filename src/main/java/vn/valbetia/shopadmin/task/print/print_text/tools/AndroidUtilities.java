package vn.valbetia.shopadmin.task.print.print_text.tools;

import android.os.Handler;
import android.os.Looper;

/**
 * A handler on the main looper, so work from a background thread can report on the UI thread.
 */
public class AndroidUtilities {
    private static Handler sUIHandler;

    public static synchronized Handler getsUIHandler() {
        if (sUIHandler == null) {
            sUIHandler = new Handler(Looper.getMainLooper());
        }
        return sUIHandler;
    }
}
