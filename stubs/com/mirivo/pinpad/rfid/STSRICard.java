/*
 * Stand-in for the pinpad vendor SDK's com.mirivo.pinpad.rfid.STSRICard: a detected ST SRI card.
 */
package com.mirivo.pinpad.rfid;

public class STSRICard extends ContactlessCard {
    public STSRICard(byte[] uid) {
        super(uid);
    }
}
