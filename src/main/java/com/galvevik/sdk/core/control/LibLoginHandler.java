/*
 * Runs the merchant login chain. A gateway request fetches the merchant config, and its response
 * is checked for an outage or error code. On success a key is decrypted and stored, merchant
 * permissions are written to PrefLibTV, the bank server is selected, and then init, LOGIN_LEVEL_1
 * and, when levelLogin is 2, LOGIN_LEVEL_2 are posted, each from the previous request's success
 * callback. Requests after the gateway call are AES-encrypted: init uses the key from getMposKey,
 * and later calls use the stored session key, which each response replaces before the next call
 * reads it. Results reach the caller through ItfHandlerResultLogin as showLoading, onSuccessLogin,
 * onHaveTranWaitSignature or onFailureLogin with a TYPE_FAIL code, so the setters and
 * setCustomLanguage belong before the chain starts. changePasswordWithNewPass reuses the stored
 * serial, user id and session key and reports through ItfResultChangePass.
 */
package com.galvevik.sdk.core.control;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galvevik.sdk.R;
import com.galvevik.sdk.core.model.BaseObjJson;
import com.galvevik.sdk.core.model.DataError;
import com.galvevik.sdk.core.model.DataReversalLogin;
import com.galvevik.sdk.core.model.LanguageCode;
import com.galvevik.sdk.core.model.LibError;
import com.galvevik.sdk.core.model.PrefLibTV;
import com.galvevik.sdk.util.Constants;
import com.galvevik.sdk.util.ConstantsPay;
import com.galvevik.sdk.util.Utils;
import com.galvevik.sdk.view.MposDialog;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the state of one login attempt (credentials, bank name, flags) across asynchronous
 * callbacks. Fields written by fetchMerchantConfig are read again later, for example by the
 * Continue button of the warning popup, so one instance should drive one chain at a time.
 */
public class LibLoginHandler {
    /**
     * Used for local failures with no navigation hint: an outage, no internet, empty credentials,
     * or a merchant-config error code.
     */
    public static final int TYPE_FAIL_NONE = -1;
    /**
     * Used for request timeouts, generic parse failures and bank errors returned by LOGIN_LEVEL_1.
     */
    public static final int TYPE_FAIL_SHOW_TEXT = 0; // chi hien thi loi, khong chuyen trang
    /**
     * Chosen for LOGIN_LEVEL_2 errors with CODE_REQUEST_TIMEOUT or code 14004, and when the
     * level-2 response cannot be decrypted or parsed.
     */
    public static final int TYPE_FAIL_SHOW_RELOGIN_FINISH = 1; // sau khi hien thi loi, dang xuat de login lai
    /**
     * Default for LOGIN_LEVEL_2 bank errors; also used when the user cancels the warning popup.
     */
    public static final int TYPE_FAIL_FINISH = 2; // sau khi hien thi loi, chuyen trang ve dashBoard
    String TAG = getClass().getName();
    Context context;
    /**
     * Collects log lines at each step; saveLog is called before each login outcome is handed to
     * the caller.
     */
    private SaveLogController saveLogController;
    /**
     * May be null; each call through it is null-checked, so with no handler the chain runs without
     * reporting.
     */
    ItfHandlerResultLogin handlerResultLogin;
    /**
     * 1 ends after LOGIN_LEVEL_1 with onSuccessLogin, and 2 continues into loginLevel2. Any other
     * value takes neither branch after a level-1 success.
     */
    int levelLogin = 1;// login level2 co muon login ko
    /**
     * Sent in the LOGIN_LEVEL_1 request as 1 or 0.
     */
    boolean forceReversal = false;
    /**
     * When true, a LOGIN_LEVEL_1 success whose response has a non-empty amount goes to
     * onHaveTranWaitSignature instead of finishing the login.
     */
    boolean handerTranWaitSignature = false;
    private String bankName;
    /**
     * Set by fetchMerchantConfig or loginBankWithConfigMpos; read by saveMerchantInfo and by the
     * popup's Continue path, which has no parameters of its own.
     */
    private String serialNumber, mAcc, pin; // cache lai de dang nhap merchant
    /**
     * Handed to init as mFlagDevices; only DEVICE_PINPAD makes LOGIN_LEVEL_1 store reader tags and
     * CA key data.
     */
    private int readerType;

    /**
     * Null until setCustomLanguage runs. After that, getString and showDialogFailBank load text in
     * the chosen locale instead of the device one.
     */
    private Context contextRes;
    LanguageCode languageCode;

    /**
     * The handler may be null; readerType is fixed for the life of the instance.
     */
    public LibLoginHandler(Context context, ItfHandlerResultLogin handlerResultLogin, int readerType) {
        this.context = context;
        this.handlerResultLogin = handlerResultLogin;
        saveLogController = SaveLogController.getInstance(context);
        this.readerType = readerType;
    }

    public void setLevelLogin(int levelLogin) {
        this.levelLogin = levelLogin;
    }

