package com.galvevik.sdk.core.model;

/**
 * Keys the server sends for injection into a reader (read from JSON by Gson).
 */
public class KeyServer {
    private String KSN;
    private String fixedKey;
    private String pinMasterKey;
    private String kcvPinMasterKey;

    public String getKSN() {
        return KSN;
    }

    public String getFixedKey() {
        return fixedKey;
    }

    public String getPinMasterKey() {
        return pinMasterKey;
    }

    public String getKcvPinMasterKey() {
        return kcvPinMasterKey;
    }
}
