/*
 * Drives card payments on the PR01 Bluetooth pinpad. payOnPinpad opens MposPaymentActivity for a
 * PR01 payment, picks the bonded pinpad in DeviceActivity, feeds the pick back to the screen, and
 * returns once the pinpad prompts for the card. The card is then swiped or inserted and the result
 * checked against the last transaction on the SACOMBANK bank server. stoppedChipSale instead
 * drives LibPinpadReaderController alone and returns the type it finishes with and the pinpad's
 * text. The servers start once for the class, and after each test the shared PinpadManager drops
 * its listeners and disconnects.
 */
package com.galvevik.sdk.core.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.sdk.R;
import com.galvevik.sdk.core.model.DataError;
import com.galvevik.sdk.core.model.DataPay;
import com.galvevik.sdk.core.model.DataPrePay;
import com.galvevik.sdk.core.model.PrefLibTV;
import com.galvevik.sdk.screen.MposPaymentActivity;
import com.galvevik.sdk.stubs.server.BankServer;
import com.galvevik.sdk.stubs.server.PayServers;
import com.galvevik.sdk.util.ConstantsPay;
import com.mirivo.pinpad.ChipCard;
import com.mirivo.pinpad.Pinpad;
import com.mirivo.pinpad.emv.EMVApplication;
import com.mirivo.samples.pinpaddemo.utils.HexUtil;
import org.robolectric.shadows.ShadowToast;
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
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Card payments on the PR01 pinpad: picker, login on the local servers, the card on the pinpad stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LibPinpadReaderControllerTest {
    static PayServers servers;

    @Before public void startServers() throws Exception {
        // Started on the first test and shared by all; stopServers closes them.
        if (servers == null) servers = PayServers.start();
        PrefLibTV.prefLibTV = null;
    }

    @After public void disconnect() {
        // Listeners are cleared before the disconnect, so nothing registered by the finished test
        // hears it.
        PinpadManager pinpads = PinpadManager.getInstance(null);
        pinpads.setOnConnectionClosedListener(null);
        pinpads.setOnConnectionEstablishedListener(null);
        pinpads.disconnect();
    }

    @AfterClass public static void stopServers() {
        if (servers != null) servers.close();
        servers = null;
    }


    /** The screen started for a PR01 payment; the merchant picks the bonded pinpad; it waits for the card. */
    static PayRun payOnPinpad(long amount, String orderId) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter must be on and the pinpad bonded with a name the picker lists; the picker's
        // first row is this device.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(device).setName("PP0100123");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        DataPrePay pay = new DataPrePay(amount, "tea", "store1", "demo01");
        pay.setMobilePass("123456");
        pay.setReaderType(ConstantsPay.ReaderType.PR01);
        // The udid includes System.nanoTime, so two runs with the same orderId still send
        // different values.
        pay.setUdid("demo01-" + orderId + "-" + System.nanoTime());
        PayRun run = new PayRun();
        run.app.startActivityForResult(new Intent(run.app, MposPaymentActivity.class).putExtra("mp.it.DATA_PRE_PAY", pay), 1);
        MposPaymentActivity screen = run.open();

        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(DeviceActivity.class.getName(), pick.intent.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(DeviceActivity.class, pick.intent).setup().get();
        RecyclerView list = picker.findViewById(R.id.listView);
        // Measuring and laying out the list makes RecyclerView create its rows, which getChildAt
        // needs; without it there is no row to click.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).findViewById(R.id.btn_connect).performClick();
        PayRun.until(picker::isFinishing);
        // The picker's result goes back to the screen by hand, as the activity would get it after
        // the picker finishes.
        shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Returns only once the pinpad is connected and shows the card prompt, so callers can
        // present the card at once.
        PayRun.until(() -> pinpad() != null && pinpad().getScreenText().startsWith("Quet"));
        return run;
    }

    static Pinpad pinpad() {
        return PinpadManager.getInstance(null).getPinpad();
    }

    static BankServer.Trans lastTrans() {
        // The newest transaction is last in the list, so each check reads the one the current test
        // made.
        List<BankServer.Trans> all = servers.bank("SACOMBANK").transactions();
        return all.get(all.size() - 1);
    }

    static void assertApproved(JSONObject result, String cardType) {
        BankServer.Trans t = lastTrans();
        // The screen's result and the server's record must agree: status, the same transaction id,
        // approval on the server and the card type.
        assertEquals("APPROVED", result.optString("status"));
        assertEquals(t.txId, result.optString("transactionId"));
        assertEquals(BankServer.APPROVED, t.status);
        assertEquals(cardType, t.cardType);
    }

    @Test public void swipedCardWithPinRoundIsApproved() throws Exception {
        PayRun run = payOnPinpad(150000, "S1");
        pinpad().swipeCard("%B5413330089020011^TRAN/THI BICH^2512201000000000000?", ";5413330089020011=25122011000000000000?", null);
        // The PIN 1234 followed by "\r" completes the PIN round.
        pinpad().pressKeys("1234\r");
        assertApproved(run.result().getJSONObject("result"), "MAGSTRIPE");
    }

    @Test public void chipCardIsApprovedAfterIssuerAuthenticationAndSignature() throws Exception {
        PayRun run = payOnPinpad(650000, "C1");
        pinpad().insertCard(new ChipCard("4761739001010119", "271231", "NGUYEN VAN AN", "1234", ChipCard.CVM_SIGNATURE,
                new EMVApplication(HexUtil.hexStringToByteArray("A0000000031010"), "VISA", 2)));
        // The card's CVM is signature, so the sale waits for run.sign before finishing.
        run.sign();
        PayRun.until(run.screen::isFinishing);      // the pinpad's link closes with the screen
        assertEquals("TSI: issuer authentication performed", 0x10, Integer.parseInt(pinpad().emvGetDataAsString(0x9B).substring(0, 2), 16) & 0x10);
        assertEquals("confirmed with the second certificate", pinpad().emvGetDataAsString(0x9F26), lastTrans().tc);
        assertEquals("transaction time on the 24-hour clock", new SimpleDateFormat("HH").format(new Date()),
                pinpad().emvGetDataAsString(0x9F21).substring(0, 2));
        // The card is removed only after the screen has finished and the EMV data has been read
        // from the pinpad.
        pinpad().removeCard();
        assertApproved(run.result().getJSONObject("result"), "EMV");
    }

    @Test public void refusedCardEndsInTransError() throws Exception {
        PayRun run = payOnPinpad(150000, "R1");
        // Only a track 2 is given; the bank refuses this card and run.closeError dismisses the
        // error before the result is read.
        pinpad().swipeCard(null, ";9704360012345678=27122011000000000000?", null);
        run.closeError();
        JSONObject result = run.result().getJSONObject("result");
        assertEquals("TRANS_ERROR", result.getString("status"));
        assertEquals(51, result.getJSONObject("error").getInt("errorCode"));
    }

    /**
     * A chip sale on the connected pinpad, with the controller alone: the type the controller finishes with
     * (its report to the screen) once the pinpad has stopped the sale, and what the pinpad shows.
     */
    static Object[] stoppedChipSale(ChipCard card, String keys) throws Exception {
        // A complete terminal tag config; the three-argument form lets a test pass a reduced one.
        return stoppedChipSale(card, keys, "{tag9F40AdditionalTerminalCapabilities:'6000F0A001', tag9F1ATerminalCountryCode:'0704',"
                + " tag9F35TerminalType:'22', tag9F33TerminalCapabilities:'E0F8C8', tag9CTransactionType:'00', tag5F2ATransactionCurrCode:'0704',"
                + " tagDF02RiskAmount:'000000000000', tagDF19FloorLimitCurrency:'0704', tag9F1BTerminalFloorLimit:'00000000'}");
    }

    static Object[] stoppedChipSale(ChipCard card, String keys, String tagConfig) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice("00:11:22:33:AA:BB")).setName("PP0100123");
        // The controller is used without the payment screen, so the pinpad is connected here
        // directly on the manager the controller uses.
        PinpadManager.getInstance(host).connect("00:11:22:33:AA:BB");
        PrefLibTV.setTagConfig(host, tagConfig);
        // this terminal refuses expired cards offline
        PrefLibTV.setTagConfigVisa(host, "{tag9F09AppVersionNumber:'008C', tagDF05TermActionOnline:'DC0004F800',"
                + " tagDF04TermActionDenial:'0040000000', tagDF03TermActionDefault:'DC4000A800'}");
        int[] finished = {0};
        // Success or failure of the payment fails the test: only onFinishWithTypeError may end
        // these sales, and finished stays 0 until it does.
        LibPinpadReaderController controller = new LibPinpadReaderController(host, new DataPrePay(150000, "demo01"), null,
                new LibReaderController.ItfResultPay() {
                    @Override public void onSuccessPay(DataPay dataPay) { fail(); }
                    @Override public void onFailPay(DataPay d, DataError e, int t, int v, boolean r) { fail(); }
                    @Override public void onFinishWithTypeError(int type) { finished[0] = type; }
                });
        controller.setTypeController(LibPinpadReaderController.TYPE_CONTROLLER_SWIPE_CARD);
        // One connect retry, so after the sale stops the reconnect reaches its end quickly.
        controller.setNumberMaxRetryConnectPR(1);
        controller.initPinpadReader(true);
        // The card and keys go in only after the prompt, when the controller is waiting for a
        // card.
        PayRun.until(() -> pinpad() != null && pinpad().getScreenText().startsWith("Quet"));
        Pinpad pinpad = pinpad();
        pinpad.insertCard(card);
        pinpad.pressKeys(keys);
        PayRun.until(() -> finished[0] != 0);
        // then it drops the link and connects again (Robolectric's one Bluetooth socket is closed by then)
        PayRun.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("socket closed"));
        // The screen text is read after the reconnect attempt, so it is what the pinpad still
        // shows after the stop.
        return new Object[]{finished[0], pinpad.getScreenText()};
    }

    static ChipCard visa(String expiry, String... aids) {
        EMVApplication[] apps = new EMVApplication[aids.length];
        // One application per AID, labelled APP0, APP1, and so on, all with CVM_NONE on the card.
        for (int i = 0; i < aids.length; i++) apps[i] = new EMVApplication(HexUtil.hexStringToByteArray(aids[i]), "APP" + i, 2);
        return new ChipCard("4761739001010119", expiry, "NGUYEN VAN AN", "1234", ChipCard.CVM_NONE, apps);
    }

    // kernel statuses that stop a chip sale on the pinpad before anything is sent

    @Test public void twoApplicationsAndTheCardholderCancelsTheChoice() throws Exception {
        // Two applications make the pinpad ask for a choice; KEY_CANCEL there ends with type 4.
        assertArrayEquals(new Object[]{4, "Da huy"}, stoppedChipSale(visa("271231", "A0000000031010", "A0000000032010"), "" + Pinpad.KEY_CANCEL));
    }

    @Test public void noApplicationInCommonAbortsTheSale() throws Exception {
        // An AID the terminal does not list ends with type 3, as does the reduced tag config
        // below.
        assertArrayEquals(new Object[]{3, "Giao dich bi dung"}, stoppedChipSale(visa("271231", "A0000009990001"), ""));
    }

    @Test public void terminalTagConfigWithoutAKeyAbortsTheSale() throws Exception {
        // Only the country code is set, so the terminal config lacks the other keys the sale
        // needs.
        assertArrayEquals(new Object[]{3, "Giao dich bi dung"}, stoppedChipSale(visa("271231", "A0000000031010"), "", "{tag9F1ATerminalCountryCode:'0704'}"));
    }

    @Test public void aParkedSignatureIsShownOnceOverTwoResumes() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LibPinpadReaderController controller = new LibPinpadReaderController(host, new DataPrePay(650000, "demo01"), null, null);
        // Saving the state marks the screen as in the background, so the following startSignature
        // parks the signature instead of showing it.
        controller.onSaveInstanceState(new Bundle());
        controller.startSignature(new DataPay("650000", "T1", "demo01-P1"));    // the screen was in the background: parked
        controller.processSignatureWhenResumeScreen();
        controller.onSaveInstanceState(new Bundle());
        // A second save and resume must not add another signature fragment;
        // executePendingTransactions runs queued transactions before counting, so the count of 1
        // is final.
        controller.processSignatureWhenResumeScreen();
        host.getFragmentManager().executePendingTransactions();
        assertEquals(1, host.getFragmentManager().getFragments().size());
    }
}
