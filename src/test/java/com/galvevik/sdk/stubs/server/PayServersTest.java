/*
 * Exercises the local payment servers from PayServers over HTTPS with the same AsyncHttpClient the
 * SDK posts through. Reader acts as a reader's client. gateway decrypts keyInit from kData and
 * picks the bank URL, init trades keyInit for a first session key, and call sends each bank
 * request encrypted under the current key and keeps the reply's key, so the calls must run in that
 * order. The tests walk through login, key injection, swipe and chip sales, signatures, TC advice,
 * voids, history, settlement, declines and the reports and log endpoints. They check the error
 * codes and the records the bank server holds.
 */
package com.galvevik.sdk.stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galvevik.sdk.core.control.EncodeDecode;
import com.galvevik.sdk.core.control.PayRun;
import com.galvevik.sdk.util.ConstantsPay;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

/** The payment servers, reached over HTTPS by their real names the way MposRestClient posts. */
@RunWith(RobolectricTestRunner.class)
public class PayServersTest {
    /**
     * Started on the first test and shared by the whole class; stopServers closes it.
     */
    static PayServers servers;
    /**
     * AsyncHttpClient(false, 80, 443) turns off the NoHttpResponseException workaround and uses
     * the standard HTTP and HTTPS ports; one static client serves every post.
     */
    static final AsyncHttpClient http = new AsyncHttpClient(false, 80, 443);
    /**
     * Hex forms of the keys the servers hold, from which the tests derive the IPEK, KCV, ZPK and
     * DUKPT data keys they compare with the bank's answers.
     */
    static final String BDK = "0123456789ABCDEFFEDCBA9876543210", TMK = "6B2A1F0E3D4C5B7A8996A7B8C9D0E1F2";

    // started after Robolectric's set-up, so that both ends use Conscrypt (see https-recipe)
    @Before public void startServers() throws Exception {
        if (servers == null) servers = PayServers.start();
    }

    @AfterClass public static void stopServers() {
        if (servers != null) servers.close();
        servers = null;
    }

    /**
     * Blocks until the asynchronous post answers and returns the body text, or "HTTP " plus the
     * status on failure, so an unknown service reads as "HTTP 404".
     */
    static String post(String url, String body) throws Exception {
        AtomicReference<String> got = new AtomicReference<>();
        http.post(RuntimeEnvironment.getApplication(), url, new StringEntity(body), "application/json; charset=utf-8",
                new AsyncHttpResponseHandler() {
                    @Override public void onSuccess(int status, Header[] h, byte[] b) { got.set(new String(b)); }
                    @Override public void onFailure(int status, Header[] h, byte[] b, Throwable e) { got.set("HTTP " + status); }
                });
        // Both callbacks set got, so the wait ends on success and on failure alike.
        PayRun.until(() -> got.get() != null);
        return got.get();
    }

    /** A reader as the SDK drives it: gateway -> keyInit -> INIT -> session keys, one per reply. */
    static final class Reader {
        final Context ctx = RuntimeEnvironment.getApplication();
        final String serial, muid;
        /**
         * State carried through the chain: keyInit from gateway, key from init and then from each
         * reply, tokenL2 from a level-2 login, and url from the bank gateway chose.
         */
        String keyInit, key, tokenL2, url;

        Reader(String serial, String muid) { this.serial = serial; this.muid = muid; }

        /**
         * Posts the gateway login with the reader serial, muid and package name; only a reply with
         * kData sets keyInit and url, so after a refused gateway they keep their earlier values.
         */
        JSONObject gateway() throws Exception {
            JSONObject r = new JSONObject(post("https://gateway.example/api/gateway", new JSONObject()
                    .put("serviceName", "GATEWAY_MERCHANT_LOGIN_SDK").put("deviceIdentifier", "").put("os", "ANDROID").put("verCode", 1)
                    .put("muid", muid).put("readerSerial", serial).put("bundle", ctx.getPackageName()).toString()));
            if (r.has("kData")) {
                // kData is AES-decrypted with the package name as the key, and the keyInit inside
                // it is what init encrypts with.
                keyInit = new JSONObject(EncodeDecode.doAESDecrypt(r.getString("kData"), ctx.getPackageName())).getString("keyInit");
                // The reply's bankName selects the API set, and getUrlServer then gives the bank
                // URL that every call posts to.
                ConstantsPay.initApiByBankName(ctx, r.getString("bankName"));
                url = ConstantsPay.getUrlServer(ctx);
            }
            return r;
        }

