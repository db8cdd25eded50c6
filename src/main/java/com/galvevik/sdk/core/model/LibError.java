package com.galvevik.sdk.core.model;

import android.content.Context;

import com.galvevik.sdk.R;

/**
 * The text shown for an error code of the payment servers, in the language of the given context.
 */
public class LibError {

    public static String getErrorMsg(int code, Context context) {
        switch (code) {
            case 2002:
                return context.getString(R.string.ERROR_2002);
            case 2012:
                return context.getString(R.string.ERROR_2012);
            case 14004:
                return context.getString(R.string.ERROR_14004);
            default:
                return context.getString(R.string.error_try_again);
        }
    }
}
