package com.galvevik.sdk.core.control;

/** Names of the pinpad EMV kernel statuses, for error texts and logs. */
class ReaderUtils {

    static String emvStatusToString(int status) {
        switch (status) {
            case 0: return "EMV_SUCCESS";
            case 1: return "EMV_LIST_AVAILABLE";
            case 2: return "EMV_APPLICATION_AVAILABLE";
            case 3: return "EMV_NO_COMMON_APPLICATION";
            case 7: return "EMV_AUTH_COMPLETED";
            case 9: return "EMV_OFFLINE_PIN_PLAIN";
            case 10: return "EMV_ONLINE_PIN";
            case 11: return "EMV_OFFLINE_PIN_CIPHERED";
            case 12: return "EMV_BLOCKED_APPLICATION";
            case 13: return "EMV_TRANSACTION_ONLINE";
            case 14: return "EMV_TRANSACTION_APPROVED";
            case 15: return "EMV_TRANSACTION_DENIED";
            case 16: return "EMV_TRANSACTION_DENIED_AFTER_AC2";
            case 55: case 67: return "EMV_ABORTED (" + status + ")";
            case 56: return "EMV_APPLICATION_NOT_FOUND";
            case 57: return "EMV_INVALID_APPLICATION";
            default: return "EMV status " + status;
        }
    }
}
