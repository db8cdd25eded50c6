package com.galvevik.sdk;

import android.content.Context;

/**
 * Base of the SDK presenters: keeps the screen's context and reads its (already localised) strings.
 */
public class MposPresenter {
    protected Context context;

    public MposPresenter(Context context) {
        this.context = context;
    }

    protected String getString(int resId) {
        return context.getString(resId);
    }

    protected String getString(int resId, Object... formatArgs) {
        return context.getString(resId, formatArgs);
    }
}
