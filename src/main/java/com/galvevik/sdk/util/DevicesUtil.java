/*
 * Builds a readable device name from Build.MANUFACTURER and Build.MODEL, capitalizing words with a
 * private helper.
 */
package com.galvevik.sdk.util;

import android.os.Build;
import android.text.TextUtils;

/**
 * @description : Get DeviceName (get name điện thoại)
 */

public class DevicesUtil {
    /**
     * The private constructor prevents instances; callers use the static methods.
     */
    private DevicesUtil() {
    }

    /**
     * The prefix test is case-sensitive, and HTC is matched without regard to case. For example,
     * manufacturer "samsung" with model "SM-G" gives "Samsung SM-G".
     */
    public static String getDeviceNameBest() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else if(manufacturer.equalsIgnoreCase("HTC")){
            return "HTC " + model;
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases the first letter after each whitespace run; "lg electronics" becomes "Lg
     * Electronics", and "1abc" becomes "1Abc".
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }
}
