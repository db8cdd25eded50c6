/*
 * Drives LibLoginHandler and SaveLogController against the local PayServers under Robolectric,
 * with no payment screen. Each login helper call builds a new handler, starts the merchant config
 * fetch and runs the main looper through PayRun.until until a callback fills Login.end. One server
 * set is started lazily and shared by every test in the class, so server-side state such as a
 * changed PIN carries over from test to test. The cached preference and log singletons are cleared
 * before each test. The bank helper sends a raw encrypted request the way the SDK does, keeping
 * the session key chain in step.
 */
package com.galvevik.sdk.core.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.galvevik.sdk.R;
import com.galvevik.sdk.core.model.DataError;
import com.galvevik.sdk.core.model.DataReversalLogin;
import com.galvevik.sdk.core.model.PrefLibTV;
import com.galvevik.sdk.stubs.server.PayServers;
import com.galvevik.sdk.util.ConstantsPay;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

/** LibLoginHandler and SaveLogController on the local servers, without a screen. */
@RunWith(RobolectricTestRunner.class)
public class MerchantLoginTest {
    /**
     * Static so that all tests in the class share one server set; it stays null until the first
     * setUp.
     */
    static PayServers servers;
    final Context ctx = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception {
        if (servers == null) servers = PayServers.start();
        // Clearing the cached singletons keeps one test's stored user, session key and log data
        // out of the next test.
        PrefLibTV.prefLibTV = null;
        SaveLogController.saveLogController = null;
    }

    @AfterClass public static void stopServers() {
        if (servers != null) servers.close();
        servers = null;
    }


    /** What one login chain ended with. */
    static final class Login implements LibLoginHandler.ItfHandlerResultLogin, LibLoginHandler.ItfResultChangePass {
        /**
         * The handler is kept so changePin can reuse the session of the login that created it.
         */
        LibLoginHandler handler;
        /**
         * Holds the name of the last callback, or null while a chain is still running; the helpers
         * wait on it.
         */
        String end;
        DataError error;
        DataReversalLogin waiting;
        /**
         * A Boolean rather than a boolean, so null shows that showLoading was never called.
         */
        Boolean loading;

        @Override public void showLoading(boolean isShow) { loading = isShow; }
        @Override public void onSuccessLogin() { end = "login"; }
        @Override public void onFailureLogin(DataError e, int reLoginFlag) { end = "fail"; error = e; }
        @Override public void onHaveTranWaitSignature(DataReversalLogin d) { end = "waiting"; waiting = d; }
        @Override public void onSuccessChangePass() { end = "changed"; }
        @Override public void onFailChangePass(DataError e) { end = "not changed"; error = e; }
    }

    /**
     * The flag is set after the fetch starts but before PayRun.until runs the looper that delivers
     * the replies.
     */
    Login login(String user, String pin, boolean waitSignature) throws Exception {
        Login l = new Login();
        l.handler = new LibLoginHandler(ctx, l, ConstantsPay.ReaderType.PR02.getReaderType());
        l.handler.fetchMerchantConfig(user, "MPOS0000000201", pin);
        l.handler.setHanderTranWaitSignature(waitSignature);
        // Fails the test after 60 s of real time if no callback ever arrives.
        PayRun.until(() -> l.end != null);
        return l;
    }

    /**
     * Resetting end is needed; otherwise until would return at once on the earlier "login".
     */
    Login changePin(Login l, String pin, String newPin) throws Exception {
        l.end = null;
        l.handler.changePasswordWithNewPass(pin, newPin, l);
        PayRun.until(() -> l.end != null);
        return l;
    }

    /**
     * The PIN goes from 111111 to 222222. A second change that still gives 111111 is refused with
     * ERROR_2003. A later login with 111111 fails with code 2003, while 222222 logs in.
     */
    @Test public void changedPinIsTheOneTheNextLoginNeeds() throws Exception {
        Login l = login("bidv01", "111111", false);
        assertEquals("login", l.end);
        assertEquals("changed", changePin(l, "111111", "222222").end);
        assertEquals("not changed", changePin(l, "111111", "333333").end);
        assertEquals(ctx.getString(R.string.ERROR_2003), l.error.getMsg());

        Login old = login("bidv01", "111111", false);
        assertEquals("fail", old.end);
        assertEquals(2003, old.error.getErrorCode());
        assertEquals("login", login("bidv01", "222222", false).end);
    }

