/*
 * Stand-in for the pinpad vendor SDK's com.mirivo.pinpad.PinpadException (no registry serves that
 * SDK): an error the pinpad reports, with its error code.
 */
package com.mirivo.pinpad;

import java.io.IOException;

public class PinpadException extends IOException {
    /** The cardholder pressed Cancel. */
    public static final int CANCELLED = 3;
    /** Nothing happened on the pinpad within the wait. */
    public static final int TIMEOUT = 4;
    /** No card data, no card or no PIN to work on: try again. */
    public static final int NO_DATA = 8;
    /** The pinpad holds no key at the index asked for. */
    public static final int NO_KEY = 11;
    /** The PIN entered is shorter or longer than allowed. */
    public static final int INVALID_PIN_LENGTH = 26;

    private final int errorCode;

    public PinpadException(int errorCode, String message) {
        super(message + " (" + errorCode + ")");
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
