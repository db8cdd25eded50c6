/*
 * Stand-in for the reader vendor SDK's com.dspread.QPOSUtil (no registry serves that SDK):
 * the one byte helper the project calls.
 */
package com.dspread;

public class QPOSUtil {

    /** Upper-case hex of the bytes, two digits each, no separators. */
    public static String byteArray2Hex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
