package com.galvevik.sdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galvevik.sdk.core.model.PrefLibTV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PayUtilsTest {
    @Test
    public void berLengthEncoding() {
        assertArrayEquals(new byte[]{0x7f}, PayUtils.lengthEncoding(127));
        assertArrayEquals(new byte[]{(byte) 0x81, (byte) 0xC8}, PayUtils.lengthEncoding(200));
        assertArrayEquals(new byte[]{(byte) 0x82, 0x01, 0x2C}, PayUtils.lengthEncoding(300));
    }

    @Test
    public void skipSignatureOnlyAtOrUnderAPositiveLimit() {
        Context c = RuntimeEnvironment.getApplication();
        PayUtils p = new PayUtils();
        PrefLibTV.setMaxAmountSignature(c, "200000");
        assertTrue(p.checkSkipSignature(c, "200000"));
        assertFalse(p.checkSkipSignature(c, "200001"));
        assertFalse(p.checkSkipSignature(c, "12.5"));
        PrefLibTV.setMaxAmountSignature(c, "-1");
        assertFalse(p.checkSkipSignature(c, "1"));
    }

    @Test
    public void tagC4FromTlv() {
        PayUtils p = new PayUtils();
        assertEquals("411111", p.getTagC4("5A024111C403411111"));
        assertNull(p.getTagC4("5A024111"));
    }
}
