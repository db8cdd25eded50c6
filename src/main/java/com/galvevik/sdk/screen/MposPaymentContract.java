/*
 * Defines the presenter and view interfaces for the payment screen, both package-private. The
 * presenter handles card reading, permission checks, transaction processing, login and reader
 * shutdown. It also exposes its state through getModel and the current stage. The view hands the
 * presenter callback objects for three reader types and shows results, errors, dialogs and partner
 * callbacks.
 */
package com.galvevik.sdk.screen;

import android.content.Intent;
import android.os.Bundle;

import com.galvevik.sdk.BasePresenter;
import com.galvevik.sdk.BaseView;
import com.galvevik.sdk.core.control.LibAudioReaderController;
import com.galvevik.sdk.core.control.LibDspreadReader;
import com.galvevik.sdk.core.control.LibPinpadReaderController;
import com.galvevik.sdk.core.control.MposTransactions;
import com.galvevik.sdk.core.model.DataError;
import com.galvevik.sdk.core.model.DataPay;
import com.galvevik.sdk.core.model.DataPrePay;

public class MposPaymentContract {

  interface Presenter extends BasePresenter {
    void readEMSRCard();

    /**
     * Receives the request code, result code and Intent that the activity gets back from a screen
     * it started.
     */
    void handleActivityResult(final int requestCode, final int resultCode, final Intent data);

    void registerHeadsetReceiver();

    void processSignatureWhenResumeScreen();

    void checkBeforePay();

    void processTransaction();

    void processLogin(String userName);

    void killConnectReader();

    /**
     * Reports the stage that the payment process is at, as an int.
     */
    int getCurrStageProcess();

    MposPaymentModel getModel();

    /**
     * Lets the presenter write its state into the Bundle that the activity saves.
     */
    void onSaveInstanceState(Bundle outState);
  }

  interface View extends BaseView<Presenter> {

    /**
     * Each getter returns the callback object that one reader controller uses to update this
     * screen.
     */
    LibAudioReaderController.ItfUpdateViewAR getItfUpdateViewAr();

    LibPinpadReaderController.ItfUpdateViewPR getItfUpdateViewPr01();

    LibDspreadReader.ItfUpdateViewDspread getItfUpdateViewPr02();

    void onSuccessPay(DataPrePay dataPrePay, DataPay dataPay);

    void cancelTimerCountDown();

    void onSuccessVoid(DataPrePay dataPrePay, DataPay dataPay);

    void showError(String message);

    void showError(DataError errorReturn);

    void showToast(String message);

    void showLoading(String message, boolean isShow);

    void showDialogFailPay(MposPaymentModel.DataFailPay dataFailPay);

    void requestLocationPermission();

    void startLocationService();

    void showDialogEnableGps();

    void showDialogAction(String message, android.view.View.OnClickListener listener);

    /**
     * Reports the outcome to the caller with an action string and whichever error or payment data
     * applies.
     */
    void callbackToPartner(String action, DataError dataError, DataPrePay dataPrePay, DataPay dataPay);

    <T> void onSuccessByAction(T t, MposTransactions.ActionTrans action);
  }
}
