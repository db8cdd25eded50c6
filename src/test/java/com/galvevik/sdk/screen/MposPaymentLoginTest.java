package com.galvevik.sdk.screen;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import com.galvevik.sdk.R;
import com.galvevik.sdk.core.control.MposSdk;
import com.galvevik.sdk.stubs.server.PayServers;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The payment screen's login chain on the local servers: gateway merchant config, bank init, LOGIN_LEVEL_1. */
@RunWith(RobolectricTestRunner.class)
public class MposPaymentLoginTest {
    static PayServers servers;

    @Before public void startServers() throws Exception {
        if (servers == null) servers = PayServers.start();
    }

    @AfterClass public static void stopServers() {
        if (servers != null) servers.close();
        servers = null;
    }

    @Test public void chargeLogsInTheMerchantAndWaitsForTheCard() throws Exception {
        PayScreen.bondReader("MPOS0000000101");
        MposPaymentActivity screen = PayScreen.charge(new MposSdk("demo01", "123456"), 150000);
        PayScreen.idleUntil(() -> PayScreen.staged(screen, R.string.mp_tv_guide_payment_card));
    }

    @Test public void merchantPopupCountsDownAndCancelEndsTheCharge() throws Exception {
        PayScreen.bondReader("MPOS1122334455");
        MposPaymentActivity screen = PayScreen.charge(new MposSdk("vtb01", "654321"), 150000);
        Dialog popup = PayScreen.dialog(servers.merchant("vtb01").get("popupMessage").getAsString());
        TextView countDown = popup.findViewById(R.id.tv_count_down);
        String three = screen.getString(R.string.ALERT_COUNT_DOWN_TIME, "3");
        PayScreen.idleUntil(() -> three.contentEquals(countDown.getText()));
        popup.findViewById(R.id.btn_cancel).performClick();
        assertEquals("CANCEL", PayScreen.result(screen).getString("status"));
    }

    @Test public void gatewayAndBankRefusalsEndWithTheirTexts() throws Exception {
        PayScreen.bondReader("MPOS0000000102");
        MposPaymentActivity screen = PayScreen.charge(new MposSdk("nobody", "123456"), 150000);
        PayScreen.dialog("merchant not found").findViewById(R.id.btn_close).performClick();
        assertEquals("merchant not found", PayScreen.result(screen).getJSONObject("error").getString("msg"));

        PayScreen.bondReader("MPOS0000000103");
        MposPaymentActivity wrongPin = PayScreen.charge(new MposSdk("demo01", "000000"), 150000);
        PayScreen.dialog(wrongPin.getString(R.string.ERROR_2003)).findViewById(R.id.btn_close).performClick();
        JSONObject result = PayScreen.result(wrongPin);
        assertEquals("TRANS_ERROR", result.getString("status"));
        assertEquals(2003, result.getJSONObject("error").getInt("errorCode"));
    }
}
