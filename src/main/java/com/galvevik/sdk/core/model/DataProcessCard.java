package com.galvevik.sdk.core.model;

/**
 * Card data read without a sale: the raw and track data, the key serial and the PIN blocks
 * entered (the PIN, then for a PIN change the new PIN and its confirmation).
 */
public class DataProcessCard {
    public final int typeProcessCard;
    public final String data;
    public final String track1;
    public final String track2;
    public final String ksn;
    public String pin;
    public String newPin;
    public String confirmNewPin;

    public DataProcessCard(int typeProcessCard, String data, String track1, String track2, String ksn, String pin) {
        this.typeProcessCard = typeProcessCard;
        this.data = data;
        this.track1 = track1;
        this.track2 = track2;
        this.ksn = ksn;
        this.pin = pin;
    }

    /** counter 1: the PIN, 2: the new PIN, 3: the new PIN entered again. */
    public void setPinByCounter(int counter, String pinBlock) {
        if (counter == 1) {
            pin = pinBlock;
        } else if (counter == 2) {
            newPin = pinBlock;
        } else if (counter == 3) {
            confirmNewPin = pinBlock;
        }
    }
}
