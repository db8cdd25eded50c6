/*
 * Payment helpers: a rule for skipping the signature based on a stored amount limit, a BER length
 * encoder for TLV data, and a lookup of tag C4 in hex-encoded BER-TLV data parsed with the
 * payneteasy TLV library. The methods share no state.
 */
package com.galvevik.sdk.util;

import android.content.Context;
import android.text.TextUtils;

import com.galvevik.sdk.core.model.PrefLibTV;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.payneteasy.tlv.HexUtil;

import java.math.BigInteger;
import java.util.BitSet;

public class PayUtils {

    /**
     * Returns true only when a positive limit is stored and the amount is within it. For limit
     * "500000", amount "300000" gives true and "600000" gives false. A limit of "-1", "0" or empty
     * turns skipping off.
     */
    public boolean checkSkipSignature(Context context, String amount) {

        String amountSetting = PrefLibTV.getMaxAmountSignature(context);
        if (TextUtils.isEmpty(amountSetting) || amountSetting.equals("-1")) {
            return false;
        }

        // If either string fails int parsing, the catch returns false. This includes a null amount
        // and a value above Integer.MAX_VALUE.
        try {
            int amountSettingInt = Integer.parseInt(amountSetting);
            int amountPaymentInt = Integer.parseInt(amount);

            return ( amountSettingInt > 0 && amountPaymentInt <= amountSettingInt );

        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Lengths up to 127 use the one-byte short form; negative values also take it and are cut to
     * one byte. Longer lengths use the long form, where the first byte is 0x80 plus the count of
     * length bytes: 200 becomes 81 C8 and 300 becomes 82 01 2C.
     */
    public static byte[] lengthEncoding(int l) {
        // short
        if (l <= 127) {
            return new byte[]{(byte) l};
        }

        // get payload length in byte[] format
        byte[] afterEnc = BigInteger.valueOf(l).toByteArray();

        // If payload length in byte[] has leading 0, remove it
        if (afterEnc[0] == 0) {
            byte[] no0LeadingByte = new byte[afterEnc.length - 1];
            System.arraycopy(afterEnc, 1, no0LeadingByte, 0, no0LeadingByte.length);
            afterEnc = no0LeadingByte;
        }

        // size of payload lengh octet (8bit, b5b4...b0)
        BitSet bitSetLenghteOct = BitSet.valueOf(new long[]{afterEnc.length});
        // length in bit of payload lengh octet
        int bitsSizeOfLenghteOct = bitSetLenghteOct.length();
        // number of byte to contain payload lengh octet
        int nbyte = bitsSizeOfLenghteOct / 8 + 1;
        // set the bit b7 to 1
        bitSetLenghteOct.set(nbyte * 8 - 1);

        //convert bitset into byte[]
        byte[] lengthEndoInByte = toByteArray(bitSetLenghteOct);
        // new array to copy result
        byte[] encoded = new byte[lengthEndoInByte.length + afterEnc.length];

        System.arraycopy(lengthEndoInByte, 0, encoded, 0, lengthEndoInByte.length);
        System.arraycopy(afterEnc, 0, encoded, lengthEndoInByte.length, afterEnc.length);

        return encoded;
    }

    /**
     * Packs the bitset big-endian, with bit i landing in a byte counted from the end. So bits 0
     * and 7 set give the single byte 0x81.
     */
    private static byte[] toByteArray(BitSet bits) {
        byte[] bytes = new byte[(bits.length() + 7) / 8];
        for (int i = 0; i < bits.length(); i++) {
            if (bits.get(i)) {
                int index = bytes.length - i / 8 - 1;
                bytes[index] = (byte) (bytes[index] | 1 << i % 8);
            }
        }
        return bytes;
    }

    public String getTagC4(String data) {
        byte[] tlvBinary = HexUtil.parseHex(data);
        final BerTlvParser berTlvParser = new BerTlvParser();

        final BerTlvs berTlvs = berTlvParser.parse(tlvBinary, 0, tlvBinary.length);
        // 196 is 0xC4. find returns null when the tag is absent; otherwise the tag's value bytes
        // come back as a hex string.
        BerTag tagC4 = new BerTag(196);
        BerTlv tlvC4 = berTlvs.find(tagC4);
        if (tlvC4 == null) {
            return null;
        }
        return tlvC4.getHexValue();
    }

}
