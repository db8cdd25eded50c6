// Stand-in for the smart-POS command layer to the terminal's secure module and card reader:
// answers with the module's status word (0x9000 done) on the state the terminal keeps.
package com.cylalix.smartpos.tysmartposapi.pos.deviceapi;

import com.cylalix.smartpos.service.CommandResponseData;
import com.cylalix.smartpos.service.IPosService;
import com.cylalix.smartpos.service.PosTerminal;
import com.cylalix.smartpos.utils.GPMethods;

import java.security.SecureRandom;
import java.util.Arrays;

import static com.cylalix.smartpos.service.PosTerminal.SW_NOT_SUPPORTED;
import static com.cylalix.smartpos.service.PosTerminal.SW_NO_CARD;
import static com.cylalix.smartpos.service.PosTerminal.SW_NO_KEY;
import static com.cylalix.smartpos.service.PosTerminal.SW_OK;
import static com.cylalix.smartpos.service.PosTerminal.SW_WRONG_DATA;

public class DeviceApi {

    private static final int SW_KEY_REFUSED = 0x6300;

    private final PosTerminal terminal;

    public DeviceApi(IPosService service) {
        terminal = (PosTerminal) service;
    }

    private static CommandResponseData ok(Object data) {
        return new CommandResponseData(SW_OK, data);
    }

    private static CommandResponseData fail(int status) {
        return new CommandResponseData(status, null);
    }

    // ---- device ----
    public String getDeviceSN() {
        return terminal.serialNumber;
    }

    public CommandResponseData getDevicePN() {
        return ok(terminal.productNumber);
    }

    public CommandResponseData getDeviceKSN() {
        byte[] ksn = terminal.group().ksn;
        return ksn == null ? fail(SW_NO_KEY) : ok(GPMethods.bytesToHexString(ksn));
    }

    public CommandResponseData getMerchantAndTerminalNo() {
        return ok(terminal.merchantAndTerminalNo);
    }

    /** 15-character merchant number, 8-character terminal number */
    public CommandResponseData updateMerchantAndTerminalNo(String merchantNo, String terminalNo) {
        if (merchantNo == null || terminalNo == null || merchantNo.length() != 15 || terminalNo.length() != 8)
            return fail(SW_WRONG_DATA);
        terminal.merchantAndTerminalNo = merchantNo + terminalNo;
        return ok(null);
    }

    public CommandResponseData getBatchAndFlowNo() {
        return ok(terminal.batchAndFlowNo);
    }

    /** 6-digit batch and flow numbers */
    public CommandResponseData updateBatchAndFlowNo(String batchNo, String flowNo) {
        if (batchNo == null || flowNo == null || !batchNo.matches("\\d{6}") || !flowNo.matches("\\d{6}"))
            return fail(SW_WRONG_DATA);
        terminal.batchAndFlowNo = batchNo + flowNo;
        return ok(null);
    }

    public CommandResponseData writeCustomData(int offset, String data) {
        terminal.customData[offset] = data;
        return ok(null);
    }

    public CommandResponseData readCustomData(int offset) {
        String data = terminal.customData[offset];
        return data == null ? fail(SW_NO_CARD) : ok(data);
    }

    public CommandResponseData upgradeFirmware(byte[] image, byte[] keyFile) {
        if (image == null || image.length == 0)
            return fail(SW_WRONG_DATA);
        terminal.upgradeFirmware(image, keyFile);
        return ok(null);
    }

    // ---- card reader ----
    public boolean openReader(boolean mag, boolean ic, boolean rf) {
        return terminal.openReader(mag, ic, rf);
    }

    public boolean closeReader(boolean mag, boolean ic, boolean rf) {
        return terminal.closeReader(mag, ic, rf);
    }

    private PosTerminal.Card chip() {
        PosTerminal.Card card = terminal.card;
        return card == null || card.channel == PosTerminal.MAG ? null : card;
    }

    public CommandResponseData powerOn() {
        return chip() == null ? fail(SW_NO_CARD) : ok(chip().atr);
    }

