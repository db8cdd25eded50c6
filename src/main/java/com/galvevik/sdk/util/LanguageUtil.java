package com.galvevik.sdk.util;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Gives a context whose resources are in the SDK's chosen language.
 */
public class LanguageUtil {

    /** With no language code the context is returned unchanged (the device language). */
    public Context changeLanguage(Context context, String languageCode) {
        if (TextUtils.isEmpty(languageCode)) {
            return context;
        }
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(languageCode));
        return context.createConfigurationContext(configuration);
    }
}
