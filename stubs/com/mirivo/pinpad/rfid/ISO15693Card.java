/*
 * Stand-in for the pinpad vendor SDK's com.mirivo.pinpad.rfid.ISO15693Card: a detected ISO 15693 (vicinity) card.
 */
package com.mirivo.pinpad.rfid;

public class ISO15693Card extends ContactlessCard {
    public ISO15693Card(byte[] uid) {
        super(uid);
    }
}
