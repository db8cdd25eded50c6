/*
 * Runs DeviceActivity against a Robolectric Bluetooth adapter with a pinpad and a headset bonded.
 * One test expects only the pinpad to be listed, a click on its row to connect it through the
 * PinpadManager singleton, and the activity to finish with the pinpad's address and serial. The
 * other expects a failed connect to toast the error and leave the activity open with no pinpad
 * held.
 */
package com.mirivo.samples.pinpaddemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dspread.DeviceListActivity;
import com.galvevik.sdk.R;
import com.galvevik.sdk.core.control.PayRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {
    private static final String ADDRESS = "00:11:22:33:AA:BB";

    /**
     * Enables the default adapter and bonds two devices at fixed addresses; the name filter is
     * expected to drop the headset and keep PP0100123.
     */
    private BluetoothDevice bondPinpad() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice pinpad = adapter.getRemoteDevice(ADDRESS);
        shadowOf(pinpad).setName("PP0100123");
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headset).setName("Headset");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(headset, pinpad)));
        return pinpad;
    }

    @After
    public void tearDown() {
        // PinpadManager is a shared singleton, and disconnecting after each test stops one test's
        // pinpad from still being held when another test expects getPinpad to be null.
        PinpadManager.getInstance(null).disconnect();
    }

    @Test
    public void listsBondedPinpadConnectsItAndHandsItBack() throws Exception {
        bondPinpad();
        Activity activity = Robolectric.buildActivity(DeviceActivity.class,
                new Intent().putExtra(DeviceActivity.EXTRA_FILTER_NAME, true)).setup().get();
        RecyclerView list = activity.findViewById(R.id.listView);
        // RecyclerView creates its row views only during layout, so it is measured and laid out
        // before rows are read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("PP0100123", ((TextView) row.findViewById(R.id.tvNameBluetooth)).getText().toString());

        row.findViewById(R.id.btn_connect).performClick();
        // The result, toast and pinpad are checked only once the activity is finishing, the
        // condition given to PayRun.until.
        PayRun.until(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals(ADDRESS, data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        assertEquals("PP0100123", data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_SERIALNUMBER));
        assertEquals(activity.getString(R.string.msg_pinpad_connected), ShadowToast.getTextOfLatestToast());
        assertEquals("PP0100123", PinpadManager.getInstance(activity).getPinpad().getIdentification().getDeviceSerialNumber());
    }

    @Test
    public void failedConnectShowsTheFailureAndKeepsThePickerOpen() throws Exception {
        // Sets up a socket on the pinpad whose connect throws IOException "no answer"; the failure
        // toast is expected to carry that message.
        BluetoothSocket socket = bondPinpad().createRfcommSocketToServiceRecord(UUID.randomUUID());
        shadowOf(socket).setConnectException(new IOException("no answer"));
        socket.close();
        // No row is clicked in this test, so it relies on the btAddress extra to start the
        // connection.
        Activity activity = Robolectric.buildActivity(DeviceActivity.class, new Intent()
                .putExtra(DeviceActivity.EXTRA_FILTER_NAME, true).putExtra("btAddress", ADDRESS)).setup().get();
        String failure = activity.getString(R.string.msg_failed_to_connect_to_pinpad, "no answer");
        PayRun.until(() -> failure.equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(failure, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // No result was set, so the activity keeps the default RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(PinpadManager.getInstance(activity).getPinpad());
    }
}
