package com.mirivo.samples.pinpaddemo;

/** A contactless card was asked of a pinpad that has no contactless reader. */
public class PinpadNotSupportNfcException extends Exception {
    public PinpadNotSupportNfcException(String message) {
        super(message);
    }
}
