/*
 * Stand-in for the pinpad vendor SDK's com.mirivo.pinpad.rfid.ISO14443Card: a detected ISO 14443 (type A/B) card.
 */
package com.mirivo.pinpad.rfid;

public class ISO14443Card extends ContactlessCard {
    public ISO14443Card(byte[] uid) {
        super(uid);
    }
}
