/*
 * Collects service names, endpoint paths, codes and prefixes for the payment SDK, along with two
 * mutable static URLs. URL_SERVER and INIT start empty and are filled only by initAPI, which
 * initUrlServerByServerType and getUrlServerByDevice call. getUrlServer and
 * getUrlServerByByServerType initialize lazily and only while URL_SERVER is empty;
 * initApiByBankName first stores a server flag through PrefLibTV, then resets both URLs from that
 * stored flag. getINIT returns "" until one of these paths has run.
 */
package com.galvevik.sdk.util;

import android.content.Context;
import android.text.TextUtils;

import com.galvevik.sdk.core.model.PrefLibTV;

public class ConstantsPay {
    /*
    * Cac service call sdk
    * */

    public static final String MPOS_API = "MPOS_API";
    /**
     * The LOGIN constant's value is "LOGIN_LEVEL_1", not "LOGIN".
     */
    public static final String LOGIN = "LOGIN_LEVEL_1";
    public static final String LOGIN_LEVEL_2 = "LOGIN_LEVEL_2";
    public static final String LOGOUT = "LOGOUT";
    public static final String PAYMENT_EMV = "PAYMENT_EMV";
    public static final String PAYMENT_MAGSTRIPE = "PAYMENT_MAGSTRIPE";
    public static final String CHANGE_PASSWORD = "CHANGE_PASSWORD";
    public static final String CONFIRM_EMV_TRANSACTION = "CONFIRM_EMV_TRANSACTION";
    public static final String CONFIRM_PAYMENT = "CONFIRM_PAYMENT";
    public static final String CONFIRM_VOID = "CONFIRM_VOID";
    public static final String TC_ADVICE = "TC_ADVICE";
    public static final String CREDIT_SETTLEMENT = "CREDIT_SETTLEMENT";
    public static final String DOWNLOAD_RECEIPT_IMAGE = "DOWNLOAD_RECEIPT_IMAGE";
    public static final String UPDATE_CA_PUBLIC_KEY = "UPDATE_CA_PUBLIC_KEY";
    public static final String CONFIRM_ACTIVATION = "CONFIRM_ACTIVATION";
    public static final String GET_LIST_PENDING_SIG = "GET_LIST_PENDING_SIG";
    public static final String GET_HISTORY = "SALES_HISTORY";
    public static final String SALES_HISTORY_DETAIL = "SALES_HISTORY_DETAIL";
    public static final String GET_EZPK = "GET_EZPK";
    public static final String SEND_RECEIPT = "SEND_RECEIPT";
    public static final String GET_TRANSACTION_STATUS = "GET_TRANSACTION_STATUS";
    public static final String VOID_FAILED_TRANSACTION = "VOID_FAILED_TRANSACTION";

    /**
     * API Des
     */
    public static final String URL_MPOS_API = "https://paysdk.example/sdk-api/api";
    public static final String URL_MPOS_GATEWAY = "https://paysdk.example/sdk-api/gateway";
    public static final String URL_VOID_FAILD = "/void-failed-trx";

    public static final String CHAR_REPLACE_SPACE_OF_UDID = "_";
    public static final String CHAR_SPLIT_DESC_UDID = "|";

    /**
     * Three placeholders joined by hyphens; formatting "a", "b", "c" gives "a-b-c".
     */
    public static final String FORMAT_UDID_MPOS_SDK = "%s-%s-%s";

    /*
     * * Cac content type
     */
    public static final String CONTENT_TYPE = "application/json; charset=utf-8";

    /*
    * Tien te
    * */
    public static final String CURRENCY = "VND";
    /**
     * The leading space suits appending after an amount, as in "100,000" + this giving "100,000
     * VND". CURRENCY_SPACE_POST has a trailing space for use before the amount.
     */
    public static final String CURRENCY_SPACE_PRE = " VND";
    public static final String CURRENCY_SPACE_POST = "VND ";

