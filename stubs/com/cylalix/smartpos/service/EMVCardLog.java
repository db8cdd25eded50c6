// Stand-in for the smart-POS service client's card transaction-log record.
package com.cylalix.smartpos.service;

public class EMVCardLog {

    private final byte[] record;

    public EMVCardLog(byte[] record) {
        this.record = record;
    }
}
