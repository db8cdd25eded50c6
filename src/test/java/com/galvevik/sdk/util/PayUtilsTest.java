/*
 * Checks several PayUtils helpers: BER-style length bytes, the amount limit at or under which a
 * signature is skipped, and reading tag C4 out of a TLV hex string. It also checks that the no-GPS
 * alert from UtilsSystem runs its OK callback.
 */
package com.galvevik.sdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.galvevik.sdk.core.model.PrefLibTV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PayUtilsTest {
    @Test
    public void berLengthEncoding() {
        // Lengths up to 127 take one byte. Above that, a first byte of 0x80 plus a count precedes
        // the big-endian length: 200 becomes 0x81 0xC8, and 300 (0x012C) becomes 0x82 0x01 0x2C.
        assertArrayEquals(new byte[]{0x7f}, PayUtils.lengthEncoding(127));
        assertArrayEquals(new byte[]{(byte) 0x81, (byte) 0xC8}, PayUtils.lengthEncoding(200));
        assertArrayEquals(new byte[]{(byte) 0x82, 0x01, 0x2C}, PayUtils.lengthEncoding(300));
    }

    @Test
    public void skipSignatureOnlyAtOrUnderAPositiveLimit() {
        Context c = RuntimeEnvironment.getApplication();
        PayUtils p = new PayUtils();
        PrefLibTV.setMaxAmountSignature(c, "200000");
        // The limit is inclusive and a decimal amount is not skipped. After the limit is set to
        // -1, even an amount of 1 is expected not to skip the signature.
        assertTrue(p.checkSkipSignature(c, "200000"));
        assertFalse(p.checkSkipSignature(c, "200001"));
        assertFalse(p.checkSkipSignature(c, "12.5"));
        PrefLibTV.setMaxAmountSignature(c, "-1");
        assertFalse(p.checkSkipSignature(c, "1"));
    }

    @Test
    public void gpsDialogOkRunsTheOkCallback() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] ok = {false};
        UtilsSystem.buildAlertMessageNoGps(host, "location off", 77, (d, w) -> ok[0] = true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button listener is delivered through the main looper, so it runs only after idling.
        ShadowLooper.idleMainLooper();
        assertTrue(ok[0]);
    }

    @Test
    public void tagC4FromTlv() {
        PayUtils p = new PayUtils();
        // The pair 5A 02 4111 is passed over, then C4 03 yields its three value bytes 411111; with
        // no C4 tag the result is null.
        assertEquals("411111", p.getTagC4("5A024111C403411111"));
        assertNull(p.getTagC4("5A024111"));
    }
}
