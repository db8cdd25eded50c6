/*
 * Stand-in for the pinpad vendor SDK's com.mirivo.pinpad.Pinpad (no registry serves that SDK): a plain
 * model of a Bluetooth pinpad, played in-process behind the link the app opened. It has its
 * identification, a display and keypad, a stripe reader, a chip slot and an optional contactless
 * reader (card events), keys injected at the factory (3DES keys by index, one DUKPT key), encrypted
 * card data, a small EMV kernel working on the inserted ChipCard, and PIN entry whose PIN never
 * leaves the device in clear. The cardholder's side (swipe, insert, tap, keys) is driven through the
 * methods at the end of the file.
 */
package com.mirivo.pinpad;

import com.galvevik.sdk.stubs.server.BankCrypto;
import com.mirivo.pinpad.emv.EMVApplication;
import com.mirivo.pinpad.emv.EMVCommonApplications;
import com.mirivo.pinpad.rfid.ContactlessCard;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

public class Pinpad {
    /** Card events (sysEnableEvents mask bits); keys come as their characters. */
    public static final int EVENT_MAGNETIC = 0x40, EVENT_SMARTCARD = 0x80, EVENT_CONTACTLESS = 0x100;
    public static final char KEY_OK = '\r', KEY_CANCEL = 0x1B, KEY_CLEAR = 0x08;
    /** Kernel statuses besides those the EMV steps report (0 ok, 1/2/3 application list, 7, 9, 10, 13-15). */
    static final int EMV_INVALID_ATR = 4, EMV_PIN_INCORRECT = 17, EMV_ABORTED = 55, EMV_APPLICATION_NOT_FOUND = 56;
    private static final byte[] OPEN_SESSION = {0x02, 'O', 'P', 'E', 'N', 0x03};
    /** keys.pinpadData and keys.tmk of the stand-in servers. */
    private static final String BANK_DATA_KEY = "3F8E25C1A4D70B6E9A52C3B8170D4E6F", BANK_MASTER_KEY = "6B2A1F0E3D4C5B7A8996A7B8C9D0E1F2";
    /** Tags whose value is text, not hex. */
    private static final List<Integer> TEXT_TAGS = Arrays.asList(0x50, 0x8A, 0x5F20, 0x9F1E);

    private final String serial;
    private final InputStream in;
    private final OutputStream out;
    private volatile boolean closed;
    private final SecureRandom random = new SecureRandom();

    private final BlockingQueue<Integer> events = new LinkedBlockingQueue<>();
    private volatile int enabledEvents;
    private long clockOffset;
    private volatile String screen = "";
    private volatile boolean contactless;

    private final Map<Integer, byte[]> keys = new HashMap<>();
    private final byte[] ipek = fill(0x01), ksn = hex("FFFF9876543210E00000");

    private volatile String[] tracks;
    private volatile ChipCard chip;
    private volatile boolean powered;
    private volatile ContactlessCard tapped;
    private byte[] pin;

    private final Map<Integer, byte[]> tags = new HashMap<>();
    private int status;
    private EMVApplication[] terminalApps = new EMVApplication[0];
    private boolean cvmDone;
    private final byte[] tvr = new byte[5], tsi = new byte[2];

    /**
     * Opens the session over the link's streams. The pinpad reports as serial number the name it
     * advertises over Bluetooth.
     */
    public Pinpad(String serial, InputStream in, OutputStream out) throws IOException {
        this.serial = serial;
        this.in = in;
        this.out = out;
        out.write(OPEN_SESSION);
        out.flush();
        for (int i = 0x0B; i <= 0x11; i++) {
            keys.put(i, fill(i == 0x0D ? 0x11 : i == 0x0E ? 0x22 : i));
        }
        // loaded by the bank (stand-in servers' merchants.json keys): card data keys and PIN master keys
        for (int i : new int[]{0x0B, 0x0F, 0x11}) keys.put(i, hex(BANK_DATA_KEY));
        for (int i : new int[]{0x0C, 0x10}) keys.put(i, hex(BANK_MASTER_KEY));
    }

    public void close() throws IOException {
        closed = true;
        in.close();
        out.close();
    }

    private void checkLink() throws IOException {
        if (closed) throw new IOException("Pinpad link closed");
    }

    // ---- system ----

    public DeviceInfo getIdentification() throws IOException {
        checkLink();
        return new DeviceInfo(serial);
    }

    public void sysSetDate(Calendar calendar) throws IOException {
        checkLink();
        clockOffset = calendar.getTimeInMillis() - System.currentTimeMillis();
    }

