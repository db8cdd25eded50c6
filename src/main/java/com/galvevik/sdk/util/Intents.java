package com.galvevik.sdk.util;

/**
 * @description: Các key String dùng để truyền Intent & Bundle
 */

public class Intents {
    public static final String EXTRA_DATA_PARTNER = "mp.it.DATA_PARTNER"; //data tu merchat khi partner goi sdk

    public static final String EXTRA_DATA_CARD = "mp.it.DATA_CARD"; // merchant_code vs paycix_code

    public static final String EXTRA_V_TITLE = "mp.it.V_TITLE"; // title hien thi tren sdk
    public static final String EXTRA_V_DESC = "mp.it.V_DESCRIPTION"; // description
    public static final String EXTRA_V_EMAIL = "mp.it.V_EMAIL"; // email
    public static final String EXTRA_V_TERMINAL_ID = "mp.it.V_TERMINAL_ID";

    public static final String EXTRA_DATA_SDK_CUSTOM = "mp.it.DATA_SDK_CUSTOM";

    public static final String EXTRA_V_AMOUNT = "mp.it.V_AMOUNT"; // amount

    public static final String EXTRA_V_AMOUNT_INTERNATIONAL = "mp.it.V_AMOUNT_INTERNATIONAL"; // amount
    public static final String EXTRA_V_AMOUNT_DOMESTIC = "mp.it.V_AMOUNT_DOMESTIC"; // amount

    public static final String EXTRA_DATA_PRE_PAY = "mp.it.DATA_PRE_PAY"; // currentAmount
    public static final String EXTRA_V_TX_ID = "mp.it.V_TX_ID"; // v_tx_id : Transaction id hien tai (dung cho info)

    public static final String EXTRA_DATA_PAY_MP = "mp.it.DATA_PAY_MP"; // data chuyen sang ben sdk thanh toan
    public static final String EXTRA_DATA_CALLBACK = "mp.it.DATA_MP_CALLBACK"; // data chuyen sang ben sdk thanh toan
    public static final String EXTRA_V_UDID = "mp.it.V_UDID"; // uniq request from merchant
    public static final String EXTRA_V_TRX_TYPE = "mp.it.V_TRX_TYPE";

    public static final String EXTRA_V_HANDLER_SIGN = "mp.it.HANDLER_SIGNATURE"; // UI xu ly chu ky Y/N
    public static final String EXTRA_V_INFO = "mp.it.V_INFO";

    public static final String EXTRA_V_NAME_BLUETOOTH = "mp.it.v_name_bt"; // ten bluetooth cua dau doc

}
