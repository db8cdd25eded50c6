package com.galvevik.sdk.core.model;

/**
 * The languages the SDK screens can be shown in.
 */
public enum LanguageCode {
    LANGUAGE_VI("vi"), LANGUAGE_EN("en");

    private final String languageCode;

    LanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getLanguageCode() {
        return languageCode;
    }
}
