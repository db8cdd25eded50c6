package com.galvevik.sdk.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.galvevik.sdk.R;
import com.galvevik.sdk.core.control.MposSdk;
import com.galvevik.sdk.core.model.PrefLibTV;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MposPaymentScreenTest {

    @Before
    public void freshPrefs() {
        PrefLibTV.prefLibTV = null;
    }

    @Test
    public void chargeOpensScreenAndBackCancelReturnsCancelJson() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String udid = new MposSdk("user").chargeAmount(host, "A7", 150000, "coffee", "store1", 1);
        assertTrue(udid, udid.startsWith("user-A7-"));

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MposPaymentActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);

        MposPaymentActivity screen = Robolectric.buildActivity(MposPaymentActivity.class, started.intent).setup().get();
        assertEquals("150,000 VND", ((TextView) screen.findViewById(R.id.tv_amount_pay)).getText().toString());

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
        assertEquals(150000, result.getJSONObject("userCard").getLong("amountAuthorized"));
    }

    @Test
    public void zeroAmountIsRefused() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            new MposSdk("user").chargeAmount(host, "A7", 0, "coffee", "store1", 1);
            fail();
        } catch (Exception e) {
            assertEquals(host.getString(R.string.error_wrong_amount), e.getMessage());
        }
        assertEquals(null, shadowOf(host).getNextStartedActivityForResult());
    }
}
