package com.mirivo.samples.pinpaddemo;

/** A pinpad transaction that stops before it completes. */
public class TransactionException extends Exception {
    public TransactionException(String message) {
        super(message);
    }
}