        void init() throws Exception {
            JSONObject body = new JSONObject().put("readerSerialNo", serial).put("udid", "0").put("versionNo", "15").put("platform", "ANDROID");
            // The INIT request goes to ConstantsPay.getINIT encrypted with keyInit, and its reply
            // is decrypted with keyInit; the sessionKey in it becomes the first key for call.
            key = new JSONObject(EncodeDecode.doAESDecrypt(post(ConstantsPay.getINIT(), EncodeDecode.doAESEncrypt(body.toString(), keyInit)), keyInit))
                    .getString("sessionKey");
        }

        /**
         * A full login from scratch: gateway and init run again, so any earlier session key is
         * dropped before LOGIN_LEVEL_1.
         */
        JSONObject login(String pin) throws Exception {
            gateway();
            init();
            return call("LOGIN_LEVEL_1", "userPIN", pin, "appId", "app.example", "forceReversal", 0);
        }

        /** One bank request: COMMON fields + the given ones, encrypted with the current key; the reply's key is kept. */
        JSONObject call(String service, Object... fields) throws Exception {
            JSONObject body = new JSONObject().put("serviceName", service).put("readerSerialNo", serial).put("udid", "0")
                    .put("versionNo", "15").put("platform", "ANDROID").put("userID", muid).put("sessionKey", key);
            // fields holds name and value pairs: call("X", "a", 1, "b", 2) adds a=1 and b=2; a
            // name that repeats a common field replaces it, and an odd count fails on fields[i +
            // 1].
            for (int i = 0; i < fields.length; i += 2) body.put((String) fields[i], fields[i + 1]);
            // The reply is decrypted with the key the request was sent under; only afterwards does
            // key move on.
            String sent = key;
            JSONObject r = new JSONObject(EncodeDecode.doAESDecrypt(post(url, EncodeDecode.doAESEncrypt(body.toString(), sent)), sent));
            // Every reply decrypted here must carry a sessionKey or getString throws; error
            // replies such as a wrong PIN also hand over a new one.
            key = r.getString("sessionKey");
            // tokenL2 is replaced only when the reply has one, so a later reply without it leaves
            // the last token in place.
            if (r.has("tokenL2")) tokenL2 = r.getString("tokenL2");
            return r;
        }
    }

    static int error(JSONObject r) throws Exception {
        // 0 stands for a reply with no error object.
        return r.has("error") ? r.getJSONObject("error").getInt("code") : 0;
    }

    /**
     * Builds chip tags from a PAN and a cryptogram: a 16-digit pan and a 16-hex-digit arqc give 50
     * hex characters.
     */
    static String emvTags(String pan, String arqc) {
        return "5A08" + pan + "5F340101" + "9F2608" + arqc;
    }