    public void setForceReversal(boolean forceReversal) {
        this.forceReversal = forceReversal;
    }

    public void setHanderTranWaitSignature(boolean handerTranWaitSignature) {
        this.handerTranWaitSignature = handerTranWaitSignature;
    }

    /**
     * Changes only the strings this class loads and does not store the choice.
     */
    public void setCustomLanguage(final LanguageCode languageCode) {
        setCustomLanguage(languageCode, false);
    }

    /**
     * With isSave true the language code is also stored through PrefLibTV. Either way a Locale
     * built from the code is applied through changeToLanguage.
     */
    public void setCustomLanguage(final LanguageCode languageCode, boolean isSave) {
        this.languageCode = languageCode;
        if (isSave) PrefLibTV.getInstance(context).saveCustomLanguage(this.languageCode.getLanguageCode());
        changeToLanguage(new Locale(this.languageCode.getLanguageCode()));
    }

    /**
     * Works on a copy of the current configuration, so the app's own resources keep their locale;
     * only contextRes sees the new one.
     */
    private void changeToLanguage(Locale myLocale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(myLocale);
        contextRes = context.createConfigurationContext(configuration);
    }

    /**
     * Entry point of the chain. It caches the credentials first, because the success handler and
     * the popup path read them, then posts the merchant id, reader serial and package name to the
     * gateway.
     */
    public void fetchMerchantConfig(String mAcc, String serialNumber, String pin) {
        this.serialNumber = serialNumber;
        this.mAcc = mAcc;
        this.pin = pin;

        // Runs before the request so merchant_info holds account and serial even if the gateway
        // call fails; the bank part is added only once bankName is known.
        saveMerchantInfo();

        StringEntity entity = null;
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("serviceName", "GATEWAY_MERCHANT_LOGIN_SDK");
            jObject.put("deviceIdentifier", "");
            jObject.put("os", "ANDROID");
            jObject.put("verCode", 1);
            jObject.put("muid", mAcc);
            jObject.put("readerSerial", serialNumber);
            jObject.put("bundle", context.getPackageName());

            Utils.LOGD(TAG, "REQUEST--MERCHANT_INFO--: " + jObject.toString());
            entity = new StringEntity(jObject.toString());
        } catch (Exception e) {
            Utils.LOGE(TAG, "Exception", e);
        }

