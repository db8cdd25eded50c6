package vn.valbetia.shopadmin.task.dual_screen.player;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

/**
 * Finds the secondary display that can host a Presentation (the customer display).
 */
public class ScreenManager {
    private static ScreenManager instance;
    private DisplayManager displayManager;

    public static synchronized ScreenManager getInstance() {
        if (instance == null) instance = new ScreenManager();
        return instance;
    }

    public void init(Context context) {
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    }

    /** The first presentation display, or null when none is attached. */
    public Display getPresentationDisplays() {
        Display[] displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        return displays.length > 0 ? displays[0] : null;
    }
}
