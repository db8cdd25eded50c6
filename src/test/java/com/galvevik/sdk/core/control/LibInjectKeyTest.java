/*
 * Runs LibInjectKey end to end against local payment servers. login drives LibLoginHandler through
 * merchant config and login, which sets up the session the injection uses. inject then calls
 * processInjectKey and records each callback as "typeKey resCode message" in steps, waiting until
 * the expected number of steps has arrived. Keys end up in the P20L terminal's key group or in the
 * Dspread QPOSService reader, and the tests compare them with the servers' BDK and TMK. The
 * servers start on the first setUp, are shared by every test and are closed in @AfterClass.
 */
package com.galvevik.sdk.core.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.cylalix.smartpos.service.PosTerminal;
import com.cylalix.smartpos.service.SmartPosService;
import com.dspread.xpos.QPOSService;
import com.galvevik.sdk.core.model.DataError;
import com.galvevik.sdk.core.model.DataReversalLogin;
import com.galvevik.sdk.core.model.PrefLibTV;
import com.galvevik.sdk.util.ConstantsPay;
import com.galvevik.sdk.stubs.server.BankCrypto;
import com.galvevik.sdk.stubs.server.BankServer;
import com.galvevik.sdk.stubs.server.PayServers;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Key injection from the bank server into the P20L terminal and into the Dspread reader. */
@RunWith(RobolectricTestRunner.class)
public class LibInjectKeyTest {
    /**
     * Static so one server set serves all tests of the class; stopServers sets it back to null.
     */
    static PayServers servers;
    // the keys the servers hold (merchants.json)
    static final byte[] BDK = BankCrypto.unhex("0123456789ABCDEFFEDCBA9876543210"), TMK = BankCrypto.unhex("6B2A1F0E3D4C5B7A8996A7B8C9D0E1F2");
    private Activity activity;
    private final List<String> steps = new ArrayList<>();

    @Before public void setUp() throws Exception {
        if (servers == null) servers = PayServers.start();
        // Clears the static preferences so a login from an earlier test does not carry into this
        // one.
        PrefLibTV.prefLibTV = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The terminal's key calls need these two permissions; without them the P20L injection
        // cannot write.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.CLOUDPOS_SAFE_MODULE", "android.permission.CLOUDPOS_PIN_UPDATE_MASTER_KEY");
    }

    @AfterClass public static void stopServers() {
        if (servers != null) servers.close();
        servers = null;
    }

    /** The merchant's reader logs in (gateway, bank init, level 1), which gives the session the injection runs in. */
    private void login(String serial, ConstantsPay.ReaderType type) throws Exception {
        boolean[] done = new boolean[1];
        new LibLoginHandler(activity, new LibLoginHandler.ItfHandlerResultLogin() {
            public void showLoading(boolean isShow) { }
            public void onSuccessLogin() { done[0] = true; }
            public void onFailureLogin(DataError error, int reLoginFlag) { throw new AssertionError(error.getMsg()); }
            public void onHaveTranWaitSignature(DataReversalLogin dataReversalLogin) { }
        }, type.getReaderType()).fetchMerchantConfig("demo01", serial, "123456");
        PayRun.until(() -> done[0]);
    }

    /**
     * stepCount is the number of callbacks to wait for: three for the P20L (KSN, IPEK, TMK), two
     * for the Dspread reader (IPEK, TMK), one per failing call.
     */
    private void inject(int typeDevice, String serial, int stepCount) throws Exception {
        LibInjectKey inject = new LibInjectKey(activity, typeDevice, 0, serial);
        inject.setCallback((typeKey, resCode, message) -> steps.add(typeKey + " " + resCode + " " + message));
        inject.processInjectKey();
        PayRun.until(() -> steps.size() == stepCount);
    }


    @Test public void p20lTakesKsnIpekAndMasterKeyFromTheServer() throws Exception {
        ShadowBuild.setModel("P20L");
        PosTerminal terminal = (PosTerminal) SmartPosService.get();
        // Group 0 must match what LibP20L uses for this bank, since the checks below read
        // keyGroups[0].
        terminal.keyGroup = 0; // the group the terminal's payments for this bank use
        // The serial comes from LibP20L, "SP01" plus the terminal serial's last ten characters,
        // and is the one the servers know this reader by.
        String serial = new LibP20L(activity).getSerialNumber();
        login(serial, ConstantsPay.ReaderType.SP01);
        inject(5, serial, 3);

        assertEquals(List.of("1 0 Update KSN Success", "2 0 Update IPEK Success", "3 0 Update TMK Success"), steps);
        PosTerminal.KeyGroup group = terminal.keyGroups[0];
        // The KSN is the server's for this serial, the IPEK is derived from BDK and that KSN, and
        // the main key equals the server's TMK.
        assertEquals(BankServer.ksnFor(serial), BankCrypto.hex(group.ksn));
        assertArrayEquals(BankCrypto.ipek(BDK, group.ksn), group.ipek);
        assertArrayEquals(TMK, group.mainKey);
    }

    /** A reader the servers hold no session for gets a failure code, and a reader type with no injection ends with one too. */
    @Test public void unreadableReplyAndOtherReaderTypeEndInFailure() throws Exception {
        // The session belongs to serial 307; injecting for 399 gets code 1, then type 3 with the
        // logged-in serial is turned away, and steps keeps both since the list is not cleared
        // between calls.
        login("MPOS0000000307", ConstantsPay.ReaderType.PR02);
        inject(4, "MPOS0000000399", 1);
        inject(3, "MPOS0000000307", 2);
        assertEquals(List.of("0 1 Can not get data from server(rec data err)", "0 1 Reader type not supported (3)"), steps);
    }

    @Test public void dspreadReaderTakesIpekAndMasterKeyFromTheServer() throws Exception {
        String serial = "MPOS0000000307";
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:07");
        shadowOf(device).setName(serial);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // The reader's KSN, IPEK and TMK fields are read after the injection, so it must be the
        // same connected instance the library uses.
        QPOSService.reset();    // no listener of an earlier screen on it
        QPOSService reader = QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH);
        reader.connectBluetoothDevice(true, 10, device.getAddress());
        login(serial, ConstantsPay.ReaderType.PR02);
        inject(4, serial, 2);

        // No KSN step is reported for this reader, yet reader.ksn still equals the server's KSN
        // for the serial.
        assertEquals(List.of("2 0 Update IPEK Success", "3 0 Update TMK Success"), steps);
        assertEquals(BankServer.ksnFor(serial), BankCrypto.hex(reader.ksn));
        assertArrayEquals(BankCrypto.ipek(BDK, reader.ksn), reader.ipek);
        assertArrayEquals(TMK, reader.tmk);
    }
}