        // The gateway body goes as plain JSON, unlike the encrypted bank requests. Any transport
        // failure is reported as the request-timeout error.
        MposRestClient.getInstance(context).post(context, "https://gateway.example/api/gateway", entity, "application/json; charset=utf-8",
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        saveLogController.appendLogResponse("onFailure GATEWAY_LOGIN_SDK");
                        showDialogFailTimeout();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // The body is decoded with the platform default charset and parsed with
                        // the cached credentials.
                        handlerMerchantConfig(new String(responseBody), serialNumber, mAcc, pin);
                    }
                });
    }

    /**
     * Check order matters: an outage flag wins even when the code is 1000, then code 1000 means
     * success, and any other code goes to handlerErrorGetMerchantConfig. A JSON or decryption
     * exception anywhere ends in the generic try-again error.
     */
    private void handlerMerchantConfig(String response, String serialNumber, String mAcc, String pin) {
        try {
            Utils.LOGD(TAG, "handlerMerchantConfig: " + response);
            JSONObject jData = new JSONObject(response);
            BaseObjJson baseObj = new JsonParser().checkHaveError(jData);

            // Compared as the exact string "true"; a missing key defaults to "false", so there is
            // no outage.
            String outage = JsonParser.getDataJson(jData, "outage", "false");
            if ("true".equals(outage)) {
                String message = JsonParser.getDataJson(jData, "outageMessage");
                if (TextUtils.isEmpty(message)) {
                    // Fallback text when the server flags an outage without a message.
                    message = getString(R.string.error_outage);
                }
                saveLogController.appendLogAction("outage: " + message);
                showDialogFail(new DataError(ConstantsPay.ERROR_CODE_SDK_DEFAULT, message), TYPE_FAIL_NONE);
                return;
            } else if ("1000".equals(baseObj.code)) {
                // kData is AES-decrypted using the app's package name as the key. The inner JSON
                // carries keyInit.
                String encryptData = JsonParser.getDataJson(jData, "kData");
                String serverKey = context.getPackageName();
                String clearData = EncodeDecode.doAESDecrypt(encryptData, serverKey);
                Utils.LOGD(TAG, "encryptData=" + encryptData);

                JSONObject jInnerData = new JSONObject(clearData);
                String keyInit = JsonParser.getDataJson(jInnerData, "keyInit");
                // Must be stored before loginBank, because init reads this key back from PrefLibTV
                // to encrypt its request and decrypt the reply.
                PrefLibTV.getInstance(context).saveMposKey(keyInit);

                // doc cau hinh rieng cua merchant
                readMerchantConfig(jData);

                // Kept in the field so saveMerchantInfo and the popup's Continue path can use it.
                bankName = JsonParser.getDataJson(jData, "bankName");

                // luu thong tin merchant ra bieng
                saveMerchantInfo();

                // Kiem tra xem co hien bang canh bao load bank hay ko
                String popupMessage = JsonParser.getDataJson(jData, "popupMessage");
                Utils.LOGD(TAG, "popupMessage: " + popupMessage);
                // With no popup message the bank login starts at once; otherwise it waits for the
                // user's choice in the popup.
                if (TextUtils.isEmpty(popupMessage)) {
                    loginBank(bankName, serialNumber, mAcc, pin);
                } else {
                    String displayTime = JsonParser.getDataJson(jData, "popupDisplayTime");
                    showAlertCountDown(popupMessage, displayTime);
                }
            } else {
                handlerErrorGetMerchantConfig(baseObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showDialogFailDefault();
        }
    }

    /**
     * Shows a warning with Continue and Cancel. Continue resumes the chain from the cached fields;
     * Cancel ends it with ERROR_CODE_WARNING, TYPE_FAIL_FINISH and the popup text as the message.
     */
    private void showAlertCountDown(String popupMessage, String popupDisplayTime) {
        MposDialog dialogAlert = new MposDialog(context);
        dialogAlert.setType(MposDialog.TYPE_DIALOG_WARNING);
        dialogAlert.setDesDialogErrorTop(popupMessage);
        dialogAlert.setEnableTwoButtonBottom(true);
        dialogAlert.setVisibleViaPhoneEmail(false);
        dialogAlert.setLabelForButtonOk(context.getString(R.string.LOGIN_BTN_CONTINUE));
        dialogAlert.setLabelForButtonCancel(context.getString(R.string.BTN_CANCEL));
        dialogAlert.setOnClickListenerButtonOk(v -> {
            Utils.LOGD(TAG, "showDialogAlert: click ok");
            // nguoi dung bam continue, thuc hien login ket noi bank
            dialogAlert.dismiss();
            loginBank(bankName, serialNumber, mAcc, pin);
        });
        dialogAlert.setOnClickListenerButtonCancel(v -> {
            Utils.LOGD(TAG, "showDialogAlert: click cancel");
            dialogAlert.dismiss();
            showDialogFail(new DataError(ConstantsPay.ERROR_CODE_WARNING, popupMessage), TYPE_FAIL_FINISH);
        });

        // Setup thoi gian popup bat thao tac
        if (!TextUtils.isEmpty(popupDisplayTime) && TextUtils.isDigitsOnly(popupDisplayTime)) {
            try {
                int timeout = Integer.parseInt(popupDisplayTime);
                dialogAlert.setTimeoutDisableButton(timeout);
            } catch (NumberFormatException e1) {
                e1.printStackTrace();
            }
        }
        dialogAlert.show();
        dialogAlert.startCountDownTime();
    }

    /**
     * Copies per-merchant switches from the gateway response into PrefLibTV. A flag is on only for
     * the exact string "1".
     */
    private void readMerchantConfig(JSONObject jData) {
        if (jData == null) return;

        // Xac dinh xem muc cho phep void
        String permit = JsonParser.getDataJson(jData, "permitVoid", "0");
        // For example, permitVoid "1" stores true, while "true" or a missing key stores false.
        PrefLibTV.setPermitVoid(context, "1".equals(permit));

        // Xac dinh xem co cho phep tong ket hay ko
        permit = JsonParser.getDataJson(jData, "permitSettlement", "0");
        PrefLibTV.setPermitSettlement(context, "1".equals(permit));

        // Doc gia tri check GPS
        boolean isDisableCheckGps = false;
        // A missing key keeps false, so GPS checking is not disabled.
        if (jData.has("isDisableCheckGps")) {
            String disableCheckGps = JsonParser.getDataJson(jData, "isDisableCheckGps");
            isDisableCheckGps = "1".equals(disableCheckGps);
        }
        Utils.LOGD(TAG, "readMerchantConfig: isDisableCheckGps=" + isDisableCheckGps);
        PrefLibTV.setDisableCheckGps(context, isDisableCheckGps);

        // Doc gia tri minSignatureAmount
        String minSignatureAmount = JsonParser.getDataJson(jData, "signatureMinAmount", "-1");
        PrefLibTV.setMaxAmountSignature(context, minSignatureAmount);

        // Read from key blockPinRange and stored under block_pan_range; a missing key stores an
        // empty string.
        String blockPanRange = JsonParser.getDataJson(jData, "blockPinRange", "");
        Utils.LOGD(TAG, "readMerchantConfig: BLOCK_PAN_RANGE=" + blockPanRange);
        PrefLibTV.getInstance(context).put("block_pan_range", blockPanRange);
    }

    /**
     * Builds "account | serial", plus " | " and the short bank name once bankName is set; for
     * example "A1 | S9". Exceptions are only printed, so this step cannot stop the login.
     */
    private void saveMerchantInfo() {
        try {
            String merchantInfo = mAcc + " | " + serialNumber + (TextUtils.isEmpty(bankName) ? "" : " | " + ConstantsPay.getShortBankName(bankName));
            PrefLibTV.getInstance(context).put("merchant_info", merchantInfo);
            Utils.LOGD(TAG, "saveMerchantInfo: " + merchantInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the server's message when there is one; otherwise it formats error_get_info_merchant
     * with the code. The caller gets ERROR_CODE_SDK_DEFAULT with TYPE_FAIL_NONE, not the server
     * code.
     */
    private void handlerErrorGetMerchantConfig(BaseObjJson baseObj) {
        Utils.LOGD(TAG, "ERROR CODE: " + baseObj.code);

        // Hien thi thong bao loi Merchant
        String errorMsg;
        // Truong hop ma loi tv tra ve ko khop voi ma loi trong app
        if (TextUtils.isEmpty(baseObj.message)) {
            errorMsg = getString(R.string.error_get_info_merchant, baseObj.code);
        } else {
            errorMsg = baseObj.message;
        }

        // luu ma loi ra file log
        saveLogController.appendLogAction("error: " + baseObj.code + " msg: " + errorMsg);
        showDialogFail(errorMsg);
    }

    /**
     * Handles a merchant config response obtained elsewhere, only when integrated as MPOS.
     */
    public void loginBankWithConfigMpos(String encryptData, String serialNumber, String mAcc, String pin) {
        // For any other integration type the call does nothing and no callback fires.
        if (Constants.isTypeIntegration("MPOS")) {
            this.serialNumber = serialNumber;
            this.mAcc = mAcc;
            this.pin = pin;
            // Skips the gateway request; the given response then goes through the same checks as a
            // fetchMerchantConfig reply.
            handlerMerchantConfig(encryptData, serialNumber, mAcc, pin);
        }
    }

    /**
     * thuc hien ket noi bank
     */
    private void loginBank(String bankName, String serialNumber, String mAcc, String pin) {

        // Set the config server
        setupConfigServer(bankName);

        // khoi tao session key va dang nhap
        init(serialNumber, mAcc, pin, readerType);
    }

    /**
     * Stores the bank name and calls initApiByBankName before init reads ConstantsPay.getINIT().
     */
    private void setupConfigServer(String bankName) {
        saveLogController.appendLogAction("bank: " + bankName);
        // Cache bank name
        PrefLibTV.getInstance(context).saveBankName(bankName);
        ConstantsPay.initApiByBankName(context, bankName);
    }

    /**
     * Public, so a caller can start the chain at this step. Connectivity and non-empty account and
     * PIN are checked before any request; the serial is not checked.
     */
    public void init(final String serialNumber, final String mAcc, final String mPin, final int mFlagDevices) {

        if (!GetData.CheckInternet(context)) {
            Utils.mToast(context, getString(R.string.check_internet));
            showDialogFail(getString(R.string.check_internet));
            return;
        }

        if (TextUtils.isEmpty(mAcc) || TextUtils.isEmpty(mPin)) {
            showDialogFail(getString(R.string.error_info_login_bank));
            return;
        }
        // The loading indicator stays on through logIn and loginBankWithConfigMpos-free paths
        // alike until a success or failure path hides it.
        showLoading(true);

        // Read once into a final local, so the request encryption and the response decryption use
        // the same key.
        final String mposKey = PrefLibTV.getInstance(context).getMposKey();

        StringEntity entity = null;
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("readerSerialNo", serialNumber);
            jObject.put("udid", "0");
            jObject.put("versionNo", android.os.Build.VERSION.RELEASE);
            jObject.put("platform", "ANDROID");
            Utils.LOGD(TAG, "Data: " + jObject.toString());
            // The request body is the AES ciphertext of the JSON, not the JSON itself.
            String reqContent = EncodeDecode.doAESEncrypt(jObject.toString(), mposKey);
            entity = new StringEntity(reqContent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // getUrlServer sets up the api urls when they are not yet initialised
        if (TextUtils.isEmpty(ConstantsPay.getINIT())) {
            ConstantsPay.getUrlServer(context);
        }
        saveLogController.appendLogRequestApi("init");
        Utils.LOGD(TAG, "init: " + ConstantsPay.getINIT());
        MposRestClient.getInstance(context).post(context, ConstantsPay.getINIT(), entity, "application/json; charset=utf-8",
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                          Throwable error) {
                        saveLogController.appendLogResponse("init onFailure");
                        showDialogFailTimeout();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            final String response = new String(responseBody);

                            // Only sessionKey is read from the reply. It is stored before logIn
                            // runs, because logIn encrypts with the stored value.
                            String decryptedData = EncodeDecode.doAESDecrypt(response, mposKey);
                            JSONObject jData = new JSONObject(decryptedData);

                            PrefLibTV.setSessionKey(context, jData.getString("sessionKey"));
                            logIn(serialNumber, mAcc, mPin, mFlagDevices);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showDialogFailDefault();
                        }
                    }
                });
    }

    /**
     * Posts LOGIN_LEVEL_1 encrypted with the session key from init. The reply is decrypted with
     * that same stored key, and then its own sessionKey replaces it.
     */
    private void logIn(final String serialId, final String user, final String pin, final int mFlagDevices) {
        StringEntity entity = null;
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("serviceName", "LOGIN_LEVEL_1");
            jObject.put("readerSerialNo", serialId);
            jObject.put("udid", "0");
            jObject.put("versionNo", android.os.Build.VERSION.RELEASE);
            jObject.put("platform", "ANDROID");
            jObject.put("userID", user);
            jObject.put("userPIN", pin);
            jObject.put("appId", "app.example");
            // Tells the server whether to force a reversal, from the forceReversal field.
            jObject.put("forceReversal", forceReversal ? 1 : 0);
            Utils.LOGD(TAG, "Data send: serviceName=LOGIN_LEVEL_1 readerSerialNo=" + serialId + " userID=" + user);
            String sessionKey = PrefLibTV.getSessionKey(context);
            String reqContent = EncodeDecode.doAESEncrypt(jObject.toString(), sessionKey);
            entity = new StringEntity(reqContent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        saveLogController.appendLogRequestApi("LOGIN");
        Utils.LOGD(TAG, "logIn: url:" + ConstantsPay.getUrlServer(context));
        MposRestClient.getInstance(context).post(context, ConstantsPay.getUrlServer(context), entity, "application/json; charset=utf-8",
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            String response = new String(responseBody);
                            String decryptedData = EncodeDecode.doAESDecrypt(response, PrefLibTV.getSessionKey(context));
                            JSONObject jObject = new JSONObject(decryptedData);
                            // The key is replaced before the error check. A reply without
                            // sessionKey throws, and the outer catch reports the default error.
                            PrefLibTV.setSessionKey(context, jObject.getString("sessionKey"));

                            Utils.LOGD("Login: ", jObject.toString());
                            // Bank error codes become text through LibError in showDialogFailBank
                            // and are shown without navigation.
                            if (jObject.has("error")) {
                                try {
                                    JSONObject jsonObjectError = jObject.getJSONObject("error");
                                    int errid = jsonObjectError.getInt("code");

                                    saveLogController.appendLogResponse("error: " + errid);
                                    showDialogFailBank(errid, TYPE_FAIL_SHOW_TEXT);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Stored so that changePasswordWithNewPass can send it later.
                                PrefLibTV.setUserId(context, user);
                                // These fields are optional. An exception here is printed and the
                                // login still goes on to the serial and token steps.
                                try {
                                    if (jObject.has("readerEncryptMode")) {
                                        PrefLibTV.setReaderEncryptMode(
                                                context, jObject.getString("readerEncryptMode"));
                                    }
                                    if (jObject.has("parameterList")) {
                                        // Only the first parameterList entry is read, and its
                                        // value is stored as the shop name.
                                        JSONObject shopNameParameter = (JSONObject) jObject.getJSONArray("parameterList").get(0);
                                        PrefLibTV.setShopName(context, shopNameParameter.getString("value"));
                                    }
                                    if (mFlagDevices == ConstantsPay.DEVICE_PINPAD) {
                                        if (jObject.has("readerConfiguration")) {
                                            // Stores the first initTagsValuesList entry as is.
                                            // initTagsValueList may then overwrite it with the
                                            // entry whose readerType matches the pinpad type.
                                            PrefLibTV.setTagConfig(context, jObject.getJSONObject("readerConfiguration").getJSONArray("initTagsValuesList").get(0).toString());
                                            initTagsValueList(jObject.getJSONObject("readerConfiguration"));
                                        }

                                        // caPublicKeyExpired is required for a pinpad. When it is
                                        // true, the keyList array is stored as a JSON string.
                                        PrefLibTV.setCAKey(context, jObject.getBoolean("caPublicKeyExpired"));
                                        if (PrefLibTV.getCAKey(context)) {
                                            JSONArray jsonarraylistCA = jObject.getJSONObject("caPublicKey").getJSONArray("keyList");
                                            PrefLibTV.setCAData(context, jsonarraylistCA.toString());
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // TKL2 is cleared so checkNeedLoginLevel2 reports true until
                                // loginLevel2 stores a new token.
                                PrefLibTV.setSerialNumber(context, serialId);
                                PrefLibTV.setTKL2(context, "");

                                Utils.LOGD(TAG, "onSuccess: handerTranWaitSignature=" + handerTranWaitSignature);
                                // A pending transaction ends the chain here: loading is hidden,
                                // the log is saved, and the caller gets the transaction data
                                // instead of onSuccessLogin.
                                if (handerTranWaitSignature && handlerResultLogin != null) {
                                    DataReversalLogin dataReversalLogin = checkHaveForceReversal(jObject);
                                    if (dataReversalLogin != null) {
                                        // phat hien co giao dich treo
                                        showLoading(false);
                                        saveLogController.saveLog();
                                        handlerResultLogin.onHaveTranWaitSignature(dataReversalLogin);
                                        return;
                                    }
                                }

                                if (levelLogin == 1 && handlerResultLogin != null) {
                                    showLoading(false);
                                    saveLogController.saveLog();
                                    handlerResultLogin.onSuccessLogin();
                                } else if (levelLogin == 2) {// login lv2
                                    // Continues with the same user and PIN while the loading
                                    // indicator stays on.
                                    loginLevel2(user, pin);
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showDialogFailDefault();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                          Throwable error) {
                        Utils.LOGE("Login Error: ", error.getMessage() + "");
                        saveLogController.appendLogException("login onFailure");
                        showDialogFailTimeout();
                    }
                });
    }

    /**
     * Public and usable on its own after a level-1 login, since it reads the serial and session
     * key from PrefLibTV rather than from fields.
     */
    public void loginLevel2(final String user, final String pin) {
        if (!GetData.CheckInternet(context)) {
            Utils.mToast(context, getString(R.string.check_internet));
            showDialogFail(getString(R.string.check_internet));
            return;
        }

        StringEntity entity = null;
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("serviceName", "LOGIN_LEVEL_2");
            jObject.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
            jObject.put("udid", "0");
            jObject.put("versionNo", android.os.Build.VERSION.RELEASE);
            jObject.put("platform", "ANDROID");
            jObject.put("sessionKey", PrefLibTV.getSessionKey(context));
            jObject.put("userID", user);
            jObject.put("userPIN", pin);

            Utils.LOGD(TAG, "Data: serviceName=LOGIN_LEVEL_2 userID=" + user);
            String sessionKey = PrefLibTV.getSessionKey(context);
            String reqContent = EncodeDecode.doAESEncrypt(jObject.toString(), sessionKey);

            entity = new StringEntity(reqContent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        MposRestClient.getInstance(context).post(context, ConstantsPay.getUrlServer(context), entity, "application/json; charset=utf-8",
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            String response = new String(responseBody);
                            String decryptedData = EncodeDecode.doAESDecrypt(response, PrefLibTV.getSessionKey(context));
                            JSONObject jObject = new JSONObject(decryptedData);
                            // As in logIn, the key is replaced before the error check.
                            PrefLibTV.setSessionKey(context, jObject.getString("sessionKey"));
                            Utils.LOGD(TAG, "Login lv2: " + jObject.toString());

                            if (jObject.has("error")) {
                                try {
                                    JSONObject jsonObjectError = jObject.getJSONObject("error");
                                    int errid = jsonObjectError.getInt("code");
                                    // For example, code 14004 switches the flag to
                                    // TYPE_FAIL_SHOW_RELOGIN_FINISH; other codes keep
                                    // TYPE_FAIL_FINISH.
                                    int reLoginFlag = TYPE_FAIL_FINISH;
                                    // hien thi loi xong, quay va man hinh login
                                    if (errid == ConstantsPay.CODE_REQUEST_TIMEOUT || errid == 14004) {
                                        reLoginFlag = TYPE_FAIL_SHOW_RELOGIN_FINISH;
                                    }
                                    showDialogFailBank(errid, reLoginFlag);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    // After tokenL2 is stored, checkNeedLoginLevel2 returns false.
                                    // A missing tokenL2 ends in the default error.
                                    PrefLibTV.setTKL2(context, jObject.getString("tokenL2"));

                                    if (handlerResultLogin != null) {
                                        showLoading(false);
                                        saveLogController.saveLog();
                                        handlerResultLogin.onSuccessLogin();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    showDialogFailDefault();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any decrypt or parse failure of the reply, including a missing
                            // sessionKey, is reported as a level-2 session timeout that asks for a
                            // relogin.
                            showDialogFail(new DataError(ConstantsPay.ERROR_CODE_TIMEOUT_REQ, getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2)), TYPE_FAIL_SHOW_RELOGIN_FINISH);
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                          Throwable error) {
                        Utils.LOGE(TAG, "Login lv2 Error: " + error.getMessage() + "");
                        showDialogFailTimeout();
                    }
                });
    }

    /**
     * Relies on a prior login for the stored serial, user id and session key. Loading is shown in
     * onStart and hidden before the reply is parsed.
     */
    public void changePasswordWithNewPass(final String currentPin, final String newPin, final ItfResultChangePass callback) {
        StringEntity entity = null;
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("serviceName", "CHANGE_PASSWORD");
            jObject.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
            jObject.put("udid", "0");
            jObject.put("versionNo", android.os.Build.VERSION.RELEASE);
            jObject.put("platform", "ANDROID");
            jObject.put("userID", PrefLibTV.getUserId(context));
            jObject.put("userPIN", currentPin);
            jObject.put("newPIN", newPin);
            jObject.put("sessionKey", PrefLibTV.getSessionKey(context));
            Utils.LOGD("Data: ", "serviceName=CHANGE_PASSWORD");
            String sessionKey = PrefLibTV.getSessionKey(context);
            String reqContent = EncodeDecode.doAESEncrypt(jObject.toString(), sessionKey);
            entity = new StringEntity(reqContent);
        } catch (Exception e) {
            Utils.LOGE(TAG, "Exception", e);
        }

        MposRestClient.getInstance(context).post(context, ConstantsPay.getUrlServer(context), entity, "application/json; charset=utf-8",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        showLoading(true);
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            // Hidden first, so every later branch, including the catch, leaves the
                            // indicator off.
                            showLoading(false);
                            String dataResponse = new String(responseBody);
                            String decryptedData = EncodeDecode.doAESDecrypt(dataResponse, PrefLibTV.getSessionKey(context));
                            JSONObject jObject = new JSONObject(decryptedData);
                            // The session key rotates here just as in the login calls.
                            PrefLibTV.setSessionKey(context, jObject.getString("sessionKey"));
                            Utils.LOGD("Login: ", jObject.toString());
                            if (jObject.has("error")) {
                                int code = jObject.getJSONObject("error").getInt("code");
                                // The error text is resolved with the device context, not
                                // contextRes.
                                String errMsg = LibError.getErrorMsg(code, context);
                                callbackFail(new DataError(code, errMsg));
                            } else {
                                // success
                                callback.onSuccessChangePass();
                            }
                        } catch (Exception e) {
                            Utils.LOGE(TAG, "Exception", e);
                            // A decrypt or parse failure is reported to the caller as a request
                            // timeout.
                            callbackFail(new DataError(ConstantsPay.ERROR_CODE_TIMEOUT_REQ, getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT)));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        Utils.LOGE("Login Error: ", error.getMessage());
                        showLoading(false);
                        callbackFail(new DataError(ConstantsPay.ERROR_CODE_TIMEOUT_REQ, getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT)));
                    }

                    // Routes every failure path to the same callback method.
                    private void callbackFail(DataError dataError) {
                        callback.onFailChangePass(dataError);
                    }
                });
    }

    /**
     * True while TKL2 is empty, for example after LOGIN_LEVEL_1 clears it and before LOGIN_LEVEL_2
     * stores tokenL2.
     */
    public boolean checkNeedLoginLevel2() {
        return TextUtils.isEmpty(PrefLibTV.getTKL2(context));
    }

    /**
     * Uses the locale from setCustomLanguage once it has run; before that it uses the device
     * locale.
     */
    private String getString(int resId) {
        if (contextRes == null) {
            return context.getString(resId);
        } else {
            return contextRes.getString(resId);
        }
    }

    /**
     * Same choice as the single-argument form; for example error_get_info_merchant formatted with
     * the error code.
     */
    private String getString(int resId, Object... formatArgs) {
        if (contextRes == null) {
            return context.getString(resId, formatArgs);
        } else {
            return contextRes.getString(resId, formatArgs);
        }
    }

    /**
     * Finds the first initTagsValuesList entry whose readerType equals READER_TYPE_PINPAD and
     * stores it. Then it stores each of its issuer entries by name, matched case-insensitively, as
     * MasterCard, VISA or JCB; other issuers are skipped.
     */
    private void initTagsValueList(JSONObject jReaderConfiguration) {
        if (jReaderConfiguration == null) {
            Utils.LOGD(TAG, "jReaderConfiguration null");
            return;
        }
        try {
            JSONArray jInitTagsValueList = jReaderConfiguration.getJSONArray("initTagsValuesList");
            if (jInitTagsValueList != null && jInitTagsValueList.length() > 0) {
                for (int i = 0; i < jInitTagsValueList.length(); i++) {
                    JSONObject jObjectinitTagsValuesList = jInitTagsValueList.getJSONObject(i);
                    String readerType = JsonParser.getDataJson(jObjectinitTagsValuesList, "readerType");

                    if (ConstantsPay.READER_TYPE_PINPAD.equals(readerType)) {
                        PrefLibTV.setTagConfig(context, jObjectinitTagsValuesList.toString());

                        JSONArray jIsserValuesList = jObjectinitTagsValuesList
                                .getJSONArray("isserValuesList");
                        if (jIsserValuesList != null && jIsserValuesList.length() > 0) {
                            for (int idx = 0; idx < jIsserValuesList.length(); idx++) {
                                JSONObject jObjectIsserDetail = jIsserValuesList.getJSONObject(idx);

                                // get issuerName
                                String issuerName = JsonParser.getDataJson(jObjectIsserDetail, "issuerName");
                                if (issuerName.equalsIgnoreCase("MasterCard")) {
                                    PrefLibTV.setTagConfigMaster(context, jObjectIsserDetail.toString());
                                } else if (issuerName.equalsIgnoreCase("VISA")) {
                                    PrefLibTV.setTagConfigVisa(context, jObjectIsserDetail.toString());
                                } else if (issuerName.equalsIgnoreCase("JCB")) {
                                    PrefLibTV.setTagConfigJCB(context, jObjectIsserDetail.toString());
                                }
                            }
                        }

                        // Stops at the first pinpad entry, so any later matching entries are
                        // ignored.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // An exception stops the scan partway, and values already written stay stored.
            e.printStackTrace();
        }

    }

    /**
     * A non-empty amount means the server reported a transaction waiting for a signature.
     * Otherwise this returns null and the login goes on.
     */
    private DataReversalLogin checkHaveForceReversal(JSONObject jData) {
        String amount = JsonParser.getDataJson(jData, "amount");
        String trxType = JsonParser.getDataJson(jData, "trxType");
        Utils.LOGD(TAG, "amount:" + amount + " trxType:" + trxType + "<---");
        saveLogController.appendLogAction("check waitSignature amount:" + amount + " trxType:" + trxType + "<---");
        DataReversalLogin dataReversalLogin = null;
        if (!TextUtils.isEmpty(amount)) {
            dataReversalLogin = new DataReversalLogin();
            dataReversalLogin.amount = amount;
            dataReversalLogin.trxType = trxType;
            dataReversalLogin.pan = JsonParser.getDataJson(jData, "PAN");
            dataReversalLogin.itemDesc = JsonParser.getDataJson(jData, "itemDesc");
            dataReversalLogin.cardholderName = JsonParser.getDataJson(jData, "cardholderName");
            dataReversalLogin.transReqId = JsonParser.getDataJson(jData, "transactionRequestID");
            dataReversalLogin.transactionDate = JsonParser.getDataJson(jData, "transactionDate");

            // Lay them noi dung hoá don neu co
            String udid = JsonParser.getDataJson(jData, "udid");
            dataReversalLogin.paymentIdentify = udid;
            // When itemDesc is empty, it is taken from udid before the last '|', with underscores
            // turned into spaces. For example "Coffee_x2|123" gives "Coffee x2". With index > 0, a
            // udid that starts with '|' or has none gives nothing.
            if (TextUtils.isEmpty(dataReversalLogin.itemDesc) && !TextUtils.isEmpty(udid)) {
                int index = udid.lastIndexOf("|");
                if (index > 0) {
                    String itemDesc = udid.substring(0, index);
                    dataReversalLogin.itemDesc = itemDesc.replace("_", " ");
                }
            }
        }
        return dataReversalLogin;
    }

    /**
     * Generic failure: ERROR_CODE_DEFAULT with the try-again text, no navigation.
     */
    private void showDialogFailDefault() {
        showDialogFail(new DataError(ConstantsPay.ERROR_CODE_DEFAULT, getString(R.string.error_try_again)), TYPE_FAIL_SHOW_TEXT);
    }

    /**
     * Used by every onFailure of the login requests.
     */
    private void showDialogFailTimeout() {
        showDialogFail(new DataError(ConstantsPay.ERROR_CODE_TIMEOUT_REQ, getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT)), TYPE_FAIL_SHOW_TEXT);
    }

    /**
     * SDK-side errors carry ERROR_CODE_SDK_DEFAULT and TYPE_FAIL_NONE.
     */
    private void showDialogFail(String msg) {
        showDialogFail(new DataError(ConstantsPay.ERROR_CODE_SDK_DEFAULT, msg), TYPE_FAIL_NONE);
    }

    /**
     * Keeps the server's error code and takes the text from LibError in the chosen locale when one
     * is set.
     */
    private void showDialogFailBank(int errid, int reLoginFlag) {
        DataError error = new DataError(errid);
        if (contextRes == null) {
            error.setMsg(LibError.getErrorMsg(errid, context));
        } else {
            error.setMsg(LibError.getErrorMsg(errid, contextRes));
        }
        showDialogFail(error, reLoginFlag);
    }

    /**
     * Shared failure exit: it hides loading, flushes the log, then notifies the caller.
     */
    private void showDialogFail(DataError error, int reLoginFlag) {
        showLoading(false);
        saveLogController.saveLog();
        if (handlerResultLogin != null) handlerResultLogin.onFailureLogin(error, reLoginFlag);
    }

    private void showLoading(boolean isShow) {
        if (null != handlerResultLogin) handlerResultLogin.showLoading(isShow);
    }

    /**
     * reLoginFlag in onFailureLogin is one of the TYPE_FAIL constants.
     */
    public interface ItfHandlerResultLogin {
        void showLoading(boolean isShow);
        void onSuccessLogin();
        void onFailureLogin(DataError error, int reLoginFlag);

        /**
         * Called only when handerTranWaitSignature is true and LOGIN_LEVEL_1 reports a non-empty
         * amount.
         */
        void onHaveTranWaitSignature(DataReversalLogin dataReversalLogin);
    }

    public interface ItfResultChangePass {
        void onSuccessChangePass();
        void onFailChangePass(DataError error);
    }

}
