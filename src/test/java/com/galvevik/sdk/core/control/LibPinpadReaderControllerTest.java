package com.galvevik.sdk.core.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.sdk.R;
import com.galvevik.sdk.core.model.DataPrePay;
import com.galvevik.sdk.core.model.PrefLibTV;
import com.galvevik.sdk.screen.MposPaymentActivity;
import com.galvevik.sdk.stubs.server.BankServer;
import com.galvevik.sdk.stubs.server.PayServers;
import com.galvevik.sdk.util.ConstantsPay;
import com.mirivo.pinpad.Pinpad;
import com.mirivo.samples.pinpaddemo.DeviceActivity;
import com.mirivo.samples.pinpaddemo.PinpadManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Card payments on the PR01 pinpad: picker, login on the local servers, the card on the pinpad stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LibPinpadReaderControllerTest {
    static PayServers servers;

    @Before public void startServers() throws Exception {
        for (int i = 0; servers == null; i++) try { servers = PayServers.start(); } catch (java.net.BindException e) { if (i > 1200) throw e; Thread.sleep(500); } // TEMP
        PrefLibTV.prefLibTV = null;
    }

    @After public void disconnect() {
        PinpadManager.getInstance(null).disconnect();
    }

    @AfterClass public static void stopServers() {
        if (servers != null) servers.close();
        servers = null;
    }

    static void idleUntil(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; !done.call(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The screen started for a PR01 payment; the merchant picks the bonded pinpad; it waits for the card. */
    static MposPaymentActivity payOnPinpad(long amount, String orderId) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(device).setName("PP0100123");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        DataPrePay pay = new DataPrePay(amount, "tea", "store1", "demo01");
        pay.setMobilePass("123456");
        pay.setReaderType(ConstantsPay.ReaderType.PR01);
        pay.setUdid("demo01-" + orderId + "-" + System.nanoTime());
        MposPaymentActivity screen = Robolectric.buildActivity(MposPaymentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MposPaymentActivity.class).putExtra("mp.it.DATA_PRE_PAY", pay)).setup().get();

        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(DeviceActivity.class.getName(), pick.intent.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(DeviceActivity.class, pick.intent).setup().get();
        RecyclerView list = picker.findViewById(R.id.listView);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).findViewById(R.id.btn_connect).performClick();
        idleUntil(picker::isFinishing);
        shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idleUntil(() -> pinpad() != null && pinpad().getScreenText().startsWith("Quet"));
        return screen;
    }

    static Pinpad pinpad() {
        return PinpadManager.getInstance(null).getPinpad();
    }

    static JSONObject result(MposPaymentActivity screen) throws Exception {
        idleUntil(screen::isFinishing);
        return new JSONObject(shadowOf(screen).getResultIntent().getStringExtra("mp.it.DATA_MP_CALLBACK")).getJSONObject("result");
    }

    static BankServer.Trans lastTrans() {
        List<BankServer.Trans> all = servers.bank("SACOMBANK").transactions();
        return all.get(all.size() - 1);
    }

    @Test public void swipedCardWithPinRoundIsApproved() throws Exception {
        MposPaymentActivity screen = payOnPinpad(150000, "S1");
        pinpad().swipeCard("%B5413330089020011^TRAN/THI BICH^2512201000000000000?", ";5413330089020011=25122011000000000000?", null);
        pinpad().pressKeys("1234\r");
        JSONObject result = result(screen);
        System.err.println(result);
        assertEquals("APPROVED", result.getString("status"));
        assertEquals(BankServer.APPROVED, lastTrans().status);
    }
}
