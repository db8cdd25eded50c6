// Stand-in for the Epson ePOS2 SDK's exception (com.epson.epos2.Epos2Exception): a checked
// exception that carries the SDK's error status number.
package com.epson.epos2;

public class Epos2Exception extends Exception {
    public static final int ERR_PARAM = 1;
    public static final int ERR_CONNECT = 2;
    public static final int ERR_ILLEGAL = 5;
    public static final int ERR_DISCONNECT = 10;
    public static final int ERR_UNSUPPORTED = 15;

    private final int errorStatus;

    public Epos2Exception(int errorStatus) {
        super("Epos2 error " + errorStatus);
        this.errorStatus = errorStatus;
    }

    public Epos2Exception(int errorStatus, Throwable cause) {
        super("Epos2 error " + errorStatus, cause);
        this.errorStatus = errorStatus;
    }

    public int getErrorStatus() {
        return errorStatus;
    }
}
