/*
 * Adapts the QPOS reader's listener to the SDK's own interface: each callback the reader's service
 * makes here is forwarded at once, with the same arguments, to the one stored MposPr02Listener.
 * Nothing is filtered, reordered, copied or answered here, so the receiver sees events in the
 * order and on the thread the reader's service uses. A new reader callback has to be added both
 * here and on MposPr02Listener.
 */
package com.galvevik.sdk.core.control;

import android.bluetooth.BluetoothDevice;

import com.dspread.xpos.QPOSService;
import com.galvevik.sdk.core.mposinterface.MposPr02Listener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Receives the QPOS reader's callbacks and hands each one, unchanged, to the SDK's MposPr02Listener.
 */
public class MyPr02Listener implements QPOSService.QPOSServiceListener {
    /**
     * Fixed at construction; every forwarded call goes to this one receiver.
     */
    private final MposPr02Listener listener;

    /**
     * Not checked for null: a null listener makes the first forwarded callback throw a
     * NullPointerException.
     */
    public MyPr02Listener(MposPr02Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReturnSetMasterKeyResult(boolean isSuccess) {
        listener.onReturnSetMasterKeyResult(isSuccess);
    }

    /**
     * The Hashtable is the reader's own object, not a copy; changes the receiver makes to it are
     * visible to anyone else holding it.
     */
    @Override
    public void onReturnGetPinResult(Hashtable<String, String> result) {
        listener.onReturnGetPinResult(result);
    }

    @Override
    public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {
        listener.onRequestUpdateWorkKeyResult(result);
    }

    @Override
    public void onReturnUpdateIPEKResult(boolean isSuccess) {
        listener.onReturnUpdateIPEKResult(isSuccess);
    }

    @Override
    public void onReturnUpdateEMVRIDResult(boolean isSuccess) {
        listener.onReturnUpdateEMVRIDResult(isSuccess);
    }

    @Override
    public void onReturnUpdateEMVResult(boolean isSuccess) {
        listener.onReturnUpdateEMVResult(isSuccess);
    }

    @Override
    public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
        listener.onRequestTransactionResult(transactionResult);
    }

    @Override
    public void onRequestDisplay(QPOSService.Display display) {
        listener.onRequestDisplay(display);
    }

    @Override
    public void onReturnReversalData(String data) {
        listener.onReturnReversalData(data);
    }

    @Override
    public void onSetBuzzerResult(boolean isSuccess) {
        listener.onSetBuzzerResult(isSuccess);
    }

    /**
     * Requests such as this one get no reply here; any answer back to the reader is left to the
     * MposPr02Listener implementation.
     */
    @Override
    public void onRequestTime() {
        listener.onRequestTime();
    }

    @Override
    public void onEmvICCExceptionData(String data) {
        listener.onEmvICCExceptionData(data);
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {
        listener.onDeviceFound(device);
    }

    /**
     * Errors reach the receiver as QPOSService.Error values, with no mapping to the SDK's
     * DataError codes.
     */
    @Override
    public void onError(QPOSService.Error error) {
        listener.onError(error);
    }

    @Override
    public void onGetKeyCheckValue(List<String> checkValues) {
        listener.onGetKeyCheckValue(checkValues);
    }

    @Override
    public void onRequestFinalConfirm() {
        listener.onRequestFinalConfirm();
    }

    @Override
    public void onRequestDeviceScanFinished() {
        listener.onRequestDeviceScanFinished();
    }

    @Override
    public void onRequestQposDisconnected() {
        listener.onRequestQposDisconnected();
    }

    @Override
    public void onRequestQposConnected() {
        listener.onRequestQposConnected();
    }

    @Override
    public void onRequestNoQposDetected() {
        listener.onRequestNoQposDetected();
    }

    /**
     * The result kind and the decoded data table go on together, so the receiver sees them as one
     * event.
     */
    @Override
    public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
        listener.onDoTradeResult(result, decodeData);
    }

    @Override
    public void onLcdShowCustomDisplay(boolean isSuccess) {
        listener.onLcdShowCustomDisplay(isSuccess);
    }

    @Override
    public void onReturnCustomConfigResult(boolean isSuccess, String result) {
        listener.onReturnCustomConfigResult(isSuccess, result);
    }

    /**
     * The TLV string is forwarded unparsed; reading its tags is the receiver's job.
     */
    @Override
    public void onRequestOnlineProcess(String tlv) {
        listener.onRequestOnlineProcess(tlv);
    }

    @Override
    public void onRequestSelectEmvApp(ArrayList<String> appList) {
        listener.onRequestSelectEmvApp(appList);
    }

    @Override
    public void onRequestBatchData(String tlv) {
        listener.onRequestBatchData(tlv);
    }

    @Override
    public void onRequestWaitingUser() {
        listener.onRequestWaitingUser();
    }

    @Override
    public void onReturnGetEMVListResult(String data) {
        listener.onReturnGetEMVListResult(data);
    }

    /**
     * Another request with no answer here; the amount has to be supplied from the MposPr02Listener
     * side.
     */
    @Override
    public void onRequestSetAmount() {
        listener.onRequestSetAmount();
    }

    @Override
    public void onRequestTransactionLog(String log) {
        listener.onRequestTransactionLog(log);
    }

    /**
     * The last callback; like every one before it, a single forwarding call and nothing else.
     */
    @Override
    public void onRequestIsServerConnected() {
        listener.onRequestIsServerConnected();
    }
}
