package com.galvevik.sdk.core.mposinterface;

import com.cylalix.smartpos.tysmartposapi.pinpad.PinResult;

/**
 * What the SDK hears from the smart POS (SP01) through MyP20LListener: the terminal's answer to
 * tradeResponse (0 = the card took the issuer's answer) and the PIN pad's result.
 */
public interface MposP20lListener {
    void onTradeResponse(int statusTrade);

    void onGetPinResult(PinResult pinResult);
}