    public CommandResponseData powerOff() {
        return chip() == null ? fail(SW_NO_CARD) : ok(null);
    }

    public CommandResponseData halt() {
        return chip() == null || chip().channel != PosTerminal.CONTACTLESS ? fail(SW_NO_CARD) : ok(null);
    }

    public CommandResponseData active() {
        return halt();
    }

    public CommandResponseData isCardExists() {
        return powerOff();
    }

    /**
     * An APDU to the card: Mifare read block (FB A1 block len) and read value (FB A4 block) are
     * served from the card's blocks, anything else from the card's APDU answers.
     */
    public CommandResponseData transmit(byte[] apdu) {
        PosTerminal.Card card = chip();
        if (card == null)
            return fail(SW_NO_CARD);
        if (apdu.length >= 4 && apdu[0] == (byte) 0xFB && (apdu[1] == (byte) 0xA1 || apdu[1] == (byte) 0xA4)) {
            byte[] block = card.blocks.get(apdu[2] & 0xFF);
            if (block == null)
                return fail(SW_NO_CARD);
            return ok(apdu[1] == (byte) 0xA1 ? Arrays.copyOf(block, Math.min(block.length, apdu[3] & 0xFF))
                    : Arrays.copyOf(block, 4));
        }
        String answer = card.apdus.get(GPMethods.bytesToHexString(apdu));
        return answer == null ? fail(SW_NOT_SUPPORTED) : ok(GPMethods.str2bytes(answer));
    }

    public CommandResponseData openPSAMCard(int slot) {
        String atr = terminal.psam.get(slot);
        return atr == null ? fail(SW_NO_CARD) : ok(atr);
    }

    public CommandResponseData closePSAMCard(int slot) {
        return openPSAMCard(slot).getStatusCode() == SW_OK ? ok(null) : fail(SW_NO_CARD);
    }

    // ---- Mifare ----
    /** @param type 0 key A, 1 key B (the stand-in card has one key for both) */
    public CommandResponseData verifyKey(int block, byte[] key, int type) {
        PosTerminal.Card card = chip();
        if (card == null)
            return fail(SW_NO_CARD);
        return Arrays.equals(card.mifareKey, key) ? ok(null) : fail(SW_KEY_REFUSED);
    }

    public CommandResponseData writeBlock(int block, int length, byte[] data) {
        PosTerminal.Card card = chip();
        if (card == null)
            return fail(SW_NO_CARD);
        card.blocks.put(block, Arrays.copyOf(data, Math.min(length, data.length)));
        return ok(null);
    }

    public CommandResponseData writeValue(int block, int length, byte[] data) {
        return writeBlock(block, length, data);
    }

