/*
 * Runs a card sale on a smart POS terminal. It waits for a card, reads it as magstripe, contact
 * chip or contactless, posts AES-encrypted JSON with the card data to the payment server, and
 * reports the outcome through inherited success and error handlers. A background AsyncTask calls
 * startPayment, which blocks on the terminal's card search and branches on the code it returns.
 * Magstripe sales may take two posts: the second carries a PIN block once the server returns a
 * working key. Chip sales run inside the terminal's EMV kernel, whose MyEmvListener callbacks
 * block on the waitSale and waitSelectApp monitors until the UI or the server reply releases them.
 */
package com.galvevik.sdk.core.control;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mirivo.samples.pinpaddemo.utils.HexUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galvevik.sdk.R;
import com.galvevik.sdk.core.model.DataPrePay;
import com.galvevik.sdk.core.model.PrefLibTV;
import com.galvevik.sdk.core.mposinterface.MposP20lListener;
import com.galvevik.sdk.util.ConstantsPay;
import com.galvevik.sdk.util.PayUtils;
import com.galvevik.sdk.util.Utils;
import com.cylalix.smartpos.service.EMVTermConfig;
import com.cylalix.smartpos.service.EMVTransData;
import com.cylalix.smartpos.service.OnlineResult;
import com.cylalix.smartpos.service.PINResult;
import com.cylalix.smartpos.tysmartposapi.ITYSmartPosApi;
import com.cylalix.smartpos.tysmartposapi.cardreader.CardInfo;
import com.cylalix.smartpos.tysmartposapi.emv.EMVTransListener;
import com.cylalix.smartpos.tysmartposapi.pinpad.PinResult;
import com.cylalix.smartpos.utils.GPMethods;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Terminal-specific reader controller. Fields such as amount, maskedPan, currStageProcess,
 * context, udid and the dialog and log helpers are inherited rather than declared here.
 */
public class LibP20L extends LibReaderController implements MposP20lListener {
    /**
     * Compared with Build.MODEL, ignoring case, in isP20L.
     */
    public static final String MODEL_NAME_P20L = "P20L";
    /**
     * Prepended to the last ten characters of the device serial in getSerialNumber.
     */
    public final String PREFIX_P20L = "SP01";
    private static final String TAG = "LibP20L";

    private AsyncStartPayment asyncStartPayment;
    /**
     * Kept from the PAYMENT_EMV reply so a later CONFIRM_EMV_TRANSACTION request can reuse the
     * transaction ids, the PAN and the holder name after the kernel finishes.
     */
    private JSONObject joRootEmvSale, joApproval;
    private ITYSmartPosApi smartPosApi;
    /**
     * Written by onGetPinResult. requestEnterPin resets it to null and polls until it is set
     * again. buildEmvData reads it to decide whether a C7 PIN block goes into the EMV tag block.
     */
    private PinResult pinResult;
    LibDspreadReader.ItfUpdateViewDspread cbUpdateUI;
    /**
     * Filled by processMagCard and read by magstripeSales. This ksn field is separate from the
     * local KSN that buildEmvData fetches for chip sales.
     */
    private String encTrack1, encTrack2, encDataMag, ksn;
    /**
     * Passed as the timeout argument of startSearchCard.
     */
    int SWIPE_TIMEOUT = 40;
    /**
     * Sent as readerType in every sale and confirm request.
     */
    private String readerType = "5";
    /**
     * emv_script holds the emvTags string from the EMV sale reply; both runScriptEMV and
     * onOnlineProc parse it. mDataEmv holds the built tag block, which the confirm request sends
     * again.
     */
    private String emv_script = "", mDataEmv = "";
    /**
     * When true, processEmv appends "00" to the amount string before parsing it, so an amount of
     * "150" reaches the kernel as 15000.
     */
    private boolean fakeAmount = false;
    private boolean testJCB = false;

    /**
     * Key group index chosen by initKeyPosition from the server flag.
     */
    private int keyDataPosition = 0;
    /**
     * Set by processEmv. It decides the contactless beep and the isNFC field, and whether an
     * approved reply finishes the sale at once or first runs the issuer script.
     */
    private boolean isContactLess = false;
    private final String STATUS_OK = "OK";
    private final String STATUS_FAIL = "FAIL";
    /**
     * One-element array used both as the monitor and as the result slot. It starts as FAIL.
     * responseSale writes the status, then wakes the kernel thread waiting in onOnlineProc, which
     * compares it with STATUS_OK.
     */
    private final String[] waitSale = new String[]{STATUS_FAIL};
    /**
     * Holds the application index picked in the selection dialog, or -1 on cancel, for
     * onWaitAppSelect to return.
     */
    private final int[] waitSelectApp = new int[]{-1};
    /**
     * Passed as the check value argument to updateWorkKey.
     */
    private String kcvWkk = "00000000";

    /**
     * Binds only the terminal API and its listener. With no UI callback set, updateViewByStage
     * does nothing.
     */
    public LibP20L(Context context) {
        super(context);
        initSmartPos(context);
    }

    /**
     * Stores the prepay data and the UI callback, registers the result callback through
     * initVariable, then binds the terminal API.
     */
    public LibP20L(Context context, DataPrePay prePay, LibDspreadReader.ItfUpdateViewDspread cbUpdateUI, LibReaderController.ItfResultPay cbSaleSuccess) {
        super(context);
        this.dataPrePay = prePay;
        this.cbUpdateUI = cbUpdateUI;
        initVariable(cbSaleSuccess);
        initSmartPos(context);
    }

    public void setFakeAmount(boolean flag) {
    }

    public void setTestJCB(boolean flag) {
    }

    /**
     * Detects the terminal by the device model string, for example "p20l" also matches.
     */
    public static boolean isP20L() {
        return MODEL_NAME_P20L.equalsIgnoreCase(Build.MODEL);
    }

    /**
     * Every other method here except closeSearchCard dereferences smartPosApi without a null
     * check, so both constructors call this first.
     */
    private void initSmartPos(Context context) {
        smartPosApi = ITYSmartPosApi.get(context);
        smartPosApi.setListener(new MyP20LListener(this));
    }

    /**
     * Keeps only serials longer than 13 characters. For example, the 14-character "ABCD1234567890"
     * becomes "SP011234567890". An empty or shorter serial yields null.
     */
    public String getSerialNumber() {
        String serial = smartPosApi.getDeviceSN();
        if (!TextUtils.isEmpty(serial) && serial.length() > 13) {
            return PREFIX_P20L + serial.substring(serial.length() - 10);
        }
        return null;
    }

