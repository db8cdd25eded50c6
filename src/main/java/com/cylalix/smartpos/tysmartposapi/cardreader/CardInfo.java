/*
 * Carries one card read from the reader as plain values set one by one; nothing here checks or
 * converts them, so each getter returns exactly what was last set, and every field is null, or 0
 * for cardStatus, until it is set.
 */
package com.cylalix.smartpos.tysmartposapi.cardreader;

/**
 * A card found by the reader: its type ("01" magstripe, "02" contact, "03" contactless), the
 * reader status and what was read from it.
 */
public class CardInfo {

    /**
     * Reader-level outcome, kept as strings apart from the card fields below.
     */
    private String responseCode;
    private String responseStatus;
    /**
     * Held as the two-digit string code, not a number, so compare it as text with equals rather
     * than with ==.
     */
    private String cardType;
    /**
     * The only numeric field, so it holds 0 rather than null when the reader never set it.
     */
    private int cardStatus;
    private String cardNo;
    private String cardValidThru;
    /**
     * Three track fields, each stored as the reader layer gave it, with no length or format check.
     */
    private String encTrack1;
    private String encTrack2;
    private String encTrack3;
    private String serviceCode;
    private String icData55;
    private String cardSequence;
    private String cardHolderName;

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseStatus(String responseStatus) {
        this.responseStatus = responseStatus;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public int getCardStatus() {
        return cardStatus;
    }

    public void setCardStatus(int cardStatus) {
        this.cardStatus = cardStatus;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public void setCardValidThru(String cardValidThru) {
        this.cardValidThru = cardValidThru;
    }

    public String getEncTrack1() {
        return encTrack1;
    }

    public void setEncTrack1(String encTrack1) {
        this.encTrack1 = encTrack1;
    }

    public String getEncTrack2() {
        return encTrack2;
    }

    public void setEncTrack2(String encTrack2) {
        this.encTrack2 = encTrack2;
    }

    public void setEncTrack3(String encTrack3) {
        this.encTrack3 = encTrack3;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public void setIcData55(String icData55) {
        this.icData55 = icData55;
    }

    public void setCardSequence(String cardSequence) {
        this.cardSequence = cardSequence;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }
}
