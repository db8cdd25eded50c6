/*
 * Stands in for a physical EMV chip card put into the pinpad's card slot (Pinpad.insertCard): its
 * applications, records, offline PIN, the cardholder verification it asks for and its own key for
 * application cryptograms. Not part of the vendor SDK.
 */
package com.mirivo.pinpad;

import com.mirivo.pinpad.emv.EMVApplication;

import java.security.SecureRandom;

public class ChipCard {
    public static final int CVM_OFFLINE_PIN = 1, CVM_ONLINE_PIN = 2, CVM_SIGNATURE = 0x1E, CVM_NONE = 0x1F;

    final String pan, expiry, holderName, pin;
    final int cvm;
    final EMVApplication[] applications;
    final byte[] key = new byte[16];
    int atc;

    /**
     * @param expiry YYMMDD
     * @param pin    offline PIN digits; checked only when cvm is CVM_OFFLINE_PIN
     */
    public ChipCard(String pan, String expiry, String holderName, String pin, int cvm, EMVApplication... applications) {
        this.pan = pan;
        this.expiry = expiry;
        this.holderName = holderName;
        this.pin = pin;
        this.cvm = cvm;
        this.applications = applications;
        new SecureRandom().nextBytes(key);
    }

    byte[] atr() {
        return new byte[]{0x3B, 0x65, 0x00, 0x00, (byte) 0x9C, 0x02, 0x02, 0x01, 0x02};
    }
}
