/*
 * Holds the outcome of one payment in public fields that Gson exposes, and each constructor fills
 * them from a different source. The three constructors that take only strings, or strings with a
 * DataPay, derive transStatus from the status text through MposIntegrationHelper. The TransItem
 * constructor copies transStatus from the transaction detail, and the DataError constructor leaves
 * it null.
 */
package com.galvevik.sdk.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galvevik.sdk.core.control.MposIntegrationHelper;
import com.galvevik.sdk.util.Utils;

public class ResultPay {
    @Expose
    public String paymentIdentifier;
    @Expose
    public String status;
    @Expose
    @SerializedName("transactionId")
    public String transId;

    @Expose
    public String amount;

    @Expose
    public Integer transStatus;

    @Expose
    public String method;

    @Expose
    public DataError error;

    public ResultPay(String paymentIdentifier, String status, String transId) {
        this.paymentIdentifier = paymentIdentifier;
        this.status = status;
        this.transId = transId;
        this.transStatus = MposIntegrationHelper.getTransTypeByTransStatus(status);
    }

    public ResultPay(String paymentIdentifier, String status, String transId, String methodType) {
        this.paymentIdentifier = paymentIdentifier;
        this.status = status;
        this.transId = transId;
        this.method = methodType;
        this.transStatus = MposIntegrationHelper.getTransTypeByTransStatus(status);
    }

    public ResultPay(String paymentIdentifier, String status, String transId, DataError error) {
        this.paymentIdentifier = paymentIdentifier;
        this.status = status;
        this.transId = transId;
        // No status lookup is done here, so transStatus and amount remain null for error results.
        this.error = error;
    }

    public ResultPay(String paymentIdentifier, String status, String transId, DataPay dataPay) {
        this.paymentIdentifier = paymentIdentifier;
        this.status = status;
        this.transId = transId;
        // A null dataPay yields the string "0" rather than a null amount.
        amount = dataPay != null ? dataPay.amount : "0";
        this.transStatus = MposIntegrationHelper.getTransTypeByTransStatus(status);
    }

    public ResultPay(String status, TransItem transactionData) {
        this.status = status;
        // If the item or its detail is null, only status is set and every other field stays null.
        if (transactionData != null && transactionData.getTransactionDetail() != null) {
            TransItem.TransactionDetail detail = transactionData.getTransactionDetail();
            if (detail != null) {
                paymentIdentifier = detail.getUdid();
                transId = detail.getTransactionID();
                transStatus = detail.getTransactionStatus();
                // The raw authorized amount passes through Utils.getAmountValidate before being
                // stored.
                amount = Utils.getAmountValidate(detail.getAmountAuthorized());
            }
        }
    }
    public void setMethod(String method){
        this.method = method;
    }
}
