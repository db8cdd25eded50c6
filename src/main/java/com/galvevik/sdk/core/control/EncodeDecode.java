package com.galvevik.sdk.core.control;

import java.security.Key;

import net.iharder.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncodeDecode {
    public static String doAESEncrypt(String strToEncrypt, String secret) throws Exception {
    	java.security.Key aesKey = generateKey(secret);
    	Cipher cipher = Cipher.getInstance("AES");
    	cipher.init(Cipher.ENCRYPT_MODE, aesKey);
    	
    	byte[] encrypted = cipher.doFinal(strToEncrypt.getBytes());
    	return Base64.encodeBytes(encrypted);
    }
    
    public static String doAESDecrypt(String mess, String secrect) throws Exception {
    	java.security.Key aesKey = generateKey(secrect);
    	Cipher cipher = Cipher.getInstance("AES");
    	
    	cipher.init(Cipher.DECRYPT_MODE, aesKey);
    	byte[] decrypted = cipher.doFinal(Base64.decode(mess));
    	return new String(decrypted);
    }
    
    // key is cut to 16 chars, or right-padded with 'F' up to 16 chars
    private static Key generateKey(String secrect) 
    {
    	String keyValue = secrect.length() > 16 ? secrect.substring(0, 16) : String.format("%1$-16s", secrect).replace(" ", "F");
    	return new SecretKeySpec(keyValue.getBytes(), "AES");
    }
}
