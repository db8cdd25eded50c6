package com.galvevik.sdk.stubs.server;

// Stands in for the key handling of the payment servers (gateway/bank HSM): the AES text
// encryption the SDK speaks (EncodeDecode), TDES, DUKPT (ANSI X9.24-1) for the readers' track
// data, ISO 9564 format 0 PIN blocks, KCVs, the EMV issuer keys (ARPC method 1) and BER-TLV hex.
// Public so that reader stand-ins can build the card data these servers read.

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class BankCrypto {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private BankCrypto() {
    }

    /** A fresh key for the SDK's AES text encryption (16 characters, as the SDK uses them). */
    public static String newTextKey() {
        StringBuilder sb = new StringBuilder(16);
        for (int i = 0; i < 16; i++) sb.append(KEY_CHARS.charAt(RANDOM.nextInt(KEY_CHARS.length())));
        return sb.toString();
    }

    public static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    // ---- AES text encryption as the SDK does it: key cut to 16 chars or padded with 'F', ECB, Base64

    private static SecretKeySpec textKey(String secret) {
        String k = secret.length() > 16 ? secret.substring(0, 16) : String.format("%1$-16s", secret).replace(" ", "F");
        return new SecretKeySpec(k.getBytes(StandardCharsets.UTF_8), "AES");
    }

    public static String aesEncrypt(String text, String secret) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, textKey(secret));
        return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String aesDecrypt(String base64, String secret) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, textKey(secret));
        return new String(c.doFinal(Base64.getMimeDecoder().decode(base64.trim())), StandardCharsets.UTF_8);
    }

    // ---- TDES

    /** TDES (K1 K2 K1) without padding, ECB or CBC with a zero IV; mode is Cipher.ENCRYPT_MODE or DECRYPT_MODE. */
    public static byte[] tdes(int mode, byte[] key, byte[] data, boolean cbc) {
        byte[] k24 = new byte[24];
        System.arraycopy(key, 0, k24, 0, 16);
        System.arraycopy(key, 0, k24, 16, 8);
        try {
            Cipher c = Cipher.getInstance(cbc ? "DESede/CBC/NoPadding" : "DESede/ECB/NoPadding");
            SecretKeySpec ks = new SecretKeySpec(k24, "DESede");
            if (cbc) c.init(mode, ks, new IvParameterSpec(new byte[8]));
            else c.init(mode, ks);
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** TDES ECB encryption with a double-length (16 byte) key; an 8 byte key is single DES. */
    public static byte[] tdesEncrypt(byte[] key, byte[] data) {
        return tdes(Cipher.ENCRYPT_MODE, key.length == 8 ? concat(key, key) : key, data, false);
    }

    public static byte[] tdesDecrypt(byte[] key, byte[] data) {
        return tdes(Cipher.DECRYPT_MODE, key, data, false);
    }

    /** TDES CBC with a zero IV, the way the readers encrypt track data. */
    public static byte[] tdesCbcEncrypt(byte[] key, byte[] data) {
        return tdes(Cipher.ENCRYPT_MODE, key, data, true);
    }

    public static byte[] tdesCbcDecrypt(byte[] key, byte[] data) {
        return tdes(Cipher.DECRYPT_MODE, key, data, true);
    }

    /** Key check value: the first 3 bytes of the key's encryption of zeros, as hex. */
    public static String kcv(byte[] key) {
        return hex(tdesEncrypt(key, new byte[8])).substring(0, 6);
    }

    // ---- DUKPT (TDES, ANSI X9.24-1)

    private static final byte[] KEY_MASK = unhex("C0C0C0C000000000C0C0C0C000000000");

    /** The initial PIN encryption key of the reader with this KSN (bits of the counter ignored). */
    public static byte[] ipek(byte[] bdk, byte[] ksn) {
        byte[] reg = new byte[8];
        System.arraycopy(ksn, 0, reg, 0, 8);
        reg[7] &= (byte) 0xE0;
        byte[] left = tdesEncrypt(bdk, reg);
        byte[] right = tdesEncrypt(xor(bdk, KEY_MASK), reg);
        return concat(left, right);
    }

    /** The transaction key for the KSN's counter, derived from the IPEK. */
    public static byte[] dukptKey(byte[] bdk, byte[] ksn) {
        return dukptKeyFromIpek(ipek(bdk, ksn), ksn);
    }

    /** The same transaction key from the reader's side, which holds only its IPEK. */
    public static byte[] dukptKeyFromIpek(byte[] ipek, byte[] ksn) {
        byte[] key = ipek;
        long reg = 0;
        for (int i = 2; i < 10; i++) reg = (reg << 8) | (ksn[i] & 0xFF);
        long counter = reg & 0x1FFFFFL;
        reg &= ~0x1FFFFFL;
        for (long bit = 0x100000L; bit > 0; bit >>= 1) {
            if ((counter & bit) == 0) continue;
            reg |= bit;
            byte[] data = new byte[8];
            for (int i = 0; i < 8; i++) data[i] = (byte) (reg >>> (56 - 8 * i));
            key = concat(nonReversible(xor(key, KEY_MASK), data), nonReversible(key, data));
        }
        return key;
    }

    private static byte[] nonReversible(byte[] key, byte[] data) {
        byte[] l = java.util.Arrays.copyOfRange(key, 0, 8), r = java.util.Arrays.copyOfRange(key, 8, 16);
        return xor(tdesEncrypt(l, xor(data, r)), r);
    }

    /** The data-encryption variant of the transaction key (track data of magstripe readers). */
    public static byte[] dukptDataKey(byte[] bdk, byte[] ksn) {
        return dataKeyVariant(dukptKey(bdk, ksn));
    }

    public static byte[] dataKeyVariant(byte[] transactionKey) {
        byte[] v = xor(transactionKey, unhex("0000000000FF00000000000000FF0000"));
        return concat(tdesEncrypt(v, java.util.Arrays.copyOfRange(v, 0, 8)), tdesEncrypt(v, java.util.Arrays.copyOfRange(v, 8, 16)));
    }

    /** Encrypted track data as a reader sends it: ASCII track, zero padded, TDES-CBC under the data key. */
    public static String encryptTrack(byte[] bdk, String ksnHex, String track) {
        byte[] t = track.getBytes(StandardCharsets.US_ASCII);
        byte[] padded = new byte[(t.length + 7) / 8 * 8];
        System.arraycopy(t, 0, padded, 0, t.length);
        return hex(tdesCbcEncrypt(dukptDataKey(bdk, unhex(ksnHex)), padded));
    }

    public static String decryptTrack(byte[] bdk, String ksnHex, String encHex) {
        byte[] plain = tdesCbcDecrypt(dukptDataKey(bdk, unhex(ksnHex)), unhex(encHex));
        int n = 0;
        while (n < plain.length && plain[n] != 0) n++;
        return new String(plain, 0, n, StandardCharsets.US_ASCII);
    }

    // ---- PIN blocks (ISO 9564 format 0)

    private static byte[] panBlock(String pan) {
        String digits = pan.substring(0, pan.length() - 1);
        return unhex("0000" + ("000000000000" + digits).substring(digits.length()));
    }

    public static byte[] pinBlock(String pin, String pan) {
        return xor(unhex(("0" + pin.length() + pin + "FFFFFFFFFFFFFFFF").substring(0, 16)), panBlock(pan));
    }

    /** The PIN inside a format 0 block, or null when the block is not a well-formed one for this PAN. */
    public static String pinFromBlock(byte[] block, String pan) {
        String p = hex(xor(block, panBlock(pan)));
        int len = Character.digit(p.charAt(1), 16);
        if (p.charAt(0) != '0' || len < 4 || len > 12) return null;
        String pin = p.substring(2, 2 + len);
        return pin.matches("[0-9]+") && p.substring(2 + len).matches("F*") ? pin : null;
    }

    // ---- EMV issuer side

    /** The card's unique key (option A) from the issuer master key, PAN and PAN sequence number. */
    public static byte[] cardKey(byte[] imk, String pan, String psn) {
        String y = pan + (psn == null || psn.isEmpty() ? "00" : psn);
        byte[] block = unhex(("0000000000000000" + y).substring(y.length()));
        byte[] inv = xor(block, unhex("FFFFFFFFFFFFFFFF"));
        return concat(tdesEncrypt(imk, block), tdesEncrypt(imk, inv));
    }

    /** ARPC method 1: the cryptogram XOR the response code, encrypted under the card's key. */
    public static String arpc(byte[] cardKey, String arqcHex, String arcHex) {
        byte[] arc = new byte[8];
        System.arraycopy(unhex(arcHex), 0, arc, 0, 2);
        return hex(tdesEncrypt(cardKey, xor(unhex(arqcHex), arc)));
    }

    // ---- bytes

    public static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) r[i] = (byte) (a[i] ^ b[i % b.length]);
        return r;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    public static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    // ---- BER-TLV as hex

    public static String tlvOf(String tag, String valueHex) {
        return tag + String.format("%02X", valueHex.length() / 2) + valueHex;
    }

    /** BER-TLV hex to tag -> value hex, templates opened, zero padding skipped. */
    public static Map<String, String> tlv(String hex) {
        Map<String, String> out = new HashMap<>();
        byte[] b = unhex(hex);
        int i = 0;
        while (i < b.length) {
            if (b[i] == 0) {
                i++;
                continue;
            }
            int start = i;
            if ((b[i++] & 0x1F) == 0x1F) while ((b[i++] & 0x80) != 0) ;
            String tag = hex(java.util.Arrays.copyOfRange(b, start, i));
            int len = b[i++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                while (n-- > 0) len = (len << 8) | (b[i++] & 0xFF);
            }
            if (i + len > b.length) throw new IllegalArgumentException("TLV too short");
            String value = hex(java.util.Arrays.copyOfRange(b, i, i + len));
            if ((b[start] & 0x20) != 0) out.putAll(tlv(value));
            else out.put(tag, value);
            i += len;
        }
        return out;
    }
}
