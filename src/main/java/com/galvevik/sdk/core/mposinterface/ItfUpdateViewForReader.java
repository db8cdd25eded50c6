package com.galvevik.sdk.core.mposinterface;

/**
 * What a card reader controller asks of the payment screen.
 */
public interface ItfUpdateViewForReader {
    void showViewByStage(int stage);

    void showDialogFallback(String typeSupport);
}