    @Test public void keyChainRunsFromThePackageNameToARotatingSessionKey() throws Exception {
        Reader r = new Reader("MPOS0000000001", "demo01");
        JSONObject merchant = r.gateway();
        // A gateway reply with code 1000 still carries the merchant's config, here demo01's
        // signature minimum, and through kData the bank URL checked next.
        assertEquals("1000", merchant.getJSONObject("error").getString("code"));
        assertEquals("500000", merchant.getString("signatureMinAmount"));
        assertEquals("https://bank-two.example/pp/s", r.url);
        r.init();
        String s1 = r.key;
        JSONObject l1 = r.call("LOGIN_LEVEL_1", "userPIN", "123456", "appId", "app.example", "forceReversal", 0);
        assertNotEquals(s1, r.key);                                  // decrypted with S1, carries S2
        assertEquals("Demo Shop", l1.getJSONArray("parameterList").getJSONObject(0).getString("value"));
        assertFalse(l1.has("amount"));
        // a stale key is no session: a plain error, not decryptable by the client
        assertEquals(2002, new JSONObject(post(r.url, EncodeDecode.doAESEncrypt("{\"readerSerialNo\":\"MPOS0000000001\"}", "someOtherKey"))).getJSONObject("error").getInt("code"));
        // key injection answers under the current key and keeps it
        String before = r.key;
        // Key injection returns the reader's KSN, the IPEK derived from BDK and that KSN as
        // fixedKey, and the KCV of TMK.
        JSONObject keys = r.call("KEY_INJECTION_DSPREAD");
        assertEquals(before, r.key);
        assertEquals(BankServer.ksnFor("MPOS0000000001"), keys.getString("KSN"));
        assertEquals(BankCrypto.hex(BankCrypto.ipek(BankCrypto.unhex(BDK), BankCrypto.unhex(keys.getString("KSN")))), keys.getString("fixedKey"));
        assertEquals(BankCrypto.kcv(BankCrypto.unhex(TMK)), keys.getString("kcvPinMasterKey"));
    }

    @Test public void gatewayAndLoginRefuseWhatTheMerchantDataDoesNotAllow() throws Exception {
        // An unknown merchant gets 1001, and the merchant used below gets 1002 on serial
        // MPOS0000000002 but passes on MPOS1122334455; outage01 gets a reply with outage set to
        // true.
        assertEquals("1001", new Reader("MPOS0000000002", "nobody").gateway().getJSONObject("error").getString("code"));
        assertEquals("1002", new Reader("MPOS0000000002", "vtb01").gateway().getJSONObject("error").getString("code"));
        assertEquals("true", new Reader("MPOS0000000002", "outage01").gateway().getString("outage"));
        Reader vtb = new Reader("MPOS1122334455", "vtb01");
        JSONObject config = vtb.gateway();
        assertEquals("3", config.getString("popupDisplayTime"));
        assertEquals("https://bank-one.example/payment/s", vtb.url);
        assertEquals(2003, error(vtb.login("123456")));              // wrong PIN, still a new key
        assertEquals(2002, error(vtb.call("GET_LIST_PENDING_SIG")));   // not logged in
        assertEquals(0, error(vtb.login("654321")));
        // Even with a valid level-2 token, settlement for this merchant ends in 2006.
        assertEquals(2006, error(vtb.call("CREDIT_SETTLEMENT", "tokenL2", tokenAfterLevel2(vtb, "654321"))));
        Reader bidv = new Reader("MPOS0000000006", "bidv01");       // its bank's URLs have a double slash
        assertEquals(0, error(bidv.login("111111")));
        assertEquals("https://bank-three.example/softpay//s", bidv.url);
    }

    /**
     * Logs in at level 2 with the same PIN and returns the tokenL2 that call stored from the
     * reply.
     */
    static String tokenAfterLevel2(Reader r, String pin) throws Exception {
        assertEquals(0, error(r.call("LOGIN_LEVEL_2", "userPIN", pin)));
        return r.tokenL2;
    }

