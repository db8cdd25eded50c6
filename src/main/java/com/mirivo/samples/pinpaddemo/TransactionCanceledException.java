package com.mirivo.samples.pinpaddemo;

/** The cardholder pressed Cancel on the pinpad. */
public class TransactionCanceledException extends TransactionException {
    public TransactionCanceledException(String message) {
        super(message);
    }
}
