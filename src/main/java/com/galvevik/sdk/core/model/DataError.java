package com.galvevik.sdk.core.model;

import com.galvevik.sdk.util.ConstantsPay;
import com.galvevik.sdk.util.Hidden;

/**
 * An error code and its message. Sent back to the integrating app inside the result JSON
 * ("error": {"errorCode", "msg"}).
 */
public class DataError {
    private int errorCode;
    private String msg;
    /** The user cancelled the signature retry; the screen then answers UNSIGN at once. */
    @Hidden
    private boolean cancelRetrySignature;

    public DataError() {
        this(ConstantsPay.ERROR_CODE_DEFAULT, null);
    }

    public DataError(int errorCode) {
        this(errorCode, null);
    }

    /** An SDK-side error that has only a text. */
    public DataError(String msg) {
        this(ConstantsPay.ERROR_CODE_SDK_DEFAULT, msg);
    }

    public DataError(int errorCode, String msg) {
        this.errorCode = errorCode;
        this.msg = msg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isCancelRetrySignature() {
        return cancelRetrySignature;
    }

    public void setCancelRetrySignature(boolean cancelRetrySignature) {
        this.cancelRetrySignature = cancelRetrySignature;
    }
}
