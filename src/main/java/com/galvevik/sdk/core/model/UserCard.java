/*
 * Collects the card side of a payment: label, holder name, PAN, authorization code and authorized
 * amount. It is built from a DataPay, from a DataPay with a DataPrePay amount as fallback, or from
 * a TransItem's transaction detail. No constructor sets defaults, so fields that a source cannot
 * fill stay null.
 */
package com.galvevik.sdk.core.model;

import com.google.gson.annotations.Expose;
import com.galvevik.sdk.util.Utils;

public class UserCard {
    @Expose
    public String applicationLabel;
    @Expose
    public String cardHolderName;
    @Expose
    public String pan; //Số thẻ
    @Expose
    public String authCode;
    @Expose
    public Long amountAuthorized; //Số tiền


    public UserCard(DataPay dataPay) {
        if (dataPay != null) {
            applicationLabel = dataPay.getLabel();
            cardHolderName = dataPay.getName();
            pan = dataPay.getPan();
            authCode = dataPay.getAuthCode();
            // Long.parseLong throws NumberFormatException when getAmount returns null or text such
            // as "1500.00", so a bad amount aborts construction instead of leaving the field null.
            amountAuthorized = Long.parseLong(dataPay.getAmount());
        }
    }

    // Without payment data, only the pre-pay amount is kept
    public UserCard(DataPay dataPay, DataPrePay dataPrePay) {
        if (dataPay != null) {
            applicationLabel = dataPay.getLabel();
            cardHolderName = dataPay.getName();
            pan = dataPay.getPan();
            authCode = dataPay.getAuthCode();
            amountAuthorized = Long.parseLong(dataPay.getAmount());
        } else if(dataPrePay != null && dataPrePay.getAmount() > 0L){
            amountAuthorized = dataPrePay.getAmount();
        }
    }


    public UserCard(TransItem transItem) {
        if (transItem != null && transItem.getTransactionDetail() != null) {
            applicationLabel = transItem.getTransactionDetail().getApplicationLabel();
            cardHolderName = transItem.getTransactionDetail().getCardHolderName();
            pan = transItem.getTransactionDetail().getMaskedPAN();
            authCode = transItem.getTransactionDetail().getApprovalCode();
            // Unlike the DataPay path, the detail amount goes through Utils.getAmountValidate
            // before being parsed, and Long.parseLong still throws if that result is not a whole
            // number.
            amountAuthorized = Long.parseLong(Utils.getAmountValidate(transItem.getTransactionDetail().getAmountAuthorized()));
        }

    }

    public String getApplicationLabel() {
        return applicationLabel;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public String getPan() {
        return pan;
    }

    public String getAuthCode() {
        return authCode;
    }

    public Long getAmountAuthorized() {
        return amountAuthorized;
    }
}
