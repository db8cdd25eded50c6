/*
 * Checks the rules behind the transaction jobs, mostly without a payment screen.
 * MposIntegrationHelper must map server status codes and result status names both ways.
 * MposTransactions must refuse void and settlement each on its own permission flag. A reply or
 * request that the session key can't handle must fail under the action that was asked. Reply from
 * TransactionJobsTest collects the callbacks, and its fields are read directly because failures
 * are expected.
 */
package com.galvevik.sdk.core.control;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.galvevik.sdk.R;
import com.galvevik.sdk.core.model.DataError;
import com.galvevik.sdk.core.model.DataPay;
import com.galvevik.sdk.core.model.PrefLibTV;
import com.galvevik.sdk.core.model.TransItem;
import com.google.gson.Gson;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the transaction jobs rest on: the status mapping of the result JSON, permissions, which action a failure names. */
@RunWith(RobolectricTestRunner.class)
public class TransactionRulesTest {
    /**
     * Runs once for the class, while each test that needs servers calls PayRun.begin on its own.
     */
    @AfterClass public static void end() {
        PayRun.end();
    }

    @Test public void serverStatusMapsToResultStatusAndBack() {
        MposIntegrationHelper helper = new MposIntegrationHelper();
        // Paired by index: codes[i] should map to names[i].
        int[] codes = {99, 100, 101, 102, 103, 104, 105, 7};
        String[] names = {"REFUND", "APPROVED", "REVERSED", "VOIDED", "UNSIGN", "SETTLE", "APPROVED", "NOT_FOUND"};
        for (int i = 0; i < codes.length; i++) {
            TransItem item = new Gson().fromJson("{\"transactionDetail\":{\"transactionStatus\":" + codes[i] + "}}", TransItem.class);
            assertEquals(names[i], helper.getTransStatusByTransType(item));
            // Mapping back, the first six return their own code, 105 comes back as 100 because
            // both read APPROVED, and NOT_FOUND gives 0.
            assertEquals(i < 6 ? codes[i] : i == 6 ? 100 : 0, MposIntegrationHelper.getTransTypeByTransStatus(names[i]));
        }
        // An item with no transactionDetail at all also reads NOT_FOUND.
        assertEquals("NOT_FOUND", helper.getTransStatusByTransType(new Gson().fromJson("{\"listPendingSig\":[]}", TransItem.class)));
        // A name outside the mapping gives 0, the same as NOT_FOUND.
        assertEquals(0, MposIntegrationHelper.getTransTypeByTransStatus("CANCEL"));
    }

    @Test public void voidAndSettleEachNeedTheirOwnPermission() throws Exception {
        Activity app = PayRun.begin().app;
        PrefLibTV.setPermitVoid(app, false);
        PrefLibTV.setPermitSettlement(app, true);
        TransactionJobsTest.Reply<Boolean> r = new TransactionJobsTest.Reply<>();
        // Read right after the call with no wait, so the refusal must arrive synchronously: -4
        // under VOID_TRANS, even though settlement is permitted.
        new MposTransactions(app).voidTransaction("T1", r);
        assertEquals(-4, r.error.getErrorCode());
        assertEquals(MposTransactions.ActionTrans.VOID_TRANS, r.action);

        PrefLibTV.setPermitVoid(app, true);
        PrefLibTV.setPermitSettlement(app, false);
        // The mirror case: void allowed, settlement not.
        new MposTransactions(app).settleAllTransaction_Complete(r = new TransactionJobsTest.Reply<>());
        assertEquals(-4, r.error.getErrorCode());
        assertEquals(MposTransactions.ActionTrans.SETTLE, r.action);
    }

    /** A reply the client can't open (its session key is stale) fails with -2, under the action that was asked. */
    @Test public void unreadableRepliesFailUnderTheirOwnAction() throws Exception {
        Activity app = PayRun.begin().app;
        TransactionJobsTest.login(app);
        // Replaces the key that login stored.
        PrefLibTV.setSessionKey(app, "stale");
        MposTransactions api = new MposTransactions(app);
        TransactionJobsTest.Reply<TransItem> list = new TransactionJobsTest.Reply<>();
        api.getListTransactionWaitSignature(list);
        // Waits on action rather than calling get(), since get() asserts that no error came.
        PayRun.until(() -> list.action != null);
        assertEquals(MposTransactions.ActionTrans.LIST_TRANS_PENDING_SIG, list.action);
        assertEquals(-2, list.error.getErrorCode());

        TransactionJobsTest.Reply<Boolean> receipt = new TransactionJobsTest.Reply<>();
        api.sendReceiptWithTransaction("T1", "buyer@shop.example", receipt);
        PayRun.until(() -> receipt.action != null);
        assertEquals(MposTransactions.ActionTrans.SEND_RECEIPT, receipt.action);
        assertEquals(-2, receipt.error.getErrorCode());
    }

    /** A request that can't be encrypted (the stored session key is no AES key) is not sent: the void fails, the confirm says why. */
    @Test public void unencryptableRequestsFailWithoutBeingSent() throws Exception {
        Activity app = PayRun.begin().app;
        TransactionJobsTest.login(app);
        PrefLibTV.setSessionKey(app, "ключ");
        Boolean[] voided = new Boolean[1];
        // The callback value is a Boolean, so null means no answer has come yet.
        new LibVoidFail(app, "20000", "u1", r -> voided[0] = r).runVoidFailedTransaction(false, null);
        PayRun.until(() -> voided[0] != null);
        assertEquals(false, voided[0]);

        DataError[] failed = new DataError[1];
        new LibSignature(app, new DataPay("20000", null, "u1"), new LibSignature.ItfResultSignature() {
            @Override public void onSuccessSignature() { }
            @Override public void onFailureSignature(int typeFail, DataError error, int typeVoidFail, boolean voidFail) { failed[0] = error; }
            @Override public void appendLogSignature(String msg) { }
        }).confirmPayment(null, 1);
        PayRun.until(() -> failed[0] != null);
        assertEquals(app.getString(R.string.error_try_again), failed[0].getMsg());
    }
}