    @Test public void swipeWithPinWaitsForItsSignatureThenTcAdvice() throws Exception {
        Reader r = new Reader("MPOS0000000003", "demo01");
        r.login("123456");
        // Swaps the last hex digit of the reader's KSN for 3, and the track is then
        // DUKPT-encrypted under BDK for that KSN.
        String ksn = BankServer.ksnFor(r.serial).substring(0, 19) + "3";
        String track = BankCrypto.encryptTrack(BankCrypto.unhex(BDK), ksn, ";5413330089020011=25122011234567890000?");
        // The same swipe fields are reused for every attempt; append adds a PIN block only where
        // one is sent.
        Object[] swipe = {"udid", "demo01-o1-u1", "amount", "900000", "trxType", "1", "magstripeTrack2Data", track, "KSN", ksn, "readerType", "4"};
        JSONObject first = r.call("PAYMENT_MAGSTRIPE", swipe);
        // Without a PIN block the first reply carries no approval, only the eZPK needed to encrypt
        // one.
        assertFalse(first.has("approval"));
        // eZPK decrypts under TMK to the ZPK, which then encrypts the PIN block for this PAN.
        byte[] zpk = BankCrypto.tdesDecrypt(BankCrypto.unhex(TMK), BankCrypto.unhex(first.getString("eZPK")));
        String wrong = BankCrypto.hex(BankCrypto.tdesEncrypt(zpk, BankCrypto.pinBlock("9999", "5413330089020011")));
        // PIN 9999 does not match, so the approval status is 55.
        assertEquals(55, r.call("PAYMENT_MAGSTRIPE", append(swipe, "encryptedPINBlock", wrong)).getJSONObject("approval").getJSONObject("status").getInt("code"));
        // A fresh request without a PIN block fetches the eZPK again before the right PIN is sent.
        zpk = BankCrypto.tdesDecrypt(BankCrypto.unhex(TMK), BankCrypto.unhex(r.call("PAYMENT_MAGSTRIPE", swipe).getString("eZPK")));
        String right = BankCrypto.hex(BankCrypto.tdesEncrypt(zpk, BankCrypto.pinBlock("1234", "5413330089020011")));
        JSONObject sale = r.call("PAYMENT_MAGSTRIPE", append(swipe, "encryptedPINBlock", right));
        // Status 100 approves the sale, and the approval returns the PAN masked to its first six
        // and last four digits.
        assertEquals(100, sale.getJSONObject("approval").getJSONObject("status").getInt("code"));
        assertEquals("541333******0011", sale.getJSONObject("approval").getString("pan"));
        int trId = sale.getInt("transactionRequestID");
        assertEquals(2008, error(r.call("PAYMENT_MAGSTRIPE", swipe)));   // the udid is paid

        // the client lost the reply: a new login reports the payment waiting for its signature
        JSONObject relogin = r.login("123456");
        assertEquals("900000", relogin.getString("amount"));
        assertEquals("demo01-o1-u1", relogin.getString("udid"));
        assertEquals(String.valueOf(trId), relogin.getString("transactionRequestID"));
        assertEquals(1, r.call("GET_LIST_PENDING_SIG").getJSONArray("listPendingSig").length());

        assertEquals(2009, error(r.call("CONFIRM_PAYMENT", "transactionRequestID", String.valueOf(trId))));  // 900000 > 500000
        // TC advice before the payment is confirmed is refused with 2005.
        assertEquals(2005, error(r.call("TC_ADVICE", "transactionRequestID", String.valueOf(trId))));
        // With a signature image the confirmation passes and returns the sale's transactionID;
        // itemDesc is stored on the record, as the last assertion shows.
        JSONObject confirmed = r.call("CONFIRM_PAYMENT", "transactionRequestID", String.valueOf(trId), "signatureImage", "iVBORw0KGgo=", "itemDesc", "Tea");
        assertEquals(sale.getString("transactionID"), confirmed.getString("transactionID"));
        // Confirmed but not yet advised, the record waits for TC; TC_ADVICE then makes it
        // approved.
        assertEquals(BankServer.WAIT_TC, status(r, "demo01-o1-u1"));
        assertEquals(0, error(r.call("TC_ADVICE", "transactionRequestID", String.valueOf(trId))));
        assertEquals(BankServer.APPROVED, status(r, "demo01-o1-u1"));
        // An approved payment no longer appears at login.
        assertFalse(r.login("123456").has("amount"));
        assertEquals("Tea", servers.bank("SACOMBANK").byUdid("demo01-o1-u1").itemDesc);
    }

    /**
     * Returns a new array of a followed by more and leaves a unchanged, so swipe itself never
     * gains a PIN block.
     */
    static Object[] append(Object[] a, Object... more) {
        Object[] r = java.util.Arrays.copyOf(a, a.length + more.length);
        System.arraycopy(more, 0, r, a.length, more.length);
        return r;
    }

