/*
 * Plays one bank server: handle is the entry point, and it finds the caller's session by
 * decrypting the body with each session's keys in turn (only the provisioned key on /s/init and
 * /s/void-failed-trx, else the current and the previous session key) and keeping the first session
 * whose serial matches the request's readerSerialNo. serve then checks session age and login and
 * dispatches on serviceName; a Fault thrown there becomes an error reply instead of an exception.
 * Every reply is encrypted under the key the request used, and most replies carry a fresh
 * sessionKey that becomes current while the used key stays accepted as the previous one. The calls
 * must come in order: provision, then init, then LOGIN_LEVEL_1, and LOGIN_LEVEL_2 before any
 * service that checks tokenL2. The transaction list and the sessions are shared by all readers,
 * guarded by the synchronized entry points.
 */
package com.galvevik.sdk.stubs.server;

// Stands in for one bank server of ConstantsPay (<base>/s/init, <base>/s, <base>/s/void-failed-trx):
// the AES key chain (keyInit from the gateway -> session key per reader serial, a new one in every
// reply), logins, card payments with their own ids, auth codes and states, the PIN round (eZPK),
// issuer scripts, signatures, TC advice, void, settlement, receipts, status, lists and key injection.
//
// Card data it reads: PAYMENT_MAGSTRIPE's magstripeTrack2Data = hex of the ASCII track 2 ("PAN=YYMM...",
// zero padded) TDES-CBC encrypted under the DUKPT data key of the request's KSN and the BDK
// (BankCrypto.encryptTrack), or (PR01 pinpad) magstripeData = its tracks in a frame under keys.pinpadData
// (pinpadPayload); PAYMENT_EMV's emvTags = hex BER-TLV with the PAN in 5A, 57 or C4 (masked),
// ARQC in 9F26; the card's tags may sit in C2, plain or (with the KSN in C0) TDES-CBC encrypted under
// that DUKPT data key, or in the pinpad's emvEncipherTags frame. PIN round: eZPK = a fresh PIN key under
// the terminal master key (keys.tmk, also served by KEY_INJECTION_* under the readers' transport key keys.tk),
// encryptedPINBlock = ISO format 0 block under that PIN key.
//
// Error codes (error.code of the encrypted reply): 2002 no/expired session, 2003 wrong user or PIN,
// 2004 transaction not found, 2005 not allowed in the transaction's state, 2006 not permitted for the
// merchant, 2007 bad amount, 2008 udid already paid, 2009 signature required, 2010 field missing or
// invalid, 14004 level-2 token invalid, 10001 card data unreadable, 8102 card unknown.
// approval.status.code: 100 approved, 55 wrong PIN, else the card's "decline" code.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BankServer {
    /** Transaction states (transactionStatus), as the SDK reads them (ConstantsPay.TRANS_TYPE_*). */
    public static final int APPROVED = 100, REVERSED = 101, VOIDED = 102, WAIT_SIGNATURE = 103, SETTLED = 104, WAIT_TC = 105;

    /** One card payment as the bank holds it. */
    public static final class Trans {
        public int requestId, status;
        public long amount, date;
        public String txId, udid, serial, muid, trxType, pan, label, holder, authCode, invoice, cardType;
        public String itemDesc = "", signature, tc, batchNo, latitude, longitude;
        public boolean nfc, emvConfirmed;
        public final List<String> receipts = new ArrayList<>();
    }

    private static final class Session {
        String serial, k0, key, prevKey, userId, tokenL2;
        JsonObject merchant;
        long lastUsed;
        final Map<String, String> pinKeys = new HashMap<>();   // udid -> PIN key sent as eZPK
    }

    private static final class Fault extends RuntimeException {
        final int code;

        Fault(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    final String base;
    private final PayServers servers;
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final List<Trans> transactions = new ArrayList<>();
    private final Map<String, Integer> invoices = new HashMap<>();
    private int sequence, batch;

    BankServer(PayServers servers, String base) {
        this.servers = servers;
        this.base = base;
    }

    public synchronized List<Trans> transactions() {
        return new ArrayList<>(transactions);
    }

    public synchronized Trans byUdid(String udid) {
        for (int i = transactions.size() - 1; i >= 0; i--)
            if (transactions.get(i).udid.equals(udid)) return transactions.get(i);
        return null;
    }

    /** Gateway login of a merchant's reader: a new keyInit, which INIT then proves. */
    synchronized String provision(String serial, JsonObject merchant) {
        Session s = sessions.computeIfAbsent(serial, k -> new Session());
        s.serial = serial;
        s.merchant = merchant;
        s.k0 = BankCrypto.newTextKey();
        s.lastUsed = System.currentTimeMillis();
        return s.k0;
    }

    /** path: /s, /s/init or /s/void-failed-trx; body: the request as the SDK encrypts it. Null: no such path. */
    synchronized String handle(String path, String body) {
        boolean init = "/s/init".equals(path), voidFailTimeout = "/s/void-failed-trx".equals(path);
        if (!init && !voidFailTimeout && !"/s".equals(path)) return null;
        Session s = null;
        String used = null;
        JsonObject req = null;
        for (Session c : sessions.values()) {
            for (String k : init || voidFailTimeout ? new String[]{c.k0} : new String[]{c.key, c.prevKey}) {
                req = k == null ? null : decrypt(body, k);
                if (req != null && c.serial.equals(PayServers.str(req, "readerSerialNo", ""))) {
                    s = c;
                    used = k;
                    break;
                }
            }
            if (s != null) break;
        }
        if (s == null) return PayServers.error(2002, "no session for this key").toString();
        try {
            if (init) {
                s.key = BankCrypto.newTextKey();
                s.prevKey = null;
                s.userId = null;
                s.tokenL2 = null;
                s.lastUsed = System.currentTimeMillis();
                JsonObject r = new JsonObject();
                r.addProperty("sessionKey", s.key);
                return BankCrypto.aesEncrypt(r.toString(), used);
            }
            String service = PayServers.str(req, "serviceName", "");
            // the SDK keeps the key of every reply but these two
            boolean rotate = !service.startsWith("KEY_INJECTION_") && !voidFailTimeout && !"VOID_FAILED_TRANSACTION".equals(service);
            JsonObject r;
            try {
                r = serve(s, service, req, voidFailTimeout);
            } catch (Fault f) {
                r = PayServers.error(f.code, f.getMessage());
            }
            s.lastUsed = System.currentTimeMillis();
            if (rotate) {
                s.prevKey = used;
                s.key = BankCrypto.newTextKey();
            }
            r.addProperty("sessionKey", rotate ? s.key : used);
            return BankCrypto.aesEncrypt(r.toString(), used);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject decrypt(String body, String key) {
        try {
            JsonElement e = JsonParser.parseString(BankCrypto.aesDecrypt(body, key));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private JsonObject serve(Session s, String service, JsonObject req, boolean voidFailTimeout) throws Exception {
        long minutes = servers.data.has("sessionMinutes") ? servers.data.get("sessionMinutes").getAsLong() : 30;
        if (System.currentTimeMillis() - s.lastUsed > minutes * 60_000) throw new Fault(2002, "session expired");
        if (service.startsWith("KEY_INJECTION_")) return keyInjection(s);
        if ("VOID_FAILED_TRANSACTION".equals(service)) return voidFailed(s, req);
        if (voidFailTimeout) throw new Fault(2010, "only VOID_FAILED_TRANSACTION is taken here");
        if ("LOGIN_LEVEL_1".equals(service)) return login1(s, req);
        String user = PayServers.str(req, "userID", s.userId);
        if (s.userId == null || !s.userId.equals(user)) throw new Fault(2002, "not logged in");
        switch (service) {
            case "LOGIN_LEVEL_2":
                checkPin(s, req);
                return token(s, new JsonObject());
            case "CHANGE_PASSWORD":
                return changePassword(s, req);
            case "PAYMENT_EMV":
                return sale(s, req, true);
            case "PAYMENT_MAGSTRIPE":
                return sale(s, req, false);
            case "CONFIRM_EMV_TRANSACTION":
                return confirmEmv(s, req);
            case "CONFIRM_PAYMENT":
                return confirmPayment(s, req);
            case "TC_ADVICE":
                return move(find(s, req, "transactionRequestID"), WAIT_TC, APPROVED);
            case "SEND_RECEIPT":
                return sendReceipt(s, req);
            case "GET_TRANSACTION_STATUS":
                return status(s, req);
            case "GET_LIST_PENDING_SIG":
                return pendingSignatures(s);
            case "SALES_HISTORY_DETAIL":
                checkToken(s, req);
                return token(s, withDetail(new JsonObject(), find(s, req, "transactionID")));
            case "SALES_HISTORY":
                checkToken(s, req);
                return history(s, req);
            case "CONFIRM_VOID":
                checkToken(s, req);
                permit(s, "permitVoid");
                Trans t = find(s, req, "transactionID");
                return move(t, t.status == WAIT_TC ? WAIT_TC : APPROVED, VOIDED);
            case "CREDIT_SETTLEMENT":
                checkToken(s, req);
                permit(s, "permitSettlement");
                return settle(s);
            default:
                throw new Fault(2010, "unknown service " + service);
        }
    }

    // ---- login

    private JsonObject login1(Session s, JsonObject req) {
        s.userId = null;
        checkPin(s, req);
        s.userId = PayServers.str(req, "userID", "");
        s.tokenL2 = null;
        JsonObject r = new JsonObject();
        JsonObject shop = new JsonObject();
        shop.addProperty("name", "shopName");
        shop.addProperty("value", PayServers.str(s.merchant, "shopName", ""));
        JsonArray params = new JsonArray();
        params.add(shop);
        r.add("parameterList", params);
        r.add("readerConfiguration", servers.data.get("readerConfiguration"));     // EMV settings of the PR01 pinpad
        r.addProperty("caPublicKeyExpired", false);
        Trans waiting = null;       // a chip payment waits for its signature once the chip has confirmed it
        for (Trans t : transactions) {
            if (!t.serial.equals(s.serial) || t.status != WAIT_SIGNATURE) continue;
            if ("1".equals(PayServers.str(req, "forceReversal", "0"))) t.status = REVERSED;
            else if (t.emvConfirmed) waiting = t;
        }
        if (waiting != null) {      // the reader's newest payment that still waits for its signature
            r.addProperty("amount", String.valueOf(waiting.amount));
            r.addProperty("trxType", waiting.trxType);
            r.addProperty("PAN", mask(waiting.pan));
            r.addProperty("itemDesc", waiting.itemDesc);
            r.addProperty("cardholderName", waiting.holder);
            r.addProperty("transactionRequestID", String.valueOf(waiting.requestId));
            r.addProperty("transactionDate", String.valueOf(waiting.date));
            r.addProperty("udid", waiting.udid);
        }
        return r;
    }

    private void checkPin(Session s, JsonObject req) {
        if (!PayServers.str(req, "userID", "").equals(PayServers.str(s.merchant, "muid", null))
                || !PayServers.str(req, "userPIN", "").equals(PayServers.str(s.merchant, "pin", null)))
            throw new Fault(2003, "wrong user or PIN");
    }

    private JsonObject changePassword(Session s, JsonObject req) {
        checkPin(s, req);
        String pin = PayServers.str(req, "newPIN", "");
        if (!pin.matches("[0-9]{6}")) throw new Fault(2010, "the new PIN must be 6 digits");
        s.merchant.addProperty("pin", pin);
        return new JsonObject();
    }

    private void checkToken(Session s, JsonObject req) {
        if (s.tokenL2 == null || !s.tokenL2.equals(PayServers.str(req, "tokenL2", ""))) throw new Fault(14004, "login level 2 needed");
    }

    private JsonObject token(Session s, JsonObject r) {
        s.tokenL2 = BankCrypto.randomHex(16);
        r.addProperty("tokenL2", s.tokenL2);
        return r;
    }

    private void permit(Session s, String setting) {
        if (!"1".equals(PayServers.str(s.merchant, setting, "0"))) throw new Fault(2006, setting + " is off for this merchant");
    }

    // ---- payments

    private JsonObject sale(Session s, JsonObject req, boolean emv) throws Exception {
        String udid = PayServers.str(req, "udid", "");
        if (udid.isEmpty() || "0".equals(udid)) throw new Fault(2010, "no udid");
        long amount = amount(PayServers.str(req, "amount", ""));
        String trxType = PayServers.str(req, "trxType", "1");
        if ("2".equals(trxType) && amount(PayServers.str(req, "amountDomestic", "")) + amount(PayServers.str(req, "amountInternational", "")) != amount)
            throw new Fault(2007, "domestic + international amounts differ from the amount");
        Map<String, String> tags = null;
        String pan;
        try {
            if (emv) {
                tags = emvTags(PayServers.str(req, "emvTags", ""));
                if (!tags.containsKey("5A") && !tags.containsKey("57") && req.has("emvEncipherTags"))
                    tags.putAll(BankCrypto.tlv(BankCrypto.hex(pinpadPayload(PayServers.str(req, "emvEncipherTags", "")))));
                pan = tags.containsKey("5A") ? tags.get("5A").replaceFirst("F$", "")
                        : tags.containsKey("57") ? tags.get("57").split("D")[0] : tags.get("C4");
            } else if (!req.has("magstripeTrack2Data")) {      // PR01 pinpad: the tracks, each after its mark F1/F2/F3
                String data = new String(pinpadPayload(PayServers.str(req, "magstripeData", "")), java.nio.charset.StandardCharsets.ISO_8859_1);
                pan = data.substring(data.indexOf('\u00F2') + 1).replaceFirst("^;", "").split("[=D\u00F3]")[0];
            } else {
                String track = BankCrypto.decryptTrack(servers.key("bdk"), PayServers.str(req, "KSN", ""),
                        PayServers.str(req, "magstripeTrack2Data", ""));
                pan = track.replaceFirst("^;", "").split("[=D]")[0];
            }
            java.util.Objects.requireNonNull(pan);
        } catch (Exception e) {
            throw new Fault(10001, "card data unreadable");
        }
        JsonObject card = card(pan);
        if (card == null) throw new Fault(8102, "card unknown");
        pan = card.get("pan").getAsString();
        Trans paid = byUdid(udid);
        if (paid != null && paid.status != REVERSED) throw new Fault(2008, "udid already paid");

        JsonObject r = new JsonObject();
        int code = card.has("decline") ? card.get("decline").getAsInt() : 100;
        if (!emv && card.has("askPin") && card.get("askPin").getAsBoolean()) {
            String block = PayServers.str(req, "encryptedPINBlock", "");
            if (block.isEmpty()) {      // first round: a PIN key for this payment, under the terminal master key
                String zpk = BankCrypto.randomHex(16);
                s.pinKeys.put(udid, zpk);
                r.addProperty("eZPK", BankCrypto.hex(BankCrypto.tdesEncrypt(servers.key("tmk"), BankCrypto.unhex(zpk))));
                return r;
            }
            String zpk = s.pinKeys.remove(udid);
            if (zpk == null) throw new Fault(2010, "no PIN key was issued for this udid");
            String pin = BankCrypto.pinFromBlock(BankCrypto.tdesDecrypt(BankCrypto.unhex(zpk), BankCrypto.unhex(block)), pan);
            if (code == 100 && !PayServers.str(card, "pin", "").equals(pin)) code = 55;
        }
        JsonObject approval = new JsonObject();
        JsonObject status = new JsonObject();
        status.addProperty("code", code);
        approval.add("status", status);
        r.add("approval", approval);
        if (code != 100) return r;

        Trans t = new Trans();
        t.requestId = ++sequence;
        t.date = System.currentTimeMillis();
        t.txId = String.format("%1$ty%1$tm%1$td%2$06d", t.date, t.requestId);
        t.udid = udid;
        t.serial = s.serial;
        t.muid = s.userId;
        t.amount = amount;
        t.trxType = trxType;
        t.pan = pan;
        t.label = PayServers.str(card, "label", "");
        t.holder = PayServers.str(card, "name", "");
        t.authCode = BankCrypto.randomHex(3);
        t.invoice = String.format("%06d", invoices.merge(s.userId, 1, Integer::sum));
        t.cardType = emv ? "EMV" : "MAGSTRIPE";
        t.nfc = emv && "true".equals(PayServers.str(req, "isNFC", "false"));
        t.emvConfirmed = !emv || t.nfc;
        t.status = WAIT_SIGNATURE;
        t.latitude = PayServers.str(req, "latitude", "");
        t.longitude = PayServers.str(req, "longitude", "");
        transactions.add(t);

        r.addProperty("transactionRequestID", t.requestId);
        r.addProperty("transactionID", t.txId);
        r.addProperty("amount", String.valueOf(amount));
        approval.addProperty("pan", mask(pan));
        approval.addProperty("applicationLabel", t.label);
        approval.addProperty("cardHolderName", t.holder);
        approval.addProperty("authCode", t.authCode);
        approval.addProperty("invoiceNumber", t.invoice);
        if (emv && !t.nfc) {        // issuer authentication (91 = ARPC + response code "00") and scripts for the chip, each a whole TLV
            StringBuilder script = new StringBuilder();
            if (card.has("script71")) script.append("KEY_RAW_ARRAY_71=[").append(BankCrypto.tlvOf("71", card.get("script71").getAsString())).append("], ");
            if (card.has("script72")) script.append("KEY_RAW_ARRAY_72=[").append(BankCrypto.tlvOf("72", card.get("script72").getAsString())).append("], ");
            if (tags.containsKey("9F26")) {
                byte[] cardKey = BankCrypto.cardKey(servers.key("imk"), pan, PayServers.str(card, "psn", "00"));
                script.append("KEY_RAW_ARRAY_91=[").append(BankCrypto.tlvOf("91", BankCrypto.arpc(cardKey, tags.get("9F26"), "3030") + "3030")).append("], ");
            }
            if (script.length() > 0) r.addProperty("emvTags", "{" + script.substring(0, script.length() - 2) + "}");
        }
        return r;
    }

    /** Card data of the PR01 pinpad: TDES-CBC under its data key of 8 header bytes, length (2), payload, CRC. */
    private byte[] pinpadPayload(String hex) throws Exception {
        byte[] f = BankCrypto.tdesCbcDecrypt(servers.key("pinpadData"), BankCrypto.unhex(hex));
        return java.util.Arrays.copyOfRange(f, 10, 10 + ((f[8] & 0xFF) << 8 | (f[9] & 0xFF)));
    }

    private JsonObject confirmEmv(Session s, JsonObject req) {
        Trans t = find(s, req, "transactionRequestID");
        if (t.emvConfirmed || t.status != WAIT_SIGNATURE) throw new Fault(2005, "nothing to confirm");
        t.emvConfirmed = true;
        try {
            t.tc = emvTags(PayServers.str(req, "emvTags", "")).get("9F26");
        } catch (RuntimeException e) {
            throw new Fault(10001, "card data unreadable");
        }
        return new JsonObject();
    }

    private JsonObject confirmPayment(Session s, JsonObject req) {
        Trans t = find(s, req, "transactionRequestID");
        if (t.status != WAIT_SIGNATURE || !t.emvConfirmed) throw new Fault(2005, "not waiting for a signature");
        String image = PayServers.str(req, "signatureImage", "");
        long limit = Long.parseLong(PayServers.str(s.merchant, "signatureMinAmount", "-1"));
        if (image.isEmpty() && !(limit > 0 && t.amount <= limit)) throw new Fault(2009, "signature required");
        t.signature = image;
        t.itemDesc = PayServers.str(req, "itemDesc", t.itemDesc);
        t.status = WAIT_TC;
        JsonObject r = new JsonObject();
        JsonObject approval = new JsonObject();
        approval.addProperty("authCode", t.authCode);
        approval.addProperty("applicationLabel", t.label);
        r.addProperty("transactionID", t.txId);
        r.add("approval", approval);
        return r;
    }

    private JsonObject voidFailed(Session s, JsonObject req) {
        String udid = PayServers.str(req, "udid", "");
        long amount = amount(PayServers.str(req, "amount", ""));
        for (Trans t : transactions)
            if (t.udid.equals(udid) && t.serial.equals(s.serial) && t.amount == amount && (t.status == WAIT_SIGNATURE || t.status == WAIT_TC))
                return move(t, t.status, REVERSED);
        throw new Fault(2004, "no open payment with this udid and amount");
    }

    private JsonObject sendReceipt(Session s, JsonObject req) {
        Trans t = find(s, req, "transactionID");
        String email = PayServers.str(req, "email", "");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fault(2010, "bad email");
        t.receipts.add(email);
        return new JsonObject();
    }

    private JsonObject settle(Session s) {
        String batchNo = String.format("%06d", ++batch);
        JsonObject r = new JsonObject();
        int n = 0;
        for (Trans t : transactions)
            if (t.muid.equals(s.userId) && t.status == APPROVED) {
                t.status = SETTLED;
                t.batchNo = batchNo;
                n++;
            }
        r.addProperty("settlementBatchId", Integer.parseInt(batchNo));
        r.addProperty("count", n);
        return r;
    }

    private static JsonObject move(Trans t, int from, int to) {
        if (t.status != from) throw new Fault(2005, "transaction is in state " + t.status);
        t.status = to;
        return new JsonObject();
    }

    // ---- queries

    private JsonObject status(Session s, JsonObject req) {
        String txId = PayServers.str(req, "transactionID", ""), udid = PayServers.str(req, "udid", "");
        if (txId.isEmpty() && udid.isEmpty()) throw new Fault(2010, "no transactionID or udid");
        for (int i = transactions.size() - 1; i >= 0; i--) {
            Trans t = transactions.get(i);
            if (t.muid.equals(s.userId) && (txId.isEmpty() || t.txId.equals(txId)) && (udid.isEmpty() || t.udid.equals(udid)))
                return withDetail(new JsonObject(), t);
        }
        throw new Fault(2004, "transaction not found");
    }

    /** The list, and the newest of it as transactionDetail (the SDK's result reads that one). */
    private JsonObject pendingSignatures(Session s) {
        JsonArray list = new JsonArray();
        for (Trans t : transactions)
            if (t.muid.equals(s.userId) && t.status == WAIT_SIGNATURE && t.emvConfirmed) list.add(detail(t));
        JsonObject r = new JsonObject();
        r.add("listPendingSig", list);
        if (list.size() > 0) r.add("transactionDetail", list.get(list.size() - 1));
        return r;
    }

    private JsonObject history(Session s, JsonObject req) {
        int page = Math.max(1, req.has("pagingNo") ? req.get("pagingNo").getAsInt() : 1);
        int size = Math.max(1, req.has("itemsPerPage") ? req.get("itemsPerPage").getAsInt() : 500);
        List<Trans> mine = new ArrayList<>();
        for (int i = transactions.size() - 1; i >= 0; i--)
            if (transactions.get(i).muid.equals(s.userId)) mine.add(transactions.get(i));
        JsonArray list = new JsonArray();
        boolean canSettle = false;
        for (int i = (page - 1) * size; i < Math.min(mine.size(), page * size); i++) list.add(detail(mine.get(i)));
        for (Trans t : mine) canSettle |= t.status == APPROVED;
        JsonObject r = new JsonObject();
        r.add("transactionList", list);
        r.addProperty("canSettle", canSettle && "1".equals(PayServers.str(s.merchant, "permitSettlement", "0")));
        r.addProperty("canVoid", "1".equals(PayServers.str(s.merchant, "permitVoid", "0")));
        return token(s, r);
    }

    private Trans find(Session s, JsonObject req, String idField) {
        String id = PayServers.str(req, idField, "");
        for (Trans t : transactions)
            if (t.muid.equals(s.userId) && id.equals("transactionID".equals(idField) ? t.txId : String.valueOf(t.requestId))) return t;
        throw new Fault(2004, "transaction not found");
    }

    private static JsonObject withDetail(JsonObject r, Trans t) {
        r.add("transactionDetail", detail(t));
        return r;
    }

    private static JsonObject detail(Trans t) {
        JsonObject d = new JsonObject();
        d.addProperty("transactionID", t.txId);
        d.addProperty("transactionRequestID", String.valueOf(t.requestId));
        d.addProperty("udid", t.udid);
        d.addProperty("amountAuthorized", String.valueOf(t.amount));
        d.addProperty("transactionStatus", t.status);
        d.addProperty("transactionDate", t.date);
        d.addProperty("trxType", t.trxType);
        d.addProperty("maskedPAN", mask(t.pan));
        d.addProperty("applicationLabel", t.label);
        d.addProperty("cardHolderName", t.holder);
        d.addProperty("approvalCode", t.authCode);
        d.addProperty("invoiceNumber", t.invoice);
        d.addProperty("itemDescription", t.itemDesc);
        if (t.batchNo != null) d.addProperty("batchNo", t.batchNo);
        return d;
    }

    // ---- keys

    private JsonObject keyInjection(Session s) throws Exception {
        String ksn = ksnFor(s.serial);
        byte[] tmk = servers.key("tmk");
        JsonObject r = new JsonObject();
        r.addProperty("KSN", ksn);
        r.addProperty("fixedKey", BankCrypto.hex(BankCrypto.ipek(servers.key("bdk"), BankCrypto.unhex(ksn))));
        r.addProperty("pinMasterKey", BankCrypto.hex(BankCrypto.tdesEncrypt(servers.key("tk"), tmk)));
        r.addProperty("kcvPinMasterKey", BankCrypto.kcv(tmk));
        return r;
    }

    /** The reader's initial KSN: its serial as hex (other characters F), counter bits zero. */
    public static String ksnFor(String serial) {
        String h = (serial.toUpperCase().replaceAll("[^0-9A-F]", "F") + "000000000000000").substring(0, 15);
        return h.substring(0, 14) + Integer.toHexString(Character.digit(h.charAt(14), 16) & 0xE).toUpperCase() + "00000";
    }

    // ---- helpers

    private JsonObject card(String pan) {
        if (pan == null) return null;
        for (JsonElement e : servers.data.getAsJsonArray("cards")) {
            String p = e.getAsJsonObject().get("pan").getAsString();
            if (p.equals(pan) || (p.length() == pan.length() && pan.startsWith(p.substring(0, 6)) && pan.endsWith(p.substring(p.length() - 4))))
                return e.getAsJsonObject();
        }
        return null;
    }

    private static long amount(String s) {
        if (!s.matches("[0-9]{1,15}") || Long.parseLong(s) <= 0) throw new Fault(2007, "bad amount");
        return Long.parseLong(s);
    }

    static String mask(String pan) {
        return pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
    }

    /** The card's tags; card data in C2 (SP01 readers) is opened too: under the DUKPT data key of the KSN in C0, or plain. */
    private Map<String, String> emvTags(String hex) {
        Map<String, String> tags = BankCrypto.tlv(hex);
        if (tags.containsKey("C2") && !tags.containsKey("5A") && !tags.containsKey("57")) {
            try {
                String c2 = tags.get("C2");
                tags.putAll(BankCrypto.tlv(!tags.containsKey("C0") ? c2 : BankCrypto.hex(BankCrypto.tdesCbcDecrypt(
                        BankCrypto.dukptDataKey(servers.key("bdk"), BankCrypto.unhex(tags.get("C0"))), BankCrypto.unhex(c2)))));
            } catch (Exception e) {
                // not readable: the masked PAN in C4 may still name the card
            }
        }
        return tags;
    }
}
