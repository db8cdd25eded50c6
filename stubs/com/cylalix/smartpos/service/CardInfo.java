// Stand-in for the smart-POS service client's magstripe read: card number, expiry, service code
// and the tracks encrypted by the terminal.
package com.cylalix.smartpos.service;

public class CardInfo {

    private final String cardNumber;
    private final String expiryDate;
    private final String serviceCode;
    private final String encTrack1Ex;
    private final String encTrack2Ex;
    private final String encTrack3Ex;

    public CardInfo(String cardNumber, String expiryDate, String serviceCode,
                    String encTrack1Ex, String encTrack2Ex, String encTrack3Ex) {
        this.cardNumber = cardNumber;
        this.expiryDate = expiryDate;
        this.serviceCode = serviceCode;
        this.encTrack1Ex = encTrack1Ex;
        this.encTrack2Ex = encTrack2Ex;
        this.encTrack3Ex = encTrack3Ex;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public String getEncTrack1Ex() {
        return encTrack1Ex;
    }

    public String getEncTrack2Ex() {
        return encTrack2Ex;
    }

    public String getEncTrack3Ex() {
        return encTrack3Ex;
    }
}
