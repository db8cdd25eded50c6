package com.galvevik.sdk.example;

import com.dspread.xpos.QPOSService;
import com.galvevik.sdk.core.control.MposSdk;
import com.galvevik.sdk.core.control.PayRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An example, not a test: an integrating app charging an amount by card on the Bluetooth reader.
 * It runs under Robolectric against the stand-ins (local servers, reader, picker): the app calls
 * MposSdk.chargeAmount, the cashier picks the paired reader "MPOS0000000001", the cardholder
 * swipes, inserts or taps a card and signs, and the JSON the SDK hands back is printed.
 * Run: mvn -q test -Dtest=PayByCardExample [-Dcard=swipe|chip|tap] [-Damount=720000]
 */
@RunWith(RobolectricTestRunner.class)
public class PayByCardExample {
    @Test
    public void payByCard() throws Exception {
        String how = System.getProperty("card", "chip");
        long amount = Long.parseLong(System.getProperty("amount", "720000"));
        PayRun run = PayRun.begin();

        String udid = new MposSdk("demo01").chargeAmount(run.app, "ORDER-1", amount, "Example order", "store-1", 1);
        if (how.equals("swipe")) run.reader().swipe(new QPOSService.Card("5413330089020011", "2712", "TRAN THI BICH").pin("1234"));
        else if (how.equals("tap")) run.reader().tap(PayRun.chipCard("4761739001010119", "01", "NGUYEN VAN AN"));
        else run.reader().insert(PayRun.chipCard("4761739001010119", "01", "NGUYEN VAN AN", "VISA"));
        run.open();
        run.pickReader();
        if (amount > 500000) run.sign();   // demo01 asks no signature up to 500000
        System.out.println("payment " + udid + " by " + how + ":\n" + run.result().toString(2));
    }

    @After
    public void end() {
        PayRun.end();
    }
}
