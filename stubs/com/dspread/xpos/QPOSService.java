/*
 * Stand-in for the reader vendor SDK's com.dspread.xpos.QPOSService (no registry serves that SDK):
 * one Bluetooth card reader. A reader is reachable when the phone is paired with it (the default
 * BluetoothAdapter's bonded devices); every answer goes to the listener, posted on the Handler given
 * to initListener. The run hands the reader its keys (injectKeys: KSN + IPEK for DUKPT, the terminal
 * master key) and a card (swipe/insert/tap); the reader then plays the card's part: encrypted tracks
 * for a swipe and a format-0 PIN block under the server's eZPK when asked, the EMV steps for a chip
 * (amount, app selection, time, ARQC in the online request, issuer authentication of tag 91, batch
 * data with the TC, or a decline), the contactless data for a tap.
 */
package com.dspread.xpos;

import static com.galvevik.sdk.stubs.server.BankCrypto.tlvOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.galvevik.sdk.stubs.server.BankCrypto;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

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
        waiting = true;
        emv = false;
        post(() -> listener.onRequestWaitingUser());
        if (card != null) post(this::read);
    }

    // ---- keys and cards the run gives the reader

    /** A card as the cardholder holds it; chip() gives it a chip, pin() is what the holder types when asked. */
    public static final class Card {
        final String pan, expiry, name;
        String psn, pin;
        byte[] chipKey;
        List<String> apps = Collections.emptyList();

        /** expiry: YYMM. */
        public Card(String pan, String expiry, String name) {
            this.pan = pan;
            this.expiry = expiry;
            this.name = name;
        }

        /** The chip: its PAN sequence number, its own key (hex) and the labels of its applications. */
        public Card chip(String psn, String keyHex, String... apps) {
            this.psn = psn;
            this.chipKey = BankCrypto.unhex(keyHex);
            this.apps = Arrays.asList(apps);
            return this;
        }

        public Card pin(String pin) {
            this.pin = pin;
            return this;
        }
    }

    private enum Entry { SWIPE, INSERT, TAP }

    /** keys in the reader: the DUKPT KSN and initial key, and the terminal (PIN) master key */
    public byte[] ksn, ipek, tmk;
    private Card card;
    private Entry entry;
    private boolean waiting, emv;
    private String amount = "0", time, app = "", arqc, un, atc, onlineResult;

    /** What a key injection leaves in the reader: the initial KSN and IPEK (DUKPT) and the terminal master key, hex. */
    public void injectKeys(String ksnHex, String ipekHex, String tmkHex) {
        ksn = BankCrypto.unhex(ksnHex);
        ipek = BankCrypto.unhex(ipekHex);
        tmk = BankCrypto.unhex(tmkHex);
    }

    /** The reader loses its link, keys and card (e.g. between runs). */
    public static void reset() {
        instance = null;
    }

    public void swipe(Card c) {
        present(c, Entry.SWIPE);
    }

    public void insert(Card c) {
        present(c, Entry.INSERT);
    }

    public void tap(Card c) {
        present(c, Entry.TAP);
    }

    /** The last answer of the host to an online request (8A, 91, issuer scripts 71/72), as the reader got it. */
    public String lastOnlineResult() {
        return onlineResult;
    }

    private void present(Card c, Entry how) {
        card = c;
        entry = how;
        if (waiting) post(this::read);
    }

    private void read() {
        waiting = false;
        if (entry == Entry.SWIPE) {
            listener.onDoTradeResult(DoTradeResult.MCR, tracks());
        } else if (entry == Entry.INSERT) {
            listener.onDoTradeResult(DoTradeResult.ICC, new Hashtable<>());
        } else {                    // a contactless kernel takes the amount before the tap
            Hashtable<String, String> d = new Hashtable<>();
            d.put("maskedPAN", masked('*'));
            listener.onRequestSetAmount();
            post(() -> listener.onDoTradeResult(DoTradeResult.NFC_ONLINE, d));
        }
    }

    private String masked(char c) {
        String p = card.pan;
        return p.substring(0, 6) + String.valueOf(c).repeat(p.length() - 10) + p.substring(p.length() - 4);
    }

    /** The next DUKPT data key; the KSN's counter moves on with every encryption. */
    private byte[] nextDataKey() {
        for (int i = 9; i >= 0 && ++ksn[i] == 0; i--) ;
        return BankCrypto.dataKeyVariant(BankCrypto.dukptKeyFromIpek(ipek, ksn));
    }

    private static String encrypt(byte[] key, byte[] plain) {
        return BankCrypto.hex(BankCrypto.tdesCbcEncrypt(key, Arrays.copyOf(plain, (plain.length + 7) / 8 * 8)));
    }

    private Hashtable<String, String> tracks() {
        String sc = card.chipKey != null ? "201" : "101";
        Hashtable<String, String> d = new Hashtable<>();
        byte[] key = nextDataKey();
        d.put("formatID", "30");
        d.put("maskedPAN", masked('*'));
        d.put("encTrack1", encrypt(key, ("B" + card.pan + "^" + card.name + "^" + card.expiry + sc + "00000").getBytes(StandardCharsets.US_ASCII)));
        d.put("encTrack2", encrypt(key, (card.pan + "=" + card.expiry + sc + "00000").getBytes(StandardCharsets.US_ASCII)));
        d.put("trackksn", BankCrypto.hex(ksn));
        return d;
    }

    /** The PIN the cardholder types, as a format-0 block under the PIN key the server sent under the master key. */
    public void buildPinBLock(String workKey, String checkValue, int encryptType, int keyIndex, int maxLen, String maskedPan, String prompt) {
        post(() -> listener.onRequestDisplay(Display.INPUT_PIN_ING));
        if (card == null || card.pin == null) {
            post(() -> listener.onError(Error.TIMEOUT));
            return;
        }
        Hashtable<String, String> r = new Hashtable<>();
        byte[] pinKey = BankCrypto.tdesDecrypt(tmk, BankCrypto.unhex(workKey));
        r.put("pinBlock", BankCrypto.hex(BankCrypto.tdesEncrypt(pinKey, BankCrypto.pinBlock(card.pin, card.pan))));
        post(() -> listener.onReturnGetPinResult(r));
    }

    // ---- EMV

    public void doEmvApp(EmvOption option) {
        emv = true;
        post(() -> listener.onRequestSetAmount());
    }

    public void setPosDisplayAmountFlag(boolean flag) {
    }

    public void setAmountIcon(String icon) {
    }

    public void setAmount(String amount, String cashback, String currencyCode, TransactionType type) {
        this.amount = amount;
        if (!emv) return;
        if (card.apps.size() > 1) post(() -> listener.onRequestSelectEmvApp(new ArrayList<>(card.apps)));
        else selectEmvApp(0);
    }

    public void selectEmvApp(int index) {
        app = card.apps.isEmpty() ? "" : card.apps.get(index);
        post(() -> listener.onRequestTime());
    }

    public void cancelSelectEmvApp() {
        emv = false;
        post(() -> listener.onRequestTransactionResult(TransactionResult.CANCEL));
    }

    public void sendTime(String time) {
        this.time = time;
        post(() -> listener.onRequestIsServerConnected());
    }

    public void isServerConnected(boolean connected) {
        String tlv = connected ? cardData() : null;
        post(() -> {
            if (tlv != null) listener.onRequestOnlineProcess(tlv);
            else listener.onRequestTransactionResult(TransactionResult.TERMINATED);
        });
    }

    /** The card's answer to GENERATE AC (first): the ARQC over amount, unpredictable number and ATC, with the card's tags. */
    private String cardData() {
        un = BankCrypto.randomHex(4);
        atc = String.format("%04X", new java.util.Random().nextInt(0xFFFF));
        String amt = String.format("%012d", Long.parseLong(amount));
        arqc = BankCrypto.hex(Arrays.copyOfRange(BankCrypto.tdesCbcEncrypt(card.chipKey,
                BankCrypto.unhex(amt + un + atc + "00000000")), 8, 16));
        String pan = card.pan.length() % 2 == 0 ? card.pan : card.pan + "F";
        String secret = tlvOf("5A", pan) + tlvOf("57", card.pan + "D" + card.expiry + "201" + "00000" + (card.pan.length() % 2 == 0 ? "F" : ""))
                + tlvOf("5F20", BankCrypto.hex(card.name.getBytes(StandardCharsets.US_ASCII)));
        String date = time != null ? time.substring(2, 8) : new SimpleDateFormat("yyMMdd").format(new Date());
        return tlvOf("9F02", amt) + tlvOf("5F2A", "0704") + tlvOf("9F1A", "0704") + tlvOf("9A", date) + tlvOf("9C", "00")
                + tlvOf("9F37", un) + tlvOf("9F36", atc) + tlvOf("9F26", arqc) + tlvOf("9F27", "80") + tlvOf("9F10", "06010A03A00000")
                + tlvOf("95", "0000000000") + tlvOf("82", "3900") + tlvOf("9F33", "E0F8C8") + tlvOf("9F34", "1E0300")
                + tlvOf("5F34", card.psn) + tlvOf("50", BankCrypto.hex(app.getBytes(StandardCharsets.US_ASCII)))
                + tlvOf("C2", encrypt(nextDataKey(), BankCrypto.unhex(secret))) + tlvOf("C0", BankCrypto.hex(ksn))
                + tlvOf("C4", masked('F'));
    }

    /**
     * The host's answer goes to the card (GENERATE AC, second): the ARPC in 91 must be the card's key over
     * ARQC and response code, else the card declines; approved, the reader hands over the batch data with the TC.
     */
    public void sendOnlineProcessResult(String tlv) {
        onlineResult = tlv;
        emv = false;
        Map<String, String> tags = BankCrypto.tlv(tlv);
        String arc = tags.get("8A"), auth = tags.get("91");
        boolean approved = "3030".equals(arc) && auth != null && auth.length() == 20
                && auth.substring(0, 16).equals(BankCrypto.arpc(card.chipKey, arqc, auth.substring(16)));
        String tc = BankCrypto.hex(BankCrypto.tdesEncrypt(card.chipKey, BankCrypto.xor(BankCrypto.unhex(arqc), BankCrypto.unhex("4000000000000000"))));
        if (approved) {
            String batch = tlvOf("9F26", tc) + tlvOf("9F27", "40") + tlvOf("8A", arc) + tlvOf("9F36", atc) + tlvOf("9F37", un)
                    + tlvOf("95", "0000000000") + tlvOf("9B", "E800");
            post(() -> listener.onRequestBatchData(batch));
            post(() -> listener.onRequestTransactionResult(TransactionResult.APPROVED));
        } else {
            post(() -> listener.onRequestTransactionResult(TransactionResult.DECLINED));
        }
    }

    /** The tap's data: the contactless kernel's cryptogram and tags, as for a chip's online request. */
    public Hashtable<String, String> getNFCBatchData() {
        Hashtable<String, String> r = new Hashtable<>();
        r.put("tlv", cardData());
        return r;
    }

    /** The requested tags of the batch data, in plain (encryptType 0). */
    public Hashtable<String, String> getICCTag(int encryptType, int tagCount, String tags) {
        Hashtable<String, String> r = new Hashtable<>();
        r.put("tlv", tags);
        return r;
    }

    public boolean isCardExist(int timeoutSec) {
        return card != null && entry == Entry.INSERT;
    }

    public void doSetBuzzerOperation(int times) {
        post(() -> listener.onSetBuzzerResult(isQposPresent()));
    }

    public void lcdShowCustomDisplay(LcdModeAlign align, String gbkHex, int timeoutSec) {
        post(() -> listener.onLcdShowCustomDisplay(isQposPresent()));
    }

    // ---- keys: what is loaded stays in the reader; a key is taken only when its check value matches
    /** the reader's transport key, that master keys arrive encrypted under (the key-injection server holds it too) */
    public byte[] transportKey = BankCrypto.unhex("C1D0F8FB4958670DBA40AB1F3752EF0D");

    /** The DUKPT initial key (32 hex, in clear) and its KSN (20 hex); answered by onReturnUpdateIPEKResult. */
    public boolean updateIPEK(String ksn, String ipek) {
        boolean ok = isQposPresent() && ksn != null && ksn.matches("[0-9A-F]{20}") && ipek != null && ipek.matches("[0-9A-F]{32}");
        if (ok) {
            this.ksn = BankCrypto.unhex(ksn);
            this.ipek = BankCrypto.unhex(ipek);
        }
        post(() -> listener.onReturnUpdateIPEKResult(ok));
        return ok;
    }

    /** The PIN master key under the transport key, with the first 3 bytes of its check value; answered by onReturnSetMasterKeyResult. */
    public boolean setMasterKey(String key, String checkValue) {
        byte[] clear = isQposPresent() && key != null && key.matches("([0-9A-F]{16})+") ? BankCrypto.tdesDecrypt(transportKey, BankCrypto.unhex(key)) : null;
        boolean ok = clear != null && checkValue != null && checkValue.length() >= 6
                && BankCrypto.kcv(clear).equals(checkValue.substring(0, 6).toUpperCase());
        if (ok) tmk = clear;
        post(() -> listener.onReturnSetMasterKeyResult(ok));
        return ok;
    }
}