    /**
     * Reads transactionStatus from GET_TRANSACTION_STATUS for a udid, for comparison with the
     * BankServer status constants.
     */
    static int status(Reader r, String udid) throws Exception {
        return r.call("GET_TRANSACTION_STATUS", "udid", udid).getJSONObject("transactionDetail").getInt("transactionStatus");
    }

    @Test public void chipSaleGetsItsIssuerScriptAndIsVoidedOrSettledFromTheRecords() throws Exception {
        Reader r = new Reader("MPOS0000000004", "demo01");
        r.login("123456");
        JSONObject sale = r.call("PAYMENT_EMV", "udid", "demo01-o2-u2", "amount", "150000", "trxType", "1", "isNFC", false,
                "emvTags", emvTags("4761739001010119", "1122334455667788"), "readerType", "4");
        String script = sale.getString("emvTags");
        // The expected 91 field holds the ARPC over the ARQC sent in emvTags with 3030, computed
        // with the card key derived from a fixed master key, this PAN and 01.
        byte[] cardKey = BankCrypto.cardKey(BankCrypto.unhex("9E15204313F7318ACB79B90BD986AD29"), "4761739001010119", "01");
        assertTrue(script, script.contains("KEY_RAW_ARRAY_91=[910A" + BankCrypto.arpc(cardKey, "1122334455667788", "3030") + "3030]"));
        assertTrue(script, script.startsWith("{KEY_RAW_ARRAY_72=[72179F18"));
        String trId = String.valueOf(sale.getInt("transactionRequestID")), txId = sale.getString("transactionID");
        assertEquals(2005, error(r.call("CONFIRM_PAYMENT", "transactionRequestID", trId)));   // the chip has not confirmed
        assertFalse(r.login("123456").has("amount"));                                      // nor waits for a signature
        // CONFIRM_EMV_TRANSACTION hands back the chip's final tags; only after it does
        // CONFIRM_PAYMENT succeed.
        assertEquals(0, error(r.call("CONFIRM_EMV_TRANSACTION", "transactionRequestID", sale.getInt("transactionRequestID"),
                "emvTags", "9F2608AABBCCDDEEFF0011")));
        assertEquals(0, error(r.call("CONFIRM_PAYMENT", "transactionRequestID", trId)));      // 150000 <= 500000: no signature
        assertEquals(0, error(r.call("TC_ADVICE", "transactionRequestID", trId)));
        assertEquals(0, error(r.call("SEND_RECEIPT", "transactionID", txId, "email", "buyer@shop.example")));

        // A tap reply carries no emvTags to pass back to the card.
        JSONObject contactless = r.call("PAYMENT_EMV", "udid", "demo01-o3-u3", "amount", "20000", "isNFC", true,
                "emvTags", "C408476173FFFFFF0119");
        assertFalse(contactless.has("emvTags"));
        // Voiding the failed tap by udid and amount leaves it REVERSED.
        assertEquals(0, error(r.call("VOID_FAILED_TRANSACTION", "udid", "demo01-o3-u3", "amount", "20000")));
        assertEquals(BankServer.REVERSED, status(r, "demo01-o3-u3"));

        // History detail needs a level-2 token, and an empty one gets 14004.
        assertEquals(14004, error(r.call("SALES_HISTORY_DETAIL", "transactionID", txId, "tokenL2", "")));
        tokenAfterLevel2(r, "123456");
        JSONObject detail = r.call("SALES_HISTORY_DETAIL", "transactionID", txId, "tokenL2", r.tokenL2).getJSONObject("transactionDetail");
        assertEquals(BankServer.APPROVED, detail.getInt("transactionStatus"));
        assertEquals("150000", detail.getString("amountAuthorized"));
        assertEquals(0, error(r.call("CONFIRM_VOID", "transactionID", txId, "tokenL2", r.tokenL2)));
        // A second void of the same transaction is refused with 2005.
        assertEquals(2005, error(r.call("CONFIRM_VOID", "transactionID", txId, "tokenL2", r.tokenL2)));
        assertEquals(BankServer.VOIDED, status(r, "demo01-o2-u2"));
        assertEquals(2004, error(r.call("GET_TRANSACTION_STATUS", "transactionID", "none")));
        // Paged history with 500 items per page reports canVoid as true.
        JSONObject history = r.call("SALES_HISTORY", "pagingNo", 1, "itemsPerPage", 500, "tokenL2", r.tokenL2);
        assertTrue(history.getBoolean("canVoid"));
        assertEquals(0, error(r.call("CREDIT_SETTLEMENT", "tokenL2", r.tokenL2)));
        assertNull(servers.bank("SACOMBANK").byUdid("demo01-o2-u2").batchNo);     // voided: not settled
    }

