// Stand-in for the smart-POS service client's list of parameter blocks (AIDs, CAPKs).
package com.cylalix.smartpos.service;

import java.util.List;

public class ByteArray {

    private final List<byte[]> byteArray;

    public ByteArray(List<byte[]> byteArray) {
        this.byteArray = byteArray;
    }

    public List<byte[]> getByteArray() {
        return byteArray;
    }
}
