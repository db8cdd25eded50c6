/*
 * Declares the callbacks a QPOSService reader session reports through. Each method carries one
 * outcome or request: a boolean success flag, a QPOSService result, display or error value, string
 * data such as TLV text, string maps, lists, or nothing at all. Bluetooth discovery and connection
 * events share this interface with transaction, key and EMV configuration results, so one
 * implementation handles the whole session.
 */
package com.galvevik.sdk.core.mposinterface;

import android.bluetooth.BluetoothDevice;

import com.dspread.xpos.QPOSService;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public interface MposPr02Listener {
    void onReturnSetMasterKeyResult(boolean isSuccess);

    void onReturnGetPinResult(Hashtable<String, String> result);

    void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult result);

    void onReturnUpdateIPEKResult(boolean isSuccess);

    void onReturnUpdateEMVRIDResult(boolean isSuccess);

    void onReturnUpdateEMVResult(boolean isSuccess);

    void onRequestTransactionResult(QPOSService.TransactionResult transactionResult);

    void onRequestDisplay(QPOSService.Display display);

    void onReturnReversalData(String data);

    void onSetBuzzerResult(boolean isSuccess);

    void onRequestTime();

    void onEmvICCExceptionData(String data);

    void onDeviceFound(BluetoothDevice device);

    void onError(QPOSService.Error error);

    void onGetKeyCheckValue(List<String> checkValues);

    void onRequestFinalConfirm();

    void onRequestDeviceScanFinished();

    void onRequestQposDisconnected();

    void onRequestQposConnected();

    void onRequestNoQposDetected();

    /**
     * Delivers the QPOSService.DoTradeResult outcome together with a Hashtable of decoded string
     * fields, so an implementation can read both in one call.
     */
    void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData);

    void onLcdShowCustomDisplay(boolean isSuccess);

    void onReturnCustomConfigResult(boolean isSuccess, String result);

    void onRequestOnlineProcess(String tlv);

    void onRequestSelectEmvApp(ArrayList<String> appList);

    void onRequestBatchData(String tlv);

    void onRequestWaitingUser();

    void onReturnGetEMVListResult(String data);

    void onRequestSetAmount();

    void onRequestTransactionLog(String log);

    void onRequestIsServerConnected();
}
