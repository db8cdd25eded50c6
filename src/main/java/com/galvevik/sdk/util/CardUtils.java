/*
 * Looks up card brand names in a fixed table and treats certain table positions as domestic cards.
 * It also unwraps a 3DES-encrypted frame after checking its length and CRC, tests whether a card
 * number's first six digits fall in a list of BIN ranges, and masks the middle of a string with
 * asterisks. Only getMaskedString is static; the other methods need an instance, though none of
 * them reads or changes shared state.
 */
package com.galvevik.sdk.util;

import android.text.TextUtils;

import com.mirivo.samples.pinpaddemo.utils.CryptoUtil;

public class CardUtils {

    /**
     * Holds positions in cardType, not card numbers; for example 9 is "VIETINBANK" and 19 is
     * "BANKNET".
     */
    final int[] DOMESTIC_CARD = {9, 10, 11, 12, 13, 19, 20, 21, 22, 23};

    /**
     * Names repeat, and getValueOfCard returns the first match, so "DCI" always gives 4 and "UNION
     * PAY" always gives 14. Positions such as 5, 6 or 15 to 18 are never returned.
     */
    final String[] cardType = {"VISA", "MASTERCARD", "AMERICAN EXPRESS", "JCB", "DCI", "DCI", "DCI",
            "DISCOVER", "DISCOVER", "VIETINBANK", "VIETINBANK", "GIFTCARD", "VIETINBANK", "VINASUN", "UNION PAY",
            "UNION PAY", "UNION PAY", "UNION PAY", "UNION PAY", "BANKNET", "BANKNET", "VCB", "VIB", "VNPT"};


    /**
     * Matches the upper-cased name exactly, so "visa" gives 0. Empty or unknown names give -1,
     * which is not in DOMESTIC_CARD.
     */
    public int getValueOfCard(String type) {
        if (TextUtils.isEmpty(type)) return -1;
        String cardName = type.toUpperCase();
        for (int i = 0; i < cardType.length; i++) {
            if (cardName.equals(cardType[i])) {
                return i;
            }
        }
        return -1;
    }

    public boolean isDomesticCard(int numberOfCard) {
        for (int i = 0; i < DOMESTIC_CARD.length; i++) {
            if (numberOfCard == DOMESTIC_CARD[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * For example, "vietinbank" maps to 9 and gives true, while "visa" maps to 0 and gives false.
     */
    public boolean checkCardIsDomesticCard(String type) {
        return isDomesticCard(getValueOfCard(type));
    }


    /**
     * Decrypts with a zero IV. The plaintext has 8 leading bytes, a big-endian length at bytes 8
     * and 9, then the payload from byte 10, then a 2-byte CRC over bytes 0 to len+9. For length
     * bytes 0x00 0x05, len is 5, at least 17 bytes are required, and the CRC sits at bytes 15 and
     * 16. It returns null when the frame is too short or the CRC differs.
     */
    private byte[] decrypt(byte[] key, byte[] data) {
        byte[] decrypted = CryptoUtil.decrypt3DESCBC(key, new byte[8], data);
        if (decrypted.length < 12)
            return null;
        int len = ((decrypted[8] & 0xff) << 8) + (decrypted[9] & 0xff);
        if (decrypted.length < len + 12)
            return null;
        int crc = ((decrypted[len + 10] & 0xff) << 8) + (decrypted[len + 11] & 0xff);
        if (crc != CryptoUtil.crcccitt16(0xffff, decrypted, 0, len + 10)) {
            return null;
        }
        byte[] rs = new byte[len];
        System.arraycopy(decrypted, 10, rs, 0, len);
        return rs;
    }


    public byte[] decryptData(byte[] datas, byte[] presecKey) {
        return decrypt(presecKey, datas);
    }

    /**
     * kiem tra xem cardNumber co nam trong dai BIN khong?
     *
     * @param cardNumber cardNumber so the
     * @param binList    ds cac chuoi BIN " 970400-970420|123456-123455 "
     * @return true : nam trong dai BIN; false : nguoc lai
     */
    public boolean checkBinInRange(String cardNumber, String binList) {
        // The first six characters must parse as an int, otherwise the result is false. Each
        // "min-max" entry is inclusive, and entries that fail to parse are skipped. For example,
        // BIN 970415 matches "970400-970420".
        if (TextUtils.isEmpty(cardNumber) || TextUtils.isEmpty(binList))
            return false;
        String[] arrBINs = binList.split("\\|");
        if (arrBINs.length > 0) {
            int bin = 0;
            try {
                bin = Integer.parseInt(cardNumber.substring(0, 6));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            for (int j = 0; j < arrBINs.length; j++) {
                try {
                    String strBIN = arrBINs[j];
                    int minRange = Integer.parseInt(strBIN.substring(0, strBIN.indexOf("-")));
                    int maxRange = Integer.parseInt(strBIN.substring(strBIN.indexOf("-") + 1));
                    if (minRange <= bin && bin <= maxRange)
                        return true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Replaces positions from start up to length minus last. For example, "1234567890" with start
     * 4 and last 2 becomes "1234****90". Null or empty input gives "".
     */
    public static String getMaskedString(String str , int start , int last){
        if(TextUtils.isEmpty(str)){
            return "";
        }
        char[] chars = str.toCharArray();
        for(int i=start ;i< chars.length -last;i++){
            chars[i] = '*';
        }
        return new String(chars);
    }
}
