/*
 * Carries one transaction row as fixed fields (date, time, amount, card name and number, approval
 * code, invoice number, status, type), plus a few values that can be set after construction. Most
 * data are kept as strings exactly as supplied. Only the type is a long and the status an int, and
 * nothing here parses or formats a value.
 */
package com.galvevik.sdk.core.model;

public class PaymentItem {


    private long mType;

    private String mDate;

    private String mTime;

    private String mId;

    private String mThumb;
    private String mAmount;
    private String mName;
    private String mNumber;
    private String mApprovalCode;
    private String mInvoiceNo;
    private String mCurency;
    private boolean mVoided;
    private int mStatus;
    private String trxType;
    private String transactionRequestID;
    private String accquirer;
    private String udid;

    /**
     * Arguments are positional and each is stored as given. The currency comes before the amount,
     * and the int status sits between the invoice number and the transaction type, so swapping two
     * string arguments still compiles. The transaction request ID and udid are not taken here and
     * stay null until their setters run.
     */
    public PaymentItem(long type, String date, String time, String id, String thumb, String curency, String amount, String name,
                       String number, String approvalCode, String invoiceNo, int status, String trxType, String accquirer) {
        mType = type;
        mDate = date;
        mTime = time;
        mId = id;
        mThumb = thumb;
        mCurency = curency;
        mAmount = amount;
        mName = name;
        mNumber = number;
        mApprovalCode = approvalCode;
        mInvoiceNo = invoiceNo;
        mStatus = status;
        this.trxType = trxType;
        this.accquirer = accquirer;
    }

    public int getStatus() {
        return mStatus;
    }

    public long getType() {
        return mType;
    }


    public String getDate() {
        return mDate;
    }

    public String getTime() {
        return mTime;
    }


    public String getId() {
        return mId;
    }


    public String getThumb() {
        return mThumb;
    }


    public String getAmount() {
        return mAmount;
    }


    public String getName() {
        return mName;
    }


    public String getNumber() {
        return mNumber;
    }


    public String getApprovalCode() {
        return mApprovalCode;
    }


    public String getInvoiceNo() {
        return mInvoiceNo;
    }


    public boolean getVoided() {
        return mVoided;
    }

    /**
     * Returns the currency string passed as the sixth constructor argument.
     */
    public String getCurence() {
        return mCurency;
    }


    public String getTrxType() {
        return trxType;
    }

    public String getTransactionRequestID() {
        return transactionRequestID;
    }

    public void setTransactionRequestID(String transactionRequestID) {
        this.transactionRequestID = transactionRequestID;
    }

    public String getAccquirer() {
        return accquirer;
    }

    public void setAccquirer(String accquirer) {
        this.accquirer = accquirer;
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }
}
