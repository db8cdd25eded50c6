package com.galvevik.sdk.core.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dspread.DeviceListActivity;
import com.dspread.xpos.QPOSService;
import com.galvevik.sdk.R;
import com.galvevik.sdk.core.model.PrefLibTV;
import com.galvevik.sdk.screen.MposPaymentActivity;
import com.galvevik.sdk.stubs.server.BankCrypto;
import com.galvevik.sdk.stubs.server.BankServer;
import com.galvevik.sdk.stubs.server.PayServers;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * One SDK run under Robolectric, for tests: plays the integrating app ({@link #app}), the system
 * (starts the screens the SDK asks for), the cashier (reader picker, signature, dialogs) and the
 * cardholder (cards go to {@link #reader()}), against the local servers. Use: begin() from @Before,
 * end() from @AfterClass; a test that keeps its own servers and reader takes new PayRun().
 */
public final class PayRun {
    public static final String SERIAL = "MPOS0000000001", MAC = "00:11:22:33:44:66";
    private static PayServers servers;

    public final Activity app = Robolectric.buildActivity(App.class).setup().get();
    public MposPaymentActivity screen;
    private ActivityController<MposPaymentActivity> controller;

    /** The integrating app's screen; as on a device, an Intent it starts a screen with is sent as a Parcel. */
    public static class App extends Activity {
        @Override
        public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
            Parcel p = Parcel.obtain();
            intent.writeToParcel(p, 0);
            p.setDataPosition(0);
            Intent sent = Intent.CREATOR.createFromParcel(p);
            p.recycle();
            super.startActivityForResult(sent, requestCode, options);
        }
    }

    /** Fresh servers, fresh client state, reader SERIAL paired over Bluetooth and keyed. */
    public static PayRun begin() throws Exception {
        return begin(SERIAL);
    }

    public static PayRun begin(String serial) throws Exception {
        end();
        servers = PayServers.start();
        PrefLibTV.prefLibTV = null;
        SaveLogController.saveLogController = null;
        QPOSService.reset();
        ShadowChoreographer.setPaused(true);       // frames come as the clock moves: the screen's guide animation never ends
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice reader = adapter.getRemoteDevice(MAC);
        shadowOf(reader).setName(serial);
        shadowOf(adapter).setBondedDevices(Collections.singleton(reader));
        String ksn = BankServer.ksnFor(serial);
        QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH).injectKeys(ksn,
                BankCrypto.hex(BankCrypto.ipek(servers.key("bdk"), BankCrypto.unhex(ksn))), BankCrypto.hex(servers.key("tmk")));
        return new PayRun();
    }

    public static void end() {
        if (servers != null) servers.close();
        servers = null;
    }

    public static PayServers servers() {
        return servers;
    }

    public QPOSService reader() {
        return QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH);
    }

    /** A card the issuer (merchants.json) knows, with the chip key its bank derives for it. */
    public static QPOSService.Card chipCard(String pan, String psn, String name, String... apps) throws Exception {
        return new QPOSService.Card(pan, "2712", name).chip(psn, BankCrypto.hex(BankCrypto.cardKey(servers.key("imk"), pan, psn)), apps);
    }

    /** The payment screen the app started, as the system starts it. */
    public MposPaymentActivity open() {
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        controller = Robolectric.buildActivity(MposPaymentActivity.class, started.intent).setup();
        return screen = controller.get();
    }

    /** The cashier picks the paired reader in the picker the screen opened. */
    public void pickReader() {
        ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), ask.intent.getComponent().getClassName());
        DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class, ask.intent).setup().get();
        ListView rows = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        rows.performItemClick(null, 0, 0);
        shadowOf(screen).receiveResult(ask.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Runs the main looper, its clock kept near real time, until done holds; fails after 60 s (real time). */
    public static void until(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The cardholder signs on the signature dialog and the cashier confirms. */
    public void sign() {
        until(() -> signaturePad() != null && signaturePad().getWidth() > 0);
        Fragment dialog = screen.getFragmentManager().findFragmentByTag("DialogSignature");
        View pad = signaturePad();
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 90, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 120, 90, 0));
        dialog.getView().findViewById(R.id.v_continue).performClick();
    }

    private View signaturePad() {
        Fragment dialog = screen.getFragmentManager().findFragmentByTag("DialogSignature");
        return dialog == null || dialog.getView() == null ? null : dialog.getView().findViewById(R.id.signatureView1);
    }

    /** The cardholder chooses the chip's application in the list the reader asked for. */
    public void chooseApp(int index) {
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.appList) != null);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.appList)).performItemClick(null, index, index);
    }

    /** The cashier presses OK/Continue on the dialog shown (once its countdown lets it). */
    public void pressOk() {
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).isEnabled());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
    }

    /** The cashier leaves the screen where it stands (closes the app): it finishes and is destroyed. */
    public void leave() {
        if (screen.isDestroyed()) return;
        screen.finish();
        controller.pause().stop().destroy();
    }

    /** The cashier closes the error dialog; gives its message. */
    public String closeError() {
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_close) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        String msg = ((android.widget.TextView) d.findViewById(R.id.tv_des_dialog_error)).getText().toString();
        d.findViewById(R.id.btn_close).performClick();
        return msg;
    }

    /** The JSON the screen hands back to the app once it finishes. */
    public JSONObject result() throws Exception {
        until(screen::isFinishing);
        leave();                                    // the system destroys a finished screen
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return new JSONObject(shadowOf(screen).getResultIntent().getStringExtra("mp.it.DATA_MP_CALLBACK"));
    }
}
