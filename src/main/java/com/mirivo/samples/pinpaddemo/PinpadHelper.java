package com.mirivo.samples.pinpaddemo;

import com.mirivo.pinpad.Pinpad;
import com.mirivo.pinpad.PinpadException;
import com.mirivo.pinpad.rfid.ContactlessCard;

import java.io.IOException;

/**
 * Pinpad screens and cardholder input for a transaction: card prompt, application choice, PIN entry
 * on the pinpad (the PIN stays in the device) and the end screens. Texts are Vietnamese (without
 * accents, as the pinpad font shows them) or English.
 */
public class PinpadHelper {
    private static final int TIMEOUT_MS = 60000;
    private static boolean isVietnamese = true;
    private static ContactlessCard contactlessCard;

    public static void setIsVietnamese(boolean vietnamese) {
        isVietnamese = vietnamese;
    }

    private static String text(String en, String vi) {
        return isVietnamese ? vi : en;
    }

    public static void initScreen(Pinpad pinpad) throws IOException {
        pinpad.uiClearScreen();
        pinpad.uiShowText(text("Welcome", "Xin chao"));
    }

    /**
     * Waits for a card: type 1 swipe only, 2 swipe or chip, 3 swipe, chip or contactless. Returns
     * 1 stripe, 2 chip, 3 contactless (the tapped card is kept for getContactlessCard).
     */
    public static int presentCardByType(Pinpad pinpad, int type) throws IOException, TransactionException, PinpadNotSupportNfcException {
        if (type >= 3 && !pinpad.sysHasContactless()) {
            throw new PinpadNotSupportNfcException("Pinpad has no contactless reader");
        }
        pinpad.uiShowText(type == 1 ? text("Swipe card", "Quet the")
                : type == 2 ? text("Swipe or insert card", "Quet hoac cam the")
                : text("Swipe, insert or tap card", "Quet, cam hoac cham the"));
        while (true) {
            int event = pinpad.sysWaitEvent(TIMEOUT_MS);
            if (event == 0) {
                throw new TransactionAbortedException("No card presented");
            } else if (event == Pinpad.KEY_CANCEL) {
                throw new TransactionCanceledException("Cancelled by cardholder");
            } else if (event == Pinpad.EVENT_MAGNETIC) {
                return 1;
            } else if (event == Pinpad.EVENT_SMARTCARD && type >= 2) {
                return 2;
            } else if (event == Pinpad.EVENT_CONTACTLESS && type >= 3) {
                contactlessCard = pinpad.rfGetCard();
                return 3;
            }
        }
    }

    public static ContactlessCard getContactlessCard() {
        return contactlessCard;
    }

    /** Asks to take the chip card out and waits until it is gone (at most the timeout). */
    public static void removeCard(Pinpad pinpad) throws IOException {
        if (!pinpad.scCardPresent(0)) {
            return;
        }
        pinpad.uiShowText(text("Remove card", "Rut the"));
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (pinpad.scCardPresent(0) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static void showSuccessful(Pinpad pinpad) throws IOException {
        pinpad.uiShowText(text("Approved", "Thanh cong"));
    }

    public static void showCanceled(Pinpad pinpad) throws IOException {
        pinpad.uiShowText(text("Cancelled", "Da huy"));
    }

    public static void showAborted(Pinpad pinpad) throws IOException {
        pinpad.uiShowText(text("Transaction aborted", "Giao dich bi dung"));
    }

    public static void showDenied(Pinpad pinpad) throws IOException {
        pinpad.uiShowText(text("Declined", "Tu choi"));
    }

    public static void showBusy(Pinpad pinpad) throws IOException {
        pinpad.uiShowText(text("Processing...", "Dang xu ly..."));
    }

    /** OK answers true, Cancel false. */
    public static boolean confirm(Pinpad pinpad, String question) throws IOException, TransactionAbortedException {
        pinpad.uiShowText(question);
        while (true) {
            int key = pinpad.sysWaitEvent(TIMEOUT_MS);
            if (key == 0) {
                throw new TransactionAbortedException("No answer");
            } else if (key == Pinpad.KEY_OK || key == Pinpad.KEY_CANCEL) {
                return key == Pinpad.KEY_OK;
            }
        }
    }

    /** Numbered menu; the cardholder's digit gives the index chosen. */
    public static int select(Pinpad pinpad, String[] items) throws IOException, TransactionException {
        StringBuilder menu = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            menu.append(i > 0 ? "\n" : "").append(i + 1).append(' ').append(items[i]);
        }
        pinpad.uiShowText(menu.toString());
        while (true) {
            int key = pinpad.sysWaitEvent(TIMEOUT_MS);
            if (key == 0) {
                throw new TransactionAbortedException("No application chosen");
            } else if (key == Pinpad.KEY_CANCEL) {
                throw new TransactionCanceledException("Cancelled by cardholder");
            } else if (key >= '1' && key - '1' < items.length) {
                return key - '1';
            }
        }
    }

    /** PIN entry on the pinpad (4 to 12 digits); a wrong length fails with PinpadException 26. */
    public static void enterPin(Pinpad pinpad, String amountText) throws IOException, TransactionCanceledException, TransactionAbortedException {
        pinpad.uiShowText(amountText + "\n" + text("Enter PIN", "Nhap PIN"));
        try {
            pinpad.uiEnterPin(4, 12, TIMEOUT_MS);
        } catch (PinpadException e) {
            if (e.getErrorCode() == PinpadException.CANCELLED) {
                throw new TransactionCanceledException("PIN entry cancelled");
            } else if (e.getErrorCode() == PinpadException.TIMEOUT) {
                throw new TransactionAbortedException("PIN entry timed out");
            }
            throw e;
        }
    }
}
