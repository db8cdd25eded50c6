/*
 * Stand-in for the pinpad vendor SDK's com.mirivo.pinpad.rfid.FeliCaCard: a detected FeliCa card.
 */
package com.mirivo.pinpad.rfid;

public class FeliCaCard extends ContactlessCard {
    public FeliCaCard(byte[] uid) {
        super(uid);
    }
}