    /**
     * Stops any card search first. Status 0 sends the CONFIRM_EMV_TRANSACTION request built from
     * the stored mDataEmv and sale replies; any other value shows a declined dialog on the UI
     * thread.
     */
    @Override
    public void onTradeResponse(int statusTrade) {
        Utils.LOGD(TAG, "onTradeResponse: " + statusTrade);
        appendLogAction("onTradeResponse: " + statusTrade + " ->" + (statusTrade == 0 ? " success" : "declined"));
        smartPosApi.stopSearchCard();
        if (statusTrade == 0) {
            sendConfirmEmvSales();
        } else {
            showDialogErrorOnUiThread(getString(R.string.transaction_declined));
        }
    }

    @Override
    public void onGetPinResult(PinResult pinResult) {
        // Only stores the result. requestEnterPin's polling loop notices the change and returns.
        this.pinResult = pinResult;
    }

    private void sendDenialToTerminal() {
        smartPosApi.tradeResponse("Z3", "");
    }

    private String getReaderType() {
        return readerType;
    }

    public ITYSmartPosApi getSmartPosApi() {
        return smartPosApi;
    }

    /**
     * Does nothing when the controller was built without a UI callback.
     */
    private void updateViewByStage(int stage) {
        if (cbUpdateUI != null)
            cbUpdateUI.showViewDspreadByStage(stage);
    }

    //---------------------- Process Payment ----------------//
    public void startPaymentWitAsyncTask() {
        // Cancels any earlier task before starting a new one, so only the newest task triggers
        // startPayment. cancel(true) may interrupt a task still blocked inside the card search.
        if (asyncStartPayment != null) {
            asyncStartPayment.cancel(true);
            asyncStartPayment = null;
        }
        asyncStartPayment = new AsyncStartPayment(this);
        asyncStartPayment.execute();
    }

    /**
     * Runs startPayment off the UI thread, because startSearchCard blocks until a card is read or
     * the search times out. The weak reference does not keep the controller alive while the task
     * is pending.
     */
    private static class AsyncStartPayment extends AsyncTask<Void, Void, Void> {

        WeakReference<LibP20L> weakReference;

        AsyncStartPayment(LibP20L controller) {
            weakReference = new WeakReference<>(controller);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Skips the payment when the controller's context is null.
            if (weakReference != null && weakReference.get().context != null)
                weakReference.get().startPayment();
            return null;
        }
    }

    /**
     * Runs on the AsyncTask thread. The key group is selected before the search so that card data
     * read afterwards matches the server flag.
     */
    private void startPayment() {
        currStageProcess = STAGE_PROCESS_START;
        updateViewByStage(UI_STAGE_WAIT_SWIPE_CARD);
        // typeSwipe : magnetic=>0, chip contact=>16, chip invalid=>18, NFC=>32, timeout=>48
        initKeyPosition();
        // Blocks this thread until a card is found or the timeout passes.
        int typeSwipe = smartPosApi.startSearchCard(true, true, true, SWIPE_TIMEOUT);
        Utils.LOGD(TAG, "startPayment: typeSwipe=" + typeSwipe);
        appendLogAction("resultSearchCard=" + typeSwipe);
        // Return codes outside the five cases are ignored, which leaves the stage at
        // STAGE_PROCESS_START and shows no dialog.
        switch (typeSwipe) {
            case 0: // magnetic card
                processMagCard();
                break;
            case 16: // card EMV Contact
                processEmv(true);
                break;
            case 18:
                showDialogErrorOnUiThread(getString(R.string.invalid_icc_data));
                break;
            case 32: // CARD NFC
                // Only the contactless path initialises the sound player, and sendEmvSales beeps
                // only when isContactLess is true.
                initSoundEffect();
                showToast(getString(R.string.msg_processing_NFC_card));
                processEmv(false);
                break;
            case 48:
                showDialogErrorOnUiThread(getString(R.string.error_timeout_wait_card));
                break;
        }
    }

    /**
     * Despite the parameter name, the value is stored as the transaction currency code; the
     * terminal country code is fixed. Returns whatever setTermConfig reports, so a caller can tell
     * whether the terminal accepted the configuration.
     */
    public boolean updateEmvTermConfig(String countryCode) {
        EMVTermConfig emvTermConfig = new EMVTermConfig();
        emvTermConfig.setReferCurrCon(0);
        emvTermConfig.setMerchName("MPOS");
        emvTermConfig.setMerchCateCode(null);
        emvTermConfig.setTermType(0x22);
        emvTermConfig.setCapability("E0B8C8");
        emvTermConfig.setTransCurrCode(countryCode);//countryCode : currency_code
        emvTermConfig.setTransCurrExp(0);
        emvTermConfig.setCountryCode("0704");
        emvTermConfig.setExtField(null);
        appendLogAction("param emvTermConfig : " + emvTermConfig.toString() + "\n");

        return smartPosApi.setTermConfig(emvTermConfig);
    }

    /**
     * Maps the stored server flag to a key group and selects it on the terminal. For example, flag
     * 4 selects group 1, and an unknown flag passes -1.
     */
    private void initKeyPosition() {
        int flagServer = PrefLibTV.getFlagServer(context);
        keyDataPosition = getKeyPosition(flagServer);
        smartPosApi.selectKeyGroup(keyDataPosition);
        Utils.LOGD(TAG, flagServer + " initKeyPosition: " + keyDataPosition);
        appendLogAction("flagS=" + flagServer + "index=" + keyDataPosition);
    }

    private void initSoundEffect() {
        SoundEffects.getInstance().init(context);
    }

    private void playSoundBeep() {
        appendLogAction("playSoundBeep");
        SoundEffects.getInstance().playSoundBeep();
    }

    //---------------------- Process Card ----------------//
    private void processMagCard() {
        // The stage is set before the tracks are read, so error handlers see a magstripe sale from
        // this point on.
        updateViewByStage(UI_STAGE_PROCESSING);
        currStageProcess = STAGE_PROCESS_START_MAGSTRIPE;
        CardInfo cardInfo = smartPosApi.getMagCardData();
        encTrack1 = cardInfo.getEncTrack1();
        encTrack2 = cardInfo.getEncTrack2();
        // A missing track 1 is treated as empty, so the combined data is then track 2 alone.
        encDataMag = (encTrack1 == null ? "" : encTrack1) + encTrack2;
        // This KSN is stored in the field and later sent as KSN by magstripeSales.
        ksn = smartPosApi.dukptUpdateKSN(4).getData();
        maskedPan = smartPosApi.getMaskPan();
        // The inherited gate decides, using the masked PAN just read, whether the sale may
        // proceed. When it refuses, no request is sent.
        if (checkCanContinuePay()) {
            sendMagSales();
        }
    }

