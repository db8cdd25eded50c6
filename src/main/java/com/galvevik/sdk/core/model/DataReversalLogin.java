package com.galvevik.sdk.core.model;

/**
 * A transaction that the server reports at login as still waiting for its signature.
 */
public class DataReversalLogin {
    public String amount;
    public String trxType;
    public String pan;
    public String itemDesc;
    public String cardholderName;
    public String transReqId;
    public String transactionDate;
    /** The payment identifier (udid) the transaction was started with. */
    public String paymentIdentify;
}
