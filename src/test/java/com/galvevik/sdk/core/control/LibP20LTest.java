/*
 * Checks two LibP20L rules the SP01 flows depend on. getKeyPosition maps the bank flags 1, 2, 4
 * and 8 to key groups 2, 0, 1 and 5, and any other flag to -1. getSerialNumber returns "SP01" plus
 * the last ten characters of a long enough terminal serial, and null for a shorter one.
 */
package com.galvevik.sdk.core.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.cylalix.smartpos.service.PosTerminal;
import com.cylalix.smartpos.service.SmartPosService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the SP01 payment and key injection rest on. */
@RunWith(RobolectricTestRunner.class)
public class LibP20LTest {

    @Test public void keyGroupFollowsTheBankFlag() {
        LibP20L lib = new LibP20L(RuntimeEnvironment.getApplication());
        // VietinBank 1, Sacombank 2, BIDV 4, 8; no other flag names a group
        assertEquals(2, lib.getKeyPosition(1));
        assertEquals(0, lib.getKeyPosition(2));
        assertEquals(1, lib.getKeyPosition(4));
        assertEquals(5, lib.getKeyPosition(8));
        assertEquals(-1, lib.getKeyPosition(0));
        // 5 is 1 + 4, but combined flags are not summed into a group: the result is -1.
        assertEquals(-1, lib.getKeyPosition(5));
    }

    @Test public void readerSerialIsSp01AndTheDeviceSerialsLastTen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.CLOUDPOS_SAFE_MODULE");
        PosTerminal terminal = (PosTerminal) SmartPosService.get();
        String factory = terminal.serialNumber;
        LibP20L lib = new LibP20L(app);
        // The terminal is shared with other tests, so the finally puts its factory serial back
        // even when an assertion fails.
        try {
            terminal.serialNumber = "ABCDEF0123456789";
            // A 16-character serial: "SP01" + its last ten, 0123456789.
            assertEquals("SP010123456789", lib.getSerialNumber());
            terminal.serialNumber = "ABCD012345678"; // 13 characters: too short to be a reader serial
            assertNull(lib.getSerialNumber());
        } finally {
            terminal.serialNumber = factory;
        }
    }
}
