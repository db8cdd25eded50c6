package com.cylalix.smartpos.tysmartposapi.pos.logutil;

import android.util.Log;

/**
 * Log of the device API; only messages at or above the level set (android.util.Log priorities)
 * are written.
 */
public class TYLog {

    private static int level = Log.VERBOSE;

    public static void setLogLevel(int logLevel) {
        level = logLevel;
    }

    public static void d(String tag, String msg) {
        if (level <= Log.DEBUG)
            Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (level <= Log.INFO)
            Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (level <= Log.WARN)
            Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (level <= Log.ERROR)
            Log.e(tag, msg);
    }
}
