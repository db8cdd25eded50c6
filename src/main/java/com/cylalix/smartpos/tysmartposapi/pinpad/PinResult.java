package com.cylalix.smartpos.tysmartposapi.pinpad;

/**
 * What the PIN pad answered: 0 with the PIN block, 1 no PIN, -1 cancelled, -2 timeout, -3 other.
 */
public class PinResult {

    private int resultCode;
    private String pinblock;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getPinblock() {
        return pinblock;
    }

    public void setPinblock(String pinblock) {
        this.pinblock = pinblock;
    }
}
