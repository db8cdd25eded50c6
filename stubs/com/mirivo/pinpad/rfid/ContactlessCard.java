/*
 * Stand-in for the pinpad vendor SDK's com.mirivo.pinpad.rfid.ContactlessCard: a card the
 * contactless reader detected, with its UID.
 */
package com.mirivo.pinpad.rfid;

public class ContactlessCard {
    public byte[] uid;

    public ContactlessCard(byte[] uid) {
        this.uid = uid;
    }
}
