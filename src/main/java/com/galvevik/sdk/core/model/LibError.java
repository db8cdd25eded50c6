/*
 * Maps a numeric server error code to a localized message. Each listed code has its own string
 * resource named after it, and any other code falls back to a generic try-again text. The context
 * resolves the text, so a context from LanguageUtil.changeLanguage yields that language.
 */
package com.galvevik.sdk.core.model;

import android.content.Context;

import com.galvevik.sdk.R;

/**
 * The text shown for an error code of the payment servers, in the language of the given context.
 */
public class LibError {

    public static String getErrorMsg(int code, Context context) {
        // The order of the case labels does not matter (2012 comes after 10001); only an exact
        // match picks a message.
        switch (code) {
            case 2002:
                return context.getString(R.string.ERROR_2002);
            case 2003:
                return context.getString(R.string.ERROR_2003);
            case 2004:
                return context.getString(R.string.ERROR_2004);
            case 2005:
                return context.getString(R.string.ERROR_2005);
            case 2006:
                return context.getString(R.string.ERROR_2006);
            case 2007:
                return context.getString(R.string.ERROR_2007);
            case 2008:
                return context.getString(R.string.ERROR_2008);
            case 2009:
                return context.getString(R.string.ERROR_2009);
            case 2010:
                return context.getString(R.string.ERROR_2010);
            case 8102:
                return context.getString(R.string.ERROR_8102);
            case 10001:
                return context.getString(R.string.ERROR_10001);
            case 2012:
                return context.getString(R.string.ERROR_2012);
            case 14004:
                return context.getString(R.string.ERROR_14004);
            // Unknown codes, zero and negative codes all land here.
            default:
                return context.getString(R.string.error_try_again);
        }
    }
}
