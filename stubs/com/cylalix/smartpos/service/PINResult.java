// Stand-in for the smart-POS service client's PIN answer to the EMV kernel: result code (0 PIN
// entered, 1 no PIN) and the PIN block.
package com.cylalix.smartpos.service;

public class PINResult {

    private int resultCode;
    private byte[] pindata;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public byte[] getPindata() {
        return pindata;
    }

    public void setPindata(byte[] pindata) {
        this.pindata = pindata;
    }
}
