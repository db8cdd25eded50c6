/*
 * Sits between the device API and the SDK: the device API calls into it, and the two forwarding
 * methods pass their arguments straight to the stored MposP20lListener with no checks, conversion
 * or copying. The empty methods are there because the interface requires every callback; they keep
 * no state and return at once. To pass a further event on, add a method to MposP20lListener and
 * forward to it the way the two live callbacks do.
 */
package com.galvevik.sdk.core.control;

import com.cylalix.smartpos.service.Balance;
import com.cylalix.smartpos.service.EMVCardLog;
import com.cylalix.smartpos.service.EMVTermConfig;
import com.cylalix.smartpos.tysmartposapi.ISmartPosListener;
import com.cylalix.smartpos.tysmartposapi.OperationResult;
import com.cylalix.smartpos.tysmartposapi.cardreader.CardInfo;
import com.cylalix.smartpos.tysmartposapi.pinpad.PinResult;
import com.cylalix.smartpos.tysmartposapi.pos.DeviceInfo;
import com.cylalix.smartpos.tysmartposapi.pos.DeviceVersion;
import com.galvevik.sdk.core.mposinterface.MposP20lListener;

import java.util.List;

/**
 * Receives the smart-POS API's events and hands the two the SDK waits for (the terminal's answer
 * to tradeResponse and the PIN pad's result) to its MposP20lListener; the others are not used.
 */
public class MyP20LListener implements ISmartPosListener {
    /**
     * Set once in the constructor and never replaced, so every forwarded event goes to the same
     * receiver.
     */
    private final MposP20lListener listener;

    /**
     * No null check: a null listener is stored and only fails, with a NullPointerException, when
     * onTradeResponse or onGetPinResult first arrives.
     */
    public MyP20LListener(MposP20lListener listener) {
        this.listener = listener;
    }

    /**
     * The status int is passed on as is; what it means is left to the MposP20lListener side.
     */
    @Override
    public void onTradeResponse(int statusTrade) {
        listener.onTradeResponse(statusTrade);
    }

    /**
     * The same PinResult object is handed on, not copied, so the result code and PIN block the
     * receiver reads are exactly what the device API set.
     */
    @Override
    public void onGetPinResult(PinResult pinResult) {
        listener.onGetPinResult(pinResult);
    }

    /**
     * From here to the end every callback is empty; results such as LED, serial number or version
     * replies are received and then discarded.
     */
    @Override
    public void onSetLed(int index, boolean result) {
    }

    @Override
    public void onGetDeviceSN(String sn) {
    }

    @Override
    public void onGetDevicePN(OperationResult result) {
    }

    @Override
    public void onGetDeviceKSN(OperationResult result) {
    }

    @Override
    public void onGetDeviceVersion(DeviceVersion deviceVersion) {
    }

    @Override
    public void onGetDeviceInfo(DeviceInfo deviceInfo) {
    }

    /**
     * Merchant, terminal, batch and flow numbers read or updated through the device API are not
     * relayed either; the SDK would need its own callback for them.
     */
    @Override
    public void onGetMerchantAndTerminalNo(String[] result) {
    }

    @Override
    public void onUpdateMerchantAndTerminalNo(int result) {
    }

    @Override
    public void onGetBatchAndFlowNo(String[] result) {
    }

    @Override
    public void onUpdateBatchAndFlowNo(int result) {
    }

    @Override
    public void onInstallApp(boolean result) {
    }

    @Override
    public void onUninstallApp(boolean result) {
    }

    @Override
    public void onSetSystemClock(boolean result) {
    }

    @Override
    public void onDisableStatusBar(boolean result) {
    }

    @Override
    public void onSetAPN(boolean result) {
    }

    @Override
    public void onWriteCustomData(int result) {
    }

    @Override
    public void onReadCustomData(OperationResult result) {
    }

    /**
     * Card reads, searches and card-level commands also end here; the SDK gets no card data
     * through this class.
     */
    @Override
    public void onReadCard(CardInfo cardInfo) {
    }

    @Override
    public void onReadCardType(CardInfo cardInfo) {
    }

    @Override
    public void onCancelReadCard(boolean result) {
    }

    @Override
    public void onStartSearchCard(int result) {
    }

    @Override
    public void onStopSearchCard(int result) {
    }

    @Override
    public void onGetMagCardData(CardInfo cardInfo) {
    }

