/*
 * Drives sales through the SDK payment screen on the local bank server, then runs follow-up jobs
 * on those sales. Each test checks both the JSON result that a screen returns and the bank's own
 * record. sale() charges, swipes, picks the reader, and either finishes or stops at the signature
 * dialog. screen() then drives the screen that a later MposSdk call opens and returns its result
 * object. The MposTransactions calls need login() first and report through Reply, whose get()
 * waits for the callback. Every bank lookup goes through bank(), keyed by the udid that
 * chargeAmount returned.
 */
package com.galvevik.sdk.core.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dspread.xpos.QPOSService;
import com.galvevik.sdk.R;
import com.galvevik.sdk.core.model.DataError;
import com.galvevik.sdk.core.model.PaymentItem;
import com.galvevik.sdk.core.model.TransItem;
import com.galvevik.sdk.stubs.server.BankServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;

/**
 * Jobs on sales made first through the SDK's own payment flow (swipes on the PR02 reader): continue
 * an unsigned sale, void, status, the waiting list (each from MposSdk to the JSON the app gets) and
 * the integrator's MposTransactions calls. Results are checked against the bank server's records.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionJobsTest {
    /**
     * Per-test session from PayRun.begin; the helpers reuse its host app, reader and current
     * screen across several sales.
     */
    PayRun run;

    @Before public void begin() throws Exception {
        // frames follow the clock: the screen's card guide animation replays until the screen finishes
        ShadowChoreographer.setPaused(true);
        run = PayRun.begin();
    }

    @After public void end() {
        PayRun.end();      // every test starts on an empty bank
    }

    /**
     * The 200000 sale needs no signature. The 800000 sale is left at the signature dialog, so the
     * bank keeps it waiting until processUnsignedTransaction reopens it and the cashier signs.
     */
    @Test public void unsignedSaleIsSignedAndApproved() throws Exception {
        sale(200000, true);
        String waiting = sale(800000, false);
        assertEquals(BankServer.WAIT_SIGNATURE, bank().byUdid(waiting).status);
        new MposSdk("demo01").processUnsignedTransaction(run.app, waiting, 2);
        JSONObject r = screen(true);
        assertEquals("APPROVED", r.getString("status"));
        assertEquals("RESIGN", r.getString("method"));
        assertEquals(bank().byUdid(waiting).txId, r.getString("transactionId"));
        assertEquals(BankServer.APPROVED, bank().byUdid(waiting).status);
        assertFalse(bank().byUdid(waiting).signature.isEmpty());

        // An identifier the bank never saw still opens a screen, which ends NOT_FOUND and echoes
        // the identifier back.
        new MposSdk("demo01").processUnsignedTransaction(run.app, "demo01-X-none", 3);
        r = screen(false);
        assertEquals("NOT_FOUND", r.getString("status"));
        assertEquals("demo01-X-none", r.getString("paymentIdentifier"));
    }

    /**
     * Two approved sales, so the final check shows that the void touches only the one it names.
     */
    @Test public void voidEndsVoided() throws Exception {
        String first = sale(150000, true), second = sale(250000, true);
        BankServer.Trans t = bank().byUdid(first);
        new MposSdk("demo01").voidTransaction(run.app, first, t.txId, 4);
        JSONObject r = screen(false);
        assertEquals("VOIDED", r.getString("status"));
        assertEquals(t.txId, r.getString("transactionId"));
        // t was fetched before the void, so this holds only because the bank changes its record in
        // place.
        assertEquals(BankServer.VOIDED, t.status);
        assertEquals(BankServer.APPROVED, bank().byUdid(second).status);
    }

    /**
     * 700000 is above the signature limit, so sale() signs it. transStatus 100 is the server code
     * that TransactionRulesTest maps to APPROVED.
     */
    @Test public void statusIsTheServers() throws Exception {
        sale(150000, true);
        String second = sale(700000, true);
        BankServer.Trans t = bank().byUdid(second);
        new MposSdk("demo01").getStatus(run.app, second, "", 5);
        JSONObject r = screen(false);
        assertEquals("APPROVED", r.getString("status"));
        assertEquals(t.txId, r.getString("transactionId"));
        assertEquals(100, r.getInt("transStatus"));
        assertEquals("700000", r.getString("amount"));
    }

    /**
     * Only the 900000 sale is left unsigned, so the waiting list's result names it.
     */
    @Test public void waitingListGivesTheSaleWaitingForSignature() throws Exception {
        sale(150000, true);
        String waiting = sale(900000, false);
        new MposSdk("demo01").getListTransactionWaitSignature(run.app, 6);
        JSONObject r = screen(false);
        assertEquals("UNSIGN", r.getString("status"));
        assertEquals(waiting, r.getString("paymentIdentifier"));
        assertEquals(bank().byUdid(waiting).txId, r.getString("transactionId"));
        assertEquals("900000", r.getString("amount"));
    }

    @Test public void voidRefusedWithoutPermitVoid() throws Exception {
        String udid = sale(150000, true);
        // Turned off after the sale was approved, so only the void is affected.
        PayRun.servers().merchant("demo01").addProperty("permitVoid", "0");
        new MposSdk("demo01").voidTransaction(run.app, udid, bank().byUdid(udid).txId, 4);
        JSONObject r = screen(false);
        assertEquals("TRANS_ERROR", r.getString("status"));
        assertEquals(run.app.getString(R.string.error_not_permission_void), r.getJSONObject("error").getString("msg"));
        // The refused void leaves the sale approved at the bank.
        assertEquals(BankServer.APPROVED, bank().byUdid(udid).status);
    }

    /**
     * c is over 500000 and left unsigned, so it stays waiting for a signature through every call
     * below.
     */
    @Test public void integratorTransactionsApi() throws Exception {
        String a = sale(150000, true), b = sale(250000, true), c = sale(600000, false);
        login(run.app);
        MposTransactions api = new MposTransactions(run.app);
        Reply<ArrayList<PaymentItem>> list = new Reply<>();
        api.getListTransactionComplete(list);
        // Sales are listed newest first: c, made last, is at index 0 and a is at index 2.
        assertEquals(3, list.get(MposTransactions.ActionTrans.LIST_TRANS).size());
        assertEquals(bank().byUdid(c).txId, list.data.get(0).getId());
        assertEquals(a, list.data.get(2).getUdid());

        Reply<TransItem> detail = new Reply<>();
        api.getTransactionDetail(bank().byUdid(a).txId, detail);
        assertEquals(a, detail.get(MposTransactions.ActionTrans.TRANS_DETAIL).getTransactionDetail().getUdid());
        Reply<TransItem> status = new Reply<>();
        api.getTransactionStatus("", b, status);
        assertEquals(100, status.get(MposTransactions.ActionTrans.TRANS_STATUS).getTransactionDetail().getTransactionStatus());
        Reply<TransItem> pending = new Reply<>();
        api.getListTransactionWaitSignature(pending);
        assertEquals(c, pending.get(MposTransactions.ActionTrans.LIST_TRANS_PENDING_SIG).getListPendingSig().get(0).getUdid());

        Reply<Boolean> done = new Reply<>();
        api.voidTransaction(bank().byUdid(a).txId, done);
        assertTrue(done.get(MposTransactions.ActionTrans.VOID_TRANS));
        // Each call gets a fresh Reply. The old one already holds VOID_TRANS, so get() would
        // return at once and fail on the action.
        api.sendReceiptWithTransaction(bank().byUdid(b).txId, "buyer@shop.example", done = new Reply<>());
        assertTrue(done.get(MposTransactions.ActionTrans.SEND_RECEIPT));
        api.settleAllTransaction_Complete(done = new Reply<>());
        assertTrue(done.get(MposTransactions.ActionTrans.SETTLE));

        assertEquals(BankServer.VOIDED, bank().byUdid(a).status);
        // Settling moved b to SETTLED, while the voided a and the unsigned c keep their states.
        assertEquals(BankServer.SETTLED, bank().byUdid(b).status);
        assertEquals("buyer@shop.example", bank().byUdid(b).receipts.get(0));
        assertEquals(BankServer.WAIT_SIGNATURE, bank().byUdid(c).status);
    }

    // ---- helpers
    static BankServer bank() {
        // Every demo01 sale in these tests is looked up in this bank's records.
        return PayRun.servers().bank("SACOMBANK");
    }

    /** A VISA swipe sale through MposSdk.chargeAmount; above demo01's 500000 the cashier signs, or leaves the screen at the signature. */
    String sale(long amount, boolean finish) throws Exception {
        // The order id is "O" plus the amount, e.g. O150000. The returned udid is how the bank
        // record is found later.
        String udid = new MposSdk("demo01").chargeAmount(run.app, "O" + amount, amount, "tea", "s1", 1);
        run.reader().swipe(new QPOSService.Card("4761739001010119", "2712", "NGUYEN VAN AN"));
        run.open();
        run.pickReader();
        if (!finish) {
            // Waits for the signature dialog, then leaves without signing, so the bank keeps the
            // sale as WAIT_SIGNATURE.
            PayRun.until(() -> run.screen.getFragmentManager().findFragmentByTag("DialogSignature") != null);
            run.leave();
            return udid;
        }
        // E.g. 700000 needs sign() before a result exists, while 150000 goes straight to APPROVED.
        if (amount > 500000) sign();
        assertEquals("APPROVED", run.result().getJSONObject("result").getString("status"));
        run.leave();
        return udid;
    }

    /** The "result" object the screen the app started ends with; the cashier signs when asked. */
    JSONObject screen(boolean sign) throws Exception {
        // The same open-and-pick steps as a charge: the app's later MposSdk call started this
        // screen, and the cashier picks the reader again.
        run.open();
        run.pickReader();
        if (sign) sign();
        JSONObject r = run.result().getJSONObject("result");
        run.leave();
        return r;
    }

    /** The cardholder signs once the signature pad is laid out (frames follow the clock here). */
    void sign() {
        PayRun.until(() -> {
            android.app.Fragment f = run.screen.getFragmentManager().findFragmentByTag("DialogSignature");
            // A width above zero means layout has run, so run.sign() acts on a laid-out pad.
            return f != null && f.getView() != null && f.getView().findViewById(R.id.signatureView1).getWidth() > 0;
        });
        run.sign();
    }

    /** The integrator's login: merchant config, bank init, LOGIN_LEVEL_1 and 2 for the reader. */
    static void login(android.app.Activity app) {
        // An array, so the anonymous callback can set the flag that the wait below reads.
        boolean[] ok = {false};
        LibLoginHandler login = new LibLoginHandler(app, new LibLoginHandler.ItfHandlerResultLogin() {
            @Override public void showLoading(boolean show) {
            }

            @Override public void onSuccessLogin() {
                ok[0] = true;
            }

            @Override public void onFailureLogin(DataError e, int flag) {
                // Any login failure fails the test with the server's message.
                throw new AssertionError(e.getMsg());
            }

            @Override public void onHaveTranWaitSignature(com.galvevik.sdk.core.model.DataReversalLogin d) {
            }
        }, 4);
        // Set before fetchMerchantConfig starts the chain.
        login.setLevelLogin(2);
        login.fetchMerchantConfig("demo01", PayRun.SERIAL, "123456");
        // Returns only after onSuccessLogin has fired.
        PayRun.until(() -> ok[0]);
    }

    /** One callback of MposTransactions, awaited. */
    static final class Reply<T> implements MposTransactions.ItfHandlerActionTrans<T> {
        /**
         * Written by the callbacks. TransactionRulesTest also reads error and action directly when
         * it expects a failure.
         */
        T data;
        MposTransactions.ActionTrans action;
        DataError error;

        @Override public void onSuccessActionTrans(T d, MposTransactions.ActionTrans a) {
            data = d;
            action = a;
        }

        @Override public void onFailureActionTrans(DataError e, MposTransactions.ActionTrans a) {
            error = e;
            action = a;
        }

        /**
         * Waits for whichever callback comes first. It then fails if that callback was a failure
         * or named a different action than expected.
         */
        T get(MposTransactions.ActionTrans expected) {
            PayRun.until(() -> action != null);
            // The message is null when there is no error, so a failing assertion prints both the
            // code and the text.
            assertNull(error == null ? null : error.getErrorCode() + " " + error.getMsg(), error);
            assertEquals(expected, action);
            return data;
        }
    }
}
