/*
 * Gson model of a transaction record as parsed from JSON. Per-transaction card data sits in the
 * nested TransactionDetail, and the surrounding fields sit on the outer object. ResultPay and
 * UserCard take their values through getTransactionDetail, so a record without a detail leaves
 * those models mostly empty. Primitive fields default to 0 or false when a JSON key is absent, so
 * a missing value cannot be told apart from a real zero or false. Application and
 * TransactionDetail are non-static inner classes, so building one in code needs an enclosing
 * instance, as in item.new TransactionDetail().
 */
package com.galvevik.sdk.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TransItem {

    /**
     * No shown code reads this outer udid; ResultPay takes paymentIdentifier from
     * TransactionDetail's own udid instead.
     */
    @SerializedName("udid")
    @Expose
    private String udid;
    @SerializedName("serviceName")
    @Expose
    private String serviceName;
    @SerializedName("readerSerialNo")
    @Expose
    private String readerSerialNo;
    @SerializedName("sessionKey")
    @Expose
    private String sessionKey;
    @SerializedName("versionNo")
    @Expose
    private String versionNo;
    @SerializedName("platform")
    @Expose
    private String platform;
    @SerializedName("userID")
    @Expose
    private String userID;
    @SerializedName("tokenL2")
    @Expose
    private String tokenL2;
    /**
     * Separate from TransactionDetail.transactionID, which is the one ResultPay copies into
     * transId; the two are parsed independently and need not match.
     */
    @SerializedName("transactionID")
    @Expose
    private String transactionID;
    /**
     * The object that ResultPay(String, TransItem) and UserCard(TransItem) draw from; when the
     * JSON has no "transactionDetail" key it stays null and both constructors skip all of their
     * copying.
     */
    @SerializedName("transactionDetail")
    @Expose
    private TransactionDetail transactionDetail;
    /**
     * An int, so it reads as 0 whenever the key is missing from the JSON.
     */
    @SerializedName("emvProcessOfflineResult")
    @Expose
    private int emvProcessOfflineResult;
    /**
     * Holds entries of the same TransactionDetail type; when the key is absent it is null, not an
     * empty list, so callers must check before iterating.
     */
    @SerializedName("listPendingSig")
    @Expose
    private ArrayList<TransactionDetail> listPendingSig;
    /**
     * An int, so a missing key gives 0.
     */
    @SerializedName("settlementBatchId")
    @Expose
    private int settlementBatchId;
    @SerializedName("offlinePIN")
    @Expose
    private boolean offlinePIN;
    @SerializedName("receiptWidth")
    @Expose
    private int receiptWidth;
    @SerializedName("caPublicKeyExpired")
    @Expose
    private boolean caPublicKeyExpired;
    @SerializedName("restrictInternationCard")
    @Expose
    private boolean restrictInternationCard;
    @SerializedName("emvRestrictInternationCard")
    @Expose
    private boolean emvRestrictInternationCard;
    @SerializedName("checkPANOnly")
    @Expose
    private boolean checkPANOnly;
    /**
     * Shares its JSON key with TransactionDetail.transactionDate, but the two live at different
     * nesting levels and are filled separately; this one is 0 when absent.
     */
    @SerializedName("transactionDate")
    @Expose
    private long transactionDate;
    /**
     * The JSON key keeps the "is" prefix, and the accessors are getIsNFC and setIsNFC, so a rename
     * must keep the annotation value to stay compatible with the wire format.
     */
    @SerializedName("isNFC")
    @Expose
    private boolean isNFC;

    /**
     * @return The udid
     */
    public String getUdid() {
        return udid;
    }

    /**
     * @param udid The udid
     */
    public void setUdid(String udid) {
        this.udid = udid;
    }

    /**
     * @return The serviceName
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * @param serviceName The serviceName
     */
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * @return The readerSerialNo
     */
    public String getReaderSerialNo() {
        return readerSerialNo;
    }

    /**
     * @param readerSerialNo The readerSerialNo
     */
    public void setReaderSerialNo(String readerSerialNo) {
        this.readerSerialNo = readerSerialNo;
    }

    /**
     * @return The sessionKey
     */
    public String getSessionKey() {
        return sessionKey;
    }

    /**
     * @param sessionKey The sessionKey
     */
    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * @return The versionNo
     */
    public String getVersionNo() {
        return versionNo;
    }

    /**
     * @param versionNo The versionNo
     */
    public void setVersionNo(String versionNo) {
        this.versionNo = versionNo;
    }

    /**
     * @return The platform
     */
    public String getPlatform() {
        return platform;
    }

    /**
     * @param platform The platform
     */
    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * @return The userID
     */
    public String getUserID() {
        return userID;
    }

    /**
     * @param userID The userID
     */
    public void setUserID(String userID) {
        this.userID = userID;
    }

    /**
     * @return The tokenL2
     */
    public String getTokenL2() {
        return tokenL2;
    }

    /**
     * @param tokenL2 The tokenL2
     */
    public void setTokenL2(String tokenL2) {
        this.tokenL2 = tokenL2;
    }

    /**
     * @return The transactionID
     */
    public String getTransactionID() {
        return transactionID;
    }

    /**
     * @param transactionID The transactionID
     */
    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    /**
     * @return The transactionDetail
     */
    public TransactionDetail getTransactionDetail() {
        // Returns the stored reference itself, so changes made through it show up in this item and
        // in anything later built from it.
        return transactionDetail;
    }

    /**
     * @param transactionDetail The transactionDetail
     */
    public void setTransactionDetail(TransactionDetail transactionDetail) {
        this.transactionDetail = transactionDetail;
    }

    /**
     * 0 here may mean either a parsed zero or a key that was never sent.
     */
    public int getEmvProcessOfflineResult() {
        return emvProcessOfflineResult;
    }

    public void setEmvProcessOfflineResult(int emvProcessOfflineResult) {
        this.emvProcessOfflineResult = emvProcessOfflineResult;
    }

    public int getSettlementBatchId() {
        return settlementBatchId;
    }

    public void setSettlementBatchId(int settlementBatchId) {
        this.settlementBatchId = settlementBatchId;
    }

    /**
     * Boolean accessors in this class use the get prefix rather than is.
     */
    public boolean getOfflinePIN() {
        return offlinePIN;
    }

    public void setOfflinePIN(boolean offlinePIN) {
        this.offlinePIN = offlinePIN;
    }

    public int getReceiptWidth() {
        return receiptWidth;
    }

    public void setReceiptWidth(int receiptWidth) {
        this.receiptWidth = receiptWidth;
    }

    public boolean getCaPublicKeyExpired() {
        return caPublicKeyExpired;
    }

    public void setCaPublicKeyExpired(boolean caPublicKeyExpired) {
        this.caPublicKeyExpired = caPublicKeyExpired;
    }

    public boolean getRestrictInternationCard() {
        return restrictInternationCard;
    }

    public void setRestrictInternationCard(boolean restrictInternationCard) {
        this.restrictInternationCard = restrictInternationCard;
    }

    public boolean getEmvRestrictInternationCard() {
        return emvRestrictInternationCard;
    }

    public void setEmvRestrictInternationCard(boolean emvRestrictInternationCard) {
        this.emvRestrictInternationCard = emvRestrictInternationCard;
    }

    public boolean getCheckPANOnly() {
        return checkPANOnly;
    }

    public void setCheckPANOnly(boolean checkPANOnly) {
        this.checkPANOnly = checkPANOnly;
    }

    public long getTransactionDate() {
        // The outer date only; the detail's date is read through
        // TransactionDetail.getTransactionDate.
        return transactionDate;
    }

    public void setTransactionDate(long transactionDate) {
        this.transactionDate = transactionDate;
    }

    public boolean getIsNFC() {
        return isNFC;
    }

    public void setIsNFC(boolean nfc) {
        // The parameter is named nfc, so the field can be assigned without a this qualifier.
        isNFC = nfc;
    }

    public ArrayList<TransactionDetail> getListPendingSig() {
        // Returns the list itself, not a copy, so callers that add or remove entries change this
        // item's list.
        return listPendingSig;
    }

    public void setListPendingSig(ArrayList<TransactionDetail> listPendingSig) {
        // Stores the caller's list by reference; later edits to that list are visible here.
        this.listPendingSig = listPendingSig;
    }

    /**
     * Inner class for the nested "application" object, carrying its name and the "MID" and "TID"
     * values; as a non-static inner class, each instance is tied to an enclosing TransItem.
     */
    public class Application {

        @SerializedName("applicationName")
        @Expose
        private String applicationName;
        /**
         * The field mID maps to the uppercase key "MID"; the annotation fixes the key, so renaming
         * the field is harmless, but changing the annotation value changes what is read and
         * written.
         */
        @SerializedName("MID")
        @Expose
        private String mID;
        /**
         * Same pattern as MID: the field tID maps to the uppercase key "TID".
         */
        @SerializedName("TID")
        @Expose
        private String tID;

        /**
         * @return The applicationName
         */
        public String getApplicationName() {
            return applicationName;
        }

        /**
         * @param applicationName The applicationName
         */
        public void setApplicationName(String applicationName) {
            this.applicationName = applicationName;
        }

        /**
         * @return The mID
         */
        public String getMID() {
            return mID;
        }

        /**
         * @param mID The MID
         */
        public void setMID(String mID) {
            this.mID = mID;
        }

        /**
         * @return The tID
         */
        public String getTID() {
            return tID;
        }

        /**
         * @param tID The TID
         */
        public void setTID(String tID) {
            this.tID = tID;
        }

    }

    /**
     * Per-transaction card data. ResultPay copies udid, transactionID, transactionStatus and
     * amountAuthorized from it, and UserCard copies applicationLabel, cardHolderName, maskedPAN,
     * approvalCode and amountAuthorized.
     */
    public class TransactionDetail {

        /**
         * The uppercase key "AIDICC" maps onto aIDICC, and the accessors are getAIDICC and
         * setAIDICC.
         */
        @SerializedName("AIDICC")
        @Expose
        private String aIDICC;
        /**
         * Kept as a string; both ResultPay and UserCard pass it through Utils.getAmountValidate,
         * and UserCard then parses that result with Long.parseLong, so the value has to come out
         * of that call as a whole number.
         */
        @SerializedName("amountAuthorized")
        @Expose
        private String amountAuthorized;
        /**
         * Nested object of the inner Application type; it is null when the key "application" is
         * absent.
         */
        @SerializedName("application")
        @Expose
        private Application application;
        @SerializedName("applicationLabel")
        @Expose
        private String applicationLabel;
        @SerializedName("approvalCode")
        @Expose
        private String approvalCode;
        @SerializedName("batchNo")
        @Expose
        private String batchNo;
        @SerializedName("cardHolderName")
        @Expose
        private String cardHolderName;
        /**
         * An int, so a missing key gives 0.
         */
        @SerializedName("cardType")
        @Expose
        private int cardType;
        @SerializedName("invoiceNumber")
        @Expose
        private String invoiceNumber;
        @SerializedName("maskedPAN")
        @Expose
        private String maskedPAN;
        /**
         * The key "RREFNo" maps onto rREFNo, following the same uppercase-key pattern as AIDICC.
         */
        @SerializedName("RREFNo")
        @Expose
        private String rREFNo;
        @SerializedName("traceNo")
        @Expose
        private String traceNo;
        @SerializedName("transactionCert")
        @Expose
        private String transactionCert;
        /**
         * A long that is 0 when absent, separate from the string transactionTime below.
         */
        @SerializedName("transactionDate")
        @Expose
        private long transactionDate;
        @SerializedName("transactionID")
        @Expose
        private String transactionID;
        /**
         * ResultPay boxes this int straight into its transStatus without any MposIntegrationHelper
         * lookup; a missing key gives 0.
         */
        @SerializedName("transactionStatus")
        @Expose
        private int transactionStatus;
        /**
         * Time kept as a string, with no parsing in this class and no tie to transactionDate.
         */
        @SerializedName("transactionTime")
        @Expose
        private String transactionTime;
        /**
         * An int, so a missing key gives 0.
         */
        @SerializedName("trxType")
        @Expose
        private int trxType;
        /**
         * Copied into ResultPay.paymentIdentifier by the TransItem constructor.
         */
        @SerializedName("udid")
        @Expose
        private String udid;
        @SerializedName("itemDescription")
        @Expose
        private String itemDescription;

        /**
         * @return The aIDICC
         */
        public String getAIDICC() {
            return aIDICC;
        }

        /**
         * @param aIDICC The AIDICC
         */
        public void setAIDICC(String aIDICC) {
            this.aIDICC = aIDICC;
        }

        /**
         * @return The amountAuthorized
         */
        public String getAmountAuthorized() {
            // Read by both ResultPay and UserCard; whatever this returns, null included, is passed
            // to Utils.getAmountValidate as is.
            return amountAuthorized;
        }

        /**
         * @param amountAuthorized The amountAuthorized
         */
        public void setAmountAuthorized(String amountAuthorized) {
            this.amountAuthorized = amountAuthorized;
        }

        /**
         * @return The application
         */
        public Application getApplication() {
            // Returns the nested Application or null; no shown code reads it.
            return application;
        }

        /**
         * @param application The application
         */
        public void setApplication(Application application) {
            this.application = application;
        }

        /**
         * @return The applicationLabel
         */
        public String getApplicationLabel() {
            // Source of UserCard.applicationLabel.
            return applicationLabel;
        }

        /**
         * @param applicationLabel The applicationLabel
         */
        public void setApplicationLabel(String applicationLabel) {
            this.applicationLabel = applicationLabel;
        }

        /**
         * @return The approvalCode
         */
        public String getApprovalCode() {
            // Source of UserCard.authCode.
            return approvalCode;
        }

        /**
         * @param approvalCode The approvalCode
         */
        public void setApprovalCode(String approvalCode) {
            this.approvalCode = approvalCode;
        }

        /**
         * @return The batchNo
         */
        public String getBatchNo() {
            return batchNo;
        }

        /**
         * @param batchNo The batchNo
         */
        public void setBatchNo(String batchNo) {
            this.batchNo = batchNo;
        }

        /**
         * @return The cardHolderName
         */
        public String getCardHolderName() {
            // Source of UserCard.cardHolderName.
            return cardHolderName;
        }

        /**
         * @param cardHolderName The cardHolderName
         */
        public void setCardHolderName(String cardHolderName) {
            this.cardHolderName = cardHolderName;
        }

        /**
         * @return The cardType
         */
        public int getCardType() {
            return cardType;
        }

        /**
         * @param cardType The cardType
         */
        public void setCardType(int cardType) {
            this.cardType = cardType;
        }

        /**
         * @return The invoiceNumber
         */
        public String getInvoiceNumber() {
            return invoiceNumber;
        }

        /**
         * @param invoiceNumber The invoiceNumber
         */
        public void setInvoiceNumber(String invoiceNumber) {
            this.invoiceNumber = invoiceNumber;
        }

        /**
         * @return The maskedPAN
         */
        public String getMaskedPAN() {
            // Source of UserCard.pan, which is thus the masked form when built from a TransItem.
            return maskedPAN;
        }

        /**
         * @param maskedPAN The maskedPAN
         */
        public void setMaskedPAN(String maskedPAN) {
            this.maskedPAN = maskedPAN;
        }

        /**
         * @return The rREFNo
         */
        public String getRREFNo() {
            return rREFNo;
        }

        /**
         * @param rREFNo The RREFNo
         */
        public void setRREFNo(String rREFNo) {
            this.rREFNo = rREFNo;
        }

        /**
         * @return The traceNo
         */
        public String getTraceNo() {
            return traceNo;
        }

        /**
         * @param traceNo The traceNo
         */
        public void setTraceNo(String traceNo) {
            this.traceNo = traceNo;
        }

        /**
         * @return The transactionCert
         */
        public String getTransactionCert() {
            return transactionCert;
        }

        /**
         * @param transactionCert The transactionCert
         */
        public void setTransactionCert(String transactionCert) {
            this.transactionCert = transactionCert;
        }

        /**
         * @return The transactionDate
         */
        public long getTransactionDate() {
            return transactionDate;
        }

        /**
         * @param transactionDate The transactionDate
         */
        public void setTransactionDate(long transactionDate) {
            this.transactionDate = transactionDate;
        }

        /**
         * @return The transactionID
         */
        public String getTransactionID() {
            // Source of ResultPay.transId; it is independent of the outer
            // TransItem.getTransactionID.
            return transactionID;
        }

        /**
         * @param transactionID The transactionID
         */
        public void setTransactionID(String transactionID) {
            this.transactionID = transactionID;
        }

        /**
         * @return The transactionStatus
         */
        public int getTransactionStatus() {
            // Source of ResultPay.transStatus when the result is built from a TransItem.
            return transactionStatus;
        }

        /**
         * @param transactionStatus The transactionStatus
         */
        public void setTransactionStatus(int transactionStatus) {
            this.transactionStatus = transactionStatus;
        }

        /**
         * @return The transactionTime
         */
        public String getTransactionTime() {
            return transactionTime;
        }

        /**
         * @param transactionTime The transactionTime
         */
        public void setTransactionTime(String transactionTime) {
            this.transactionTime = transactionTime;
        }

        /**
         * @return The trxType
         */
        public int getTrxType() {
            return trxType;
        }

        /**
         * @param trxType The trxType
         */
        public void setTrxType(int trxType) {
            this.trxType = trxType;
        }

        /**
         * @return The udid
         */
        public String getUdid() {
            // Source of ResultPay.paymentIdentifier when the result is built from a TransItem.
            return udid;
        }

        /**
         * @param udid The udid
         */
        public void setUdid(String udid) {
            this.udid = udid;
        }

        public String getItemDescription() {
            return itemDescription;
        }

        public void setItemDescription(String itemDescription) {
            this.itemDescription = itemDescription;
        }
    }
}
