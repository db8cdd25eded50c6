package com.galvevik.sdk.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dspread.DeviceListActivity;
import com.galvevik.sdk.R;
import com.galvevik.sdk.core.control.MposSdk;
import com.galvevik.sdk.core.model.PrefLibTV;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * Drives the payment screen the way an app and a merchant do: the app starts it from MposSdk, the
 * merchant picks the bonded Dspread reader in the picker, then the screen logs in on the local servers.
 */
public final class PayScreen {
    private PayScreen() {
    }

    /** Pairs the phone with one reader named serial (a Dspread reader's name is its serial) and forgets the last session. */
    static void bondReader(String serial) {
        PrefLibTV.prefLibTV = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:" + serial.substring(serial.length() - 2));
        shadowOf(reader).setName(serial);
        shadowOf(adapter).setBondedDevices(Collections.singleton(reader));
    }

    /** Opens the screen the host started (started by an MposSdk call) and picks the bonded reader. */
    static MposPaymentActivity open(Activity host) {
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        MposPaymentActivity screen = Robolectric.buildActivity(MposPaymentActivity.class, started).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), pick.intent.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(DeviceListActivity.class, pick.intent).setup().get();
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, 0, 0);
        shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return screen;
    }

    /** Charges from a new host activity as the app does, opens the screen and picks the reader. */
    static MposPaymentActivity charge(MposSdk sdk, long amount) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.chargeAmount(host, "order1", amount, "tea", "store1", 1);
        return open(host);
    }

    /** Waits for the screen's next message dialog (an MposDialog) and checks its message. */
    static Dialog dialog(String message) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_des_dialog_error) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) d.findViewById(R.id.tv_des_dialog_error)).getText().toString());
        return d;
    }

    /** Runs the main looper (server replies and reader callbacks arrive there) until done is true. */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; !done.call(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Whether the screen's stage line has been given this text (its switcher keeps the last two texts). */
    static boolean staged(MposPaymentActivity screen, int text) {
        for (int i = 0; i < screen.tsStage.getChildCount(); i++)
            if (screen.getString(text).contentEquals(((TextView) screen.tsStage.getChildAt(i)).getText())) return true;
        return false;
    }

    /** The "result" object of the JSON the screen ends with, once it ends. */
    static JSONObject result(MposPaymentActivity screen) throws Exception {
        idleUntil(screen::isFinishing);
        return new JSONObject(shadowOf(screen).getResultIntent().getStringExtra("mp.it.DATA_MP_CALLBACK")).getJSONObject("result");
    }
}
