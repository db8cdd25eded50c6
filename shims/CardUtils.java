// Temporary compile shim (see shims/README); the real class is src/main/java/.../util/CardUtils.java.
package com.galvevik.sdk.util;

public class CardUtils {

    public boolean checkBinInRange(String cardNumber, String binList) {
        throw new UnsupportedOperationException("CardUtils is not in this build yet");
    }

    public static String getMaskedString(String str, int start, int last) {
        throw new UnsupportedOperationException("CardUtils is not in this build yet");
    }
}
