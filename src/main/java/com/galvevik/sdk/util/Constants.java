/*
 * Holds shared string keys and decides whether a given integration type is the partner one.
 */
package com.galvevik.sdk.util;

public class Constants {
    public static final String AMOUNT_SPLIT = ",";


    /*Cac loai ket noi dung de goi SDK.
    * */
    public static final String INTEGRATION_MPOS = "MPOS";
    public static final String INTEGRATION_PARTNER = "PARTNER";
    /**
     * Fixed at compile time to the partner value.
     */
    public static final String TYPE_INTEGRATION = INTEGRATION_PARTNER;


    /**
     * Gives true only for exactly "PARTNER", and null gives false.
     */
    public static boolean isTypeIntegration(String typeOption) {
        return INTEGRATION_PARTNER.equals(typeOption);
    }

    public static final String STR_SERVICE_NAME = "serviceName";
}
