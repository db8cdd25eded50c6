/*
 * Checks the AES string helpers in EncodeDecode: a longer key is cut and a shorter one is
 * right-padded with 'F' to 16 characters, so both decrypt under the 16-character form. The second
 * test shows decrypting under another key throws.
 */
package com.galvevik.sdk.core.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class EncodeDecodeTest {
    @Test
    public void aesRoundTripsUnderTheSixteenCharacterKeyRule() throws Exception {
        String cipher = EncodeDecode.doAESEncrypt("{\"amount\":150000}", "abcdefghijklmnopXYZ");
        assertNotEquals("{\"amount\":150000}", cipher);
        // a longer key is cut to 16 characters
        assertEquals("{\"amount\":150000}", EncodeDecode.doAESDecrypt(cipher, "abcdefghijklmnop"));
        // a shorter key is right-padded with 'F'
        String shortKey = EncodeDecode.doAESEncrypt("serial", "key");
        assertEquals("serial", EncodeDecode.doAESDecrypt(shortKey, "keyFFFFFFFFFFFFF"));
    }

    @Test(expected = Exception.class)
    public void aWrongKeyDoesNotDecrypt() throws Exception {
        // "key-one" and "key-two" pad to different 16-character keys, so the decrypt must fail.
        EncodeDecode.doAESDecrypt(EncodeDecode.doAESEncrypt("serial", "key-one"), "key-two");
    }
}
