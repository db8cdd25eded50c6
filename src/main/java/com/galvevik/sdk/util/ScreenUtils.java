/*
 * Decides if a dialog can be shown: the context must be non-null and, from API 18, an Activity
 * that is not destroyed.
 */
package com.galvevik.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

public class ScreenUtils {

    public static boolean canShowDialog(Context context){
        return context != null && (Build.VERSION.SDK_INT < 18 || !((Activity)context).isDestroyed());
    }

}