    /**
     * Power, transmit and PSAM results arrive as OperationResult or int codes and are ignored the
     * same way.
     */
    @Override
    public void onPowerOn(OperationResult result) {
    }

    @Override
    public void onPowerOff(int result) {
    }

    @Override
    public void onHalt(int result) {
    }

    @Override
    public void onActive(int result) {
    }

    @Override
    public void onIsCardExists(int result) {
    }

    @Override
    public void onTransmitIC(OperationResult result) {
    }

    @Override
    public void onTransmitRF(OperationResult result) {
    }

    @Override
    public void onOpenPSAMCard(OperationResult result) {
    }

    @Override
    public void onClosePSAMCard(int result) {
    }

    @Override
    public void onTransmitPSAM(OperationResult result) {
    }

    /**
     * Key A and B checks, block and value operations, and the Mifare callbacks below them all have
     * empty bodies.
     */
    @Override
    public void onVerifyKeyA(int result) {
    }

    @Override
    public void onVerifyKeyB(int result) {
    }

    @Override
    public void onReadBlock(OperationResult result) {
    }

    @Override
    public void onWriteBlock(int result) {
    }

    @Override
    public void onWriteValue(int result) {
    }

    @Override
    public void onReadValue(byte[] result) {
    }

    @Override
    public void onIncreaseValue(int result) {
    }

    @Override
    public void onDecreaseValue(int result) {
    }

    @Override
    public void onReadMifareUltralightCard(OperationResult result) {
    }

    @Override
    public void onWriteMifareUltralightCard(int result) {
    }

    @Override
    public void onGetMifareCardInfo(OperationResult result) {
    }

    @Override
    public void onTransmitMifareCard(OperationResult result) {
    }

    /**
     * EMV configuration, AID and CAPK updates and TLV reads are likewise not passed on to the SDK
     * through this class.
     */
    @Override
    public void onSetTermConfig(boolean result) {
    }

    @Override
    public void onGetTermConfig(EMVTermConfig config) {
    }

    @Override
    public void onClearAID(boolean result) {
    }

    @Override
    public void onClearCAPK(boolean result) {
    }

    @Override
    public void onUpdateAID(boolean result) {
    }

    @Override
    public void onUpdateCAPK(boolean result) {
    }

    @Override
    public void onGetAID(List<byte[]> result) {
    }

    @Override
    public void onGetCAPK(List<byte[]> result) {
    }

    @Override
    public void onGetTlv(byte[] result) {
    }

    @Override
    public void onGetTlvValue(byte[] result) {
    }

    @Override
    public void onGetTlvList(byte[] result) {
    }

    @Override
    public void onSetTlv(int result) {
    }

    @Override
    public void onQueryECBalance(Balance balance) {
    }

    @Override
    public void onGetEmvCardLog(List<EMVCardLog> result) {
    }

    @Override
    public void onGetTlvEncrypted(String result) {
    }

    @Override
    public void onGetTlvValueEncrypted(String result) {
    }

    @Override
    public void onGetTlvListEncrypted(String result) {
    }

    @Override
    public void onGetMaskPan(String maskPan) {
    }

    /**
     * Key loading, MAC, random and encryption results are received and dropped in the same way.
     */
    @Override
    public void onSelectKeyGroup(int result) {
    }

    @Override
    public void onUpdateMainKey(int result) {
    }

    @Override
    public void onUpdatePlainMainKey(int result) {
    }

    @Override
    public void onUpdateWorkKey(int result) {
    }

    @Override
    public void onUpdateTransKey(int result) {
    }

    @Override
    public void onGetCheckValue(OperationResult result) {
    }

    @Override
    public void onCalculateMac(OperationResult result) {
    }

    @Override
    public void onGetRandom(OperationResult result) {
    }

    @Override
    public void onEncryptData(OperationResult result) {
    }

    @Override
    public void onEncryptKSN(OperationResult result) {
    }

    @Override
    public void onDukptUpdateKSN(int result) {
    }

    @Override
    public void onDukptUpdateIPEK(int result) {
    }

    /**
     * Printer settings and status replies stop here too, as does the key-press count below.
     */
    @Override
    public void onSetPrintParameters(boolean result) {
    }

    @Override
    public void onSetYSpace(boolean result) {
    }

    @Override
    public void onGetStatus(int status) {
    }

    @Override
    public void onInitPrinter(boolean result) {
    }

    /**
     * The last callback, also empty; keypad presses are not reported to the SDK.
     */
    @Override
    public void onKeyDown(int count) {
    }
}
