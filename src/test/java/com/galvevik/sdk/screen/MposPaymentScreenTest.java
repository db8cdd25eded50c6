/*
 * Exercises the payment screen without servers. MposSdk.chargeAmount is called on a plain host
 * activity, and the intent it starts is captured and used to build MposPaymentActivity. Each test
 * then drives dialogs, lifecycle steps and callbacks. Results come back as JSON in the
 * mp.it.DATA_MP_CALLBACK extra. chargeScreen() and shownError() are shared by most tests, and each
 * test begins with PrefLibTV's static instance cleared.
 */
package com.galvevik.sdk.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import com.galvevik.sdk.R;
import com.galvevik.sdk.core.control.MposSdk;
import com.galvevik.sdk.core.control.PayRun;
import com.galvevik.sdk.core.model.MposCustom;
import com.galvevik.sdk.core.model.PrefLibTV;
import com.galvevik.sdk.view.DialogEnterPin;
import com.galvevik.sdk.view.MposDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MposPaymentScreenTest {

    @Before
    public void freshPrefs() {
        // Drops the static instance that an earlier test left behind.
        PrefLibTV.prefLibTV = null;
    }

    @Test
    public void chargeOpensScreenAndBackCancelReturnsCancelJson() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String udid = new MposSdk("user").chargeAmount(host, "A7", 150000, "coffee", "store1", 1);
        // The udid starts with the merchant and the order id, e.g. user-A7- followed by more.
        assertTrue(udid, udid.startsWith("user-A7-"));

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MposPaymentActivity.class.getName(), started.intent.getComponent().getClassName());
        // The request code is the last argument given to chargeAmount.
        assertEquals(1, started.requestCode);

        MposPaymentActivity screen = Robolectric.buildActivity(MposPaymentActivity.class, started.intent).setup().get();
        // 150000 is shown with grouping commas and the currency.
        assertEquals("150,000 VND", ((TextView) screen.findViewById(R.id.tv_amount_pay)).getText().toString());

        // Back doesn't leave at once: it asks for confirmation, and only OK ends the charge.
        screen.onBackPressed();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.ALERT_PAYMENT_CANCEL_TRANSACTION_MSG),
                ((TextView) confirm.findViewById(R.id.tv_des_dialog_error)).getText().toString());
        confirm.findViewById(R.id.btn_ok).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        JSONObject result = new JSONObject(shadowOf(screen).getResultIntent().getStringExtra("mp.it.DATA_MP_CALLBACK"));
        assertEquals("CANCEL", result.getJSONObject("result").getString("status"));
        assertEquals(udid, result.getJSONObject("result").getString("paymentIdentifier"));
        // The cancelled result still carries the charged amount.
        assertEquals(150000, result.getJSONObject("userCard").getLong("amountAuthorized"));
    }

    /**
     * Returns the controller, not the activity, so tests can pause, save or destroy the screen.
     */
    static ActivityController<MposPaymentActivity> chargeScreen() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new MposSdk("user").chargeAmount(host, "A7", 150000, "coffee", "store1", 1);
        return Robolectric.buildActivity(MposPaymentActivity.class, shadowOf(host).getNextStartedActivityForResult().intent).setup();
    }

    /**
     * Text of the newest dialog's description view; a test calls this only after a dialog has been
     * shown.
     */
    static String shownError() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_des_dialog_error)).getText().toString();
    }

    @Test
    public void screenWithoutPrePayDataShowsItsError() throws Exception {
        // An intent with no pre-pay data, unlike the one chargeAmount starts.
        ActivityController<MposPaymentActivity> controller = Robolectric.buildActivity(MposPaymentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MposPaymentActivity.class)).setup();
        MposPaymentActivity screen = controller.get();
        assertEquals(screen.getString(R.string.mp_error_not_found_dataPrePay), shownError());
        // Goes through pause, state save and resume before closing, so the error dialog must still
        // work afterwards.
        controller.pause().saveInstanceState(new android.os.Bundle()).resume();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_close).performClick();
        JSONObject result = new JSONObject(shadowOf(screen).getResultIntent().getStringExtra("mp.it.DATA_MP_CALLBACK"));
        assertEquals("TRANS_ERROR", result.getJSONObject("result").getString("status"));
    }

    @Test
    public void interruptedPermissionRequestOffersTheRetry() throws Exception {
        MposPaymentActivity screen = chargeScreen().get();
        // Empty permission and result arrays, as when a request is interrupted.
        screen.onRequestPermissionsResult(88, new String[0], new int[0]);
        assertEquals(screen.getString(R.string.need_allow_mpos_access_location), shownError());
    }

    @Test
    public void loadingDialogIsDismissedWhenTheScreenIsDestroyed() throws Exception {
        ActivityController<MposPaymentActivity> controller = chargeScreen();
        controller.get().showLoading(null, true);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Destroying the screen must dismiss the loading dialog it showed.
        controller.pause().stop().destroy();
        assertFalse(loading.isShowing());
    }

    @Test
    public void secondPinEntryCountsDownFromThirtyAgain() throws Exception {
        ActivityController<MposPaymentActivity> controller = chargeScreen();
        MposPaymentActivity screen = controller.get();
        screen.timeoutInputPin = -1;                  // where the first PIN entry's countdown ended
        // Shows stage 5 again; its countdown must restart at 00:30 rather than continue from -1.
        screen.itfUpdateViewPR.showViewByStage(5);
        PayRun.until(() -> "00:30".equals(screen.tvTimeRemaining.getText().toString()));
        controller.pause().stop().destroy();
    }

    @Test
    public void supportEmailCarriesTheErrorDescription() throws Exception {
        MposPaymentActivity screen = chargeScreen().get();
        MposCustom custom = new MposCustom();
        custom.setContactEmail("help@shop.example");
        UiCustomUtil.getInstance().setSdkCustom(custom);
        ResolveInfo gmail = new ResolveInfo();
        gmail.activityInfo = new ActivityInfo();
        gmail.activityInfo.packageName = "com.google.android.gm";
        gmail.activityInfo.name = "com.google.android.gm.ComposeActivity";
        // Gives the package manager an app for ACTION_SEND with message/rfc822, so the email
        // button has a target.
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), gmail);
        MposDialog dialog = MposDialog.newInstance(screen, 51, "Card refused", null);
        dialog.show();
        dialog.findViewById(R.id.btn_via_email).performClick();
        // Reset before the assert, so a failure doesn't leave the custom setting in place for
        // later tests.
        UiCustomUtil.getInstance().setSdkCustom(null);
        // The mail text ends with the dialog's description.
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith("Content: Card refused"));
    }

    @Test
    public void pinPageDoneClosesThePinDialogOnTheUiThread() throws Exception {
        MposPaymentActivity screen = chargeScreen().get();
        // A blank page is enough, since only the JavaScript bridge is used.
        DialogEnterPin pin = DialogEnterPin.newInstance("about:blank");
        boolean[] onUiThread = {false};
        pin.setCallback(new DialogEnterPin.ItfResultInputPin() {
            @Override public void onSuccessInputPin() { onUiThread[0] = Looper.myLooper() == Looper.getMainLooper(); }
            @Override public void onFailureInputPin() { }
        });
        pin.show(screen.getFragmentManager(), "pin");
        screen.getFragmentManager().executePendingTransactions();
        // Calls the bridge's Done from a worker thread, as a call from page script would arrive.
        // The callback records whether it then ran on the main looper.
        Thread bridge = new Thread(((DialogEnterPin.WebAppInterface) shadowOf(pin.wv).getJavascriptInterface("Android"))::Done);
        bridge.start();
        bridge.join();
        // Passes only once the callback ran on the main thread and the dialog is gone.
        PayRun.until(() -> onUiThread[0] && !pin.isAdded());
    }

    @Test
    public void zeroAmountIsRefused() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            new MposSdk("user").chargeAmount(host, "A7", 0, "coffee", "store1", 1);
            fail();
        } catch (Exception e) {
            // The exception carries the wrong-amount text.
            assertEquals(host.getString(R.string.error_wrong_amount), e.getMessage());
        }
        // No screen was started for the refused amount.
        assertEquals(null, shadowOf(host).getNextStartedActivityForResult());
    }
}
