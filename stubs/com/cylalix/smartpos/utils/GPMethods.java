// Stand-in for the smart-POS vendor's byte/hex conversions.
package com.cylalix.smartpos.utils;

public class GPMethods {

    /** Upper-case hex of the bytes; null stays null. */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null)
            return null;
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        return hex.toString().toUpperCase();
    }

    /** Bytes of a hex string (either case); null stays null. */
    public static byte[] str2bytes(String hex) {
        if (hex == null)
            return null;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
