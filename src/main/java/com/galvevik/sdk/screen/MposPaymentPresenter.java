/*
 * Runs one card-payment session for the SDK payment screen. It picks a reader controller from the
 * reader type in dataPrePay, connects the reader, logs the merchant in, then runs the requested
 * action: a sale, a void, a status query, a list of transactions waiting for a signature, or a
 * re-signature. Control moves from start() through processTransaction to onSuccessConnectDevice
 * and processLogin, then onSuccessLogin; a sale continues through checkBeforePay, startPay, the
 * reader callbacks onSuccessPay or onFailPay, then checkPostPay and finishPay. setDataPrePay must
 * be called before start(), since almost every step reads dataPrePay. All log lines go to the
 * shared SaveLogController, which is flushed to file in killConnectReader.
 */
package com.galvevik.sdk.screen;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dspread.BluetoothReaderPair;
import com.dspread.DeviceListActivity;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galvevik.sdk.MposPresenter;
import com.galvevik.sdk.R;
import com.galvevik.sdk.core.control.EncodeDecode;
import com.galvevik.sdk.core.control.GetData;
import com.galvevik.sdk.core.control.LibAudioReaderController;
import com.galvevik.sdk.core.control.LibDspreadReader;
import com.galvevik.sdk.core.control.LibLoginHandler;
import com.galvevik.sdk.core.control.LibP20L;
import com.galvevik.sdk.core.control.LibPinpadReaderController;
import com.galvevik.sdk.core.control.LibReaderController;
import com.galvevik.sdk.core.control.LibSignature;
import com.galvevik.sdk.core.control.LibVoidFail;
import com.galvevik.sdk.core.control.MposRestClient;
import com.galvevik.sdk.core.control.MposTransactions;
import com.galvevik.sdk.core.control.SaveLogController;
import com.galvevik.sdk.core.model.DataError;
import com.galvevik.sdk.core.model.DataPay;
import com.galvevik.sdk.core.model.DataPrePay;
import com.galvevik.sdk.core.model.DataReversalLogin;
import com.galvevik.sdk.core.model.LibError;
import com.galvevik.sdk.core.model.PrefLibTV;
import com.galvevik.sdk.core.model.TransItem;
import com.galvevik.sdk.util.CardUtils;
import com.galvevik.sdk.util.Constants;
import com.galvevik.sdk.util.ConstantsPay;
import com.galvevik.sdk.util.PayUtils;
import com.galvevik.sdk.util.Utils;
import com.galvevik.sdk.util.UtilsSystem;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class MposPaymentPresenter extends MposPresenter implements MposPaymentContract.Presenter,
        LibReaderController.ItfResultPay, LibLoginHandler.ItfHandlerResultLogin,
        LibDspreadReader.ResultConnectDspread, LibReaderController.ItfAppendLog,
        LibPinpadReaderController.ResultConnectDevice {

    private static final String TAG = "MposPaymentPresenter";
    /**
     * Request code for the GPS settings screen; handleActivityResult returns at once for it, so
     * payment does not restart from here.
     */
    public static final int RQ_CODE_ENABLE_GPS = 77;
    public static final int RQ_CODE_PERMISSION_LOCATION = 88;

    /**
     * Screen callbacks; every result, error and dialog of the session goes out through this view.
     */
    private MposPaymentContract.View viewer;
    /**
     * Input of the session: reader type, action type, order, udid, transaction id and email. Set
     * through setDataPrePay before start().
     */
    private DataPrePay dataPrePay;
    private MposPaymentModel model;
    /**
     * The reader controllers below are built lazily by setupReader. Only the one that matches the
     * reader type is normally non-null, and the null checks in handleActivityResult and
     * killConnectReader depend on that.
     */
    private LibPinpadReaderController prControl;
    private LibAudioReaderController arControl;
    private LibDspreadReader dspreadControl;
    private LibP20L libP20L;
    private SaveLogController saveLogController;
    /**
     * Result of the current sale, re-signature or sales-detail lookup. callbackError passes it to
     * the partner, so it can still be null there.
     */
    private DataPay dataPay;
    /**
     * When this is set and has a udid under MPOS integration, startTransaction re-signs that
     * transaction instead of reading a new card.
     */
    private DataPay dataPayWaitSignature;
    private LibLoginHandler libLoginHandler;
    /**
     * Whichever controller setupReader chose. The separate controller built for a re-signature is
     * not stored here.
     */
    private LibReaderController readerController;
    /**
     * Set by onSuccessLogin so that a later reader connect goes straight to checkBeforePay instead
     * of logging in again.
     */
    private boolean isSuccessLogin;
    private MposTransactions mposTrans;
    /**
     * Returning false stops the card and shows the merchant error on the UI thread, since the
     * smart POS checks from its reader threads. An empty block range or an empty PAN always
     * passes. Only the masked PAN is written to the log.
     */
    LibReaderController.ItfCheckMaskPan itfCheckMaskPan = pan -> {
        // Read on every call, so a change to the merchant setting applies to the next card.
        String blockRangeFromMerchant = PrefLibTV.getInstance(context).get("block_pan_range", String.class); //lay tu setting merchant
        appendLogAction("checkMaskPan:" + maskPanForLog(pan) + " BinRange:" + blockRangeFromMerchant);
        if (!TextUtils.isEmpty(blockRangeFromMerchant) && !TextUtils.isEmpty(pan)) {
            // When the PAN falls in the merchant's blocked range, the card is refused and the
            // merchant error dialog is shown.
            if (new CardUtils().checkBinInRange(pan, blockRangeFromMerchant)) {
                appendLogAction("BIN blocked");
                ((Activity) context).runOnUiThread(() -> showError(new DataError(getString(R.string.error_merchant_not_accept_pan))));
                return false;
            } else {
                appendLogAction("BIN pass");
            }
        }
        return true;
    };
    /**
     * Package-private; the activity serves both as context and as the source of the shared log
     * controller and transaction helper.
     */
    MposPaymentPresenter(MposPaymentActivity activity, MposPaymentContract.View view) {
        super(activity);
        viewer = view;
        model = new MposPaymentModel();
        saveLogController = SaveLogController.getInstance(activity);
        mposTrans = new MposTransactions(activity);
    }

    @Override
    public MposPaymentModel getModel() {
        return model;
    }

    @Override
    public void start() {
        startTransaction();
    }

    public void setDataPrePay(DataPrePay dataPrePay) {
        this.dataPrePay = dataPrePay;
    }

    void setDataPayWaitSignature(DataPay dataPayWaitSignature) {
        this.dataPayWaitSignature = dataPayWaitSignature;
    }

    /**
     * setupReader runs first even for a re-signature, so that readerController exists for
     * getCurrStageProcess and the lifecycle calls. Example: under MPOS integration with a waiting
     * DataPay whose udid is non-empty, the re-signature path runs; in every other case
     * processTransaction starts the reader.
     */
    private void startTransaction() {
        setupReader();
        String udidReSignature = "";
        if (dataPayWaitSignature != null) udidReSignature = dataPayWaitSignature.getUdid();
        Utils.LOGD(TAG, "initMoreInfoTrans: udidReSignature=" + udidReSignature);

        appendLogAction("act=" + dataPrePay.getActionType() +
                " ORDERID=" + dataPrePay.getOrderId() +
                " UDID=" + dataPrePay.getUdid() +
                (!TextUtils.isEmpty(udidReSignature) ? " (-resign UDID=" + udidReSignature : "") +
                " TRANDID=" + dataPrePay.getTxId());

        // Only the MPOS integration type honours a pending re-signature; other integrations always
        // start a new transaction.
        if (Constants.isTypeIntegration("MPOS")) {
            if (!TextUtils.isEmpty(udidReSignature)) {
                initLibReaderForSignature(dataPayWaitSignature);
            } else processTransaction();
        } else processTransaction();
    }

    /**
     * Any reader type other than AUDIO, PR01 or SP01 falls through to the dspread (PR02)
     * controller.
     */
    private void setupReader() {
        Utils.LOGD(TAG, "setupReader: dataPrePay.getReaderType()=" + dataPrePay.getReaderType());
        if (dataPrePay.getReaderType() == ConstantsPay.ReaderType.AUDIO) {
            readerController = setupAudioReader();
        } else if (dataPrePay.getReaderType() == ConstantsPay.ReaderType.PR01) {
            readerController = setupPr01();
        } else if (dataPrePay.getReaderType() == ConstantsPay.ReaderType.SP01) {
            readerController = setupSP01();
        } else {
            readerController = setupPr02();
        }
        if (readerController != null)
            setupGeneralReader(readerController);
    }

    /**
     * Applies the same settings to every controller, including the one built for a re-signature,
     * so the BIN check through itfCheckMaskPan and the signature behaviour match on every path.
     */
    private void setupGeneralReader(final LibReaderController readerC) {
        Utils.LOGD(TAG, "setupGeneralReader: ---->");
        readerC.setCallBackSaveLog(this);
        readerC.setAutoCheckWaitSignWhenTimeOut(true);
        readerC.setUseNewSignature(true);
        readerC.setNeedRunVoidFail(false);
        readerC.setShowErrorCodeInMsg(false);
        readerC.setSdkCustom(UiCustomUtil.getInstance().getSdkCustom());
        readerC.setCheckMaskPan(true);
        readerC.setItfCheckMaskPan(itfCheckMaskPan);
    }

    /**
     * Volume keys are bound to the music stream while the audio reader is in use. The controller
     * starts in serial-number mode, and startPay switches it to swipe mode.
     */
    private LibAudioReaderController setupAudioReader() {
        ((Activity) context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (arControl == null) {
            arControl = new LibAudioReaderController(context, dataPrePay, viewer.getItfUpdateViewAr(), this);
            arControl.setTypeController(LibAudioReaderController.TYPE_CONTROLLER_GET_SERIAL_NUMBER);
        }
        return arControl;
    }

    @Override
    public void registerHeadsetReceiver() {
        if (arControl != null) arControl.registerHeadsetReceiver();
    }

    @Override
    public void readEMSRCard() {
        if (arControl != null) arControl.readEMSRCard();
    }

    /**
     * The PR01 controller is reused across calls; only the name-filter flag is reapplied each
     * time. Connect results come back through onResultConnectDevice.
     */
    private LibPinpadReaderController setupPr01() {
        if (prControl == null) {
            prControl = new LibPinpadReaderController(context, dataPrePay, viewer.getItfUpdateViewPr01(), this);
            prControl.setNumberMaxRetryConnectPR(1);
            prControl.setTypeController(LibPinpadReaderController.TYPE_CONTROLLER_GET_SERIAL_NUMBER);
            prControl.setCallBackConnectDevice(this);
        }
        prControl.setCfrFilterNameReader(true);
        return prControl;
    }

    /**
     * Reused like PR01. Its connect success and failure arrive through onSuccessConnectDevice and
     * onFailConnectDevice. Auto-scan follows the SDK custom setting.
     */
    private LibDspreadReader setupPr02() {
        Utils.LOGD(TAG, "setupPr02: -----");
        if (dspreadControl == null) {
            dspreadControl = new LibDspreadReader(context, dataPrePay, viewer.getItfUpdateViewPr02(), this);
            dspreadControl.setTypeController(LibDspreadReader.TYPE_CONTROLLER_GET_SERIAL_NUMBER);
            dspreadControl.setCallBackConnectDevice(this);
        }
        dspreadControl.setCfrFilterNameReader(true);

        dspreadControl.setCfrShowImgInfo(true);
        dspreadControl.setCfrAutoScanReader(UiCustomUtil.getInstance().getSdkCustom().isAutoConnectPr02()); //set de tu connect PR02
        return dspreadControl;
    }

    /**
     * Unlike the other readers, a new SP01 controller is created on each call.
     */
    private LibP20L setupSP01() {
        libP20L = new LibP20L(context, dataPrePay, viewer.getItfUpdateViewPr02(), this);
        return libP20L;
    }

    /**
     * First reader step for each type: get the serial or connect the reader. A successful
     * connection leads to login. For SP01 on a P20L device, the serial is read directly and
     * treated as a connected reader with an empty address; on any other device nothing happens.
     */
    @Override
    public void processTransaction() {
        if (dataPrePay.getReaderType() == ConstantsPay.ReaderType.AUDIO) {
            arControl.readEMSRCard();
        } else if (dataPrePay.getReaderType() == ConstantsPay.ReaderType.PR01) {
            model.setCurrStageUi(LibReaderController.UI_STAGE_CANCEL_SCAN_DEVICE);
            prControl.initPinpadReader();
        } else if (dataPrePay.getReaderType() == ConstantsPay.ReaderType.SP01) {
            if (LibP20L.isP20L()) {
                String serial = libP20L.getSerialNumber();
                onSuccessConnectDevice(new BluetoothReaderPair(serial, ""));
            }
        } else {
            dspreadControl.initPinpadStartTransaction();
        }
    }

    /**
     * Takes the transaction description for the signature screen from the udid. The first 12
     * characters are dropped and underscores become spaces. The English text is the part before
     * the first "/", and the Vietnamese text runs from after that "/" to the first "-". Example: a
     * remainder "Fee_A/Phi_B-x" gives "Fee A" and "Phi B". If the udid is shorter than 12
     * characters, or no "-" comes after the "/", the exception branch sets an empty description.
     * If "/" is missing or first, nothing is set.
     */
    private void initUiReSignature(LibReaderController libReaderTran, String udidReSignature) {
        try {
            String moreInfo = udidReSignature.substring(12).replace("_", " ");
            Utils.LOGD(TAG, "initMoreInfoTrans: 11--udidReSignature=" + moreInfo);

            int index = moreInfo.indexOf("/");
            if (index > 0) {
                String descEn = moreInfo.substring(0, index);
                String descVi = moreInfo.substring(index + 1, moreInfo.indexOf("-"));
                Utils.LOGD(TAG, "initMoreInfoTrans: 22--descEn=" + descEn
                        + " descVi=" + descVi + " currLanguage=" + Locale.getDefault().getLanguage());
                // Chooses the Vietnamese text only when the device language is "vi", in any case;
                // every other language gets the English text.
                libReaderTran.setMoreInfoOfTrans(Locale.getDefault().getLanguage().equalsIgnoreCase("VI") ? descVi : descEn);

            }
        } catch (Exception e) {
            e.printStackTrace();
            libReaderTran.setMoreInfoOfTrans("");
        }
    }

    /**
     * create new LibReaderController instance to do reSignature
     *
     * @param dPay: get from old sale or void sale
     */
    private void initLibReaderForSignature(final DataPay dPay) {
        // A plain LibReaderController is enough here, because no card is read; it only drives the
        // signature step for an existing payment.
        LibReaderController readerC = new LibReaderController(context);
        readerC.setCallback(this);
        initUiReSignature(readerC, dPay.getUdid());

        setupGeneralReader(readerC);
        // Marks the payment as a re-signature before startSignature uses it.
        dPay.setResign(true);
        readerC.startSignature(dPay);
    }

    /**
     * confirm the waiting transaction automatically, without a signature
     */
    private void runSkipSignature(DataReversalLogin dReversalLoginError) {
        appendLogAction("runSkipSignature");
        DataPay dataPayResign = new DataPay(dReversalLoginError);
        new LibSignature(context, dataPayResign, new LibSignature.ItfResultSignature() {
            @Override
            public void appendLogSignature(String log) {
                appendLogAction(log);
            }

            @Override
            public void onFailureSignature(int type, DataError msgAlert, int sttVoid, boolean needReversal) {
                appendLogAction("-----Fail auto reSignature------" + (msgAlert != null ? msgAlert.getMsg() : ""));
                //show error dialog
                onFailPay(dataPayResign, msgAlert, type, sttVoid, needReversal);
            }

            @Override
            public void onSuccessSignature() {
                appendLogAction("-----Success auto reSignature------");
                dataPay = dataPayResign;
                finishPay();
            }
        }).confirmPayment(null, 1);
    }

    /**
     * Requires start() to have run, since readerController is assigned only in setupReader.
     */
    @Override
    public int getCurrStageProcess() {
        return readerController.getCurrStageProcess();
    }

    /**
     * The choice follows which controller exists, and dspread is checked before PR01. A cancelled
     * Bluetooth prompt or device picker puts the UI back in the cancel-scan stage.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RQ_CODE_ENABLE_GPS) {     //enable gps
            return;
        }
        if (dspreadControl != null) {
            //dspread
            switch (requestCode) {
                case LibReaderController.REQUEST_ENABLE_BT:
                    if (resultCode == Activity.RESULT_OK) {
                        dspreadControl.checkAutoConnectReader();
                    } else {
                        model.setCurrStageUi(LibReaderController.UI_STAGE_CANCEL_SCAN_DEVICE);
                    }
                    break;
                case LibReaderController.REQUEST_DEVICE_DSPREAD:
                    if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                        // For dspread, handleSelectDevice itself connects by address, and the
                        // result arrives through onSuccessConnectDevice or onFailConnectDevice.
                        handleSelectDevice(data);
                    } else {
                        model.setCurrStageUi(LibReaderController.UI_STAGE_CANCEL_SCAN_DEVICE);
                    }
                    break;
            }
        } else if (prControl != null) {
            //pr01
            switch (requestCode) {
                case LibReaderController.REQUEST_DEVICE:
                    if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                        handleSelectDevice(data);
                        // PR01 does not connect in handleSelectDevice, so the pinpad init is run
                        // again with the chosen device.
                        processTransaction();
                    } else {
                        model.setCurrStageUi(LibReaderController.UI_STAGE_CANCEL_SCAN_DEVICE);
                    }
                    break;
                case LibReaderController.REQUEST_ENABLE_BT:
                    if (resultCode == Activity.RESULT_OK) {
                        prControl.checkAutoConnectReader();
                    } else {
                        model.setCurrStageUi(LibReaderController.UI_STAGE_CANCEL_SCAN_DEVICE);
                    }
                    break;
            }
        }
    }

    /**
     * Stores the picked address and serial in the model, where startPay later reads them to
     * persist the reader.
     */
    private void handleSelectDevice(Intent data) {
        if (data.getExtras() != null) {
            //add for dspread
            String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
            String serialnumber = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_SERIALNUMBER);
            if (dspreadControl != null) {
                dspreadControl.connectToDeviceByBluetoothAddress(new BluetoothReaderPair(serialnumber, address));
            }
            Utils.LOGD(TAG, "handleSelectDevice: serialnumber=" + serialnumber);
            //add for dspread
            model.setBluetoothAddress(address);
            model.setSerialnumber(serialnumber);
        }
    }

    /**
     * Flushes the session log before tearing down each controller that was created.
     */
    @Override
    public void killConnectReader() {
        saveLogToFile();
        if (prControl != null) prControl.destroyPR();
        if (arControl != null) arControl.destroyAR();
        if (dspreadControl != null) dspreadControl.destroyReader();
        if (libP20L != null) libP20L.closeSearchCard();
    }

    @Override
    public void showLoading(boolean isShow) {
        Utils.LOGD(TAG, "showLoading: " + isShow);
        viewer.showLoading(null, isShow);
    }

    /**
     * A finishing failure ends the session with a CANCEL callback and no DataPay; any other
     * failure only shows the error and keeps the screen open.
     */
    @Override
    public void onFailureLogin(DataError dError, int typeFail) {
        Utils.LOGD(TAG, "onFailureLogin() called with: msgAlert = [" + (dError.getErrorCode() + " - " + dError.getMsg()) + "], type = [" + typeFail + "]");
        appendLogAction("login fail:" + dError.getMsg());
        //case 1: login thong thuong, 2: login void, 3: login huy
        if (typeFail == LibLoginHandler.TYPE_FAIL_FINISH) {
            viewer.callbackToPartner("CANCEL", dError, dataPrePay, null);
        } else {
            viewer.showError(dError);
        }
    }

    /**
     * For the continue and unsign actions, the waiting transaction is handled only when its
     * paymentIdentify equals the udid that was asked for. For other actions, the user must confirm
     * in a dialog before the waiting transaction is handled.
     */
    @Override
    public void onHaveTranWaitSignature(final DataReversalLogin dReversalLogin) {
        Utils.LOGD(TAG, "onHaveTranWaitSignature() called with: dataReversalLogin = [" + dReversalLogin.amount + "]");
        appendLogAction("login wait signture: udid-w=" + dReversalLogin.paymentIdentify);
        if ("CONTINUE_TRANS".equals(dataPrePay.getActionType())
                || "UNSIGNATURE_TRANS".equals(dataPrePay.getActionType())) {
            if (!TextUtils.isEmpty(dataPrePay.getUdid()) && dataPrePay.getUdid().equals(dReversalLogin.paymentIdentify)) {
                processCheckSkipSignature(dReversalLogin);
            } else {
                viewer.showError(getString(R.string.error_udid_not_duplicate));
            }
        } else {
            viewer.showDialogAction(getString(R.string.msg_have_wait_signature), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    processCheckSkipSignature(dReversalLogin);
                }
            });
        }
    }

    /**
     * PayUtils decides from the amount whether the signature can be skipped. If it can, the
     * payment is confirmed automatically; otherwise the signature screen is opened for it.
     */
    private void processCheckSkipSignature(final DataReversalLogin dReversalLogin) {
        appendLogAction("processCheckSkipSignature");
        PayUtils payUtils = new PayUtils();
        boolean isSkip = payUtils.checkSkipSignature(context, dReversalLogin.amount);
        if (isSkip) {
            runSkipSignature(dReversalLogin);
        } else {
            initLibReaderForSignature(new DataPay(dReversalLogin));
        }
    }

    /**
     * Routes by action type once login succeeds. Any action not listed here is treated as a sale.
     */
    @Override
    public void onSuccessLogin() {
        Utils.LOGD(TAG, "onSuccessLogin: -----action=" + dataPrePay.getActionType());
        isSuccessLogin = true;
        appendLogAction("login success");
        if ("CONTINUE_TRANS".equals(dataPrePay.getActionType())
                || "UNSIGNATURE_TRANS".equals(dataPrePay.getActionType())) {
            // For the continue and unsign actions, a plain login success is answered with the
            // not-found error.
            showError(new DataError(ConstantsPay.ERROR_CODE_NOT_FOUND, getString(R.string.mp_error_not_unsign)));
        } else if ("VOID_TRANS".equals(dataPrePay.getActionType())) {
            // A void first needs the void permission, then a sales-detail lookup that decides
            // whether a void request is sent.
            if (PrefLibTV.getPermitVoid(context)) {
                getSalesDetail(dataPrePay.getTxId());
            } else {
                callbackError(new DataError(0, getString(R.string.error_not_permission_void)));
            }
        } else if ("GET_STATUS".equals(dataPrePay.getActionType())) {
            getTransStatus();
        } else if ("GET_LIST_WAIT_SIGN".equals(dataPrePay.getActionType())) {
            getListTransWaitSignature();
        } else {
            checkBeforePay();
        }
    }

    /**
     * readerPair.name holds the reader serial. The first connect triggers login; a reconnect after
     * login goes straight to the pre-payment checks.
     */
    @Override
    public void onSuccessConnectDevice(BluetoothReaderPair readerPair) {
        Utils.LOGD(TAG, "onSuccessConnectDevice: " + readerPair.name);
        appendLogAction("connect device success: SERIAL=" + readerPair.name);
        model.setBluetoothAddress(readerPair.addr);
        model.setSerialnumber(readerPair.name);
        if (isSuccessLogin) {
            checkBeforePay();
        } else {
            processLogin(readerPair.name);
        }
    }

    /**
     * The login flags depend on the action. VOID_TRANS uses login level 2. GET_LIST_WAIT_SIGN sets
     * neither flag. Every other action turns on waiting-signature handling, so
     * onHaveTranWaitSignature can be called.
     */
    @Override
    public void processLogin(String serialNumber) {
        viewer.getItfUpdateViewPr02().showViewDspreadByStage(LibReaderController.UI_STAGE_GET_MERCHANT_INFO);
        libLoginHandler = new LibLoginHandler(context, this, dataPrePay.getReaderType().getReaderType());
        libLoginHandler.fetchMerchantConfig(PrefLibTV.getUserId(context), serialNumber, dataPrePay.getMobilePass());

        //custom login voi cac type Transaction
        if ("VOID_TRANS".equals(dataPrePay.getActionType())) {
            libLoginHandler.setLevelLogin(2);
        } else if (!"GET_LIST_WAIT_SIGN".equals(dataPrePay.getActionType())) {
            libLoginHandler.setHanderTranWaitSignature(true);
        }
    }

    /**
     * Only the dspread callback comes here; after the toast, the reader picker is opened so
     * another device can be chosen.
     */
    @Override
    public void onFailConnectDevice(BluetoothReaderPair readerPair) {
        appendLogAction("connect device fail:" + readerPair.name);
        viewer.showToast(getString(R.string.msg_failed_to_connect_to_reader, readerPair.name));
        dspreadControl.startActivitySelectReader();
    }

    @Override
    public void onFinishWithTypeError(int result) {
    }

    @Override
    public void foundDevices(ArrayList<BluetoothDevice> listDevices) {
    }

    /**
     * When the stored flag from getDisableCheckGps is false, payment waits for location
     * permission, then an enabled GPS, then starts the location service. Each missing step only
     * asks the view and returns without paying, so checkBeforePay has to be called again once the
     * user has acted.
     */
    @Override
    public void checkBeforePay() {
        boolean canStartPay = false;
        boolean isEnableCheckGPS = PrefLibTV.getDisableCheckGps(context);
        if (!isEnableCheckGPS) {
            // 1. kiem tra neu chua có permission GPS thi requestPermission
            // 2. kiem tra neu chua enable gps thi dialog hoi mo
            //3. startLocation
            //4. bat dau thanh toan
            if (!UtilsSystem.checkHaveLocationPermission(context)) {
                viewer.requestLocationPermission();
            } else if (!UtilsSystem.checkIsEnableGps(context)) {
                viewer.showDialogEnableGps();
            } else {
                viewer.startLocationService();
                canStartPay = true;
            }
        } else {
            canStartPay = true;
        }
        if (canStartPay) {
            startPay();
        }
    }

    /**
     * Persists the reader serial. The Bluetooth address is cached only when the SDK custom
     * settings ask for it, and is cleared otherwise. Then the controller switches from serial mode
     * to swipe mode and starts reading the card.
     */
    private void startPay() {
        appendLogAction("startPay");
        PrefLibTV.setSerialNumber(context, model.getSerialnumber());

        if (UiCustomUtil.getInstance().getSdkCustom() != null && UiCustomUtil.getInstance().getSdkCustom().isCacheDeviceConnected()) {
            PrefLibTV.setBluetoothAddress(context, model.getBluetoothAddress());
        } else {
            PrefLibTV.setBluetoothAddress(context, "");
        }
        Utils.LOGD(TAG, "startPay: reader=" + PrefLibTV.getSerialNumber(context));
        if (dataPrePay.getReaderType() == ConstantsPay.ReaderType.AUDIO) {
            arControl.setTypeController(LibAudioReaderController.TYPE_CONTROLLER_SWIPE_CARD);
            arControl.readCard(false);
        } else if (dataPrePay.getReaderType() == ConstantsPay.ReaderType.PR01) {
            prControl.setTypeController(LibPinpadReaderController.TYPE_CONTROLLER_SWIPE_CARD);
            prControl.initPinpadReader(true);
        } else if (dataPrePay.getReaderType() == ConstantsPay.ReaderType.SP01) {
            libP20L.startPaymentWitAsyncTask();
        } else {
            dspreadControl.setTypeController(LibDspreadReader.TYPE_CONTROLLER_SWIPE_CARD);
            dspreadControl.setLibHandlerSignature(true);
            dspreadControl.checkCanStartPayment();
        }
    }

    /**
     * Before start() there is no controller, and the call does nothing.
     */
    @Override
    public void processSignatureWhenResumeScreen() {
        Utils.LOGD(TAG, "processSignatureWhenResumeScreen: currStage="
                + (readerController == null ? "can nog get" : readerController.getCurrStageProcess()));
        if (readerController != null) {
            readerController.processSignatureWhenResumeScreen();
        }
    }

    /**
     * Before start() there is no readerController and nothing to save.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (readerController != null)
            readerController.onSaveInstanceState(savedInstanceState);
    }


    /**
     * The countdown is stopped before the result is stored and the receipt step begins.
     */
    @Override
    public void onSuccessPay(DataPay dPay) {
        viewer.cancelTimerCountDown();
        dataPay = dPay;
        checkPostPay();
    }

    private void finishPay() {
        viewer.onSuccessPay(dataPrePay, dataPay);
    }

    /**
     * Every payment failure is reported to the server. The failure is kept in the model for the
     * dialog, which reads it from there.
     */
    @Override
    public void onFailPay(DataPay dPayFail, DataError msgAlert, int stt, int sttVoid, boolean needReversalForIpos) {
        new LibVoidFail(context).sendReportErrorToMpos(dPayFail, msgAlert); //hàm report lỗi giao dịch
        model.setDataFailPay(model.new DataFailPay(dPayFail, msgAlert, stt, sttVoid));
        viewer.showDialogFailPay(model.getDataFailPay());
    }


    private void saveLogToFile() {
        if (saveLogController != null) {
            saveLogController.saveLog();
        }
    }

    // keeps only the first six and last four digits of a card number for logging
    private static String maskPanForLog(String pan) {
        if (TextUtils.isEmpty(pan)) return pan;
        int len = pan.length();
        int head = len > 10 ? 6 : 0;
        int tail = len > 4 ? 4 : 0;
        StringBuilder sb = new StringBuilder(pan.substring(0, head));
        for (int i = head; i < len - tail; i++) {
            sb.append('*');
        }
        sb.append(pan.substring(len - tail));
        return sb.toString();
    }

    // hides session keys and tokens before a json text is logged
    private static String hideSecrets(String json) {
        return json.replaceAll("\"(sessionKey|tokenL2)\":\"[^\"]*\"", "\"$1\":\"***\"");
    }

    /**
     * Both branches end in finishPay; the email step only runs first when the partner supplied an
     * address.
     */
    private void checkPostPay() {
        if (!TextUtils.isEmpty(dataPrePay.getEmail())) {
            sendEmailByType(dataPrePay.getEmail(), dataPay.getTxId());
        } else {
            finishPay();
        }
    }

    /**
     * A missing connection, a server failure or a bad reply all still end in finishPay, so the
     * receipt email never holds back a successful payment. The request body is AES-encrypted with
     * the current session key.
     */
    private void sendEmailByType(String customerEmail, String txId) {
        if (!GetData.CheckInternet(context)) {
            viewer.showToast(getString(R.string.error_send_email_invoice_passenger));
            finishPay();
            return;
        }
        StringEntity entity = null;
        try {
            JSONObject requestObject = new JSONObject();
            requestObject.put("serviceName", "SEND_RECEIPT");
            requestObject.put("udid", "0");
            requestObject.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
            requestObject.put("versionNo", Build.VERSION.RELEASE);
            requestObject.put("platform", "ANDROID");
            requestObject.put("userID", PrefLibTV.getUserId(context));
            requestObject.put("sessionKey", PrefLibTV.getSessionKey(context));
            requestObject.put("transactionID", txId);
            requestObject.put("email", customerEmail);
            Utils.LOGD("Data: ", hideSecrets(requestObject.toString()));
            entity = new StringEntity(EncodeDecode.doAESEncrypt(requestObject.toString(), PrefLibTV.getSessionKey(context)));
        } catch (Exception e) {
            Utils.LOGE(TAG, "sendEmailByType: ", e);
        }
        MposRestClient.getInstance(context).post(context, ConstantsPay.getUrlServer(context), entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                showLoading(true);
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] res) {
                showLoading(false);
                try {
                    // The reply is decrypted with the old session key, and only then is the key
                    // from the reply stored for the next request.
                    JSONObject response = new JSONObject(EncodeDecode.doAESDecrypt(new String(res), PrefLibTV.getSessionKey(context)));
                    PrefLibTV.setSessionKey(context, response.getString("sessionKey"));
                    Utils.LOGD("Send receipt: ", hideSecrets(response.toString()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                finishPay();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                showLoading(false);
                Utils.LOGD(TAG, "onFailure: " + (e != null ? e.getMessage() : "no info"));
                finishPay();
            }
        });
    }

    /**
     * Fetches the transaction before a void. A sale that succeeded or is pending TC goes on to
     * voidPayment. One already reversed or voided is reported as a void success. Any other status
     * gives an empty error. A reply that cannot be decrypted or parsed is treated as a level-2
     * session timeout.
     */
    private void getSalesDetail(String idTransaction) {
        appendLogRequest("SALES_HISTORY_DETAIL");
        StringEntity entity = null;
        try {
            JSONObject requestObject = new JSONObject();
            requestObject.put("serviceName", "SALES_HISTORY_DETAIL");
            requestObject.put("udid", "0");
            requestObject.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
            requestObject.put("versionNo", Build.VERSION.RELEASE);
            requestObject.put("platform", "ANDROID");
            requestObject.put("userID", PrefLibTV.getUserId(context));
            requestObject.put("sessionKey", PrefLibTV.getSessionKey(context));
            requestObject.put("transactionID", idTransaction);
            requestObject.put("tokenL2", PrefLibTV.getTKL2(context));

            Utils.LOGD("Data: ", hideSecrets(requestObject.toString()));
            entity = new StringEntity(EncodeDecode.doAESEncrypt(requestObject.toString(), PrefLibTV.getSessionKey(context)));
        } catch (Exception e) {
            Utils.LOGE(TAG, "getSalesDetail: " + e.getMessage());
        }
        Utils.LOGD(TAG, "getSalesDetail: url=" + ConstantsPay.getUrlServer(context));
        MposRestClient.getInstance(context).post(context, ConstantsPay.getUrlServer(context), entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                showLoading(true);
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] res) {
                DataError dError = null;
                try {
                    showLoading(false);
                    String responseBody = new String(res);
                    JSONObject jsonObject = new JSONObject(EncodeDecode.doAESDecrypt(responseBody, PrefLibTV.getSessionKey(context)));
                    PrefLibTV.setSessionKey(context, jsonObject.getString("sessionKey"));
                    Utils.LOGD(TAG, "Sales detail: " + hideSecrets(jsonObject.toString()));
                    if (jsonObject.has("error")) {
                        JSONObject obError = jsonObject.getJSONObject("error");
                        String errorMsg = LibError.getErrorMsg(obError.getInt("code"), context);
                        appendLogResponse("SALES_HISTORY_DETAIL error server:" + errorMsg);
                        dError = new DataError(obError.getInt("code"), errorMsg);
                    } else {
                        // The fresh tokenL2 must be saved here, because voidPayment sends it in
                        // the next request.
                        PrefLibTV.setTKL2(context, jsonObject.getString("tokenL2"));
                        TransItem transItem = new GsonBuilder().create().fromJson(jsonObject.toString(), TransItem.class);
                        // voidPayment's success callback passes this DataPay on to the view, so it
                        // has to be set before the void request.
                        dataPay = new DataPay(transItem);
                        int transactionStatus = transItem.getTransactionDetail().getTransactionStatus();
                        appendLogResponse("SALES_HISTORY_DETAIL onsuccess transStatus=" + transactionStatus);
                        if (transactionStatus == ConstantsPay.TRANS_TYPE_SUCCESS || transactionStatus == ConstantsPay.TRANS_TYPE_PENDING_TC) {
                            voidPayment(idTransaction);
                        } else if (transactionStatus == ConstantsPay.TRANS_TYPE_REVERSAL || transactionStatus == ConstantsPay.TRANS_TYPE_VOID) {
                            viewer.onSuccessVoid(dataPrePay, dataPay);
                        } else {
                            dError = new DataError(0, "");
                        }
                    }
                } catch (Exception e) {
                    appendLogResponse("SALES_HISTORY_DETAIL exception(timeout)");
                    Utils.LOGE(TAG, "Exception", e);
                    dError = new DataError(0, getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2));
                }
                if (dError != null) callbackError(dError);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] res, Throwable e) {
                Utils.LOGE("Sales detail error: ", e.getMessage());
                appendLogResponse("SALES_HISTORY_DETAIL onFailure" + (res == null ? "" : new String(res)));
                showLoading(false);
                callbackError(new DataError(0, getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT)));
            }
        });
    }

    /**
     * Relies on dataPay and the tokenL2 stored by getSalesDetail. A server error code is mapped to
     * a message through LibError and sent to the partner.
     */
    private void voidPayment(String idTransaction) {
        appendLogRequest("CONFIRM_VOID");
        StringEntity entity = null;
        try {
            JSONObject requestObject = new JSONObject();
            requestObject.put("serviceName", "CONFIRM_VOID");
            requestObject.put("udid", "0");
            requestObject.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
            requestObject.put("versionNo", Build.VERSION.RELEASE);
            requestObject.put("platform", "ANDROID");
            requestObject.put("userID", PrefLibTV.getUserId(context));
            requestObject.put("sessionKey", PrefLibTV.getSessionKey(context));
            requestObject.put("transactionID", idTransaction);
            requestObject.put("tokenL2", PrefLibTV.getTKL2(context));
            Utils.LOGD("Data: ", hideSecrets(requestObject.toString()));
            entity = new StringEntity(EncodeDecode.doAESEncrypt(requestObject.toString(), PrefLibTV.getSessionKey(context)));
        } catch (Exception e) {
            Utils.LOGE(TAG, "voidPayment: " + e.getMessage());
        }
        MposRestClient.getInstance(context).post(context, ConstantsPay.getUrlServer(context), entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                showLoading(true);
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] res) {
                DataError dError = null;
                try {
                    showLoading(false);
                    JSONObject jsonObject = new JSONObject(EncodeDecode.doAESDecrypt(new String(res), PrefLibTV.getSessionKey(context)));
                    PrefLibTV.setSessionKey(context, jsonObject.getString("sessionKey"));
                    Utils.LOGD("Confirm void: ", hideSecrets(jsonObject.toString()));
                    if (jsonObject.has("error")) {
                        JSONObject obError = jsonObject.getJSONObject("error");
                        String errorMsg = LibError.getErrorMsg(obError.getInt("code"), context);
                        appendLogResponse("CONFIRM_VOID error server:" + errorMsg);
                        dError = new DataError(obError.getInt("code"), errorMsg);
                    } else {
                        appendLogResponse("CONFIRM_VOID onsuccess");
                        viewer.onSuccessVoid(dataPrePay, dataPay);
                    }
                } catch (Exception e) {
                    appendLogResponse("CONFIRM_VOID exception(timeout)");
                    Utils.LOGE(TAG, "Exception", e);
                    dError = new DataError(0, getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2));
                }
                if (dError != null) callbackError(dError);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] res, Throwable e) {
                Utils.LOGE("Confirm void error: ", e.getMessage());
                appendLogResponse("CONFIRM_VOID onFailure: " + (res == null ? "" : new String(res)));
                showLoading(false);
                callbackError(new DataError(0, getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT)));
            }
        });
    }

    /**
     * Any failure other than a request timeout is rewritten as error 2012 with its own message;
     * timeouts keep their original code and message.
     */
    private void getTransStatus() {
        mposTrans.getTransactionStatus(dataPrePay.getTxId(), dataPrePay.getUdid(), new MposTransactions.ItfHandlerActionTrans<TransItem>() {
            @Override
            public void onFailureActionTrans(DataError dError, MposTransactions.ActionTrans actionTrans) {
                if (!(dError.getErrorCode() == ConstantsPay.ERROR_CODE_TIMEOUT_REQ)) {
                    dError.setErrorCode(2012);
                    dError.setMsg(getString(R.string.ERROR_2012));
                }
                callbackError(dError);
            }

            @Override
            public void onSuccessActionTrans(TransItem inTransItem, MposTransactions.ActionTrans actionTrans) {
                viewer.onSuccessByAction(inTransItem, actionTrans);
            }
        });
    }

    private void getListTransWaitSignature() {
        mposTrans.getListTransactionWaitSignature(new MposTransactions.ItfHandlerActionTrans<TransItem>() {
            @Override
            public void onFailureActionTrans(DataError dError, MposTransactions.ActionTrans actionTrans) {
                callbackError(dError);
            }

            @Override
            public void onSuccessActionTrans(TransItem inTransItem, MposTransactions.ActionTrans actionTrans) {
                viewer.onSuccessByAction(inTransItem, actionTrans);
            }
        });
    }

    /**
     * Ends the session with TRANS_ERROR and the current dataPay, which may still be null.
     */
    private void callbackError(DataError dError) {
        viewer.callbackToPartner("TRANS_ERROR", dError, dataPrePay, dataPay);
    }

    private void showError(DataError inDataError) {
        viewer.showError(inDataError);
    }

    private void appendLogAction(String log) {
        saveLogController.appendLogAction(log);
    }

    private void appendLogRequest(String log) {
        saveLogController.appendLogRequestApi(log);
    }

    private void appendLogResponse(String log) {
        saveLogController.appendLogResponse(log);
    }

    @Override
    public void showToastNotify(String msgToast) {
        viewer.showToast(msgToast);
    }

    @Override
    public void appendLog(LibReaderController.ItfAppendLog.TypeLog typeLog, String input) {
        saveLogController.appendLog(typeLog, input);
    }

    /**
     * PR01 connect result. Unlike a dspread failure, a failure here only shows a toast and does
     * not reopen the reader picker.
     */
    @Override
    public void onResultConnectDevice(boolean isSuccess, BluetoothReaderPair readerPair, String msg) {
        if (isSuccess) {
            onSuccessConnectDevice(readerPair);
        } else {
            viewer.showToast(getString(R.string.msg_failed_to_connect_to_reader, readerPair.name));
        }
    }
}
