/*
 * Produces encrypted swipe data from a simulated pinpad and checks that CardUtils decrypts it with
 * a fixed key and returns null once the data is altered or cut short. It also checks BIN range
 * lists, domestic card names and PAN masking.
 */
package com.galvevik.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirivo.pinpad.Pinpad;
import com.mirivo.samples.pinpaddemo.utils.HexUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CardUtilsTest {
    private static final byte[] NTUC_KEY = HexUtil.hexStringToByteArray("11111111111111111111111111111111");

    @Test
    public void decryptsSwipedCardDataAndRejectsBadCrcOrLength() throws Exception {
        Pinpad pinpad = new Pinpad("PP1", new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream());
        pinpad.swipeCard("%B4111111111111111^CARDUSER/JOHN^2512101?", ";4111111111111111=2512101?", null);
        byte[] data = pinpad.msGetCardData3DESCBC(13, 0xAABBCCDD);
        // Only the bytes after the first one are handed to decryptData.
        byte[] raw = Arrays.copyOfRange(data, 1, data.length);
        CardUtils cardUtils = new CardUtils();

        String plain = new String(cardUtils.decryptData(raw, NTUC_KEY), StandardCharsets.ISO_8859_1);
        assertEquals("\u00F1%B4111111111111111^CARDUSER/JOHN^2512101?\u00F2;4111111111111111=2512101?", plain);

        // Flipping one bit of the last byte must make decryptData return null, and so must keeping
        // just the first 8 bytes.
        raw[raw.length - 1] ^= 1;
        assertNull(cardUtils.decryptData(raw, NTUC_KEY));
        assertNull(cardUtils.decryptData(Arrays.copyOf(raw, 8), NTUC_KEY));
    }

    @Test
    public void binRangesDomesticCardsAndMasking() {
        CardUtils c = new CardUtils();
        // Ranges are pipe-separated and include both ends, so 970420 matches and 970421 does not.
        // The malformed "bad" entry doesn't stop 123456 from matching the last range.
        String bins = "970400-970420|bad|123456-123460";
        assertTrue(c.checkBinInRange("9704200000000000", bins));
        assertTrue(c.checkBinInRange("1234560000000000", bins));
        assertFalse(c.checkBinInRange("9704210000000000", bins));
        assertFalse(c.checkBinInRange("97042", bins));
        assertFalse(c.checkBinInRange("", bins));

        assertTrue(c.checkCardIsDomesticCard("vietinbank"));
        assertTrue(c.checkCardIsDomesticCard("VNPT"));
        assertFalse(c.checkCardIsDomesticCard("VISA"));
        assertFalse(c.checkCardIsDomesticCard("UNKNOWN"));

        // The first six and last four digits are kept, so a 16-digit PAN gets 16 − 6 − 4 = 6
        // stars; null gives an empty string.
        assertEquals("411111******1111", CardUtils.getMaskedString("4111111111111111", 6, 4));
        assertEquals("", CardUtils.getMaskedString(null, 6, 4));
    }
}
