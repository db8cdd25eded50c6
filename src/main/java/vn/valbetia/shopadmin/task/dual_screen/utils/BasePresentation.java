package vn.valbetia.shopadmin.task.dual_screen.utils;

import android.app.Presentation;
import android.content.Context;
import android.view.Display;

/**
 * Base of the screens shown on the customer display.
 */
public abstract class BasePresentation extends Presentation {

    public BasePresentation(Context outerContext, Display display) {
        super(outerContext, display);
    }

    public abstract void onSelect(boolean selected);
}
