package com.mirivo.samples.pinpaddemo;

/** The card or the kernel declined the transaction. */
public class TransactionDeniedException extends TransactionException {
    public TransactionDeniedException(String message) {
        super(message);
    }
}