    public static final String VALUE_DEF_NEGATIVE_1 = "-1";
    public static final String VALUE_DEF_EMPTY = "";

    /*
    * Message Response callback from sdk to server
    * Type thanh toan chuyen qua mpos
    * */

    public static final int TRANS_TYPE_SUCCESS = 100;
    /**
     * Transaction type codes run from 99 to 105, and their order differs from the order of the
     * declarations.
     */
    public static final int TRANS_TYPE_REFUND = 99;
    public static final int TRANS_TYPE_REVERSAL = 101;
    public static final int TRANS_TYPE_PENDING_SIGNATURE = 103;
    public static final int TRANS_TYPE_SETTLE = 104;
    public static final int TRANS_TYPE_VOID = 102;
    public static final int TRANS_TYPE_PENDING_TC = 105;

    /*
    * Kieu card
    * */
    public static final String CARD_MAGSTRIPE = "MAGSTRIPE";
    public static final String CARD_EMV = "EMV";

    //don vi dir chuyen
    public static final int SERVER_VTB = 1;
    /**
     * Server flags run from 1 to 8. initUrlServerByServerType gives its own base only to 1, 3 and
     * 4; every other value falls back to the Sacom base.
     */
    public static final int SERVER_SCB = 2;

    public static final int SERVER_SCB_CYBS = 3;

    public static final int SERVER_BIDV = 4;

    public static final int SERVER_OPEN99 = 5;

    public static final int SERVER_PVCBANK = 6;

    public static final int SERVER_MAILINH = 7;

    public static final int SERVER_VCB = 8;

    /**
     * These are base URLs; initAPI turns a base X into X + "/s" and X + "/s/init".
     */
    private static final String URL_SERVER_SACOM_CYBS = "http://cybs.paysdk.example:8686/softpaycybs";
    private static final String URL_SERVER_SACOM = "https://bank-two.example/pp";
    private static final String URL_SERVER_VIETIN = "https://bank-one.example/payment";
    private static final String URL_SERVER_BIDV = "https://bank-three.example/softpay/";

    /**
     * The empty string marks "not yet initialized" for the lazy getters.
     */
    private static String URL_SERVER = "";

    /**
     * INIT is set together with URL_SERVER, so it stays "" until initAPI runs.
     */
    private static String INIT = "";


    /**
     * Request api
     */
    public static final String SVALUE_TRUE = "true";
    public static final String SVALUE_0 = "0";
    public static final String SVALUE_1 = "1";
    public static final String SVALUE_FALSE = "false";

    public static final String P_DEFAULT = "123456";


    /**
     * Zero is the default, and negative values are SDK-side conditions.
     */
    public static final int ERROR_CODE_DEFAULT = 0;
    public static final int ERROR_CODE_SDK_DEFAULT = -1;
    public static final int ERROR_CODE_TIMEOUT_REQ = -2;
    public static final int ERROR_CODE_PROCESS_DATA = -3;
    public static final int ERROR_CODE_PERMISSION_DENIED = -4;
    public static final int ERROR_CODE_WARNING = -5;
    public static final int ERROR_CODE_NOT_FOUND = -10;


    public static final int CODE_REQUEST_TIMEOUT = 2002;

    /*Ma dinh nhan dang dien thoai su dung*/

    public static final String FORMAT_UDID_BVL = "%s%s|%s";
    public static final String PREFIX_UDID_BAOVIET_LIFE = "BVL-";


    /**
     * Formatting "OPEN99-", "x", "y" gives "OPEN99-x-y".
     */
    public static final String FORMAT_UDID_OPEN99 = "%s%s-%s";
    public static final String PREFIX_UDID_OPEN99 = "OPEN99-";
    /*
    * Cac dinh dang goi tu Partner*/

    public static final String PREFIX_UDID_MERCHANT_INTEGRATED = "MERCHANT_INTEGRATED-";