    /**
     * Builds the kernel transaction data and hands it to emvProcess. From then on the flow
     * continues in MyEmvListener callbacks: application selection, PIN, the online request and the
     * final result.
     */
    private void processEmv(boolean isContact) {
        updateViewByStage(UI_STAGE_PROCESSING);
        currStageProcess = STAGE_PROCESS_START_EMV;
        // Amount is a string of minor units parsed as a long. A non-numeric amount throws here,
        // before the kernel starts.
        Long amountToPay = Long.parseLong(amount + (fakeAmount ? "00" : ""));
        EMVTransData emvTransData = new EMVTransData();
        emvTransData.setAmount(amountToPay);
        emvTransData.setTransType((byte) 0x00);
        // Date and time come from two separate clock reads, formatted as yyyyMMdd and HHmmss for
        // the kernel.
        String transDate = Utils.convertTimestamp(System.currentTimeMillis(), "yyyyMMdd");
        String transTime = Utils.convertTimestamp(System.currentTimeMillis(), "HHmmss");
        emvTransData.setTransDate(transDate);
        emvTransData.setTransTime(transTime);
        emvTransData.setSupportSM(false);
        emvTransData.setCardAuth(true);
        emvTransData.setForceOnline(false);
        emvTransData.setSupportEC(false);
        emvTransData.setSupportCVM(true);
        // Flow and channel values differ for contact and contactless. The choice is also saved in
        // isContactLess for the later sale and confirm steps.
        if (isContact) {
            isContactLess = false;
            emvTransData.setFlow(0x01);
            emvTransData.setChannelType(0x00);
        } else {
            isContactLess = true;
            emvTransData.setFlow(0x03);
            emvTransData.setChannelType(0x01);
        }
        appendLogAction("param emvTransData : " + emvTransData.toString());
        smartPosApi.emvProcess(emvTransData, new MyEmvListener());
    }

    /**
     * Null-checked, unlike the other terminal calls, so it can run even if the API was never
     * bound.
     */
    public void closeSearchCard() {
        // stop searching for a card
        if (smartPosApi != null)
            smartPosApi.stopSearchCard();
    }

