/*
 * Carries one payment request from the integrating app to the payment screen across an Android
 * Parcel. Callers fill it through the constructors and setters, and the screen reads it back
 * through the getters. The Parcel constructor and writeToParcel must walk the fields in exactly
 * the same order and with the same types, because a Parcel holds no field names. A field added to
 * one side but not at the same position in the other shifts every later read.
 */
package com.galvevik.sdk.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dspread.BluetoothReaderPair;
import com.galvevik.sdk.util.ConstantsPay;

/**
 * What the integrating app asks of the payment screen: the amount and order, the account, the
 * reader to use and the action (none for a payment). Passed to the screen as intent extra
 * "mp.it.DATA_PRE_PAY".
 */
public class DataPrePay implements Parcelable {
    private long amount;
    private String desc;
    private String storeId;
    private String mobileUser;
    private String mobilePass;
    private ConstantsPay.ReaderType readerType;
    private BluetoothReaderPair bluetoothReaderPair;
    private String udid;
    private String orderId;
    private long amountDomestic;
    private long amountInternational;
    private String trxType;
    private String handlerState;
    private String actionType;
    private String txId;
    private String email;
    /**
     * Starts true in every instance made by a constructor, and travels through the Parcel as the
     * int 1 or 0.
     */
    private boolean libHandlerSignature = true;

    public DataPrePay() {
    }

    public DataPrePay(long amount, String mobileUser) {
        this.amount = amount;
        this.mobileUser = mobileUser;
    }

    public DataPrePay(long amount, String desc, String storeId, String mobileUser) {
        // Delegates so that amount and mobileUser are set in one place; fields that no constructor
        // sets stay null or 0 until a setter fills them.
        this(amount, mobileUser);
        this.desc = desc;
        this.storeId = storeId;
    }

    public long getAmount() {
        return amount;
    }

    public String getDesc() {
        return desc;
    }

    public String getMobileUser() {
        return mobileUser;
    }

    public String getMobilePass() {
        return mobilePass;
    }

    public void setMobilePass(String mobilePass) {
        this.mobilePass = mobilePass;
    }

    public ConstantsPay.ReaderType getReaderType() {
        return readerType;
    }

    public void setReaderType(ConstantsPay.ReaderType readerType) {
        this.readerType = readerType;
    }

    public void setBluetoothReaderPair(BluetoothReaderPair bluetoothReaderPair) {
        this.bluetoothReaderPair = bluetoothReaderPair;
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    /** Drops the payment identifier, so the same request can't be charged twice. */
    public void resetUdid() {
        this.udid = "";
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public long getAmountDomestic() {
        return amountDomestic;
    }

    public void setAmountDomestic(long amountDomestic) {
        this.amountDomestic = amountDomestic;
    }

    public long getAmountInternational() {
        return amountInternational;
    }

    public void setAmountInternational(long amountInternational) {
        this.amountInternational = amountInternational;
    }

    public String getTrxType() {
        return trxType;
    }

    public void setTrxType(String trxType) {
        this.trxType = trxType;
    }

    public String getHandlerState() {
        return handlerState;
    }

    public void setHandlerState(String handlerState) {
        this.handlerState = handlerState;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getTxId() {
        return txId;
    }

    public void setTxId(String txId) {
        this.txId = txId;
    }

    public String getEmail() {
        return email;
    }

    public boolean isLibHandlerSignature() {
        return libHandlerSignature;
    }

    /**
     * Reads back what writeToParcel wrote, one field at a time, so the order of these reads is
     * fixed by the order of the writes below.
     */
    protected DataPrePay(Parcel in) {
        amount = in.readLong();
        desc = in.readString();
        storeId = in.readString();
        mobileUser = in.readString();
        mobilePass = in.readString();
        String type = in.readString();
        // A null name stays null; valueOf throws IllegalArgumentException for a name that is not a
        // ReaderType constant, such as a constant renamed between the writing side and the reading
        // side.
        readerType = type == null ? null : ConstantsPay.ReaderType.valueOf(type);
        // The int written at 188 tells whether a reader pair follows: 1 means two strings come
        // next, and 0 means nothing follows and the field stays null.
        if (in.readInt() == 1) {
            // Java evaluates arguments left to right, so the first readString gets the name and
            // the second the address, matching the writes at 190 and 191.
            bluetoothReaderPair = new BluetoothReaderPair(in.readString(), in.readString());
        }
        udid = in.readString();
        orderId = in.readString();
        amountDomestic = in.readLong();
        amountInternational = in.readLong();
        trxType = in.readString();
        handlerState = in.readString();
        actionType = in.readString();
        txId = in.readString();
        email = in.readString();
        libHandlerSignature = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(amount);
        dest.writeString(desc);
        dest.writeString(storeId);
        dest.writeString(mobileUser);
        dest.writeString(mobilePass);
        // The enum travels as its constant name, so the reading side can rebuild it with valueOf.
        dest.writeString(readerType == null ? null : readerType.name());
        // The presence flag is needed because the reader pair takes two strings or none.
        dest.writeInt(bluetoothReaderPair == null ? 0 : 1);
        if (bluetoothReaderPair != null) {
            dest.writeString(bluetoothReaderPair.name);
            dest.writeString(bluetoothReaderPair.addr);
        }
        dest.writeString(udid);
        dest.writeString(orderId);
        dest.writeLong(amountDomestic);
        dest.writeLong(amountInternational);
        dest.writeString(trxType);
        dest.writeString(handlerState);
        dest.writeString(actionType);
        dest.writeString(txId);
        dest.writeString(email);
        dest.writeInt(libHandlerSignature ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // The Parcel holds no file descriptors, so no content flags are set.
        return 0;
    }

    /**
     * Android uses this CREATOR to rebuild a DataPrePay from the intent extra; newArray makes
     * typed arrays of the given size.
     */
    public static final Creator<DataPrePay> CREATOR = new Creator<DataPrePay>() {
        @Override
        public DataPrePay createFromParcel(Parcel in) {
            return new DataPrePay(in);
        }

        @Override
        public DataPrePay[] newArray(int size) {
            return new DataPrePay[size];
        }
    };
}