    /** The value is the block's first 4 bytes, little-endian. */
    public CommandResponseData increaseValue(int block, int length, int amount) {
        PosTerminal.Card card = chip();
        if (card == null || !card.blocks.containsKey(block))
            return fail(SW_NO_CARD);
        byte[] b = Arrays.copyOf(card.blocks.get(block), Math.max(4, card.blocks.get(block).length));
        int value = (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
        value += amount;
        for (int i = 0; i < 4; i++)
            b[i] = (byte) (value >> (8 * i));
        card.blocks.put(block, b);
        return ok(null);
    }

    public CommandResponseData decreaseValue(int block, int length, int amount) {
        return increaseValue(block, length, -amount);
    }

    public CommandResponseData writeMifareUltralightCard(int page, byte[] data) {
        return writeBlock(page, data.length, data);
    }

    // ---- keys ----
    public CommandResponseData selectKeyGroup(int group) {
        terminal.keyGroup = group;
        return ok(null);
    }

    /** The transport key, in clear. */
    public CommandResponseData updateTransKey(String key) {
        terminal.transportKey = GPMethods.str2bytes(key);
        return ok(null);
    }

    /** The main key, encrypted under the transport key. */
    public CommandResponseData updateMainKey(String key, String checkValue) {
        byte[] clear = unwrap(terminal.transportKey, key, checkValue);
        if (clear == null)
            return fail(terminal.transportKey == null ? SW_NO_KEY : SW_WRONG_DATA);
        terminal.group().mainKey = clear;
        return ok(null);
    }

    /** A work key (0..2), encrypted under the group's main key. */
    public CommandResponseData updateWorkKey(int index, String key, String checkValue) {
        PosTerminal.KeyGroup group = terminal.group();
        byte[] clear = unwrap(group.mainKey, key, checkValue);
        if (clear == null)
            return fail(group.mainKey == null ? SW_NO_KEY : SW_WRONG_DATA);
        group.workKeys[index] = clear;
        return ok(null);
    }

    /** 32 hex IPEK followed by 8 hex check value. */
    public CommandResponseData dukptUpdateIPEK(String ipekKcv) {
        byte[] ipek = GPMethods.str2bytes(ipekKcv.substring(0, 32));
        if (!checkValueMatches(ipek, ipekKcv.substring(32)))
            return fail(SW_WRONG_DATA);
        terminal.group().ipek = ipek;
        return ok(null);
    }

    /** 3 sets the KSN (20 hex), 0 counts a transaction on, 4 reads it; each answers the KSN. */
    public CommandResponseData dukptUpdateKSN(int index, String... info) {
        PosTerminal.KeyGroup group = terminal.group();
        if (index == 3) {
            group.ksn = GPMethods.str2bytes(info[0]);
        } else if (index == 0 && group.ksn != null) {
            // the transaction counter is the KSN's low 21 bits
            long counter = 0;
            for (int i = 7; i < 10; i++)
                counter = counter << 8 | (group.ksn[i] & 0xFF);
            counter = (counter & ~0x1FFFFFL) | ((counter + 1) & 0x1FFFFFL);
            for (int i = 9; i >= 7; i--, counter >>= 8)
                group.ksn[i] = (byte) counter;
        } else if (index != 4) {
            return fail(SW_NOT_SUPPORTED);
        }
        return group.ksn == null ? fail(SW_NO_KEY) : ok(group.ksn.clone());
    }

    public CommandResponseData getRandom() {
        byte[] random = new byte[8];
        new SecureRandom().nextBytes(random);
        return ok(GPMethods.bytesToHexString(random));
    }

    /**
     * @param index 0..2 the group's work keys, 3 its DUKPT data key, 4 its main key
     * @param type  0 ECB encrypt, 1 ECB decrypt, 2 CBC encrypt, 3 CBC decrypt (IV = info[0])
     */
    public CommandResponseData encryptData(int index, byte[] data, int type, byte[]... info) {
        PosTerminal.KeyGroup group = terminal.group();
        byte[] key = index < 3 ? group.workKeys[index] : index == 3 ? terminal.dukptDataKey() : group.mainKey;
        if (key == null)
            return fail(SW_NO_KEY);
        byte[] iv = info != null && info.length > 0 ? info[0] : null;
        return ok(GPMethods.bytesToHexString(PosTerminal.crypt(key, data, (type & 2) != 0, (type & 1) != 0, iv)));
    }

    private static byte[] unwrap(byte[] kek, String key, String checkValue) {
        if (kek == null)
            return null;
        byte[] clear = PosTerminal.crypt(kek, GPMethods.str2bytes(key), false, true, null);
        return checkValueMatches(clear, checkValue) ? clear : null;
    }

    /**
     * The check value's first 3 bytes against the key's (its encryption of zeros); a check value
     * of zeros, or none, is not checked.
     */
    private static boolean checkValueMatches(byte[] key, String checkValue) {
        if (checkValue == null || checkValue.matches("0*"))
            return true;
        String kcv = GPMethods.bytesToHexString(PosTerminal.crypt(key, new byte[8], false, false, null));
        return checkValue.length() >= 6 && kcv.startsWith(checkValue.substring(0, 6).toUpperCase());
    }
}
