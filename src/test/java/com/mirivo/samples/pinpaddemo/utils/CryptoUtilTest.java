/*
 * Checks HexUtil formatting and parsing, checks 3DES ECB decryption and the 16-bit CRC against
 * known answers, and checks that a PIN block from a simulated pinpad decrypts to the entered
 * digits.
 */
package com.mirivo.samples.pinpaddemo.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.mirivo.pinpad.Pinpad;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class CryptoUtilTest {
    @Test
    public void hexTextIsUpperCaseSpacedAndReadsBackWithOrWithoutSeparator() {
        assertEquals("0A F3 00", HexUtil.byteArrayToHexString(new byte[]{0x0A, (byte) 0xF3, 0}));
        byte[] tags = {0x4F, 0x57, 0x5F, 0x34, 0x5A};
        // Parsing accepts lowercase and works whether or not the given separator appears between
        // byte pairs.
        assertArrayEquals(tags, HexUtil.hexStringToByteArray("4f 57 5f 34 5A", ' '));
        assertArrayEquals(tags, HexUtil.hexStringToByteArray("4F575F345a", ' '));
        assertArrayEquals(tags, HexUtil.hexStringToByteArray("4F575F345A"));
        assertEquals(0, HexUtil.hexStringToByteArray("").length);
    }

    @Test
    public void tripleDesAndCrcKnownAnswers() {
        // Both 8-byte halves of this key are equal, so the two-key 3DES behaves as single DES with
        // that half.
        byte[] desKey = HexUtil.hexStringToByteArray("133457799BBCDFF1133457799BBCDFF1");
        assertArrayEquals(HexUtil.hexStringToByteArray("0123456789ABCDEF"),
                CryptoUtil.decrypt3DESECB(desKey, HexUtil.hexStringToByteArray("85278D7EC514744A")));
        byte[] check = "x123456789".getBytes(StandardCharsets.US_ASCII);
        // Offset 1 and length 9 skip the leading x, so the CRC covers just "123456789".
        assertEquals(0x29B1, CryptoUtil.crcccitt16(0xFFFF, check, 1, 9));
    }

    @Test
    public void pinBlockFromThePinpadDecryptsToThePinDigits() throws Exception {
        Pinpad pinpad = new Pinpad("PP1", new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream());
        pinpad.pressKeys("1234" + Pinpad.KEY_OK);
        pinpad.uiEnterPin(4, 12, 1000);
        byte[] block = pinpad.uiVerifyPINOnline(4, 5, new byte[16], 0x0E, null);
        byte[] keyPin = HexUtil.hexStringToByteArray("22222222222222222222222222222222");
        // The clear block holds the digit count 04, then the digits 12 34 packed two per byte,
        // then FF padding.
        assertEquals("04 12 34 FF FF FF FF FF", HexUtil.byteArrayToHexString(CryptoUtil.decrypt3DESECB(keyPin, block)));
    }
}
