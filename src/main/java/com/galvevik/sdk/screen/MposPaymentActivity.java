/*
 * Runs the card-payment screen that an integrating app launches with a request in the intent, and
 * returns one result string to that app. onCreate reads the request, validates it, builds the
 * views and creates the presenter, in that order, and starts the presenter only if validation
 * passed. Reader controllers then report stages through three listener objects, which switch
 * views, broadcast each stage to the partner and drive a percent timer and a PIN countdown. Every
 * outcome ends in callbackWithData, which logs the string, sets RESULT_OK with it and finishes;
 * until then the default result stays RESULT_NOT_HANDLER.
 */
package com.galvevik.sdk.screen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galvevik.sdk.R;
import com.galvevik.sdk.core.control.LibAudioReaderController;
import com.galvevik.sdk.core.control.LibDspreadReader;
import com.galvevik.sdk.core.control.LibPinpadReaderController;
import com.galvevik.sdk.core.control.LibReaderController;
import com.galvevik.sdk.core.control.MposIntegrationHelper;
import com.galvevik.sdk.core.control.MposTransactions;
import com.galvevik.sdk.core.control.SaveLogController;
import com.galvevik.sdk.core.control.ServiceLocationMpos;
import com.galvevik.sdk.core.model.DataError;
import com.galvevik.sdk.core.model.DataPay;
import com.galvevik.sdk.core.model.DataPrePay;
import com.galvevik.sdk.core.model.MposCustom;
import com.galvevik.sdk.core.model.PrefLibTV;
import com.galvevik.sdk.core.model.TransItem;
import com.galvevik.sdk.util.Constants;
import com.galvevik.sdk.util.ConstantsPay;
import com.galvevik.sdk.util.LanguageUtil;
import com.galvevik.sdk.util.MyDialogShow;
import com.galvevik.sdk.util.ScreenUtils;
import com.galvevik.sdk.util.Utils;
import com.galvevik.sdk.util.UtilsSystem;
import com.galvevik.sdk.view.MposDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is is screen showing guide swipe and insert card on merchant payment<br>
 * Activity using {@link MposPaymentPresenter}
 */
public class MposPaymentActivity extends Activity implements MposPaymentContract.View {

    /**
     * Value callback result to merchant<br>
     * Set as the default result until a callback is returned
     *
     * @see #RESULT_FAILURE_PAY
     */
    public static final int RESULT_NOT_HANDLER = 2;

    /**
     * Value callback result to merchant
     *
     * @see #RESULT_NOT_HANDLER
     */
    public static final int RESULT_FAILURE_PAY = 3;


    String TAG = getClass().getSimpleName();

