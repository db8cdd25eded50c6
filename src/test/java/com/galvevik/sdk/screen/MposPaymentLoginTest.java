/*
 * Runs the payment screen's login against the local servers and checks how it ends. charge()
 * starts a session with a given reader serial, charges as a given merchant and pin, and picks the
 * reader, which sets off the login. Each test then waits for the card prompt, the merchant popup
 * or a closing error. Every charge uses its own serial, and the servers are stopped once after the
 * class.
 */
package com.galvevik.sdk.screen;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import com.galvevik.sdk.R;
import com.galvevik.sdk.core.control.MposSdk;
import com.galvevik.sdk.core.control.PayRun;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The payment screen's login chain on the local servers: gateway merchant config, bank init, LOGIN_LEVEL_1. */
@RunWith(RobolectricTestRunner.class)
public class MposPaymentLoginTest {

    @AfterClass public static void stopServers() {
        PayRun.end();
    }

    /** The app charges as this merchant with a reader of this serial paired; the cashier picks the reader. */
    private static PayRun charge(String serial, MposSdk sdk) throws Exception {
        // begin(serial) makes the reader with this serial the one the cashier can pick.
        PayRun run = PayRun.begin(serial);
        sdk.chargeAmount(run.app, "order1", 150000, "tea", "store1", 1);
        run.open();
        run.pickReader();
        return run;
    }

    /** Whether the screen's stage line has been given this text (its switcher keeps the last two texts). */
    private static boolean staged(MposPaymentActivity screen, int text) {
        // Checks every child, not just the current one, because the stage text may already have
        // been replaced by the next stage.
        for (int i = 0; i < screen.tsStage.getChildCount(); i++)
            if (screen.getString(text).contentEquals(((TextView) screen.tsStage.getChildAt(i)).getText())) return true;
        return false;
    }

    @Test public void chargeLogsInTheMerchantAndWaitsForTheCard() throws Exception {
        PayRun run = charge("MPOS0000000101", new MposSdk("demo01", "123456"));
        // The card prompt is the stage reached after a successful login, so reaching it passes the
        // test.
        PayRun.until(() -> staged(run.screen, R.string.mp_tv_guide_payment_card));
    }

    @Test public void merchantPopupCountsDownAndCancelEndsTheCharge() throws Exception {
        PayRun run = charge("MPOS1122334455", new MposSdk("vtb01", "654321"));
        // Waits for a showing dialog that has the description view.
        PayRun.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_des_dialog_error) != null);
        Dialog popup = ShadowDialog.getLatestDialog();
        // The popup text is the vtb01 merchant's popupMessage from the server config.
        assertEquals(PayRun.servers().merchant("vtb01").get("popupMessage").getAsString(),
                ((TextView) popup.findViewById(R.id.tv_des_dialog_error)).getText().toString());
        TextView countDown = popup.findViewById(R.id.tv_count_down);
        String three = run.screen.getString(R.string.ALERT_COUNT_DOWN_TIME, "3");
        // Waits until the countdown text reads the formatted 3.
        PayRun.until(() -> three.contentEquals(countDown.getText()));
        popup.findViewById(R.id.btn_cancel).performClick();
        // Cancelling the popup ends the whole charge with CANCEL.
        assertEquals("CANCEL", run.result().getJSONObject("result").getString("status"));
    }

    @Test public void gatewayAndBankRefusalsEndWithTheirTexts() throws Exception {
        PayRun unknown = charge("MPOS0000000102", new MposSdk("nobody", "123456"));
        // The gateway's own text reaches both the closing dialog and the result JSON.
        assertEquals("merchant not found", unknown.closeError());
        assertEquals("merchant not found", unknown.result().getJSONObject("result").getJSONObject("error").getString("msg"));

        // A wrong pin fails at the bank with code 2003. Its local string is shown and the code is
        // returned.
        PayRun wrongPin = charge("MPOS0000000103", new MposSdk("demo01", "000000"));
        assertEquals(wrongPin.screen.getString(R.string.ERROR_2003), wrongPin.closeError());
        JSONObject result = wrongPin.result().getJSONObject("result");
        assertEquals("TRANS_ERROR", result.getString("status"));
        assertEquals(2003, result.getJSONObject("error").getInt("errorCode"));
    }
}
