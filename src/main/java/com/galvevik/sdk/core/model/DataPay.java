/*
 * Gathers one transaction's values from several sources through its constructors: the full server
 * reply, a short amount-and-ids form, a pending reversal and a history item. Each constructor
 * fills only its own fields and leaves the rest null; later setters add card type, invoice number,
 * date, signature and the resign flag. Every field is a String or a boolean, so the whole object
 * can be serialized.
 */
package com.galvevik.sdk.core.model;

import com.galvevik.sdk.util.Utils;

import java.io.Serializable;

/**
 * One card transaction as the server answered it: ids, amount, card data and the signature
 * state. Serializable, so it can travel in an intent or fragment arguments.
 */
public class DataPay implements Serializable {
    private String trId;
    private String txId;
    /**
     * Public, unlike the other fields, so callers may read or change it directly as well as
     * through getAmount.
     */
    public String amount;
    private String pan;
    private String label;
    private String name;
    private String email;
    private String desc;
    private String udid;
    private String trxType;
    private String authCode;
    private String invoiceNumber;
    private String typeCard;
    private String transactionDate;
    private String signatureBase64;
    /**
     * False until setResign is called; no constructor sets it.
     */
    private boolean resign;

    public DataPay(String trId, String txId, String amount, String pan, String label, String name,
                   String email, String desc, String udid, String trxType) {
        this.trId = trId;
        this.txId = txId;
        this.amount = amount;
        this.pan = pan;
        this.label = label;
        this.name = name;
        this.email = email;
        this.desc = desc;
        this.udid = udid;
        this.trxType = trxType;
    }

    /**
     * Only amount, txId and udid are set; every other field, pan and label included, stays null.
     */
    public DataPay(String amount, String txId, String udid) {
        this.amount = amount;
        this.txId = txId;
        this.udid = udid;
    }

    /** The transaction the server holds waiting for its signature. */
    public DataPay(DataReversalLogin reversal) {
        // Field mapping: transReqId becomes trId, itemDesc becomes desc, paymentIdentify becomes
        // udid and cardholderName becomes name, while txId, label and email stay null.
        this(reversal.transReqId, null, reversal.amount, reversal.pan, null, reversal.cardholderName,
                null, reversal.itemDesc, reversal.paymentIdentify, reversal.trxType);
        this.transactionDate = reversal.transactionDate;
    }

    /** A transaction read back from the server's history. */
    public DataPay(TransItem transItem) {
        // trId, desc, trxType, email and transactionDate stay null on this path.
        TransItem.TransactionDetail detail = transItem.getTransactionDetail();
        this.udid = detail.getUdid();
        this.txId = detail.getTransactionID();
        // The amount goes through Utils.getAmountValidate rather than being taken as the server
        // gave it, unlike in the other constructors.
        this.amount = Utils.getAmountValidate(detail.getAmountAuthorized());
        this.pan = detail.getMaskedPAN();
        this.label = detail.getApplicationLabel();
        this.name = detail.getCardHolderName();
        this.authCode = detail.getApprovalCode();
    }

    public String getTrId() {
        return trId;
    }

    public String getTxId() {
        return txId;
    }

    public void setTxId(String txId) {
        this.txId = txId;
    }

    public String getAmount() {
        return amount;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getTypeCard() {
        return typeCard;
    }

    public void setTypeCard(String typeCard) {
        this.typeCard = typeCard;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    /**
     * Kept only on the object; nothing here encodes or checks the Base64 text.
     */
    public void setSignatureBase64(String signatureBase64) {
        this.signatureBase64 = signatureBase64;
    }

    public boolean isResign() {
        return resign;
    }

    public void setResign(boolean resign) {
        this.resign = resign;
    }
}
