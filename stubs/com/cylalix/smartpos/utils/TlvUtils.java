// Stand-in for the smart-POS vendor's TLV helper.
package com.cylalix.smartpos.utils;

public class TlvUtils {

    /**
     * One BER-TLV as hex: the tag (hex), the length (short form below 128, else 81/82 and the
     * length bytes), the value. A null value gives null.
     */
    public static String packet(String tag, byte[] value) {
        if (value == null)
            return null;
        int n = value.length;
        String length = n < 0x80 ? String.format("%02X", n)
                : n <= 0xFF ? String.format("81%02X", n) : String.format("82%04X", n);
        return tag.toUpperCase() + length + GPMethods.bytesToHexString(value);
    }
}