    public static final String PREFIX_UDID_SERVICE = "SERVICE-";
    public static final String PREFIX_UDID_PVI = "PVI-";


    /**
     * Takes two placeholders after the fixed "FG-" prefix, separated by "|".
     */
    public static final String FORMAT_UDID_FAST_GO = "FG-%s|%s";
    public static final String PREFIX_NAME_READER_PR01 = "PP";
    public static final String PREFIX_NAME_READER_PR02 = "MPOS";


    public static final String PREFIX_DESCRIPTION_SERVICE_POSTPAID = "SERVICE-POSTPAID";
    public static final String PREFIX_DESCRIPTION_SERVICE_PREPAID = "SERVICE-PREPAID";
    public static final String PREFIX_DESCRIPTION_SERVICE_BUY_CARD = "SERVICE-BUYCARD";

    public static final String ENCODE_UTF_8 = "UTF-8";

    /*
    * Loai may dieu khien cua Merchant*/
    public static final int DEVICE_NONE = 0;
    /**
     * getReaderTypeByDevice maps device codes 1, 2, 4 and 5 to ReaderType values; 0 and 3 map to
     * NONE.
     */
    public static final int DEVICE_AUDIO = 1;
    public static final int DEVICE_PINPAD = 2;
    public static final int DEVICE_PINPAD_CBYS = 3;
    public static final int DEVICE_DSPREAD = 4;
    public static final int DEVICE_P20L = 5;


    /*
    * Loai reader
    * */
    public static final String READER_TYPE_AUDIO = "1";
    /**
     * Reader types mirror device codes 1, 2, 4 and 5 as strings, and there is no "3".
     */
    public static final String READER_TYPE_PINPAD = "2";
    public static final String READER_TYPE_DSPREAD = "4";
    public static final String READER_TYPE_P20L = "5";


    /*Payment installment
    * */
    public static final String PREFIX_DESCRIPTION_CASHBACK = "CASHBACK-";
    public static final String PREFIX_DESCRIPTION_OPEN99 = "OPEN99-";
    public static final String PREFIX_DESCRIPTION_INSTALLMENT = "INSTALLMENT-";
    public static final String PREFIX_MOBILE_DESCRIPTION_SERVICE = "-";


    public static final String PREFIX_UDID_CASHBACK = "CASHBACK-";
    public static final String PREFIX_UDID_INSTALLMENT = "INSTALLMENT-";


    /**
     * Each value's number matches a DEVICE_ code: PR01 is 2 (DEVICE_PINPAD), PR02 is 4
     * (DEVICE_DSPREAD) and SP01 is 5 (DEVICE_P20L).
     */
    public enum ReaderType {
        NONE(0), AUDIO(1), PR01(2), PR02(4), SP01(5);
        private int readerType;

        ReaderType(int readerType) {
            this.readerType = readerType;
        }

        public int getReaderType() {
            return readerType;
        }
    }

    /**
     * Params for chose amount
     */
    public static final int SHOW_VIEW_PRE_PAY = 0;
    public static final int SHOW_VIEW_POST_PAY = 1;
    public static final int SHOW_VIEW_CARD_CODE = 2;


    /**
     * Transaction kinds are carried as numeric strings, not ints.
     */
    public static final String TRX_TYPE_SERVICE = "2";
    public static final String TRX_TYPE_NORMAL = "1";
    public static final String TRX_TYPE_PAY_VNPT = "3";


    /*
    * BANK CODE
    * */

    public static final String VIETINBANK = "VIETINBANK";
    public static final String SACOMBANK = "SACOMBANK";
    public static final String BIDV = "BIDV";
    public static final String VIETCOMBANK = "VIETCOMBANK";


    public static final String PLATFORM = "ANDROID";

    /**
     * Always overwrites both static URLs from the same base.
     */
    private static void initAPI(String baseUrl) {
        URL_SERVER = baseUrl + "/s";
        INIT = baseUrl + "/s/init";
    }

