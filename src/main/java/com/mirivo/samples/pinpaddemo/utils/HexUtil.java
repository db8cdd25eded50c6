package com.mirivo.samples.pinpaddemo.utils;

/**
 * Hex text and byte arrays: bytes are written as upper-case pairs separated by single spaces.
 */
public class HexUtil {

    public static String byteArrayToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0x0F, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(b & 0x0F, 16)));
        }
        return sb.toString();
    }

    public static byte[] hexStringToByteArray(String s) {
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ((Character.digit(s.charAt(2 * i), 16) << 4) + Character.digit(s.charAt(2 * i + 1), 16));
        }
        return data;
    }

    /** Pairs may be split by the separator; text without it is read as plain hex. */
    public static byte[] hexStringToByteArray(String s, char separator) {
        return hexStringToByteArray(s.replace(String.valueOf(separator), ""));
    }
}
