// Temporary compile shim (see shims/README); the real class is src/main/java/.../LibPinpadReaderController.java.
package com.galvevik.sdk.core.control;

import android.content.Context;

import com.dspread.BluetoothReaderPair;
import com.galvevik.sdk.core.model.DataPrePay;
import com.galvevik.sdk.core.mposinterface.ItfUpdateViewForReader;

public final class LibPinpadReaderController extends LibReaderController {

    public LibPinpadReaderController(Context mContext, DataPrePay mDataPrePay, ItfUpdateViewPR cbUpdateUI, ItfResultPay callbackResultPay) {
        super(mContext);
        throw new UnsupportedOperationException("LibPinpadReaderController is not in this build yet");
    }

    public void setNumberMaxRetryConnectPR(int numberMaxRetryConnectPR) {
    }

    public void setCallBackConnectDevice(ResultConnectDevice callBackConnectDevice) {
    }

    public void setTypeController(int typeController) {
    }

    public void setCfrFilterNameReader(boolean cfrFilterNameReader) {
    }

    public void initPinpadReader() {
    }

    public void initPinpadReader(boolean connectOpen) {
    }

    public void checkAutoConnectReader() {
    }

    public void destroyPR() {
    }

    public interface ResultConnectDevice {
        void onResultConnectDevice(boolean success, BluetoothReaderPair mBluetoothReaderPair, String tyReader);

        void showToastNotify(String message);
    }

    public interface ItfUpdateViewPR extends ItfUpdateViewForReader {
        void onSuccessConnectDevice(String sn, String tyReader);

        void showDialogReaderNotSupportNfc();
    }
}