    @BindView(R.id.tvTitleBar)
    TextView tvTitleBar;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.tvAmountPay)
    TextView tvAmountPay;
    @BindView(R.id.insert_card_tv_amount_pay_atm)
    TextView tvAmountATM;
    @BindView(R.id.tvAmountInter)
    TextView tvAmountInter;
    @BindView(R.id.img_bluetooth)
    AppCompatImageView imgBluetooth;
    @BindView(R.id.tvBluetooth)
    AppCompatTextView tvBluetooth;
    @BindView(R.id.img_status_connect)
    AppCompatImageView imgStatusConnect;
    @BindView(R.id.tv_device_name_connect)
    AppCompatTextView tvDeviceNameConnect;
    @BindView(R.id.tv_message_status_connect)
    AppCompatTextView tvMessageStatusConnect;
    @BindView(R.id.tvTimeRemaining)
    TextView tvTimeRemaining;
    @BindView(R.id.tvPercent)
    TextView tvPercent;
    @BindView(R.id.progressBar_bluetooth)
    ProgressBar progressBarBluetooth;
    @BindView(R.id.layout_guide)
    View layoutGuide;
    @BindView(R.id.tv_stage)
    TextSwitcher tsStage;
    @BindView(R.id.vRoot)
    View vRoot;
    @BindView(R.id.vDetailPayment)
    View vDetailPayment;
    @BindView(R.id.vProgress)
    View vProgress;
    @BindView(R.id.vBgAmount)
    View vBgAmount;
    @BindView(R.id.v_animation)
    LinearLayout vAnimation;
    /**
     * Shown only when the ENTER_PIN stage starts the 30-second countdown.
     */
    @BindViews({R.id.tvTimeRemaining, R.id.tvTitleTimeRemaining, R.id.img_info, R.id.tvTimeDesc, R.id.tvInputPin})
    List<View> layoutTimeRemaining;
    /**
     * Visible while the reader is connecting or waiting for a retry, and hidden once the reader
     * reports connected.
     */
    @BindViews({R.id.img_bluetooth, R.id.tvBluetooth, R.id.insert_card_tv_open_device, R.id.progressBar_bluetooth})
    List<View> layoutBluetooth;
    @BindViews({R.id.tvAmountPay, R.id.tvCurrency, R.id.tvFeeLabel})
    List<View> layoutSingleAmount;
    /**
     * Replaces layoutSingleAmount only when the request carries both a domestic and an
     * international amount above zero.
     */
    @BindViews({R.id.v_bottom_center_hori, R.id.insert_card_tv_amount_pay_title_atm, R.id.insert_card_tv_amount_pay_atm, R.id.insert_card_tv_amount_pay_title_inter, R.id.tvAmountInter})
    List<View> layoutDoubleAmount;

    /**
     * Hidden together with the amount views when PIN entry begins.
     */
    @BindViews({R.id.tvWeAccept, R.id.img_info_card, R.id.ivIconCard})
    List<View> layoutWeAccept;


    /**
     * Created on first use by showLoading and reused afterwards; onDestroy dismisses it.
     */
    private ProgressDialog pgdl;


    private MposPaymentContract.Presenter presenter;

    private AnimationHelper animationHelper;
    /**
     * Pair for the repeating percent update; cancelTimerCountDown cancels and nulls both.
     */
    private TimerTask timerTaskPercent;
    private Timer timerPercent;

    /**
     * Reset to 0 by showPercentProcessing, then raised 5 at a time by getPercentByStageProcess up
     * to the cap for the current stage.
     */
    private int currPercent;


    /**
     * Copied from dataPrePay in initData; the default payment action rejects values of 0 or less.
     */
    private long amount;
    /**
     * Filled only under the MPOS integration type; if it carries a udid, initData turns the
     * request into a CONTINUE_TRANS.
     */
    private DataPay dataPayWaitSignature;
    private DataPrePay dataPrePay;
    private MposCustom sdkCustom;

    /**
     * Refreshed from the presenter on each getPercentByStageProcess call; checkCanExit compares it
     * with STAGE_PROCESS_START.
     */
    private int currStageProcess = 0;

    /**
     * Set when the user accepts the enable-GPS dialog, so the next onResume reruns checkBeforePay
     * instead of the signature step.
     */
    private boolean isShowEnableGps = false;

    private MposIntegrationHelper mposIntegrationHelper;
    /**
     * Exists only when the request names a handler state; each reader stage is broadcast with it.
     */
    private Intent intentState;
    /**
     * Kept so onDestroy can stop the same location service it started.
     */
    private Intent intentServiceLocation;

    /**
     * Wraps the base context with the language stored in PrefLibTV before calling super, so every
     * resource this screen loads resolves in that language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Update lai lang vao context
        newBase = new LanguageUtil().changeLanguage(newBase, PrefLibTV.getInstance(newBase).getCustomLanguage());
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mpos_payment);
        Utils.LOGD(TAG, "onCreate: " + "=====>");
        // Binding has to come first, because validateData writes into tvAmountPay.
        ButterKnife.bind(this);
        SaveLogController.getInstance(this).pushLog();
        // Fills dataPrePay, amount and sdkCustom, which validateData and initUi then read.
        initData();
        // A failed check shows an error dialog and returns false, but the views are still built so
        // that dialog has a screen behind it.
        boolean validated = validateData();
        initUi();
        MposPaymentPresenter iPresenter = new MposPaymentPresenter(this, this);
        iPresenter.setDataPrePay(dataPrePay);
        iPresenter.setDataPayWaitSignature(dataPayWaitSignature);
        setPresenter(iPresenter);
        // Stays the result if the screen closes without any callback; callbackWithData replaces it
        // with RESULT_OK and data.
        setResult(RESULT_NOT_HANDLER);
        // Stores the reader type before start, so it is in place when the presenter begins talking
        // to the reader.
        if (dataPrePay != null)
            PrefLibTV.setFlagDevices(this, dataPrePay.getReaderType().getReaderType());
        if (validated) {
            presenter.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.LOGD(TAG, "onPause: --->");
    }

    /**
     * Kiểm tra dataPrepay+datapay truyền vào
     */
    private boolean validateData() {
        if (dataPrePay != null) {
            if (TextUtils.isEmpty(PrefLibTV.getUserId(this))) {
                showError(getString(R.string.mp_error_not_found_user_pay));
                return false;
            }

            if ("CONTINUE_TRANS".equals(dataPrePay.getActionType())) {
                if (TextUtils.isEmpty(dataPrePay.getUdid())) {
                    showError(getString(R.string.error_udid_empty));
                    return false;
                }

            } else if ("UNSIGNATURE_TRANS".equals(dataPrePay.getActionType())) {
                return true;
            } else if ("GET_STATUS".equals(dataPrePay.getActionType())) {
                return true;
            } else if ("GET_LIST_WAIT_SIGN".equals(dataPrePay.getActionType()))
                return true;
            else if ("VOID_TRANS".equals(dataPrePay.getActionType())) {
                if (TextUtils.isEmpty(dataPrePay.getTxId())) {
                    showError(getString(R.string.error_txid_empty));
                    return false;
                }
            } else {
                if (amount <= 0) {
                    showError(getString(R.string.error_wrong_amount));
                    return false;
                }
                // Only plain payments get the single amount shown here; initUi may later hide it
                // in favour of the double layout.
                tvAmountPay.setText(getAmountFormatted(amount));
            }

        } else {
            showError(getString(R.string.mp_error_not_found_dataPrePay));
            return false;
        }
        return true;
    }

    /**
     * Update lai ui theo type (single/double) và thiết lập các giá trị can thiết<br>
     * Khởi tạo animation dialog
     */
    private void initUi() {
        Utils.LOGD(TAG, "initUi: ");
        // Toolbar
        if (sdkCustom != null && sdkCustom.isShowToolbar()) {
            tvTitleBar.setText(getString(R.string.mp_swipe_card));
            toolbar.setNavigationIcon(R.drawable.ic_back);
            toolbar.setNavigationOnClickListener(v -> {
                Utils.LOGD("ViewToolBar", "onclick navigation---------");
                this.onBackPressed();
            });
            if (!TextUtils.isEmpty(sdkCustom.getColorStatusBar())) {
                try {
                    // Color.parseColor throws on a string it does not recognise; that is caught,
                    // so the toolbar keeps its layout colour.
                    toolbar.setBackgroundColor(Color.parseColor(sdkCustom.getColorStatusBar()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            toolbar.setVisibility(View.GONE);
        }


        // view amount single/ double
        if (dataPrePay != null && dataPrePay.getAmountDomestic() > 0 && dataPrePay.getAmountInternational() > 0) {
            //type double
            showHideViews(layoutSingleAmount, false);
            showHideViews(layoutDoubleAmount, true);
            tvAmountATM.setText(getAmountFormatted(dataPrePay.getAmountDomestic()));
            tvAmountInter.setText(getAmountFormatted(dataPrePay.getAmountInternational()));
        }

        initTextSwitcher();
        if (dataPrePay != null)
            animationHelper = new AnimationHelper(this, dataPrePay.getReaderType(), vAnimation);

        if (sdkCustom != null) {
            //set theme
            changeStyleByCustom();
        }


    }

    /**
     * Format amount with the custom separator (default ","), ex: 2,000,000 VND
     *
     * @param amount amount to format
     * @return formatted amount with currency
     */
    String getAmountFormatted(long amount) {
        String charSplitAmount = sdkCustom == null ? "," : sdkCustom.getCurrencyFormat();
        Utils.LOGD(TAG, "getAmountFormatted: --charSplitAmount=" + charSplitAmount);
        return String.format("%s%s", Utils.zenMoney(amount, charSplitAmount), " VND");
    }

    /**
     * Init textSwitcher khi bắt đầu view
     */
    private void initTextSwitcher() {

        changeFactoryTextSwitcher();
        tsStage.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_in));
        tsStage.setOutAnimation(this, R.anim.push_up_out);
        // Set the initial text without an animation
        String msgStage = getString(R.string.msg_guide_connect_reader);
        setTextByStage(msgStage);
    }

    private void changeFactoryTextSwitcher() {
        // A TextSwitcher accepts at most two children, and setFactory adds two new ones, so
        // existing children are removed first to allow the factory to be set again.
        tsStage.removeAllViews();
        tsStage.setFactory(() -> {
            TextView tv = new TextView(MposPaymentActivity.this);

            tv.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            tv.setLayoutParams(params);
            tv.setMinLines(2);
            // The size is read in pixels and applied with COMPLEX_UNIT_PX, so it is not scaled a
            // second time.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_large));
            tv.setTextColor(Color.WHITE);
            return tv;
        });
    }

    /**
     * Change style and background by customize<br>
     * + Navigation color<br>
     * + Change background
     */
    private void changeStyleByCustom() {
        if (sdkCustom != null) {
            mposIntegrationHelper.changeBackgroundColor(vRoot, sdkCustom);
            mposIntegrationHelper.changeStatusBarColor(getWindow(), sdkCustom);
        }
    }

    @Override
    public void requestLocationPermission() {
        Utils.LOGW(TAG, "requestLocationPermission: ");
        UtilsSystem.requestLocationPermission(this, MposPaymentPresenter.RQ_CODE_PERMISSION_LOCATION);
    }

    @Override
    public void startLocationService() {
        Utils.LOGW(TAG, "startLocationService: ");
        intentServiceLocation = new Intent(this, ServiceLocationMpos.class);
        startService(intentServiceLocation);
    }

    @Override
    public void showDialogEnableGps() {
        UtilsSystem.buildAlertMessageNoGps(this,
                getString(R.string.ALERT_LOCATION_SERVICE_ANDROID_MSG),
                MposPaymentPresenter.RQ_CODE_ENABLE_GPS,
                (dialog, which) -> isShowEnableGps = true,
                (dialog, which) -> callbackCancel());
    }


    @OnClick(R.id.ivBack)
    protected void onClickBtnCancel() {
        exitPayment();
    }

    /**
     * True from onSaveInstanceState until the next onResume; showDialogFailPay holds its dialog
     * back while it is set.
     */
    boolean isSaveInstanceState = false;

    @Override
    protected void onResume() {
        super.onResume();
        Utils.LOGD(TAG, "onResume: --->isShowEnableGps=" + isShowEnableGps);
        isSaveInstanceState = false;
        if (isShowEnableGps) {
            isShowEnableGps = false;
            presenter.checkBeforePay();
        } else {
            presenter.processSignatureWhenResumeScreen();
            if (waitShowDialogFail && dataFailPayCache != null) {
                waitShowDialogFail = false;
                showDialogFailPay(dataFailPayCache);
            }
        }

    }

    @OnClick(R.id.img_bluetooth)
    protected void onClickReconnectReader() {
        Utils.LOGD(TAG, "onClickReconnectReader: CurrStageUi=" + presenter.getModel().getCurrStageUi());
        if (presenter.getModel().getCurrStageUi() == LibReaderController.UI_STAGE_CANCEL_SCAN_DEVICE)
            presenter.processTransaction();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        Utils.LOGD(TAG, "onRestart: " + "=====>");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Utils.LOGD(TAG, "onRestoreInstanceState: " + "=====??");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Set before the presenter saves its state, so a failure reported from now on is cached
        // rather than shown as a dialog.
        isSaveInstanceState = true;
        presenter.onSaveInstanceState(outState);
    }

    @Override
    public LibDspreadReader.ItfUpdateViewDspread getItfUpdateViewPr02() {
        return itfUpdateViewDspread;
    }

    @Override
    public LibPinpadReaderController.ItfUpdateViewPR getItfUpdateViewPr01() {
        return itfUpdateViewPR;
    }

    @Override
    public LibAudioReaderController.ItfUpdateViewAR getItfUpdateViewAr() {
        return itfUpdateViewAR;
    }

    /**
     * Compile-time constants, so updateUIConnectDevice can use them as switch labels.
     */
    private final String STATUS_CONNECTED = "CONNECTED";
    private final String STATUS_CONNECTING = "CONNECTING";
    private final String STATUS_RETRY_CONNECT = "RETRYCONNECT";

    /**
     * Thiết lập giao diện cho từng state(stage)
     *
     * @see com.galvevik.sdk.core.control.LibDspreadReader.ItfUpdateViewDspread
     */
    LibDspreadReader.ItfUpdateViewDspread itfUpdateViewDspread = new LibDspreadReader.ItfUpdateViewDspread() {
        @Override
        public void showViewDspreadByStage(int state) {
            updateViewByStatePR(state);
        }

        @Override
        public void showDialogErrorWithMessage(DataError e) {
            Utils.LOGD(TAG, "showDialogErrorWithMessage: type=" + e.getErrorCode() + " msg=" + e.getMsg());
            // error_format receives the message first and the error code second.
            String msg = getString(R.string.error_format, e.getMsg(), e.getErrorCode());
            showError(msg);
        }

        @Override
        public void showDialogFallbackDspread(String typeSupport) {

        }

        @Override
        public void onSuccessConnectDeviceDspread(String readerName, String sn) {

        }
    };

    /**
     * @see com.galvevik.sdk.core.control.LibPinpadReaderController.ItfUpdateViewPR
     * @see #updateViewByStatePR(int)
     */
    LibPinpadReaderController.ItfUpdateViewPR itfUpdateViewPR = new LibPinpadReaderController.ItfUpdateViewPR() {
        @Override
        public void showViewByStage(int state) {
            updateViewByStatePR(state);
        }

        @Override
        public void onSuccessConnectDevice(String readerName, String sn) {
            PrefLibTV.setSerialNumber(MposPaymentActivity.this, readerName);
        }

        @Override
        public void showDialogFallback(String typeSupport) {
        }

        @Override
        public void showDialogReaderNotSupportNfc() {

        }
    };

    /**
     * @see com.galvevik.sdk.core.control.LibAudioReaderController.ItfUpdateViewAR
     */
    LibAudioReaderController.ItfUpdateViewAR itfUpdateViewAR = new LibAudioReaderController.ItfUpdateViewAR() {
        @Override
        public void showViewByStage(int state) {
            updateUIByStageAR(state);
        }

        @Override
        public void updateSerialNumberDevice(String serialNumber) {
            Utils.LOGD(TAG, "updateSerialNumberDevice: -->" + serialNumber);
            PrefLibTV.setSerialNumber(MposPaymentActivity.this, serialNumber);
            // The model must hold the serial before updateUIStatusConnectDevice runs, because that
            // method shows the model's serial as the device name.
            presenter.getModel().setSerialnumber(serialNumber);
            updateUIStatusConnectDevice(true);
            presenter.processLogin(serialNumber);

        }

        @Override
        public void showInfoBattery(String info) {

        }

        // Type 2 gets the dialog that offers to read the card again; every other type gets an
        // error dialog whose close sends a failure callback.
        @Override
        public void showDialogError(String msg, int errorCode, int type) {
            if (type == 2) {
                showDialogErrorActionWithCard();
            } else {
                showError(errorCode, msg);
            }
        }

        @Override
        public void handlerErrorReadCard(int type) {
            handlerErrorReadCardUI(type);
        }
    };

    /**
     * Xử lý data error trong quá trình xử lý giao diện<br>
     * Thường cập nhật các view của giao diện
     *
     * @param errReadCard - sdk errorCode
     */
    private void handlerErrorReadCardUI(int errReadCard) {
        Utils.LOGD(TAG, "handlerErrorReadCardUI: type=" + errReadCard);
        switch (errReadCard) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                showDialogErrorActionWithCard();
                break;

            case 7:
                showError(getString(R.string.card_not_support));
                break;
            case 0:
                presenter.registerHeadsetReceiver();
                break;
        }
    }

    /**
     * Does nothing when ScreenUtils says no dialog can be shown now. Otherwise one button asks the
     * presenter to read the card again and the other ends with a cancel result.
     */
    private void showDialogErrorActionWithCard() {
        if (!ScreenUtils.canShowDialog(MposPaymentActivity.this))
            return;
        MyDialogShow.showDialogError(this,
                getString(R.string.DEVICE_INSTRUCTION_INSERT_OR_SWIPE_CARD_CHARGE),
                null,
                null,
                v -> presenter.readEMSRCard(),
                v -> callbackCancel());
    }

    /**
     * Handles only the wait, processing and sending stages and ignores the rest. Unlike the pinpad
     * path, it sends no partner broadcast and does not switch to the UI thread.
     */
    private void updateUIByStageAR(int stage) {
        Utils.LOGD(TAG, "updateUIByStageAR: stage=" + stage);
        switch (stage) {
            case LibReaderController.UI_STAGE_WAIT_SWIPE_CARD:
                showUiWaitSwipeCard(R.string.mp_tv_guide_payment_card);
                break;
            case LibReaderController.UI_STAGE_PROCESSING:
                setTextByStage(getString(R.string.msg_processing_card));
                break;
            case LibReaderController.UI_STAGE_SENDING_DATA:
                showUiSendingData();
                break;
        }
    }

    /**
     * Marks the reader as connected, which also hides the Bluetooth guide, then shows the message.
     * The Handler is bound to the calling thread, and the guide animation starts on it 800 ms
     * later.
     */
    private void showUiWaitSwipeCard(int resMsg) {
        updateUIConnectDevice(STATUS_CONNECTED);
        updateUIStatusConnectDevice(true);
        setTextByStage(getString(resMsg));
        // start guide animation after a short delay
        new Handler().postDelayed(() -> animationHelper.runAnimGuideMpos(), 800);
    }

    /**
     * UI hiển thị khác nhau theo từng state của reader<br>
     * State cũng được gửi cho partner
     *
     * @param state - reader state
     * @see #sendStateToPartner(int)
     */
    private void updateViewByStatePR(int state) {
        sendStateToPartner(state);
        runOnUiThread(() -> {
            Utils.LOGD(TAG, "updateViewByStatePR: state=" + state);
            switch (state) {
                case LibReaderController.UI_STAGE_HIDE_PROGRESS:
                    updateUIStatusConnectDevice(false);
                    break;
                case LibReaderController.UI_STAGE_SHOW_PROGRESS:
                    updateUIConnectDevice(STATUS_CONNECTING);
                    updateUIStatusConnectDevice(false);
                    break;
                case LibReaderController.UI_STAGE_NO_CONNECT_DEVICE:
                    updateUIConnectDevice(STATUS_CONNECTING);
                    updateUIStatusConnectDevice(false);
                    setTextByStage(getString(R.string.DEVICE_NOT_CONNECT));
                    break;

                case LibReaderController.UI_STAGE_FALSE_CONNECT_DEVICE: {
                    updateUIConnectDevice(STATUS_RETRY_CONNECT);
                    updateUIStatusConnectDevice(false);
                    setTextByStage(getString(R.string.msg_guide_connect_reader));
                }
                break;

                case LibReaderController.UI_STAGE_CONNECTING_DEVICE: {
                    updateUIConnectDevice(STATUS_CONNECTING);
                    updateUIStatusConnectDevice(false);


                }
                break;

                case LibReaderController.UI_STAGE_NO_ENABLE_BLUETOOTH:
                    setTextByStage(getString(R.string.MSG_ENABLE_BLUETOOTH));
                    break;

                case LibReaderController.UI_STAGE_WAIT_SWIPE_CARD: {
                    showUiWaitSwipeCard(R.string.mp_tv_guide_payment_card);
                }
                break;
                case LibReaderController.UI_STAGE_PROCESSING:
                    setTextByStage(getString(R.string.msg_processing_card));
                    break;
                case LibReaderController.UI_STAGE_SELECT_APPLICATION:
                    setTextByStage(getString(R.string.select_application_and_guide));
                    break;

                case LibReaderController.UI_STAGE_ENTER_PIN: {
                    // Entering PIN clears the amount, the accepted cards and the guide animation,
                    // and then starts the 30-second countdown.
                    hideViewPreInputPin();
                    setTextByStage(getString(R.string.ENTER_PIN));
                    animationHelper.clearAnimation();
                    showViewTimeRemainingInputPin();
                }
                break;
                case LibReaderController.UI_STAGE_GET_MERCHANT_INFO:
                    setTextByStage(getString(R.string.mp_stage_load_merchant_info));
                    break;

                case LibReaderController.UI_STAGE_SENDING_DATA:
                    showUiSendingData();
                    break;
            }
        });

    }


    /**
     * Reuses one intent and overwrites its "stage" extra on every call; with no handler state in
     * the request, nothing is sent.
     */
    private void sendStateToPartner(int state) {
        if (intentState != null) {
            intentState.putExtra("stage", state);
            sendBroadcast(intentState);
        }
    }

    /**
     * The text always changes. The percent view replaces the payment details only when the
     * presenter's stage is magstripe PIN or EMV confirm; the PIN countdown is cancelled first so
     * both do not run.
     */
    private void showUiSendingData() {
        setTextByStage(getString(R.string.transaction_processing));
        Utils.LOGD(TAG, "updateViewByStagePR: UI_STAGE_SENDING_DATA---" + presenter.getCurrStageProcess());
        if (presenter.getCurrStageProcess() == LibReaderController.STAGE_PROCESS_MAGSTRIPE_PIN
                || (presenter.getCurrStageProcess() == LibReaderController.STAGE_PROCESS_EMV_CONFIRM)) {
            cancelTimerInputPin();
            showViewPercent();
            showPercentProcessing();
        }
    }

    private void showViewPercent() {
        vDetailPayment.setVisibility(View.GONE);
        vProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Ui status device connect success/ fail
     *
     * @param connected true-success, false-fail
     */
    private void updateUIStatusConnectDevice(boolean connected) {

        if (connected) {
            imgStatusConnect.setImageResource(R.drawable.ic_checked_green);
            tvMessageStatusConnect.setTextColor(getResources().getColor(R.color.black_light));
            tvMessageStatusConnect.setText(getString(R.string.connected_device));
        } else {
            imgStatusConnect.setImageResource(R.drawable.ic_checked_red);
            tvMessageStatusConnect.setTextColor(getResources().getColor(R.color.red));
            tvMessageStatusConnect.setText(getString(R.string.check_connect_device));
        }
        tvDeviceNameConnect.setText(presenter.getModel().getSerialnumber());
    }

    private void hideViewPreInputPin() {
        vAnimation.setVisibility(View.GONE);
        vBgAmount.setVisibility(View.GONE);

        showHideViews(layoutWeAccept, false);
        showHideViews(layoutSingleAmount, false);
        showHideViews(layoutDoubleAmount, false);

    }

    /**
     * The UI when connecting bluetooth: connected, connecting or retry connect
     */
    private void updateUIConnectDevice(String status) {
        switch (status) {
            case STATUS_CONNECTED:
                vAnimation.setVisibility(View.VISIBLE);
                goneViewGuideBluetooth();
                break;
            case STATUS_RETRY_CONNECT:
                layoutGuide.setVisibility(View.VISIBLE);
                vAnimation.setVisibility(View.GONE);
                showHideViews(layoutBluetooth, true);
                progressBarBluetooth.setVisibility(View.GONE);
                imgBluetooth.setImageResource(R.drawable.ic_bluetooth_cennect);
                tvBluetooth.setText(getString(R.string.retryconnect_device));
                tvBluetooth.setTextColor(getResources().getColor(R.color.mp_blue));
                break;
            case STATUS_CONNECTING:
                layoutGuide.setVisibility(View.VISIBLE);
                vAnimation.setVisibility(View.GONE);
                showHideViews(layoutBluetooth, true);
                imgBluetooth.setImageResource(R.drawable.ic_bluetooth_waiting_connect);
                tvBluetooth.setText(getString(R.string.retry_connect));
                progressBarBluetooth.setVisibility(View.VISIBLE);
                tvBluetooth.setTextColor(getResources().getColor(R.color.orange));
                break;
        }
    }

    private void goneViewGuideBluetooth() {
        showHideViews(layoutBluetooth, false);
        layoutGuide.setVisibility(View.GONE);
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden views also give up their layout space.
     */
    private void showHideViews(List<View> lstView, boolean isShow) {
        for (View v : lstView) {
            v.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }

    }


    /**
     * Skips the dismiss once the activity is destroyed and logs any exception from dismiss instead
     * of throwing it.
     */
    private void hideLoading() {
        try {
            if (pgdl != null && pgdl.isShowing()) {
                if (!isDestroyed())
                    pgdl.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the dialog once and reuses it; nothing is shown after the activity is destroyed, and
     * the user cannot dismiss it.
     */
    private void showLoading() {
        if (pgdl == null)
            pgdl = new ProgressDialog(this);
        if (isDestroyed())
            return;
        pgdl.setMessage(getString(R.string.txt_loading));
        pgdl.show();
        pgdl.setCancelable(false);
    }


    /**
     * Mỗi lần thay thế hoặc thêm view mới thì hiệu ứng sẽ được khởi chạy.
     *
     * @param msg string msg show to user
     * @see #tsStage
     * @see #initTextSwitcher()
     */
    private void setTextByStage(String msg) {
        Utils.LOGD(TAG, "setTextByStage: " + msg);
        tsStage.setText(msg);
    }

    /**
     * Resets the count to 0, cancels any earlier percent timer so only one runs, and schedules a
     * task every 2000 ms starting at once. The Handler is created inside runOnUiThread, so each
     * tick updates tvPercent on the UI thread. For example, under START_EMV the label reads 5%,
     * 10%, 15%, 20%, 25% at 0, 2, 4, 6 and 8 seconds, then stays at 25%. If setup throws, a
     * please-wait text is shown instead.
     */
    public void showPercentProcessing() {
        try {
            currPercent = 0;
            runOnUiThread(() -> {
                tvPercent.setVisibility(View.VISIBLE);
                tvPercent.setText("0%");
                cancelTimerCountDown();
                final Handler handler = new Handler();
                timerTaskPercent = new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(() -> {
                            Utils.LOGD(TAG, "showPercentProcessing: -------");
                            tvPercent.setText(getPercentByStageProcess());
                        });
                    }

                };
                timerPercent = new Timer();

                timerPercent.schedule(timerTaskPercent, 0, 2000);
            });
        } catch (Exception e) {
            try {
                runOnUiThread(() -> tvPercent.setText(getString(R.string.msg_please_wait)));
            } catch (Exception e2) {
                Utils.LOGE(TAG, "showPercentProcessing please wait: ", e2);
            }
        }
    }

    /**
     * Tăng 5% mỗi lần gọi, giới hạn theo stage hiện tại (25%, 40%, 60%, 80%).<br>
     * Stage 19/20 dừng timer đếm phần trăm.
     *
     * @return String percent, ex: "25%"
     */
    final String getPercentByStageProcess() {
        currStageProcess = presenter.getCurrStageProcess();
        boolean canUpdatePercent = false;
        if (currStageProcess == LibReaderController.STAGE_SIGNATURE
                || currStageProcess == LibReaderController.STAGE_PROCESS_END) {
            // Signature or end stops the timer, and the last percent is returned unchanged.
            cancelTimerCountDown();
        } else if (currStageProcess == LibReaderController.STAGE_PROCESS_START_MAGSTRIPE
                || currStageProcess == LibReaderController.STAGE_PROCESS_START_EMV) {
            if (currPercent < 25)
                canUpdatePercent = true;
        } else if (currStageProcess == LibReaderController.STAGE_PROCESS_MAGSTRIPE_SALE || currStageProcess == LibReaderController.STAGE_PROCESS_EMV_SALE) {
            if (currPercent < 40)
                canUpdatePercent = true;

        } else if (currStageProcess == LibReaderController.STAGE_PROCESS_EMV_RUN_SCRIPT) {
            if (currPercent < 60)
                canUpdatePercent = true;
        } else if (currStageProcess == LibReaderController.STAGE_PROCESS_MAGSTRIPE_PIN
                || currStageProcess == LibReaderController.STAGE_PROCESS_EMV_CONFIRM) {
            if (currPercent < 80)
                canUpdatePercent = true;
        }
        if (canUpdatePercent) {
            currPercent += 5;
        }
        return currPercent + "%";
    }

    /**
     * Built when the activity is constructed, so timer-thread posts through it run on the main
     * thread.
     */
    Handler handler = new Handler();
    Timer timerInputPin;
    TimerTask timerTaskInputPin;
    /**
     * Reset to 30 each time the countdown is started.
     */
    int timeoutInputPin = 30;

    /**
     * Cancels any running countdown first, so a repeated ENTER_PIN stage does not start a second
     * one, then ticks every second from zero delay.
     */
    private void showViewTimeRemainingInputPin() {
        showHideViews(layoutTimeRemaining, true);
        cancelTimerInputPin();
        timeoutInputPin = 30;
        // TimerTask
        timerTaskInputPin = new TimerTask() {
            @Override
            public void run() {
                if (timeoutInputPin < 0) {
                    cancelTimerInputPin();
                    return;
                }

                handler.post(() -> showTimeRemaining(timeoutInputPin--));
            }
        };

        // Timer
        timerInputPin = new Timer();

        // Schedule Timer to start after 0sec and repeat after every 1sec
        timerInputPin.schedule(timerTaskInputPin, 0, 1 * 1000);
    }

    /**
     * DateUtils.formatElapsedTime writes the seconds as minutes and seconds, so 30 shows as
     * "00:30".
     */
    private void showTimeRemaining(long time) {
        Utils.LOGD(TAG, "showTimeRemaining: time=" + time);
        String strTimeRemaining = DateUtils.formatElapsedTime(time);
        tvTimeRemaining.setText(strTimeRemaining);
    }

    /**
     * Cancels and nulls both timer and task, so repeated calls are harmless. It is called by the
     * task itself, by the sending stage and by onDestroy.
     */
    private void cancelTimerInputPin() {
        Utils.LOGD(TAG, "cancelTimerInputPin: -----------");
        if (timerInputPin != null) {
            timerInputPin.cancel();
            timerInputPin = null;
        }
        if (timerTaskInputPin != null) {
            timerTaskInputPin.cancel();
            timerTaskInputPin = null;
        }
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showError(String msg) {
        showError(new DataError(ConstantsPay.ERROR_CODE_SDK_DEFAULT, msg));
    }

    public void showError(int errorCode, String msg) {
        showError(new DataError(errorCode, msg));
    }

    /**
     * The not-found code ends the screen with the not-found-unsign result and shows no dialog. Any
     * other error shows a dialog, with a numbered title only when the code is non-zero, and
     * closing it sends the failure callback and finishes.
     */
    @Override
    public void showError(DataError e) {
        if (ConstantsPay.ERROR_CODE_NOT_FOUND == e.getErrorCode()) {
            callbackNotFoundUnsign();
        } else {
            MyDialogShow.showDialogError(e.getErrorCode() != 0 ? getString(R.string.dialog_error_title, String.valueOf(e.getErrorCode())) : null,
                    e.getMsg(),
                    this,
                    false,
                    v -> callbackFail(null, e));
        }
    }


    /**
     * Window show progress
     *
     * @param show true-show loading
     */
    @Override
    public void showLoading(String msg, boolean show) {
        // Only the flag matters: true shows the shared loading dialog with its fixed text, false
        // hides it.
        if (show)
            showLoading();
        else
            hideLoading();
    }

    @Override
    public void onDestroy() {

        // The progress dialog is dismissed before super so its window is not left attached to a
        // destroyed activity.
        if (pgdl != null)
            pgdl.dismiss();
        super.onDestroy();
        // A throw from any step is logged, and it skips the steps after it in this block. Stopping
        // the location service sits outside the block, so it runs either way.
        try {
            cancelTimerInputPin();
            cancelTimerCountDown();
            animationHelper.clearAnimation();
            if (presenter != null)
                presenter.killConnectReader();
        } catch (Exception e) {
            Utils.LOGE(TAG, "clear reader: ", e);
        }
        if (intentServiceLocation != null)
            stopService(intentServiceLocation);
    }

    @Override
    public void cancelTimerCountDown() {

        if (timerPercent != null) {
            timerPercent.cancel();
            timerPercent = null;
        }
        if (timerTaskPercent != null) {
            timerTaskPercent.cancel();
            timerTaskPercent = null;
        }
    }

    @Override
    public void setPresenter(MposPaymentContract.Presenter presenter) {
        this.presenter = presenter;
    }

    //<editor-fold desc="Callback result sdk">

    /**
     * @see com.galvevik.sdk.core.control.MposIntegrationHelper#buildDataSuccess(DataPrePay, DataPay)
     * @see #callbackWithData(String)
     */
    @Override
    public void onSuccessPay(DataPrePay dataPrePay, DataPay dataPay) {
        // The helper turns the request and payment into the result string, and callbackWithData
        // returns it and finishes.
        callbackWithData(mposIntegrationHelper.buildDataSuccess(dataPrePay, dataPay));

    }


    /**
     * @see com.galvevik.sdk.core.control.MposIntegrationHelper#buildDataVoided(DataPrePay, DataPay)
     * @see #callbackWithData(String)
     */
    @Override
    public void onSuccessVoid(DataPrePay dataPrePay, DataPay dataPay) {
        callbackWithData(mposIntegrationHelper.buildDataVoided(dataPrePay, dataPay));
    }

    @Override
    public <T> void onSuccessByAction(T t, MposTransactions.ActionTrans action) {
        switch (action) {
            case TRANS_STATUS:
            case LIST_TRANS_PENDING_SIG:
                callbackTransactionStatus((TransItem) t);
                break;
        }
    }


    @Override
    public void callbackToPartner(String partnerType, DataError dataError, DataPrePay dataPrePay, DataPay dataPay) {
        switch (partnerType) {
            case "TRANS_ERROR":
                callbackFail(dataPay, dataError);
                break;
            case "CANCEL":
                callbackCancel();
                break;
        }
    }

    /**
     * @see com.galvevik.sdk.core.control.MposIntegrationHelper#buildDataUnsign(DataPrePay, DataPay)
     * @see #callbackWithData(String)
     */

    private void callbackUnsign(DataPrePay dataPrePay, DataPay dataPay) {
        callbackWithData(mposIntegrationHelper.buildDataUnsign(dataPrePay, dataPay));
    }

    /**
     * @see com.galvevik.sdk.core.control.MposIntegrationHelper#buildDataFail(DataPrePay, DataPay, DataError)
     * @see #callbackWithData(String)
     */

    private void callbackFail(DataPay dataPay, DataError dataError) {
        // Builds from the dataPrePay field, so the request that opened the screen is always the
        // one reported.
        callbackWithData(mposIntegrationHelper.buildDataFail(dataPrePay, dataPay, dataError));
    }

    /**
     * @see com.galvevik.sdk.core.control.MposIntegrationHelper#buildDataCancel(DataPrePay, DataPay)
     * @see #callbackWithData(String)
     */
    private void callbackCancel() {
        // Cancels carry no payment data.
        callbackWithData(mposIntegrationHelper.buildDataCancel(dataPrePay, null));
    }


    /**
     * @see com.galvevik.sdk.core.control.MposIntegrationHelper#buildDataNotFoundUnsign(DataPrePay, DataPay)
     * @see #callbackWithData(String)
     */
    private void callbackNotFoundUnsign() {
        callbackWithData(mposIntegrationHelper.buildDataNotFoundUnsign(dataPrePay, null));
    }


    /**
     * @see com.galvevik.sdk.core.control.MposIntegrationHelper#buildDataTransItem(TransItem)
     * @see #callbackWithData(String)
     */
    private void callbackTransactionStatus(TransItem transItem) {
        callbackWithData(mposIntegrationHelper.buildDataTransItem(transItem));
    }

    /**
     * Logs the result string and pushes the log, then returns RESULT_OK with the string under
     * "mp.it.DATA_MP_CALLBACK", replacing the default RESULT_NOT_HANDLER. The screen then
     * finishes.
     */
    private void callbackWithData(String data) {
        SaveLogController.getInstance(this).appendLogActionCallback(data);
        SaveLogController.getInstance(this).pushLog();
        Intent returnIntent = new Intent();
        Bundle extras = new Bundle();
        extras.putString("mp.it.DATA_MP_CALLBACK", data);

        returnIntent.putExtras(extras);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }


    //</editor-fold>


    //<editor-fold desc="Dialog">

    /**
     * Hiển thị dialog yêu cầu user acction
     */
    @Override
    public void showDialogAction(String msg, View.OnClickListener onClickContinue) {
        // The continue button runs the listener passed in by the caller.
        MyDialogShow.showDialogWarning(this, msg, getString(R.string.LOGIN_BTN_CONTINUE), onClickContinue, false);
    }

    /**
     * Holds a failure that arrived while no dialog could be shown; onResume clears the flag and
     * shows it.
     */
    boolean waitShowDialogFail = false;
    MposPaymentModel.DataFailPay dataFailPayCache;

    @Override
    public void showDialogFailPay(MposPaymentModel.DataFailPay dataFailPayCache) {
        Utils.LOGD(TAG, ">>> ERROR USE CARD ON PR \n>>> errorCode: " + dataFailPayCache.dataError.getErrorCode()
                + " \n>>> errorMsg: " + dataFailPayCache.dataError.getMsg());
        if (dataFailPayCache.dataError.isCancelRetrySignature()) {
            callbackUnsign(dataPrePay, dataFailPayCache.dataPay);
            return;
        }

        Utils.LOGD(TAG, "showDialogFailPay: isSaveInstanceState=" + isSaveInstanceState + " canShowDialog=" + ScreenUtils.canShowDialog(this));
        if (!isSaveInstanceState && ScreenUtils.canShowDialog(this)) {
            Utils.LOGD(TAG, "showDialogFailPay: ------->>>");
            MposDialog mposDialog = MposDialog.newInstance(this, dataFailPayCache.dataError.getErrorCode(),
                    dataFailPayCache.dataError.getMsg(), MposPaymentActivity.class.getName());

            mposDialog.setOnClickListenerDialogClose(view -> {
                mposDialog.dismiss();
                if (dataFailPayCache.typeFail == LibReaderController.STAGE_CONFIRM_PAYMENT_FAILURE
                        || dataFailPayCache.typeFail == LibReaderController.STAGE_CONFIRM_PAYMENT_FAIL_SERVER) {
                    callbackUnsign(dataPrePay, dataFailPayCache.dataPay);
                } else {
                    callbackFail(dataFailPayCache.dataPay, dataFailPayCache.dataError);
                }
            });

            mposDialog.show();
        } else {
            Utils.LOGD(TAG, "showDialogFailPay: cache and wait resume to show-----------");
            waitShowDialogFail = true;
            this.dataFailPayCache = dataFailPayCache;
        }
    }

    //</editor-fold>

    //<editor-fold desc="On Activity Result">

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every activity result goes to the presenter, which acts on the request codes it issued.
        presenter.handleActivityResult(requestCode, resultCode, intent);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Utils.LOGD(TAG, "onRequestPermissionsResult called with: requestCode = [" + requestCode + "], grantResults.length = [" + grantResults.length + "], grantResults = [" + Arrays.toString(grantResults) + "]");
        if (requestCode == MposPaymentPresenter.RQ_CODE_PERMISSION_LOCATION) {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                MyDialogShow.showDialogWarning(this,
                        getString(R.string.need_allow_mpos_access_location),
                        getString(R.string.ALERT_BTN_RETRY),
                        v -> requestLocationPermission(),
                        v -> callbackCancel(), true);
            } else {
                presenter.checkBeforePay();
            }
        }
    }
    //</editor-fold>


    @Override
    public void onBackPressed() {
        // Replaces the default finish, so leaving always goes through the stage check and the
        // confirmation.
        exitPayment();
    }

    /**
     * Hiển thị dialog onclick exit payment
     */
    private void exitPayment() {
        // Checked before the dialog and again on confirm, because the payment can move past its
        // start while the dialog is open.
        if (!checkCanExit()) {
            showDialogCanNotExitWhilePay();
            return;
        }
        MyDialogShow.showDialogError(null,
                getString(R.string.ALERT_PAYMENT_CANCEL_TRANSACTION_MSG),
                this,
                false,
                getString(R.string.ALERT_BTN_OK),
                getString(R.string.ALERT_BTN_NO),
                v -> {
                    if (checkCanExit())
                        callbackCancel();
                    else
                        showDialogCanNotExitWhilePay();
                },
                v -> {
                });
    }

    /**
     * Calls getPercentByStageProcess to refresh currStageProcess, then allows exit only up to
     * STAGE_PROCESS_START, which relies on the order of the stage constants.
     */
    private boolean checkCanExit() {
        getPercentByStageProcess();
        return currStageProcess <= LibReaderController.STAGE_PROCESS_START;
    }

    private void showDialogCanNotExitWhilePay() {
        MyDialogShow.showDialogError(getString(R.string.warning_canot_exit_while_pay), this);
    }

    /**
     * Reads the request and customization from fixed intent keys and registers the customization
     * with UiCustomUtil. The request's mobile user is stored as the user id, which validateData
     * then requires, and an empty mobile password is replaced with a fixed default.
     */
    private void initData() {
        // Read data merchant pay
        dataPrePay = getIntent().getParcelableExtra("mp.it.DATA_PRE_PAY");
        sdkCustom = (MposCustom) getIntent().getSerializableExtra("mp.it.DATA_SDK_CUSTOM");
        UiCustomUtil.getInstance().setSdkCustom(sdkCustom);
        if (dataPrePay != null) {
            amount = dataPrePay.getAmount();
            PrefLibTV.setUserId(getBaseContext(), dataPrePay.getMobileUser());
            if (TextUtils.isEmpty(dataPrePay.getMobilePass()))
                dataPrePay.setMobilePass("123456");
        }
        mposIntegrationHelper = new MposIntegrationHelper();
        // Under MPOS integration, a payment waiting for signature that has a udid makes the
        // request a CONTINUE_TRANS, creating a bare DataPrePay if none came. In that case amount
        // stays 0, which CONTINUE_TRANS does not check.
        if (Constants.isTypeIntegration("MPOS")) {

            // read data continue pay
            dataPayWaitSignature = (DataPay) getIntent().getSerializableExtra("mp.it.DATA_PAY_MP");
            if (dataPayWaitSignature != null && !TextUtils.isEmpty(dataPayWaitSignature.getUdid())) {
                if (dataPrePay == null)
                    dataPrePay = new DataPrePay();
                dataPrePay.setActionType("CONTINUE_TRANS");
                dataPrePay.setUdid(dataPayWaitSignature.getUdid());
            }
        }

        // The handler-state string is the broadcast action used for every stage update.
        if (dataPrePay != null && !TextUtils.isEmpty(dataPrePay.getHandlerState()))
            intentState = new Intent(dataPrePay.getHandlerState());


    }
}
