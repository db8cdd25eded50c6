// Stand-in for the smart-POS service client's online answer to the EMV kernel: result code,
// authorisation response code (field 39) and issuer data (field 55).
package com.cylalix.smartpos.service;

public class OnlineResult {

    private int resultCode;
    private byte[] field39;
    private byte[] field55;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public byte[] getField39() {
        return field39;
    }

    public void setField39(byte[] field39) {
        this.field39 = field39;
    }

    public byte[] getField55() {
        return field55;
    }

    public void setField55(byte[] field55) {
        this.field55 = field55;
    }
}
