// Temporary compile shim (see shims/README); the real class is src/main/java/.../LibP20L.java.
package com.galvevik.sdk.core.control;

import android.content.Context;
import android.os.Build;

import com.galvevik.sdk.core.model.DataPrePay;

public class LibP20L extends LibReaderController {
    public static final String MODEL_NAME_P20L = "P20L";

    public LibP20L(Context context, DataPrePay prePay, LibDspreadReader.ItfUpdateViewDspread cbUpdateUI, ItfResultPay cbSaleSuccess) {
        super(context);
        throw new UnsupportedOperationException("LibP20L is not in this build yet");
    }

    public static boolean isP20L() {
        return MODEL_NAME_P20L.equalsIgnoreCase(Build.MODEL);
    }

    public String getSerialNumber() {
        throw new UnsupportedOperationException("LibP20L is not in this build yet");
    }

    public void startPaymentWitAsyncTask() {
        throw new UnsupportedOperationException("LibP20L is not in this build yet");
    }

    public void closeSearchCard() {
        throw new UnsupportedOperationException("LibP20L is not in this build yet");
    }
}
