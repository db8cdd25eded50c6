package com.galvevik.sdk.core.control;

import static org.junit.Assert.assertEquals;

import com.dspread.xpos.QPOSService;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Card payments on the Bluetooth reader (PR02), each run from MposSdk.chargeAmount to the JSON the app gets. */
@RunWith(RobolectricTestRunner.class)
public class Pr02PaymentTest {
    PayRun run;

    @Before public void begin() throws Exception {
        run = PayRun.begin();
    }

    @AfterClass public static void end() {
        PayRun.end();
    }

    @Test public void swipeWithPinRound() throws Exception {
        String udid = new MposSdk("demo01").chargeAmount(run.app, "A1", 650000, "coffee", "s1", 7);
        run.reader().swipe(new QPOSService.Card("5413330089020011", "2712", "TRAN THI BICH").pin("1234"));
        run.open();
        run.pickReader();
        run.sign();
        JSONObject r = run.result();
        System.out.println(r.toString(2));
    }
}
