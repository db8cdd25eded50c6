/*
 * Stand-in for the pinpad vendor SDK's com.mirivo.pinpad.emv.EMVApplication: an EMV application
 * (AID and label) as the terminal lists it and as a card carries it.
 */
package com.mirivo.pinpad.emv;

public class EMVApplication {
    private final byte[] aid;
    private final String label;
    /** Cryptograms the terminal accepts for this application: 1 = TC, 2 = TC or ARQC. */
    private final int acceptedCertificates;

    public EMVApplication(byte[] aid, String label, int acceptedCertificates) {
        this.aid = aid;
        this.label = label;
        this.acceptedCertificates = acceptedCertificates;
    }

    public byte[] getAID() {
        return aid;
    }

    public String getLabelString() {
        return label;
    }
}