    public void sysEnableEvents(int mask) throws IOException {
        checkLink();
        enabledEvents = mask;
    }

    /** Next key or enabled card event, or 0 when none came within the wait. */
    public int sysWaitEvent(int timeoutMs) throws IOException {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (true) {
                checkLink();
                Integer e = events.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                if (e == null) return 0;
                if (e < EVENT_MAGNETIC || (e & enabledEvents) != 0) return e;
            }
        } catch (InterruptedException e) {
            throw new PinpadException(PinpadException.TIMEOUT, "Interrupted");
        }
    }

    public boolean sysHasContactless() {
        return contactless;
    }

    // ---- display and keypad ----

    public void uiClearScreen() throws IOException {
        checkLink();
        screen = "";
    }

    public void uiShowText(String text) throws IOException {
        checkLink();
        screen = text;
    }

    /** Reads a PIN from the keypad into the device; OK ends, Clear restarts, Cancel stops. */
    public void uiEnterPin(int minLength, int maxLength, int timeoutMs) throws IOException {
        String prompt = screen;
        StringBuilder digits = new StringBuilder();
        pin = null;
        while (true) {
            screen = prompt + "\n" + "****************".substring(0, digits.length());
            int key = sysWaitEvent(timeoutMs);
            if (key == 0) throw new PinpadException(PinpadException.TIMEOUT, "PIN entry timed out");
            if (key == KEY_CANCEL) throw new PinpadException(PinpadException.CANCELLED, "PIN entry cancelled");
            if (key == KEY_CLEAR) digits.setLength(0);
            if (key >= '0' && key <= '9' && digits.length() < 16) digits.append((char) key);
            if (key == KEY_OK) {
                if (digits.length() < minLength || digits.length() > maxLength) {
                    throw new PinpadException(PinpadException.INVALID_PIN_LENGTH, "Invalid PIN length");
                }
                pin = digits.toString().getBytes(StandardCharsets.US_ASCII);
                return;
            }
        }
    }

    /**
     * Encrypted PIN block of the PIN entered last: format 4 ISO 9564 format 0 (with pan, else the PAN
     * of the card read), other formats the PIN field alone. keyMode 3: workingKey is the PIN key
     * encrypted under the key at keyIndex; keyMode 4: the key at keyIndex itself encrypts the block.
     */
    public byte[] uiVerifyPINOnline(int keyMode, int format, byte[] workingKey, int keyIndex, byte[] pan) throws IOException {
        checkLink();
        if (pin == null) throw new PinpadException(PinpadException.NO_DATA, "No PIN entered");
        byte[] pinKey = keyMode == 3 ? tdes(Cipher.DECRYPT_MODE, key(keyIndex), workingKey, false) : key(keyIndex);
        byte[] block = Arrays.copyOf(fill(0xFF), 8);
        block[0] = (byte) pin.length;
        for (int i = 0; i < pin.length; i++) {
            int shift = i % 2 == 0 ? 4 : 0;
            block[1 + i / 2] = (byte) ((block[1 + i / 2] & ~(0x0F << shift)) | ((pin[i] - '0') << shift));
        }
        String[] t = tracks;
        ChipCard c = chip;
        if (pan == null && format == 4) {
            pan = (c != null ? c.pan : t != null && t[1] != null ? t[1].replaceFirst("^;", "").split("[=D]")[0] : "")
                    .getBytes(StandardCharsets.US_ASCII);
        }
        if (pan != null && pan.length > 13 && format == 4) {
            String p = new String(pan, StandardCharsets.US_ASCII);
            byte[] panBlock = hex("0000" + p.substring(p.length() - 13, p.length() - 1));
            for (int i = 0; i < 8; i++) block[i] ^= panBlock[i];
        }
        pin = null;
        return tdes(Cipher.ENCRYPT_MODE, pinKey, block, false);
    }

    // ---- stripe reader and keys ----

    /** Next DUKPT transaction: the key serial number with its counter advanced. */
    public byte[] dukptGenerateKeyOnline(int keyIndex) throws IOException {
        checkLink();
        if (keyIndex != 0) throw new PinpadException(PinpadException.NO_KEY, "No DUKPT key at " + keyIndex);
        int counter = ((ksn[7] & 0x1F) << 16 | (ksn[8] & 0xFF) << 8 | (ksn[9] & 0xFF)) + 1;
        ksn[7] = (byte) ((ksn[7] & 0xE0) | (counter >> 16 & 0x1F));
        ksn[8] = (byte) (counter >> 8);
        ksn[9] = (byte) counter;
        return ksn.clone();
    }

    /** Key index byte, then the tracks (0xF1/0xF2/0xF3 each before its text) in an encrypted frame. */
    public byte[] msGetCardData3DESCBC(int keyIndex, int nonce) throws IOException {
        checkLink();
        String[] t = tracks;
        if (t == null) throw new PinpadException(PinpadException.NO_DATA, "No card data");
        StringBuilder payload = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            if (t[i] != null) payload.append((char) (0xF1 + i)).append(t[i]);
        }
        byte[] frame = encryptFrame(keyIndex, nonce, payload.toString().getBytes(StandardCharsets.ISO_8859_1));
        byte[] data = new byte[frame.length + 1];
        data[0] = (byte) keyIndex;
        System.arraycopy(frame, 0, data, 1, frame.length);
        return data;
    }

    /** The PAN of the swiped card with all but its first and last digits starred; refused when fewer than minHidden would be hidden. */
    public byte[] msGetMaskedCardData(int showFirst, int showLast, int minHidden) throws IOException {
        checkLink();
        String[] t = tracks;
        if (t == null || t[1] == null || t[1].indexOf('=') < 0) throw new PinpadException(PinpadException.NO_DATA, "No track 2");
        String pan = t[1].substring(0, t[1].indexOf('=')).replaceAll("\\D", "");
        int hidden = pan.length() - showFirst - showLast;
        if (hidden < minHidden) throw new PinpadException(PinpadException.NO_DATA, "PAN too short to mask");
        return (pan.substring(0, showFirst) + "*******************".substring(0, hidden)
                + pan.substring(pan.length() - showLast)).getBytes(StandardCharsets.US_ASCII);
    }

    // ---- chip slot and contactless reader ----

    public boolean scCardPresent(int slot) {
        return chip != null;
    }

    public byte[] scCardPowerOn(int slot) throws IOException {
        checkLink();
        ChipCard c = chip;
        if (c == null) throw new PinpadException(PinpadException.NO_DATA, "No card in slot " + slot);
        powered = true;
        return c.atr();
    }

    public void scCardPowerOff(int slot) throws IOException {
        checkLink();
        powered = false;
    }

    public ContactlessCard rfGetCard() {
        ContactlessCard c = tapped;
        tapped = null;
        return c;
    }

    // ---- EMV kernel ----

    public int emvGetLastStatus() {
        return status;
    }

    public void emvDeinitialise() throws IOException {
        emvInit();
    }

    public void emvInit() throws IOException {
        checkLink();
        tags.clear();
        Arrays.fill(tvr, (byte) 0);
        Arrays.fill(tsi, (byte) 0);
        cvmDone = false;
        status = 0;
    }

    public void emvATRValidation(boolean warmReset, byte[] atr) throws IOException {
        checkLink();
        status = atr.length > 1 && (atr[0] == 0x3B || atr[0] == 0x3F) ? 0 : EMV_INVALID_ATR;
    }

    public void emvSetDataAsString(int tag, String value) throws IOException {
        emvSetDataAsBinary(tag, TEXT_TAGS.contains(tag) ? value.getBytes(StandardCharsets.US_ASCII) : hex(value));
    }

    public void emvSetDataAsBinary(int tag, byte[] value) throws IOException {
        checkLink();
        tags.put(tag, value);
        status = 0;
    }

    /** The value as hex text, "" when the kernel holds no such tag. */
    public String emvGetDataAsString(int tag) throws IOException {
        checkLink();
        syncResults();
        status = 0;
        return tags.containsKey(tag) ? BankCrypto.hex(tags.get(tag)) : "";
    }

    public void emvLoadAppList(int mode, boolean partialSelection, EMVApplication[] applications) throws IOException {
        checkLink();
        terminalApps = applications;
        status = 0;
    }

    /** Card applications whose AID starts with a terminal AID; status 2 one, 1 several, 3 none. */
    public EMVCommonApplications emvGetCommonAppList() throws IOException {
        checkLink();
        List<EMVApplication> common = new ArrayList<>();
        ChipCard c = chip;
        if (c == null || !powered) {
            status = EMV_ABORTED;
            return new EMVCommonApplications(new EMVApplication[0], false);
        }
        for (EMVApplication app : c.applications) {
            for (EMVApplication t : terminalApps) {
                if (BankCrypto.hex(app.getAID()).startsWith(BankCrypto.hex(t.getAID()))) {
                    common.add(app);
                    break;
                }
            }
        }
        status = common.isEmpty() ? 3 : common.size() == 1 ? 2 : 1;
        return new EMVCommonApplications(common.toArray(new EMVApplication[0]), false);
    }

    /** Selects the application; its file control information gives 4F, 84, 50, 5F2D, 9F11 and 82. */
    public void emvInitialAppProcessing(byte[] aid) throws IOException {
        checkLink();
        status = EMV_APPLICATION_NOT_FOUND;
        for (EMVApplication app : chip == null ? new EMVApplication[0] : chip.applications) {
            if (Arrays.equals(app.getAID(), aid)) {
                tags.put(0x4F, aid);
                tags.put(0x84, aid);
                tags.put(0x50, app.getLabelString().getBytes(StandardCharsets.US_ASCII));
                tags.put(0x5F2D, "en".getBytes(StandardCharsets.US_ASCII));
                tags.put(0x9F11, new byte[]{1});
                tags.put(0x82, new byte[]{0x18, 0x00});
                tsi[0] |= 0x40;
                status = 0;
            }
        }
    }

    /** Reads the card records: PAN, expiry, name, track 2 equivalent, application version, CVM list. */
    public void emvReadAppData(int[] sfis) throws IOException {
        checkLink();
        ChipCard c = chip;
        tags.put(0x5A, hex(c.pan.length() % 2 == 0 ? c.pan : c.pan + "F"));
        tags.put(0x5F24, hex(c.expiry));
        tags.put(0x5F20, c.holderName.getBytes(StandardCharsets.US_ASCII));
        String t2 = c.pan + "D" + c.expiry.substring(0, 4) + "2010000000000";
        tags.put(0x57, hex(t2.length() % 2 == 0 ? t2 : t2 + "F"));
        tags.put(0x5F34, new byte[]{1});
        tags.put(0x9F08, new byte[]{0x00, (byte) 0x8C});
        tags.put(0x8E, new byte[]{0, 0, 0, 0, 0, 0, 0, 0, (byte) c.cvm, 0x00});
        status = 0;
    }

    /** Offline data authentication is not supported by this model: it is marked as not performed. */
    public void emvAuthentication(boolean online) throws IOException {
        checkLink();
        tvr[0] |= (byte) 0x80;
        status = 0;
    }

    /** Application version (9F08 vs 9F09), expiry and effective dates against the transaction date 9A. */
    public void emvProcessRestrictions() throws IOException {
        checkLink();
        if (tags.containsKey(0x9F09) && !Arrays.equals(tags.get(0x9F08), tags.get(0x9F09))) tvr[1] |= (byte) 0x80;
        String date = emvGetDataAsString(0x9A);
        if (date.compareTo(emvGetDataAsString(0x5F24)) > 0) tvr[1] |= 0x40;
        if (tags.containsKey(0x5F25) && date.compareTo(emvGetDataAsString(0x5F25)) < 0) tvr[1] |= 0x20;
        status = 0;
    }

    /** Floor limit check: amount 9F02 against the floor limit 9F1B. */
    public void emvTerminalRisk(boolean forceOnline) throws IOException {
        checkLink();
        long amount = Long.parseLong(emvGetDataAsString(0x9F02));
        long floor = tags.containsKey(0x9F1B) ? Long.parseLong(emvGetDataAsString(0x9F1B), 16) : 0;
        if (forceOnline || amount >= floor) tvr[3] |= (byte) 0x80;
        tsi[0] |= 0x08;
        status = 0;
    }

    /** The card's cardholder verification method: 9 offline PIN, 10 online PIN, 7 when nothing (more) to do. */
    public void emvGetAuthenticationMethod() throws IOException {
        checkLink();
        int method = tags.get(0x8E)[8];
        if (cvmDone) {
            status = 7;
        } else if (method == ChipCard.CVM_OFFLINE_PIN) {
            status = 9;
        } else if (method == ChipCard.CVM_ONLINE_PIN) {
            status = 10;
        } else {
            tags.put(0x9F34, new byte[]{(byte) method, 0, (byte) (method == ChipCard.CVM_NONE ? 2 : 0)});
            cvmDone = true;
            status = 7;
        }
    }

    /** 1 verified; otherwise verification failed (4: PIN not entered). */
    public void emvSetAuthenticationResult(int result) throws IOException {
        checkLink();
        tags.put(0x9F34, new byte[]{tags.get(0x8E)[8], 0, (byte) (result == 1 ? 2 : 1)});
        if (result != 1) tvr[2] |= (byte) 0x80;
        if (result == 4) tvr[2] |= 0x08;
        tsi[0] |= 0x40;
        cvmDone = true;
        status = 0;
    }

    /** The card checks the PIN entered last. */
    public void emvVerifyPinOffline() throws IOException {
        checkLink();
        boolean ok = pin != null && new String(pin, StandardCharsets.US_ASCII).equals(chip.pin);
        pin = null;
        status = ok ? 0 : EMV_PIN_INCORRECT;
    }

    /** Terminal action analysis: TVR against the denial (DF04) and online (DF05) action codes. */
    public void emvMakeTransactionDecision() throws IOException {
        checkLink();
        long v = bits(tvr);
        if ((v & bits(tags.get(0xDF04))) != 0) status = 15;
        else if ((v & bits(tags.get(0xDF05))) != 0) status = 13;
        else status = 14;
    }

    /**
     * GENERATE AC. Phase 1 gives the cryptogram asked (0 AAC, 1 TC, 2 ARQC); phase 2 gives TC only
     * when the issuer approved (8A "00") and issuer authentication did not fail.
     */
    public void emvGenerateCertificate(int acType, int phase) throws IOException {
        checkLink();
        ChipCard c = chip;
        if (c == null || !powered) {
            status = EMV_ABORTED;
            return;
        }
        int cid;
        if (phase == 1) {
            cid = acType == 2 ? 0x80 : acType == 1 ? 0x40 : 0;
        } else {
            boolean approved = Arrays.equals(tags.get(0x8A), "00".getBytes(StandardCharsets.US_ASCII)) && (tvr[4] & 0x40) == 0;
            cid = acType >= 1 && approved ? 0x40 : 0;
        }
        c.atc++;
        byte[] un = new byte[4];
        random.nextBytes(un);
        tags.put(0x9F37, un);
        tags.put(0x9F36, new byte[]{(byte) (c.atc >> 8), (byte) c.atc});
        syncResults();
        tags.put(0x9F27, new byte[]{(byte) cid});
        tags.put(0x9F10, new byte[]{0x06, 0x01, 0x0A, 0x03, (byte) (cid == 0x80 ? 0xA0 : cid == 0x40 ? 0x60 : 0x90), 0, 0});
        byte[] input = emvGetTags(hex("9F029F039F1A955F2A9A9C9F37829F36"));
        byte[] padded = Arrays.copyOf(input, (input.length + 8) / 8 * 8);
        padded[input.length] = (byte) 0x80;
        byte[] mac = tdes(Cipher.ENCRYPT_MODE, c.key, padded, true);
        tags.put(0x9F26, Arrays.copyOfRange(mac, mac.length - 8, mac.length));
        status = 0;
    }

    /** TLV of the listed tags the kernel holds. */
    public byte[] emvGetTags(byte[] tagList) throws IOException {
        checkLink();
        syncResults();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tagList.length; i++) {
            int tag = tagList[i] & 0xFF;
            if ((tag & 0x1F) == 0x1F) tag = tag << 8 | (tagList[++i] & 0xFF);
            byte[] v = tags.get(tag);
            if (v != null) sb.append(Integer.toHexString(tag)).append(String.format("%02x", v.length)).append(BankCrypto.hex(v));
        }
        status = 0;
        return hex(sb.toString());
    }

    /** The TLV of the listed tags in an encrypted frame. */
    public byte[] emvGetTags3DESCBC(int keyIndex, int nonce, byte[] tagList) throws IOException {
        return encryptFrame(keyIndex, nonce, emvGetTags(tagList));
    }

    /** Issuer authentication data 91 must be 8 to 16 bytes, else issuer authentication failed. */
    public void emvAuthenticateIssuer() throws IOException {
        checkLink();
        byte[] arpc = tags.get(0x91);
        if (arpc == null || arpc.length < 8 || arpc.length > 16) tvr[4] |= 0x40;
        tsi[0] |= 0x10;
        status = 0;
    }

    /** Runs the issuer script (template 71 or 72) held in DF24: one result per script in 9F5B. */
    public void emvScriptProcessing(int type) throws IOException {
        checkLink();
        byte[] s = tags.get(0xDF24);
        StringBuilder results = new StringBuilder(BankCrypto.hex(tags.containsKey(0x9F5B) ? tags.get(0x9F5B) : new byte[0]));
        for (int i = 0; s != null && i + 1 < s.length; ) {
            int len = s[i + 1] & 0xFF;
            if ((s[i] & 0xFF) == type) results.append(len > 0 && i + 2 + len <= s.length ? "2000000000" : "1000000000");
            i += 2 + len;
        }
        if (results.indexOf("1000000000") >= 0) tvr[4] |= (byte) (type == 0x71 ? 0x20 : 0x10);
        tags.put(0x9F5B, hex(results.toString()));
        tsi[0] |= 0x04;
        status = 0;
    }

    // ---- the cardholder's side ----

    public void swipeCard(String track1, String track2, String track3) {
        tracks = new String[]{track1, track2, track3};
        events.add(EVENT_MAGNETIC);
    }

    public void insertCard(ChipCard card) {
        chip = card;
        events.add(EVENT_SMARTCARD);
    }

    public void removeCard() {
        chip = null;
        powered = false;
    }

    public void tapCard(ContactlessCard card) {
        tapped = card;
        events.add(EVENT_CONTACTLESS);
    }

    /** Digits, KEY_OK, KEY_CANCEL, KEY_CLEAR. */
    public void pressKeys(String keys) {
        for (char k : keys.toCharArray()) events.add((int) k);
    }

    public String getScreenText() {
        return screen;
    }

    /** Whether this pinpad model has a contactless reader. */
    public void setContactless(boolean present) {
        contactless = present;
    }

    // ---- internals ----

    /** 8 header bytes (nonce, random) | 2-byte length | payload | CRC-16/CCITT, zero-padded, 3DES-CBC. */
    private byte[] encryptFrame(int keyIndex, int nonce, byte[] payload) throws IOException {
        int len = payload.length;
        byte[] plain = new byte[(len + 12 + 7) / 8 * 8];
        random.nextBytes(plain);
        Arrays.fill(plain, len + 12, plain.length, (byte) 0);
        for (int i = 0; i < 4; i++) plain[i] = (byte) (nonce >> (24 - 8 * i));
        plain[8] = (byte) (len >> 8);
        plain[9] = (byte) len;
        System.arraycopy(payload, 0, plain, 10, len);
        int crc = 0xFFFF;
        for (int i = 0; i < len + 10; i++) {
            crc ^= (plain[i] & 0xFF) << 8;
            for (int b = 0; b < 8; b++) crc = ((crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1) & 0xFFFF;
        }
        plain[len + 10] = (byte) (crc >> 8);
        plain[len + 11] = (byte) crc;
        return tdes(Cipher.ENCRYPT_MODE, key(keyIndex), plain, true);
    }

    /**
     * The key at an index; 255 is the DUKPT data key of the current key serial number (derived here
     * as 3DES(IPEK, KSN right 8 bytes) and 3DES(IPEK, the same inverted), not the full ANSI X9.24 tree).
     */
    private byte[] key(int index) throws IOException {
        if (index == 255) {
            byte[] r = Arrays.copyOfRange(ksn, 2, 10), inv = new byte[8];
            for (int i = 0; i < 8; i++) inv[i] = (byte) ~r[i];
            byte[] k = Arrays.copyOf(tdes(Cipher.ENCRYPT_MODE, ipek, r, false), 16);
            System.arraycopy(tdes(Cipher.ENCRYPT_MODE, ipek, inv, false), 0, k, 8, 8);
            return k;
        }
        byte[] k = keys.get(index);
        if (k == null) throw new PinpadException(PinpadException.NO_KEY, "No key at index " + index);
        return k;
    }

    /** Terminal verification results (95) and transaction status information (9B) as they stand. */
    private void syncResults() {
        tags.put(0x95, tvr.clone());
        tags.put(0x9B, tsi.clone());
    }

    private static byte[] tdes(int mode, byte[] key, byte[] data, boolean cbc) throws IOException {
        try {
            return BankCrypto.tdes(mode, key, data, cbc);
        } catch (RuntimeException e) {
            throw new PinpadException(PinpadException.NO_KEY, "Crypto failure: " + e.getMessage());
        }
    }

    private static long bits(byte[] b) {
        long v = 0;
        for (int i = 0; b != null && i < b.length; i++) v = v << 8 | (b[i] & 0xFF);
        return v;
    }

    private static byte[] fill(int value) {
        byte[] b = new byte[16];
        Arrays.fill(b, (byte) value);
        return b;
    }

    private static byte[] hex(String s) {
        return BankCrypto.unhex(s.replace(" ", ""));
    }
}