    @Test public void cardsAreDeclinedOrUnknownAndFailuresAndLogsAreKept() throws Exception {
        Reader r = new Reader("MPOS0000000005", "demo01");
        r.login("123456");
        // an SP01 reader's card data: C2 under the DUKPT data key of the KSN in C0
        String ksn = BankServer.ksnFor(r.serial).substring(0, 19) + "7";
        // The 50-hex-character tag string is 25 bytes; copyOf pads it with zeros to 32, a multiple
        // of the 8-byte triple-DES block and the 20 in the C220 length below.
        byte[] tlv = java.util.Arrays.copyOf(BankCrypto.unhex(emvTags("9704360012345678", "0102030405060708")), 32);
        // Encrypted in CBC mode with the DUKPT data key for BDK and this KSN.
        String c2 = BankCrypto.hex(BankCrypto.tdesCbcEncrypt(BankCrypto.dukptDataKey(BankCrypto.unhex(BDK), BankCrypto.unhex(ksn)), tlv));
        // C00A carries the 10-byte KSN and C220 the 32 encrypted bytes.
        JSONObject declined = r.call("PAYMENT_EMV", "udid", "demo01-o4-u4", "amount", "50000", "emvTags", "C00A" + ksn + "C220" + c2);
        assertEquals(51, declined.getJSONObject("approval").getJSONObject("status").getInt("code"));
        // The declined sale leaves no record under its udid.
        assertNull(servers.bank("SACOMBANK").byUdid("demo01-o4-u4"));
        // A PAN the bank does not know ends in 8102.
        assertEquals(8102, error(r.call("PAYMENT_EMV", "udid", "demo01-o5-u5", "amount", "50000", "emvTags", emvTags("4111111111111111", "0102030405060708"))));
        // Magstripe data that cannot be read ends in 10001.
        assertEquals(10001, error(r.call("PAYMENT_MAGSTRIPE", "udid", "demo01-o5-u5", "amount", "50000", "magstripeTrack2Data", "00", "KSN", "")));
        // A negative amount ends in 2007.
        assertEquals(2007, error(r.call("PAYMENT_EMV", "udid", "demo01-o5-u5", "amount", "-5", "emvTags", "")));

        // A failure report and a log entry posted straight to their endpoints land in
        // servers.reports and servers.logs, which the last asserts read.
        post("https://reports.example/service-api/api", new JSONObject().put("serviceName", "SAVE_TRANSACTION_FAIL").put("errorCode", 51).put("udid", "demo01-o4-u4").toString());
        post("https://api.example/log-api/api", new JSONObject().put("serviceName", "SAVE_LOG_ACTION").put("muid", "demo01").put("description", "log text").toString());
        // The log endpoint answers 404 to any other service name.
        assertEquals("HTTP 404", post("https://api.example/log-api/api", "{\"serviceName\":\"OTHER\"}"));
        assertEquals(51, servers.reports.get(servers.reports.size() - 1).get("errorCode").getAsInt());
        assertEquals("log text", servers.logs.get(servers.logs.size() - 1).get("description").getAsString());
    }
}
