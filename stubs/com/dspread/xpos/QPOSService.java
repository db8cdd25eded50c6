/*
 * Stand-in for the reader vendor SDK's com.dspread.xpos.QPOSService (no registry serves that SDK):
 * one Bluetooth card reader. A reader is reachable when the phone is paired with it (the default
 * BluetoothAdapter's bonded devices); connecting, scanning, config and buzzer/LCD commands answer
 * through the listener, always posted on the Handler given to initListener. No card can be
 * presented yet, so the card-flow commands are only recorded.
 */
package com.dspread.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class QPOSService {

    public enum CommunicationMode { BLUETOOTH }

    public enum CardTradeMode { }

    public enum EMVDataOperation { Add }

    public enum EmvOption { START }

    public enum TransactionType { GOODS }

    public enum LcdModeAlign { LCD_MODE_ALIGNCENTER }

    public enum DoTradeResult { NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, NFC_ONLINE, NFC_OFFLINE, NFC_DECLINED, NO_RESPONSE }

    public enum TransactionResult {
        APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL, DEVICE_ERROR,
        CARD_NOT_SUPPORTED, MISSING_MANDATORY_DATA, CARD_BLOCKED_OR_NO_EMV_APPS, INVALID_ICC_DATA,
        FALLBACK, NFC_TERMINATED
    }

    public enum Display { CLEAR_DISPLAY_MSG, PLEASE_WAIT, REMOVE_CARD, TRY_ANOTHER_INTERFACE, PROCESSING, INPUT_PIN_ING, MAG_TO_ICC_TRADE }

    public enum Error {
        CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_RESET, UNKNOWN, DEVICE_BUSY, INPUT_OUT_OF_RANGE,
        INPUT_INVALID_FORMAT, INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR,
        COMM_ERROR, MAC_ERROR, CMD_TIMEOUT
    }

    public enum UpdateInformationResult { UPDATE_SUCCESS, UPDATE_FAIL, UPDATE_PACKET_VEFIRY_ERROR, UPDATE_PACKET_LEN_ERROR }

    /** Everything the reader reports. */
    public interface QPOSServiceListener {
        void onReturnSetMasterKeyResult(boolean isSuccess);
        void onReturnGetPinResult(Hashtable<String, String> result);
        void onRequestUpdateWorkKeyResult(UpdateInformationResult result);
        void onReturnUpdateIPEKResult(boolean isSuccess);
        void onReturnUpdateEMVRIDResult(boolean isSuccess);
        void onReturnUpdateEMVResult(boolean isSuccess);
        void onRequestTransactionResult(TransactionResult transactionResult);
        void onRequestDisplay(Display display);
        void onReturnReversalData(String data);
        void onSetBuzzerResult(boolean isSuccess);
        void onRequestTime();
        void onEmvICCExceptionData(String data);
        void onDeviceFound(BluetoothDevice device);
        void onError(Error error);
        void onGetKeyCheckValue(List<String> checkValues);
        void onRequestFinalConfirm();
        void onRequestDeviceScanFinished();
        void onRequestQposDisconnected();
        void onRequestQposConnected();
        void onRequestNoQposDetected();
        void onDoTradeResult(DoTradeResult result, Hashtable<String, String> decodeData);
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

    private static QPOSService instance;

    private Handler handler;
    private QPOSServiceListener listener;
    private String connectedAddress;
    private final List<BluetoothDevice> found = new ArrayList<>();

    /** The phone has one reader link, so every caller gets the same reader. */
    public static QPOSService getInstance(CommunicationMode mode) {
        if (instance == null) instance = new QPOSService();
        return instance;
    }

    public void setConext(Context context) {
    }

    public void initListener(Handler handler, QPOSServiceListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    private void post(Runnable r) {
        if (handler != null && listener != null) handler.post(r);
    }

    private static List<BluetoothDevice> pairedReaders() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || adapter.getBondedDevices() == null) return Collections.emptyList();
        return new ArrayList<>(adapter.getBondedDevices());
    }

    public void connectBluetoothDevice(boolean auto, int timeoutSec, String btAddress) {
        for (BluetoothDevice d : pairedReaders()) {
            if (d.getAddress().equalsIgnoreCase(String.valueOf(btAddress))) {
                connectedAddress = d.getAddress();
                post(() -> listener.onRequestQposConnected());
                return;
            }
        }
        post(() -> listener.onRequestNoQposDetected());
    }

    public void scanQPos2Mode(Context context, int seconds) {
        found.clear();
        for (BluetoothDevice d : pairedReaders()) {
            found.add(d);
            post(() -> listener.onDeviceFound(d));
        }
        if (handler != null && listener != null) handler.postDelayed(() -> listener.onRequestDeviceScanFinished(), seconds * 1000L);
    }

    public void stopScanQPos2Mode() {
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    public List<BluetoothDevice> getDeviceList() {
        return new ArrayList<>(found);
    }

    public boolean isQposPresent() {
        return connectedAddress != null;
    }

    public void resetPosStatus() {
    }

    /** The addresses of the connected readers, null when none is connected. */
    public List<String> getConnectedSocketList() {
        return connectedAddress == null ? null : Collections.singletonList(connectedAddress);
    }

    public void disconnectBT(String address) {
        if (connectedAddress != null && connectedAddress.equalsIgnoreCase(address)) disconnectBT();
    }

    public void disconnectBT() {
        if (connectedAddress == null) return;
        connectedAddress = null;
        post(() -> listener.onRequestQposDisconnected());
    }

    public void udpateWorkKey(String workKey, String checkValue, int keyIndex, int timeoutMs) {
        post(() -> listener.onRequestUpdateWorkKeyResult(isQposPresent() ? UpdateInformationResult.UPDATE_SUCCESS : UpdateInformationResult.UPDATE_FAIL));
    }

    public void updateEmvAPP(EMVDataOperation operation, ArrayList<String> data) {
        boolean ok = isQposPresent();
        post(() -> listener.onReturnUpdateEMVResult(ok));
    }

    public void setFormatId(String formatId) {
    }

    /** The reader asks for a card and waits for one. */
    public void doCheckCard(int timeoutMs, int keyIndex) {
        if (!isQposPresent()) {
            post(() -> listener.onRequestNoQposDetected());
            return;
        }
        post(() -> listener.onRequestWaitingUser());
    }

    // Card-flow commands: without a presented card there is nothing to answer yet.
    public void doEmvApp(EmvOption option) {
    }

    public void selectEmvApp(int index) {
    }

    public void cancelSelectEmvApp() {
    }

    public void setPosDisplayAmountFlag(boolean flag) {
    }

    public void setAmountIcon(String icon) {
    }

    public void setAmount(String amount, String cashback, String currencyCode, TransactionType type) {
    }

    public void isServerConnected(boolean connected) {
    }

    public void sendTime(String time) {
    }

    public void sendOnlineProcessResult(String tlv) {
    }

    public void buildPinBLock(String workKey, String checkValue, int encryptType, int keyIndex, int maxLen, String maskedPan, String prompt) {
    }

    public Hashtable<String, String> getNFCBatchData() {
        return new Hashtable<>();
    }

    public Hashtable<String, String> getICCTag(int encryptType, int tagCount, String tags) {
        return new Hashtable<>();
    }

    /** No card is in the slot. */
    public boolean isCardExist(int timeoutSec) {
        return false;
    }

    public void doSetBuzzerOperation(int times) {
        post(() -> listener.onSetBuzzerResult(isQposPresent()));
    }

    public void lcdShowCustomDisplay(LcdModeAlign align, String gbkHex, int timeoutSec) {
        post(() -> listener.onLcdShowCustomDisplay(isQposPresent()));
    }

    // ---- keys: what is loaded stays in the reader; a key is taken only when its check value matches
    /** the reader's transport key, that master keys arrive encrypted under (the key-injection server holds it too) */
    public byte[] transportKey = unhex("C1D0F8FB4958670DBA40AB1F3752EF0D");
    public String ksn;
    public byte[] ipek, masterKey;

    /** The DUKPT initial key (32 hex, in clear) and its KSN (20 hex); answered by onReturnUpdateIPEKResult. */
    public boolean updateIPEK(String ksn, String ipek) {
        boolean ok = isQposPresent() && ksn != null && ksn.matches("[0-9A-F]{20}") && ipek != null && ipek.matches("[0-9A-F]{32}");
        if (ok) {
            this.ksn = ksn;
            this.ipek = unhex(ipek);
        }
        post(() -> listener.onReturnUpdateIPEKResult(ok));
        return ok;
    }

    /** The PIN master key under the transport key, with the first 3 bytes of its check value; answered by onReturnSetMasterKeyResult. */
    public boolean setMasterKey(String key, String checkValue) {
        byte[] clear = isQposPresent() && key != null && key.matches("([0-9A-F]{16})+") ? tdes(transportKey, unhex(key), javax.crypto.Cipher.DECRYPT_MODE) : null;
        boolean ok = clear != null && checkValue != null && checkValue.length() >= 6
                && String.format("%016X", new java.math.BigInteger(1, tdes(clear, new byte[8], javax.crypto.Cipher.ENCRYPT_MODE))).startsWith(checkValue.substring(0, 6).toUpperCase());
        if (ok) masterKey = clear;
        post(() -> listener.onReturnSetMasterKeyResult(ok));
        return ok;
    }

    /** 3DES-ECB under a double-length key. */
    private static byte[] tdes(byte[] key, byte[] data, int mode) {
        try {
            byte[] k = java.util.Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, k, 16, 8);
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(mode, new javax.crypto.spec.SecretKeySpec(k, "DESede"));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static byte[] unhex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