    /**
     * Blocks the calling kernel thread until responseSale notifies. An interruption is only
     * printed, and the caller then reads whatever status waitSale holds.
     */
    private void waitSaleResponse() {
        synchronized (waitSale) {
            try {
                waitSale.wait();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Blocks the kernel thread in onWaitAppSelect until the dialog's click or cancel handler calls
     * responseSelectApp.
     */
    private void waitSelectApp() {
        synchronized (waitSelectApp) {
            try {
                waitSelectApp.wait();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void responseFailSale() {
        responseSale(STATUS_FAIL);
    }

    /**
     * The status is written before the notify. An empty message keeps the previous status, so the
     * waiter reads the old value.
     */
    private void responseSale(String msg) {
        appendLogAction("responseSale");
        Utils.LOGD(TAG, "responseSale: status=" + msg);
        if (!TextUtils.isEmpty(msg)) {
            waitSale[0] = msg;
        }
        synchronized (waitSale) {
            waitSale.notify();
        }
    }

    /**
     * Writes the chosen index, then wakes the thread blocked in waitSelectApp.
     */
    private void responseSelectApp(int position) {
        waitSelectApp[0] = position;
        synchronized (waitSelectApp) {
            waitSelectApp.notify();
        }
    }

    /**
     * Builds the dialog on the UI thread while the kernel thread waits. Both the item click and
     * cancel dismiss the dialog before releasing the waiter, with the list position or -1.
     */
    private void showDialogSelectApplication(List<String> appList) {
        runProcessOnUiThread(() ->{
            final Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.dsp_emv_app_dialog);
            TextView tvTitle = dialog.findViewById(R.id.tv_title);
            tvTitle.setText(R.string.please_select_app);
            // A null list gives an empty dialog, where only cancel can release the kernel thread.
            int lenAppList = appList == null ? 0 : appList.size();
            String[] appListArr = new String[lenAppList];
            for (int i = 0; i < lenAppList; i++) {
                Utils.LOGD(TAG, "i=" + i + "," + appList.get(i));
                appListArr[i] = appList.get(i);
            }
            // Create the adapter with the application names array as 3rd parameter
            ListView appListView = dialog.findViewById(R.id.appList);
            appListView.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, appListArr));

            appListView.setOnItemClickListener((parent, view, position, id) -> {
                    dialog.dismiss();
                    appendLogAction(">> select App pos=" + position);
                    Utils.LOGD(TAG, "select App -- end position = " + position);
                    responseSelectApp(position);
            });

            dialog.findViewById(R.id.cancelButton).setOnClickListener(view -> {
                dialog.dismiss();
                appendLogAction(">>cancel select App");
                responseSelectApp(-1);
            });
            dialog.show();
        });
    }

    /**
     * Every dialog and toast from background and kernel threads goes through here onto the UI
     * thread.
     */
    private void runProcessOnUiThread(Runnable r) {
        runOnUiThread(r);
    }

    private void showDialogErrorOnUiThread(String msg) {
        runProcessOnUiThread(() -> showDialogError(msg));
    }

    private void showToast(String message) {
        runProcessOnUiThread(() -> Utils.mToast(context, message));
    }

    /**
     * Reached from onOnlineProc, or from onTransResult when the kernel ends without going online.
     * The masked PAN is read after the tag data, and checkCanContinuePay checks it before anything
     * is sent.
     */
    private void getCardAndSale() {
        String tlvData = getCardData();
        maskedPan = smartPosApi.getMaskPan();
        Utils.LOGD(TAG, "maskPan= " + maskedPan);
        if (checkCanContinuePay()) {
            sendEmvSales(tlvData);
        }
    }

    /**
     * Requests the terminal's encrypted TLV string for the listed tags. A null return makes
     * buildEmvData return null, which then shows the missing-KSN error.
     */
    private String getCardData() {
        appendLogAction("----getCardData----");
        int[] listTags = new int[]{0x9F26, 0x9F37, 0x9F36, 0x82, 0x9F10, 0x95, 0x9F33, 0x9F02, 0x9A, 0x9C,
                0x5F2A, 0x9F27, 0x9F1A, 0x9F03, 0x9F16, 0x5F24, 0x4F, 0x9F34, 0x9F06, 0x9F21, 0x9F12, 0x5A, 0x57, 0x9F4E, 0x82, 0x8E,
                0x5F25, 0x9F07, 0x9F0D, 0x9F0E, 0x9F0F, 0x9F39, 0x9F40, 0x9B, 0x84, 0x5F34, 0x9F09, 0x9F1E, 0x9F35, 0x9F41, 0x9F53,
                0x5F20, 0x5F30, 0x5F28, 0x9F4C, 0x50, 0x9F08, 0x9F01, 0x9F15, 0x9F1C, 0x5F25, 0x9F6E};
        return smartPosApi.getTlvListEncrypted(listTags, 0x03, new byte[][]{{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}});
    }

    /**
     * Only contactless replies without any script go straight to the confirm request. In every
     * other case the parsed script is handed to the terminal through tradeResponse with code "00".
     */
    private void runScriptEMV(String result) {
        Utils.LOGD(TAG, "runScriptEMV() called with: emv_script = [" + result + "]");
        String scriptParser = parseScriptEmv(result);
        appendLogAction(isContactLess + "<-isContactLess" + " - script:" + scriptParser);
        if (isContactLess && TextUtils.isEmpty(scriptParser)) {
            sendConfirmEmvSales();
        } else {
            smartPosApi.tradeResponse("00", scriptParser);
        }
    }

    /**
     * Expects a map-like string in braces with KEY_RAW_ARRAY_71, _72 and _91 entries whose values
     * are in square brackets. For "{KEY_RAW_ARRAY_91=[AB12], KEY_RAW_ARRAY_71=[7101]}" it returns
     * "7101AB12", because the output order is always 71, 72, 91 whatever the input order. Empty or
     * null input gives "".
     */
    private String parseScriptEmv(String result) {
        String scriptRun = "";
        if (!TextUtils.isEmpty(result)) {
            // Drops the first and last characters, the surrounding braces, before splitting on
            // commas.
            String entriesText = result.substring(1, result.length() - 1);
            String[] entries = entriesText.split(",");
            String tag71 = "";
            String tag72 = "";
            String tag91 = "";
            for (String entry : entries) {
                try {
                    // The key is trimmed because entries after a comma start with a space. An
                    // entry without "=" throws inside the try and is skipped.
                    String keyTag = entry.split("=")[0].trim();
                    String value = entry.split("=")[1];
                    if (keyTag.equals("KEY_RAW_ARRAY_71")) {
                        appendLogAction("->71:");
                        tag71 = value.substring(1, value.length() - 1);
                    } else if (keyTag.equals("KEY_RAW_ARRAY_72")) {
                        appendLogAction("->72:");
                        tag72 = value.substring(1, value.length() - 1);
                    } else if (keyTag.equals("KEY_RAW_ARRAY_91")) {
                        appendLogAction("->91:");
                        tag91 = value.substring(1, value.length() - 1);
                        Utils.LOGD(TAG, "tag91:" + tag91);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A missing tag contributes an empty string, so the result may hold only some of the
            // three parts.
            scriptRun = tag71 + tag72 + tag91;
        }
        Utils.LOGD(TAG, "parseScriptEmv: scriptRun=" + scriptRun);
        return scriptRun;
    }

    /**
     * Runs on the kernel thread from getCardAndSale. The request itself is started on the UI
     * thread, where the HTTP client is created.
     */
    private void sendEmvSales(String tlvData) {
        appendLogAction("sendEmvSales: isContactLess=" + isContactLess);
        if (isContactLess) {
            playSoundBeep();
        }
        mDataEmv = buildEmvData(tlvData);
        // When no block could be built, only an error dialog is shown and no sale is sent.
        if (TextUtils.isEmpty(mDataEmv)) {
            showDialogErrorOnUiThread(getString(R.string.error_sp01_not_found_ksn));
        } else {
            runOnUiThread(() -> {
                emvSales(mDataEmv);
            });
        }
    }

    /**
     * Builds the private tag block: C0 holds the KSN, then C7 holds the PIN block only when the
     * last PIN entry returned 0, then C2 holds the card data. It returns null when no KSN is
     * available or the card data could not be encrypted, which sendEmvSales turns into an error
     * dialog.
     */
    private String buildEmvData(String tlvData) {
        // Fetches a fresh KSN for this block instead of using the ksn field, which only the
        // magstripe path fills.
        String ksn = smartPosApi.dukptUpdateKSN(4).getData();
        appendLogAction("KSN=" + ksn);
        if (TextUtils.isEmpty(ksn) || tlvData == null) {
            return null;
        } else {
            // Each part is tag, encoded length, value. A 20-hex-character KSN is encoded with a
            // length of 10 bytes.
            String tlvKsn = "C0" + calculatorLength(ksn.length()) + ksn;
            String tlvCardData = "C2" + calculatorLength(tlvData.length()) + tlvData;
            String tlvEncryptedData;
            Utils.LOGD(TAG, "buildEmvData: -->" + (pinResult == null ? "null" : pinResult.getResultCode()));
            // The PIN block goes in only when a PIN entry in this controller ended with code 0. A
            // stale successful pinResult from an earlier entry would also pass this check.
            if (pinResult != null && pinResult.getResultCode() == 0) {
                String tlvPin = "C7" + calculatorLength(pinResult.getPinblock().length()) + pinResult.getPinblock();
                tlvEncryptedData = tlvKsn + tlvPin + tlvCardData;
            } else {
                tlvEncryptedData = tlvKsn + tlvCardData;
            }
            return tlvEncryptedData;
        }
    }

    /**
     * Converts a length in hex characters to bytes by halving it, then hex-encodes the encoded
     * length without spaces. For example, 40 characters become a length of 20 bytes.
     */
    private String calculatorLength(int length) {
        byte[] lengthBytes = PayUtils.lengthEncoding(length / 2);
        return HexUtil.byteArrayToHexString(lengthBytes).replace(" ", "");
    }

    //---------------------- API Payment ----------------//
    private void emvSales(String emvTags) {
        // Runs on the UI thread. initEmvSale is inherited and runs before the request is built.
        initEmvSale();
        appendLogRequest("PAYMENT_EMV");
        currStageProcess = STAGE_PROCESS_EMV_SALE;
        updateViewByStage(UI_STAGE_SENDING_DATA);

        StringEntity entity = null;
        try {
            JSONObject jsonObject = new JSONObject();
            // Account info:
            jsonObject.put("serviceName", "PAYMENT_EMV");
            jsonObject.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
            jsonObject.put("udid", udid);
            jsonObject.put("versionNo", Build.VERSION.RELEASE);
            jsonObject.put("platform", "ANDROID");
            jsonObject.put("userID", PrefLibTV.getUserId(context));
            jsonObject.put("sessionKey", PrefLibTV.getSessionKey(context));

            // Trans info:
            jsonObject.put("amount", amount);
            jsonObject.put("isNFC", isContactLess);
            addAmountTrxTypeToRequest(jsonObject);

            // Fixed offline-result and empty verification fields. This controller does not report
            // the kernel's own values for them.
            jsonObject.put("emvProcessOfflineResult", 1);
            jsonObject.put("terminalVerificationResults", "");
            jsonObject.put("transactionStatusInfo", "");

            jsonObject.put("readerType", getReaderType());
            jsonObject.put("emvTags", emvTags);
            jsonObject.put("longitude", PrefLibTV.getLongtitude(context));
            jsonObject.put("latitude", PrefLibTV.getLatitude(context));
            jsonObject.put("emvRestrictInternationCard", PrefLibTV.getEmvRestrictInternationalCard(context));
            addMoreFieldSale(jsonObject);

            Utils.LOGD(TAG, "Data=" + jsonObject.toString());
            // The whole JSON is AES-encrypted with the current session key, and the reply is
            // decrypted with the same stored key before the new key from the reply replaces it.
            entity = new StringEntity(EncodeDecode.doAESEncrypt(jsonObject.toString(), PrefLibTV.getSessionKey(context)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Utils.LOGD(TAG, "emvSales: 11--ConstantsPay.getUrlServer(context)=" + ConstantsPay.getUrlServer(context));
        MposRestClient.getInstance(context).setPaymentTimeout().post(context, ConstantsPay.getUrlServer(context),
                entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        boolean hasError = true;
                        try {
                            String json = EncodeDecode.doAESDecrypt(new String(responseBody), PrefLibTV.getSessionKey(context));
                            JSONObject resp = new JSONObject(json);
                            // Stores the reply's session key before anything else is read from it.
                            // The next request, such as the confirm, must encrypt with this new
                            // key.
                            PrefLibTV.setSessionKey(context, resp.getString("sessionKey"));
                            Utils.LOGD("EMV sales ", resp.toString());
                            if (!resp.has("error")) {
                                try {
                                    joRootEmvSale = resp;
                                    joApproval = resp.getJSONObject("approval");
                                    JSONObject status = joApproval.getJSONObject("status");
                                    // Code 100 is the only status treated as approval.
                                    if (status.getInt("code") == 100) {
                                        hasError = false;
                                        appendLogRequest("PAYMENT_EMV--- approval");
                                        // Contactless sales finish here. Contact sales first pass
                                        // the issuer script to the terminal, and the confirm
                                        // request follows later.
                                        if (isContactLess) {
                                            onSuccessSale(resp, joApproval);
                                        } else {
                                            emv_script = resp.optString("emvTags");
                                            runScriptEMV(emv_script);
                                        }
                                        // Wakes onOnlineProc with OK after the success or script
                                        // step has been started.
                                        responseSale(STATUS_OK);
                                    } else {
                                        appendLogRequest("PAYMENT_EMV--- fail");
                                        JSONObject joStt = joApproval.getJSONObject("status");
                                        appendLogRequest(">>fail:" + joStt.getInt("code"));
                                        showDialogError(joStt.getInt("code"));
                                    }
                                } catch (JSONException e) {
                                    appendLogRequest("response PAYMENT_EMV: JSONException ");
                                    e.printStackTrace();
                                    showDialogError(getString(R.string.error_try_again));
                                }
                            } else {
                                appendLogRequest("PAYMENT_EMV--- error from server");
                                // The inherited check is given the sent tag block to test whether
                                // the server error concerns the card data.
                                checkErrorIsByCardData(resp, emvTags);
                                handlerErrorSaleRequest(resp);
                            }
                        } catch (Exception e) {
                            appendLogRequest("PAYMENT_EMV Exception(timeout)");
                            e.printStackTrace();
                            // Any decrypt, parse or missing sessionKey failure is shown as a
                            // session timeout.
                            showDialogErrorTimeOutSession(getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2));
                        }
                        if (hasError) {
                            Utils.LOGD(TAG, "emvSales: has error");
                            responseFailSale();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        appendLogRequest("PAYMENT_EMV onFailure>>" + (responseBody == null ? "" : new String(responseBody)) + " -->" + error.getMessage());
                        Utils.LOGE("EMV sales bp Error: ", " msg=" + error.getMessage() + " more_info=" + (responseBody == null ? "" : new String(responseBody))
                                + " urlserver=" + ConstantsPay.getUrlServer(context));
                        // A transport failure goes straight to the inherited timeout handler.
                        handlerErrorSaleByTimeout();
                    }

                });
    }

    /**
     * Uses the tag block and the sale replies stored by emvSales, so it must only run after a
     * PAYMENT_EMV reply has been stored.
     */
    private void sendConfirmEmvSales() {
        runOnUiThread(() -> {
            confirmEmvTransaction(mDataEmv, joRootEmvSale, joApproval);
        });
    }

    private void confirmEmvTransaction(String emvTags, JSONObject jsonRoot, JSONObject jsonApproval) {
        appendLogRequest("CONFIRM_EMV_TRANSACTION");
        currStageProcess = STAGE_PROCESS_EMV_CONFIRM;
        updateViewByStage(UI_STAGE_SENDING_DATA);
        StringEntity entity = null;
        try {
            // The request id, PAN, holder name and transaction id are copied into inherited fields
            // first. A missing key throws, which leaves the entity null.
            int requestId = jsonRoot.getInt("transactionRequestID");
            pan = jsonApproval.getString("pan");
            holderName = jsonApproval.getString("cardHolderName");
            txId = jsonRoot.getString("transactionID");

            JSONObject json = new JSONObject();
            json.put("serviceName", "CONFIRM_EMV_TRANSACTION");
            json.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
            json.put("udid", "0");
            json.put("versionNo", android.os.Build.VERSION.RELEASE);
            json.put("platform", "ANDROID");
            json.put("userID", PrefLibTV.getUserId(context));
            json.put("sessionKey", PrefLibTV.getSessionKey(context));
            json.put("transactionRequestID", requestId);
            json.put("longitude", PrefLibTV.getLongtitude(context));
            json.put("latitude", PrefLibTV.getLatitude(context));
            json.put("emvTags", emvTags);
            json.put("readerType", getReaderType());
            json.put("trxType", trxType);

            Utils.LOGD("Data: ", json.toString());
            entity = new StringEntity(EncodeDecode.doAESEncrypt(json.toString(),
                    PrefLibTV.getSessionKey(context)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        MposRestClient.getInstance(context).setPaymentTimeout().post(context,
                ConstantsPay.getUrlServer(context), entity,
                "application/json; charset=utf-8", new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            String json = EncodeDecode.doAESDecrypt(new String(responseBody),
                                    PrefLibTV.getSessionKey(context));
                            JSONObject resp = new JSONObject(json);
                            // The session key is rotated again from the confirm reply.
                            PrefLibTV.setSessionKey(context, resp.getString("sessionKey"));

                            Utils.LOGD(TAG, "response confirm payment sales: " + resp.toString());
                            if (resp.has("error")) {
                                appendLogRequest("CONFIRM_EMV_TRANSACTION error");
                                handlerErrorSaleRequest(resp);
                            } else {
                                appendLogRequest("CONFIRM_EMV_TRANSACTION ok ");
                                // Success reports the original sale reply and approval, not the
                                // confirm reply.
                                onSuccessSale(jsonRoot, jsonApproval);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            appendLogRequest("CONFIRM_EMV_TRANSACTION exception");
                            showDialogErrorTimeOutSession(getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        appendLogRequest("CONFIRM_EMV_TRANSACTION onFailure>>" + (responseBody == null ? "" : new String(responseBody)) + " -->" + error.getMessage());
                        Utils.LOGE("confirm payment bp Error: ", "" + error.getMessage());
                        handlerErrorSaleByTimeout();
                    }

                });
    }

    /**
     * First magstripe pass, sent without a PIN block.
     */
    private void sendMagSales() {
        sendMagSalesWithPinBlock(null);
    }

    /**
     * Moves the request onto the UI thread, because callers run on the payment or PIN threads.
     */
    private void sendMagSalesWithPinBlock(String pinBlock) {
        runOnUiThread(() -> magstripeSales(pinBlock));
    }

    /**
     * On a working-key load that returns 0, PIN entry runs on a new thread because requestEnterPin
     * polls with sleep. Any other result shows an error dialog.
     */
    private void processAtmPin(String workingKey) {
        if (updateWorkingKey(workingKey) == 0) {
            Runnable r = () -> processPin();
            Thread t = new Thread(r);
            t.start();
        } else {
            showDialogError(getString(R.string.error_update_wk_fail));
        }
    }

    /**
     * A result of 0 means success to every caller. The working key is logged only when the update
     * fails.
     */
    private int updateWorkingKey(String workingKey) {
        int res = smartPosApi.updateWorkKey(2, workingKey, kcvWkk);
        Utils.LOGD(TAG, "updateWorkingKey: res=" + res);
        appendLogAction("update WK: " + res + "-->" + (res == 0 ? "success" : "fail:wk=" + workingKey + "<-"));
        return res;
    }

    /**
     * Blocks this worker thread until a PIN result exists, then handles it on the UI thread.
     */
    private void processPin() {
        appendLogAction("processPin");
        requestEnterPin();
        runOnUiThread(() -> {
            handlerEnterPin();
        });
    }

    /**
     * Clearing pinResult before opening the pad makes sure the loop waits for this entry, not a
     * previous one. The loop ends only when onGetPinResult stores a result, checking every 100 ms.
     */
    private void requestEnterPin() {
        appendLogAction("requestEnterPin");
        Bundle bundle = buildBundlePinpadConfig();
        boolean resultSetPinCon = smartPosApi.setPinPadConfig(bundle);
        Utils.LOGD(TAG, "requestEnterPin: res setConfig Pin=" + resultSetPinCon);
        pinResult = null;
        smartPosApi.startPinPad(context, 0);
        // the pin result arrives through onGetPinResult
        while (pinResult == null) {
            try {
                Thread.sleep(100);
                Log.d(TAG, "requestEnterPin: -->>>>sleep wait input pin");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Code 0 starts the second magstripe post with the PIN block. Other codes map to messages: -3
     * is a PIN error, -2 a timeout, -1 a cancel, 1 no PIN, and any other value is shown as
     * terminated.
     */
    private void handlerEnterPin() {
        Utils.LOGD(TAG, "result resultCode: " + pinResult.getResultCode());
        appendLogAction("resultP=" + pinResult.getResultCode());
        if (pinResult.getResultCode() == 0) {
            sendMagSalesWithPinBlock(pinResult.getPinblock());
        } else {
            String msg;
            switch (pinResult.getResultCode()) {
                case -3:
                    msg = getString(R.string.error_transaction_pin);
                    break;
                case -2:
                    msg = getString(R.string.error_transaction_timeout_pin);
                    break;
                case -1:
                    msg = getString(R.string.error_transaction_cancel_input_pin);
                    break;
                case 1:
                    msg = getString(R.string.error_transaction_no_pin);
                    break;
                default:
                    msg = getString(R.string.transaction_terminated);
                    break;
            }
            appendLogAction("error pin:" + msg);
            showDialogError(msg);
        }
    }

    /**
     * All numeric limits are passed as strings: a 30 timeout and PINs of 4 to 6 digits. Button and
     * hint labels come from app resources.
     */
    private Bundle buildBundlePinpadConfig() {
        Bundle pinPadConfigBundle = new Bundle();
        pinPadConfigBundle.putString("amount", amount);
        pinPadConfigBundle.putString("timeout", "30");
        pinPadConfigBundle.putString("minLen", "4");
        pinPadConfigBundle.putString("maxLen", "6");
        pinPadConfigBundle.putBoolean("isHasSound", true);
        pinPadConfigBundle.putBoolean("withDisplayBar", true);
        pinPadConfigBundle.putString("cancel", getString(R.string.BTN_CANCEL));
        pinPadConfigBundle.putString("clear", getString(R.string.BTN_DELETE));
        pinPadConfigBundle.putString("confirm", getString(R.string.BTN_OK));
        pinPadConfigBundle.putString("hint", getString(R.string.msg_guide_enter_pin));
        pinPadConfigBundle.putString("upTip", getString(R.string.ENTER_PIN));
        return pinPadConfigBundle;
    }

    /**
     * The same method serves both passes. An empty pinBlock means the first pass, and a non-empty
     * one means the PIN retry, which also sets a different stage.
     */
    private void magstripeSales(String pinBlock) {
        initMagstripeSale();
        appendLogRequest("PAYMENT_MAGSTRIPE" + (TextUtils.isEmpty(pinBlock) ? " -1-" : " -2-"));
        Utils.LOGD(TAG, "magstripeSales: ----> call sale");

        if (TextUtils.isEmpty(pinBlock)) {
            currStageProcess = STAGE_PROCESS_MAGSTRIPE_SALE;
        } else {
            currStageProcess = STAGE_PROCESS_MAGSTRIPE_PIN;
        }
        updateViewByStage(UI_STAGE_SENDING_DATA);
        StringEntity entity = null;
        try {
            JSONObject json = new JSONObject();
            json.put("serviceName", "PAYMENT_MAGSTRIPE");
            json.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
            json.put("udid", udid);
            json.put("versionNo", android.os.Build.VERSION.RELEASE);
            json.put("platform", "ANDROID");
            json.put("userID", PrefLibTV.getUserId(context));
            json.put("sessionKey", PrefLibTV.getSessionKey(context));
            json.put("amount", amount);
            addAmountTrxTypeToRequest(json);
            // All encrypted values are trimmed and have spaces removed before sending.
            json.put("magstripeData", encDataMag.trim().replace(" ", ""));
            json.put("magstripeTrack1Data", encTrack1 == null ? "" : encTrack1.trim().replace(" ", ""));
            json.put("magstripeTrack2Data", encTrack2.trim().replace(" ", ""));
            json.put("readerType", getReaderType());
            json.put("restrictInternationCard", PrefLibTV.getRestrictInternationalCard(context));
            // Uses the KSN stored by processMagCard for this card.
            json.put("KSN", ksn.trim().replace(" ", ""));
            json.put("isFallback", false);
            json.put("longitude", PrefLibTV.getLongtitude(context));
            json.put("latitude", PrefLibTV.getLatitude(context));

            // encryptedPINBlock is sent only on the PIN pass.
            if (!TextUtils.isEmpty(pinBlock)) {
                json.put("encryptedPINBlock", pinBlock.trim().replace(" ", ""));
            }

            addMoreFieldSale(json);

            Utils.LOGD(TAG, json.toString());

            entity = new StringEntity(EncodeDecode.doAESEncrypt(json.toString(),
                    PrefLibTV.getSessionKey(context)));
        } catch (Exception e) {
            e.printStackTrace();
            // A failure while building the request shows an error and returns, so no post is made.
            showDialogErrorOnUiThread(getString(R.string.error_try_again));
            return;
        }

        MposRestClient.getInstance(context).setPaymentTimeout().post(context,
                ConstantsPay.getUrlServer(context), entity,
                "application/json; charset=utf-8", new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            Utils.LOGD(TAG, "new String(arg2):" + new String(responseBody));
                            String json = EncodeDecode.doAESDecrypt(new String(responseBody),
                                    PrefLibTV.getSessionKey(context));
                            JSONObject resp = new JSONObject(json);
                            PrefLibTV.setSessionKey(context, resp.getString("sessionKey"));

                            Utils.LOGD("Magstripe bd sales: ", resp.toString());
                            if (resp.has("error")) {
                                checkErrorIsByCardData(resp, "" + encDataMag + "--t1:" + encTrack1 + "--t2:" + encTrack2);
                                appendLogRequest("PAYMENT_MAGSTRIPE: error in server:");
                                handlerErrorSaleRequest(resp);
                            } else {
                                try {
                                    // On the PIN pass the reply must carry an approval. A missing
                                    // approval throws JSONException and shows the retry message.
                                    if (!TextUtils.isEmpty(pinBlock)) {
                                        JSONObject joApprove = resp.getJSONObject("approval");
                                        JSONObject joStatus = joApprove.getJSONObject("status");
                                        if (joStatus.getInt("code") == 100) {
                                            appendLogRequest("response PAYMENT_MAGSTRIPE: pin + approval");
                                            onSuccessSale(resp, joApprove);
                                        } else {
                                            JSONObject codeJO = joApprove.getJSONObject("status");
                                            appendLogRequest("response PAYMENT_MAGSTRIPE: pin + not approval " + codeJO.getInt("code"));
                                            showDialogError(codeJO.getInt("code"));
                                        }
                                    } else {
                                        // On the first pass, eZPK and approval are checked
                                        // separately. eZPK triggers PIN entry and a second post
                                        // with the spaces stripped from the key, while an approval
                                        // settles the sale at once. A reply with neither does
                                        // nothing further.
                                        if (resp.has("eZPK")) {
                                            String workingKey = resp.getString("eZPK");
                                            appendLogRequest("response PAYMENT_MAGSTRIPE: eZPK");
                                            workingKey = workingKey.replace(" ", "");
                                            processAtmPin(workingKey);
                                        }
                                        if (resp.has("approval")) {
                                            JSONObject joApprove = resp.getJSONObject("approval");
                                            JSONObject joStatus = joApprove.getJSONObject("status");
                                            if (joStatus.getInt("code") == 100) {
                                                appendLogRequest("response PAYMENT_MAGSTRIPE: approval + ok");
                                                onSuccessSale(resp, joApprove);
                                            } else {
                                                JSONObject codeJO = joApprove.getJSONObject("status");
                                                appendLogRequest("response PAYMENT_MAGSTRIPE: approval + false code:" + codeJO.getInt("code"));
                                                showDialogError(codeJO.getInt("code"));
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    appendLogRequest("response PAYMENT_MAGSTRIPE: JSONException ");
                                    e.printStackTrace();
                                    showDialogError(getString(R.string.error_try_again));
                                }
                            }
                        } catch (Exception e) {
                            appendLogRequest("response PAYMENT_MAGSTRIPE: Exception (timeout)");
                            e.printStackTrace();
                            showDialogErrorTimeOutSession(getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        appendLogRequest("response PAYMENT_MAGSTRIPE: onFailure>>" + (responseBody == null ? "" : new String(responseBody)) + " <-->" + error.getMessage());
                        Utils.LOGE("Magstripe sales bp Error: ", "" + error.getMessage());
                        handlerErrorSaleByTimeout();
                    }

                });
    }

    /**
     * Maps the server flag to the terminal key group: 2 to 0, 4 to 1, 1 to 2, 8 to 5, and anything
     * else to -1.
     */
    public int getKeyPosition(int flagServer) {
        switch (flagServer) {
            case 2:
                return 0;
            case 4:
                return 1;
            case 1:
                return 2;
            case 8:
                return 5;
            default:
                return -1;
        }
    }

    //---------------------------------------------------------------------------//
    class MyEmvListener implements EMVTransListener {

        /**
         * Runs on the kernel thread. It shows the selection dialog on the UI thread, then blocks
         * until a choice or cancel, and returns the index or -1. isFirstSelect is not used.
         */
        @Override
        public int onWaitAppSelect(List<String> appList, boolean isFirstSelect) {
            Utils.LOGD(TAG, "onWaitAppSelect: ");
            showDialogSelectApplication(appList);
            waitSelectApp();
            int selIdx = waitSelectApp[0];
            Utils.LOGD(TAG, "select result=" + selIdx);
            return selIdx;
        }

        /**
         * Returns 0 without asking the user.
         */
        @Override
        public int onConfirmEC() {
            Utils.LOGD(TAG, "onConfirmEC: ");
            return 0;
        }

        /**
         * Logs the card number and returns 0 without any confirmation step.
         */
        @Override
        public int onConfirmCardNo(String cardNo) {
            Utils.LOGD(TAG, "onConfirmCardNo: " + cardNo);
            return 0;
        }

        /**
         * Returns 0 without any check of its own.
         */
        @Override
        public int onCertVerfiy(String certName, String certNo) {
            Utils.LOGD(TAG, "onCertVerfiy: ");
            return 0;
        }

        /**
         * For online PIN with a stored working key, the key is loaded first, and a failed load
         * returns -11 without opening the pad. Offline PIN, or a missing key, goes straight to PIN
         * entry. The pad's result code and PIN block, converted to bytes, are returned, and the
         * stored pinResult later decides whether buildEmvData adds a C7 tag.
         */
        @Override
        public PINResult onCardHolderPwd(boolean isOnlinePin, int offlinePinLeftTimes) {
            Utils.LOGD(TAG, "isOnlinePin : " + isOnlinePin + " offlinePinLeftTimes : " + offlinePinLeftTimes);
            appendLogAction("onCardHolderPwd: isOnlinePin=" + isOnlinePin + " offlinePinLeftTimes=" + offlinePinLeftTimes);
            PINResult result = new PINResult();
            String workingKey = PrefLibTV.getWorkingKey(context);
            int res;
            if (isOnlinePin && !TextUtils.isEmpty(workingKey)) {
                res = updateWorkingKey(workingKey);
            } else {
                res = 0;
            }
            if (res == 0) {
                requestEnterPin();
                // A null result returns -12 with an error dialog.
                if (LibP20L.this.pinResult == null) {
                    showDialogErrorOnUiThread(getString(R.string.error_pin_p20l));
                    result.setResultCode(-12);
                } else {
                    result.setResultCode(LibP20L.this.pinResult.getResultCode());
                    result.setPindata(GPMethods.str2bytes(LibP20L.this.pinResult.getPinblock()));
                }
            } else {
                showDialogErrorOnUiThread(getString(R.string.error_update_wk_fail));
                result.setResultCode(-11);
            }
            if (LibP20L.this.pinResult != null) {
                Utils.LOGD(TAG, "result resultCode 11: " + LibP20L.this.pinResult.getResultCode());
            }
            return result;
        }

        /**
         * Starts the online sale, then blocks until responseSale releases it. OK returns result
         * code 0 with the approval response bytes and the parsed issuer script as field 55. Any
         * other status returns -1 with a different response code and an empty field 55.
         */
        @Override
        public OnlineResult onOnlineProc() {
            Utils.LOGD(TAG, "onOnlineProc: ");
            appendLogAction("onOnlineProc");
            getCardAndSale();

            waitSaleResponse();
            OnlineResult onlineResult = null;
            onlineResult = new OnlineResult();
            if (waitSale[0].equals(STATUS_OK)) {
                onlineResult.setResultCode(0);
                onlineResult.setField39(new byte[]{0x30, 0x30});
                // The script string is parsed again here and converted from hex to bytes for the
                // kernel.
                onlineResult.setField55(HexUtil.hexStringToByteArray(parseScriptEmv(emv_script))); //SCRIPT RUN
            } else {
                onlineResult.setResultCode(-1);
                onlineResult.setField39(new byte[]{0x5A, 0x33});
                onlineResult.setField55(new byte[0]);
            }

            return onlineResult;
        }

        /**
         * Final kernel result. 0x40 and 0x20 are only logged before the stage check below.
         */
        @Override
        public void onTransResult(int code, String desc) {
            Utils.LOGD(TAG, "onTransResult() called with: code = [" + code + "], desc = [" + desc + "]");
            appendLogAction("transResult: code=" + code + " desc=" + desc);
            switch (code) {
                case 0x40:
                    appendLogAction("--->select aid failed");
                    break;
                case 0x20:
                    appendLogAction("--->refused");
                    break;
            }
            // A sale that has gone online takes nothing more: the bank's answer has been handled.
            if (currStageProcess >= STAGE_PROCESS_EMV_SALE) {
                return;
            }
            // Before any online sale has started, codes 0, 0x1E, 0x30 and 0x01 still send the card
            // data for an online sale.
            if (code == 0 || code == 0x1E || code == 0x30 || code == 0x01) {
                Utils.LOGD(TAG, "onTransResult: --> send tradeResponse");
                getCardAndSale();
            } else {
                String msg = "";
                // 64 is the same value as 0x40. Other codes, for example 0x20, show the generic
                // invalid message with the decimal code, "(32)".
                if (code == 64) {
                    msg = getString(R.string.transaction_app_fail_p20l);
                } else {
                    msg = getString(R.string.invalid_transaction) + " (" + code + ")";
                }
                showDialogErrorOnUiThread(msg);
            }
        }

        /**
         * Only logged; the result does not change the flow.
         */
        @Override
        public void onOffLinePinVerify(boolean isPinOK) {
            appendLogAction("onOffLinePinVerify() called with: isPinOK = [" + isPinOK + "]");
            Utils.LOGD(TAG, "onOffLinePinVerify() called with: isPinOK = [" + isPinOK + "]");
        }

        /**
         * Only logged, with the number of remaining attempts the kernel reports.
         */
        @Override
        public void onOffLinePinLastTimeVerify(int remainingTime) {
            appendLogAction("onOffLinePinLastTimeVerify() called with: number = [" + remainingTime + "]");
            Utils.LOGD(TAG, "onOffLinePinLastTimeVerify() called with: number = [" + remainingTime + "]");
        }

    }

}