    /** One bank request the way the SDK sends it: encrypted with the stored session key, whose successor is kept. */
    JSONObject bank(JSONObject body) throws Exception {
        // The same stored key encrypts the request and decrypts the reply.
        String key = PrefLibTV.getSessionKey(ctx);
        String[] reply = new String[1];
        MposRestClient.getInstance(ctx).post(ctx, ConstantsPay.getUrlServer(ctx), new StringEntity(EncodeDecode.doAESEncrypt(body.toString(), key)),
                "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
                    @Override public void onSuccess(int status, Header[] h, byte[] b) { reply[0] = new String(b); }
                    @Override public void onFailure(int status, Header[] h, byte[] b, Throwable e) { reply[0] = "HTTP " + status; }
                });
        // Either callback ends the wait; a failure leaves "HTTP <status>" in the reply.
        PayRun.until(() -> reply[0] != null);
        JSONObject r = new JSONObject(EncodeDecode.doAESDecrypt(reply[0], key));
        // Storing the reply's successor key lets the next login's requests use the key the server
        // now expects.
        PrefLibTV.setSessionKey(ctx, r.getString("sessionKey"));
        return r;
    }

    @Test public void loginReportsAPaymentWaitingForItsSignatureOnlyWhenAsked() throws Exception {
        // The login comes first so the stored session key is valid for the direct bank request.
        assertEquals("login", login("demo01", "123456", true).end);
        JSONObject sale = bank(new JSONObject().put("serviceName", "PAYMENT_EMV").put("readerSerialNo", "MPOS0000000201")
                .put("userID", "demo01").put("udid", "demo01-w1-u1").put("amount", "20000").put("isNFC", true)
                .put("emvTags", "C408476173FFFFFF0119"));
        // 100 is the approval code the test needs before a waiting payment can exist.
        assertEquals(100, sale.getJSONObject("approval").getJSONObject("status").getInt("code"));

        Login asked = login("demo01", "123456", true);
        // With the flag on, the login reports the sale as waiting. Its amount, udid, request id
        // and PAN all match, with the PAN masked as first six digits, six stars, last four.
        assertEquals("waiting", asked.end);
        assertEquals("20000", asked.waiting.amount);
        assertEquals("demo01-w1-u1", asked.waiting.paymentIdentify);
        assertEquals(sale.getString("transactionRequestID"), asked.waiting.transReqId);
        assertEquals("476173******0119", asked.waiting.pan);
        // The same server state with the flag off ends in a plain login and no waiting data.
        Login notAsked = login("demo01", "123456", false);
        assertEquals("login", notAsked.end);
        assertNull(notAsked.waiting);
    }

    /** Set once the log's next push has succeeded. */
    private static boolean[] onPushed(SaveLogController log) {
        boolean[] pushed = new boolean[1];
        log.setCallback(new SaveLogController.OnResultPushLog() {
            @Override public void onFailurePushLog() { }
            @Override public void onSuccessPushLog() { pushed[0] = true; }
        });
        return pushed;
    }

    @Test public void pushLogDeliversTheLinesAndClearsThem() throws Exception {
        PrefLibTV.setUserId(ctx, "demo01");
        SaveLogController log = SaveLogController.getInstance(ctx);
        // "first line" is saved, but "second line" is only appended. The push is still expected to
        // deliver both, plus the user id set above.
        log.appendLogAction("first line");
        log.saveLog();
        log.appendLogAction("second line");
        boolean[] pushed = onPushed(log);
        log.pushLog();
        PayRun.until(() -> pushed[0]);
        // The last entry in the server's log list is taken as this push.
        String held = servers.logs.get(servers.logs.size() - 1).get("description").getAsString();
        assertTrue(held, held.contains("first line") && held.contains("second line") && held.contains("userId: demo01"));
        // After a successful push the stored log is empty.
        assertEquals("", PrefLibTV.getInstance(ctx).getLogData());
    }

    @Test public void linesSavedWhileThePushIsOutStayForTheNextPush() throws Exception {
        SaveLogController log = SaveLogController.getInstance(ctx);
        log.saveLog("sent line");
        boolean[] pushed = onPushed(log);
        log.pushLog();
        // This line is saved after pushLog starts but before the looper delivers the reply. It
        // must survive the clearing, stored with its leading newline.
        log.saveLog("later line");
        PayRun.until(() -> pushed[0]);
        assertEquals("\nlater line", PrefLibTV.getInstance(ctx).getLogData());
    }

    /** Offline, the bank login steps end in a failure with the loading hidden, not in a wait. */
    @Test public void bankLoginWithoutANetworkFails() throws Exception {
        Login l = login("demo01", "123456", false);
        // Null active network info is how the ConnectivityManager shadow reports no connection.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        l.end = null;
        // There is no until here: end is checked right after the call, so the failure and the
        // hidden loading must be delivered during the call itself.
        l.handler.loginLevel2("demo01", "123456");
        assertEquals("fail", l.end);
        assertEquals(Boolean.FALSE, l.loading);
        assertEquals(ctx.getString(R.string.check_internet), l.error.getMsg());
        l.end = null;
        // init is expected to fail in the same way, also without running the looper.
        l.handler.init("MPOS0000000201", "demo01", "123456", ConstantsPay.ReaderType.PR02.getReaderType());
        assertEquals("fail", l.end);
    }
}
