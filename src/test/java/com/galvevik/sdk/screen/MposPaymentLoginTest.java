package com.galvevik.sdk.screen;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.galvevik.sdk.R;
import com.galvevik.sdk.core.control.MposSdk;
import com.galvevik.sdk.stubs.server.PayServers;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new MposSdk("demo01", "123456").chargeAmount(host, "L1", 150000, "tea", "store1", 1);
        MposPaymentActivity screen = PayScreen.open(host);
        PayScreen.idleUntil(() -> PayScreen.staged(screen, R.string.mp_tv_guide_payment_card));
    }
}