    /**
     * Bank names match without regard to case, and any other name, including null, selects SCB.
     * The flag is read back from PrefLibTV so that the URLs follow the stored value.
     */
    public static void initApiByBankName(Context mContext, String bankName) {
        if (VIETINBANK.equalsIgnoreCase(bankName)) {
            PrefLibTV.setFlagServer(mContext, SERVER_VTB);
        } else if ("BIDV".equalsIgnoreCase(bankName)) {
            PrefLibTV.setFlagServer(mContext, SERVER_BIDV);
        } else {
            PrefLibTV.setFlagServer(mContext, SERVER_SCB);
        }
        initUrlServerByServerType(PrefLibTV.getFlagServer(mContext));
    }

    /**
     * Initializes only while empty. Once set, a later flag change through PrefLibTV leaves
     * URL_SERVER unchanged until initApiByBankName or initUrlServerByServerType runs again.
     */
    public static String getUrlServer(Context mContext) {
        if (TextUtils.isEmpty(URL_SERVER)) {
            initUrlServerByServerType(PrefLibTV.getFlagServer(mContext));
        }
        return URL_SERVER;
    }

    /*
    * Khoi tao Domain truoc khi goi cac ham khac cua Sdk, neu dau tham so Context
    * Co the truyen serverType vao de thay the ben trong
    *
    *
    * */
    public static String getUrlServerByByServerType(int serverType) {
        // Once URL_SERVER is non-empty, the serverType argument is ignored.
        if (TextUtils.isEmpty(URL_SERVER)) {
            initUrlServerByServerType(serverType);
        }
        return URL_SERVER;
    }

    /**
     * Unlike the lazy getters, this always resets both URLs: DEVICE_AUDIO selects the Vietin base,
     * and every other device selects Sacom.
     */
    public static String getUrlServerByDevice(int device) {
        if (device == DEVICE_AUDIO) {
            initAPI(URL_SERVER_VIETIN);
        } else {
            initAPI(URL_SERVER_SACOM);
        }
        return URL_SERVER;
    }

    /**
     * For example, 3 selects the CYBS base and 4 the BIDV base, while 2 or 5 through 8 select
     * Sacom.
     */
    public static void initUrlServerByServerType(int serverType) {
        if (serverType == SERVER_VTB) {
            {
                initAPI(URL_SERVER_VIETIN);
            }

        } else if (serverType == SERVER_SCB_CYBS) {
            initAPI(URL_SERVER_SACOM_CYBS);
        } else if (serverType == SERVER_BIDV) {
            {
                initAPI(URL_SERVER_BIDV);
            }

        } else initAPI(URL_SERVER_SACOM);
    }

    /**
     * DEVICE_NONE, DEVICE_PINPAD_CBYS and unknown codes all give NONE.
     */
    public static ReaderType getReaderTypeByDevice(int device) {
        switch (device) {
            case DEVICE_AUDIO:
                return ReaderType.AUDIO;
            case DEVICE_PINPAD:
                return ReaderType.PR01;
            case DEVICE_DSPREAD:
                return ReaderType.PR02;
            case DEVICE_P20L:
                return ReaderType.SP01;
        }
        return ReaderType.NONE;
    }

    /**
     * Returns INIT as left by the latest initAPI call, or "" before any such call.
     */
    public static String getINIT() {
        return INIT;
    }

    /**
     * The match is exact and case-sensitive, and unknown codes give "NA". Because this switches on
     * a String, a null bankCode throws NullPointerException.
     */
    public static String getShortBankName(String bankCode) {
        switch (bankCode) {
            case VIETINBANK:
                return "VTB";
            case VIETCOMBANK:
                return "VCB";
            case BIDV:
                return "BIDV";
            case SACOMBANK:
                return "STB";
        }
        return "NA";
    }


}
