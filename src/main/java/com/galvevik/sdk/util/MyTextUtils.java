package com.galvevik.sdk.util;

import android.text.Html;

import java.text.Normalizer;

/**
 * Text helpers of the SDK screens and requests.
 */
public class MyTextUtils {

    /** Vietnamese text without its accents (plain letters), as sent in payment descriptions. */
    public String convertString(String text) {
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}", "").replace('đ', 'd').replace('Đ', 'D');
    }

    /** Shows a string resource that holds HTML markup. */
    public static CharSequence setTextHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }
}
