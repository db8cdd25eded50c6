/*
 * Encrypts a string with AES and returns it as Base64 text, and reverses that. Both directions
 * derive the key from the same secret string through generateKey, so a message can only be
 * decrypted with the secret that encrypted it.
 */
package com.galvevik.sdk.core.control;

import java.security.Key;

import net.iharder.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncodeDecode {
    public static String doAESEncrypt(String strToEncrypt, String secret) throws Exception {
    	Key aesKey = generateKey(secret);
    	Cipher cipher = Cipher.getInstance("AES");
    	cipher.init(Cipher.ENCRYPT_MODE, aesKey);
    	
    	byte[] encrypted = cipher.doFinal(strToEncrypt.getBytes());
    	return Base64.encodeBytes(encrypted);
    }
    
    public static String doAESDecrypt(String encryptedText, String secret) throws Exception {
    	Key aesKey = generateKey(secret);
    	Cipher cipher = Cipher.getInstance("AES");
    	
    	cipher.init(Cipher.DECRYPT_MODE, aesKey);
    	byte[] decrypted = cipher.doFinal(Base64.decode(encryptedText));
    	return new String(decrypted);
    }
    
    // key is cut to 16 chars, or right-padded with 'F' up to 16 chars
    private static Key generateKey(String secret) 
    {
    	// For example, "abc" pads to "abcFFFFFFFFFFFFF". Spaces already in a short secret also
    	// become 'F', so "a b" gives "aFbFFFFFFFFFFFFF".
    	String keyValue = secret.length() > 16 ? secret.substring(0, 16) : String.format("%1$-16s", secret).replace(" ", "F");
    	return new SecretKeySpec(keyValue.getBytes(), "AES");
    }
}
