/*
 * Holds appearance and behavior options: colors as strings, a language, contact details, a
 * currency format and three on/off switches, all reached through plain getters and setters.
 * Instances are Serializable, so the whole set can be handed between components in serialized
 * form. Each value reads back exactly as it was set, except the language, which is turned into its
 * code string on read.
 */
package com.galvevik.sdk.core.model;

import java.io.Serializable;

public class MposCustom implements Serializable {
    private String colorBackground;
    private String colorStatusBar;
    private LanguageCode language;
    private String hotline;
    private String contactEmail;
    /**
     * Starts true, so the toolbar is on unless a caller turns it off. cacheDeviceConnected below
     * starts false, the Java default for a boolean field.
     */
    private boolean showToolbar = true;
    private boolean cacheDeviceConnected;
    private String currencyFormat;
    /**
     * Also starts true, like showToolbar and unlike cacheDeviceConnected, so automatic connection
     * is on until a caller turns it off.
     */
    private boolean autoConnectPr02 = true;

    public String getColorBackground() {
        return colorBackground;
    }

    public void setColorBackground(String colorBackground) {
        this.colorBackground = colorBackground;
    }

    public String getColorStatusBar() {
        return colorStatusBar;
    }

    public void setColorStatusBar(String colorStatusBar) {
        this.colorStatusBar = colorStatusBar;
    }

    /**
     * Returns the code string of the stored LanguageCode, or an empty string when no language was
     * set, so this getter never returns null.
     */
    public String getLanguage() {
        return language != null ? language.getLanguageCode() : "";
    }

    public void setLanguage(LanguageCode language) {
        this.language = language;
    }

    public String getHotline() {
        return hotline;
    }

    public void setHotline(String hotline) {
        this.hotline = hotline;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public boolean isCacheDeviceConnected() {
        return cacheDeviceConnected;
    }

    public void setCacheDeviceConnected(boolean cacheDeviceConnected) {
        this.cacheDeviceConnected = cacheDeviceConnected;
    }

    public String getCurrencyFormat() {
        return currencyFormat;
    }

    public void setCurrencyFormat(String currencyFormat) {
        this.currencyFormat = currencyFormat;
    }

    public boolean isShowToolbar() {
        return showToolbar;
    }

    public void setShowToolbar(boolean showToolbar) {
        this.showToolbar = showToolbar;
    }

    public boolean isAutoConnectPr02() {
        return autoConnectPr02;
    }

    public void setAutoConnectPr02(boolean autoConnectPr02) {
        this.autoConnectPr02 = autoConnectPr02;
    }
}
