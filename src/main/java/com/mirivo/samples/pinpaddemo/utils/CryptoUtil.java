/*
 * Decrypts Triple-DES blocks in CBC or ECB mode through JCE and computes the CRC-16 used to check
 * them. Both decrypt methods share run, which builds a 24-byte key from the one given.
 */
package com.mirivo.samples.pinpaddemo.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple-DES (a 16-byte key is K1 K2 K1) without padding, and the CRC-16/CCITT that guards the
 * pinpad's encrypted card data.
 */
public class CryptoUtil {

    public static byte[] decrypt3DESCBC(byte[] key, byte[] iv, byte[] data) {
        return run("DESede/CBC/NoPadding", key, iv, data);
    }

    public static byte[] decrypt3DESECB(byte[] key, byte[] data) {
        return run("DESede/ECB/NoPadding", key, null, data);
    }

    private static byte[] run(String transformation, byte[] key, byte[] iv, byte[] data) {
        // A 16-byte key K1 K2 gets bytes 0 to 7 copied again into 16 to 23, giving K1 K2 K1; a
        // 24-byte key is copied unchanged.
        byte[] k = new byte[24];
        System.arraycopy(key, 0, k, 0, 16);
        System.arraycopy(key, key.length == 24 ? 16 : 0, k, 16, 8);
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            SecretKeySpec spec = new SecretKeySpec(k, "DESede");
            if (iv == null) {
                cipher.init(Cipher.DECRYPT_MODE, spec);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(iv));
            }
            // NoPadding needs the data length to be a multiple of 8; any other length fails here.
            return cipher.doFinal(data);
        } catch (Exception e) {
            // Every JCE failure becomes an unchecked IllegalArgumentException, so callers see no
            // checked exceptions.
            throw new IllegalArgumentException(e);
        }
    }

    /** Polynomial 0x1021, most significant bit first, no final xor. */
    public static int crcccitt16(int init, byte[] data, int offset, int length) {
        int crc = init;
        for (int i = offset; i < offset + length; i++) {
            // The byte enters the high half, then eight shifts feed out its bits one at a time;
            // with init 0xFFFF, the ASCII bytes "123456789" give 0x29B1.
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            // Masking after each byte keeps the shifts from growing the value past 16 bits.
            crc &= 0xFFFF;
        }
        return crc;
    }
}
