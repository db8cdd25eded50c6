package com.mirivo.samples.pinpaddemo;

/** The pinpad or the EMV kernel ended the transaction (error or timeout). */
public class TransactionAbortedException extends TransactionException {
    public TransactionAbortedException(String message) {
        super(message);
    }
}
