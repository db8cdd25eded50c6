/*
 * Finishes a card payment after the signature step with two encrypted server calls in a fixed
 * order. confirmPayment sends CONFIRM_PAYMENT with the signature image, and only when its reply
 * has no error does tcAdvice send TC_ADVICE for the same transaction request ID. Each request is
 * JSON encrypted with the stored session key. Each decrypted reply carries a new session key,
 * which is saved at once, so the two calls share a rolling key and must not overlap. Outcomes
 * reach the caller only through ItfResultSignature, as a success after TC_ADVICE or a failure
 * tagged with a LibReaderController stage code.
 */
package com.galvevik.sdk.core.control;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galvevik.sdk.R;
import com.galvevik.sdk.core.model.DataError;
import com.galvevik.sdk.core.model.DataPay;
import com.galvevik.sdk.core.model.LibError;
import com.galvevik.sdk.core.model.PrefLibTV;
import com.galvevik.sdk.util.ConstantsPay;
import com.galvevik.sdk.util.MyDialogShow;
import com.galvevik.sdk.util.MyOnClickListenerView;
import com.galvevik.sdk.util.Utils;
import com.galvevik.sdk.view.MyProgressDialog;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import org.json.JSONException;
import org.json.JSONObject;

public final class LibSignature {
    private String TAG = "LibSignature";
    //------------------ THÔNG TIN THANH TOÁN 1 LẦN
    private DataPay dataPay;
    /**
     * Receives all outcomes and log lines; it may be null, in which case results only go to the
     * debug log and appendLogRequest does nothing.
     */
    private ItfResultSignature cbResult;
    Context context;
    /**
     * Created once in the constructor and reused for both requests, so each path must hide it
     * before it reports a result.
     */
    private MyProgressDialog mProgressDialog;

    public LibSignature(Context context, DataPay dataPay, ItfResultSignature cbResult) {
        this.context = context;
        this.cbResult = cbResult;
        this.dataPay = dataPay;
        mProgressDialog = new MyProgressDialog(context);
    }

    /**
     * Entry with numretry 1; the audio-reader fallback in onFailure also comes through here.
     */
    private void confirmPayment(final String signatureImage) {
        confirmPayment(signatureImage, 1);
    }

    public void confirmPayment(final String signatureImage, final int numretry) {
        // Hides any loading left from an earlier attempt; onStart of the new request shows it
        // again.
        mProgressDialog.hideLoading();

        // Only whether an image is present is logged, never the image data.
        appendLogRequest("CONFIRM_PAYMENT: signature=" + (signatureImage != null ? "not null" : "null"));
        StringEntity entity = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("serviceName", "CONFIRM_PAYMENT");
            jsonObject.put("udid", "0");
            jsonObject.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
            jsonObject.put("versionNo", Build.VERSION.RELEASE);
            jsonObject.put("platform", "ANDROID");
            jsonObject.put("userID", PrefLibTV.getUserId(context));
            jsonObject.put("sessionKey", PrefLibTV.getSessionKey(context));
            jsonObject.put("transactionRequestID", dataPay.getTrId());
            jsonObject.put("longitude", PrefLibTV.getLongtitude(context));
            jsonObject.put("latitude", PrefLibTV.getLatitude(context));
            // Altitude is always sent empty.
            jsonObject.put("altitude", "");
            // A null image drops the key from the body, since JSONObject.put with a null value
            // removes the mapping.
            jsonObject.put("signatureImage", signatureImage);
            // A missing description is sent as an empty string, so the key is always present.
            jsonObject.put("itemDesc", !TextUtils.isEmpty(dataPay.getDesc()) ? dataPay.getDesc() : "");
            // the session key is the encryption key, keep it out of the log
            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("sessionKey");
            Utils.LOGD("Data: ", logObject.toString());

            // Reads the latest stored session key, which the previous reply may have replaced.
            String data = EncodeDecode.doAESEncrypt(jsonObject.toString(), PrefLibTV.getSessionKey(context));

            entity = new StringEntity(data);
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));

        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure while building or encrypting reports STAGE_CONFIRM_PAYMENT_FAILURE, and
            // nothing is posted.
            checkVoidFailOrShowDialogByTrxType(LibReaderController.STAGE_CONFIRM_PAYMENT_FAILURE, new DataError(ConstantsPay.ERROR_CODE_DEFAULT, context.getString(R.string.error_try_again)));
            return;
        }
        Utils.LOGD(TAG, "confirmPayment: " + ConstantsPay.getUrlServer(context) + "<---");
        // The payment timeout is applied before posting, and the handler below runs when the reply
        // arrives.
        MposRestClient.getInstance(context).setPaymentTimeout().post(context, ConstantsPay.getUrlServer(context), entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                mProgressDialog.showLoading();
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    mProgressDialog.hideLoading();
                    // The reply is decrypted with the stored key, and its new key replaces it at
                    // once. If the reply has no sessionKey, getString throws and the outer catch
                    // reports STAGE_CONFIRM_PAYMENT_FAILURE.
                    JSONObject data = new JSONObject(EncodeDecode.doAESDecrypt(new String(responseBody), PrefLibTV.getSessionKey(context)));
                    PrefLibTV.setSessionKey(context, data.getString("sessionKey"));

                    JSONObject logData = new JSONObject(data.toString());
                    logData.remove("sessionKey");
                    Utils.LOGD("confirmPayment: ", logData.toString());

                    if (data.has("error")) {
                        appendLogRequest("CONFIRM_PAYMENT error server");

                        try {
                            JSONObject jsonObjectErr = data.getJSONObject("error");
                            // %02d pads the code to two digits, so code 5 gives "<error> 05:
                            // <text>" while 123 stays 123.
                            String msg = context.getString(R.string.error) + " " + String.format("%02d", jsonObjectErr.getInt("code"))
                                    + ": " + LibError.getErrorMsg(jsonObjectErr.getInt("code"), context);

                            DataError dataError = new DataError(jsonObjectErr.getInt("code"));
                            // A request-timeout code is reported at the failure stage with the
                            // timeout text, and every other code is reported at the server-fail
                            // stage with the formatted message.
                            if (jsonObjectErr.getInt("code") == ConstantsPay.CODE_REQUEST_TIMEOUT) {
                                dataError.setMsg(context.getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT));
                                checkVoidFailOrShowDialogByTrxType(LibReaderController.STAGE_CONFIRM_PAYMENT_FAILURE, dataError);
                            } else {
                                dataError.setMsg(msg);
                                checkVoidFailOrShowDialogByTrxType(LibReaderController.STAGE_CONFIRM_PAYMENT_FAIL_SERVER, dataError);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // This path handles an error object whose code cannot be read, and it
                            // is reported like a timeout.
                            checkVoidFailOrShowDialogByTrxType(LibReaderController.STAGE_CONFIRM_PAYMENT_FAILURE, new DataError(ConstantsPay.ERROR_CODE_DEFAULT, context.getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT)));
                        }
                    } else {

                        // Only empty fields are filled, so values the payment already holds are
                        // kept.
                        if (dataPay != null) {
                            if (TextUtils.isEmpty(dataPay.getTxId()))
                                dataPay.setTxId(JsonParser.getDataJson(data, "transactionID"));
                            if (data.has("approval")) {
                                JSONObject dataJSONObject = data.getJSONObject("approval");
                                if (TextUtils.isEmpty(dataPay.getAuthCode()) && dataJSONObject != null)
                                    dataPay.setAuthCode(JsonParser.getDataJson(dataJSONObject, "authCode"));
                                if (TextUtils.isEmpty(dataPay.getLabel()) && dataJSONObject != null)
                                    dataPay.setLabel(JsonParser.getDataJson(dataJSONObject, "applicationLabel"));
                            }
                        }
                        // A confirmed payment is not final yet; the TC_ADVICE result decides what
                        // the callback gets.
                        tcAdvice();
                    }

                } catch (Exception e) {
                    appendLogRequest("CONFIRM_PAYMENT Exception: " + e.getMessage());
                    e.printStackTrace();
                    checkVoidFailOrShowDialogByTrxType(LibReaderController.STAGE_CONFIRM_PAYMENT_FAILURE, new DataError(ConstantsPay.ERROR_CODE_DEFAULT, context.getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT)));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mProgressDialog.hideLoading();
                // Takes the response body first, then the throwable's message, then "no info", and
                // the result is only logged.
                String errorMsg = "";

                if (responseBody != null) {
                    errorMsg = new String(responseBody);
                } else {
                    if (error != null) {
                        errorMsg = error.getMessage();
                    } else {
                        errorMsg = "no info";
                    }
                }

                appendLogRequest("CONFIRM_PAYMENT onFailure: " + errorMsg);
                Utils.LOGE("confirmPayment error: ", numretry + "<--numretry----error:" + errorMsg);

                // When an image was sent from the audio reader, the request is sent once more without
                // the image. That retry carries a null image, so a second failure always goes to
                // the dialog rather than looping.
                if (!TextUtils.isEmpty(signatureImage) && PrefLibTV.getFlagDevices(context) == ConstantsPay.DEVICE_AUDIO) {
                    confirmPayment(null);
                } else {
                    // Otherwise the user chooses between Retry and Cancel, and no callback fires
                    // until they do.
                    MyDialogShow.showDialogError(context, context.getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT), context.getString(R.string.ALERT_BTN_RETRY), context.getString(R.string.ALERT_BTN_CANCEL), new MyOnClickListenerView(v -> {
                        // Retry resends the same image with the same numretry.
                        confirmPayment(signatureImage, numretry);
                    }), new MyOnClickListenerView(v -> {
                        DataError dataError = new DataError(ConstantsPay.ERROR_CODE_DEFAULT, context.getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT));
                        // Marks the error as a cancelled retry before it is reported.
                        dataError.setCancelRetrySignature(true);
                        checkVoidFailOrShowDialogByTrxType(LibReaderController.STAGE_CONFIRM_PAYMENT_FAILURE, dataError);
                    }));
                }
            }
        });
    }

    /**
     * Sends TC_ADVICE for the same trId with the key stored from the CONFIRM_PAYMENT reply. The
     * body holds only identity fields, without location or description.
     */
    private void tcAdvice() {
        // Shown here directly because this handler does not override onStart.
        mProgressDialog.showLoading("");
        appendLogRequest("TC_ADVICE");
        StringEntity entity = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("serviceName", "TC_ADVICE");
            jsonObject.put("udid", "0");
            jsonObject.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
            jsonObject.put("versionNo", Build.VERSION.RELEASE);
            jsonObject.put("platform", "ANDROID");
            jsonObject.put("userID", PrefLibTV.getUserId(context));
            jsonObject.put("sessionKey", PrefLibTV.getSessionKey(context));
            jsonObject.put("transactionRequestID", dataPay.getTrId());
            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("sessionKey");
            Utils.LOGD("Data: ", logObject.toString());

            String data = EncodeDecode.doAESEncrypt(jsonObject.toString(), PrefLibTV.getSessionKey(context));

            entity = new StringEntity(data);

        } catch (Exception ex) {
            ex.printStackTrace();
            mProgressDialog.hideLoading();
            // Nothing was posted, so the dialog is hidden here before the failure is reported.
            checkVoidFailForTcAdvice(LibReaderController.STAGE_TC_ADVICE_FAILURE, context.getString(R.string.error_try_again));
            return;
        }

        MposRestClient.getInstance(context).setPaymentTimeout().post(context, ConstantsPay.getUrlServer(context), entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                mProgressDialog.hideLoading();
                try {
                    // Same decrypt-and-replace of the session key as in CONFIRM_PAYMENT.
                    JSONObject data = new JSONObject(EncodeDecode.doAESDecrypt(new String(responseBody), PrefLibTV.getSessionKey(context)));
                    PrefLibTV.setSessionKey(context, data.getString("sessionKey"));

                    JSONObject logData = new JSONObject(data.toString());
                    logData.remove("sessionKey");
                    Utils.LOGD("tc: ", logData.toString());

                    if (data.has("error")) {

                        String msg = "";
                        // Stays 0 when the error code cannot be read, so the DataError then
                        // carries code 0 with the try-again text.
                        int codeError = 0;
                        try {
                            JSONObject jsonObjectErr = data.getJSONObject("error");
                            codeError = jsonObjectErr.getInt("code");
                            msg = context.getString(R.string.error) + " " + String.format("%02d", codeError)
                                    + ": " + LibError.getErrorMsg(jsonObjectErr.getInt("code"), context);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            msg = context.getString(R.string.error_try_again);
                        }
                        appendLogRequest("TC_ADVICE error server msg=" + msg);

                        // A server-side error is reported at STAGE_TC_ADVICE_FAIL_SERVER, and a
                        // reply with no error leads to onSuccessSignature.
                        checkVoidFailForTcAdvice(LibReaderController.STAGE_TC_ADVICE_FAIL_SERVER, new DataError(codeError, msg));
                    } else
                        onSuccessSignature();

                } catch (Exception e) {
                    appendLogRequest("TC_ADVICE Exception:" + e.getMessage());
                    e.printStackTrace();
                    // Decrypt or parse failures, including a missing sessionKey, are reported as
                    // STAGE_TC_ADVICE_FAILURE.
                    checkVoidFailForTcAdvice(LibReaderController.STAGE_TC_ADVICE_FAILURE, context.getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                String errorMsg = "";

                if (responseBody != null) {
                    errorMsg = new String(responseBody);
                } else {
                    if (error != null) {
                        errorMsg = error.getMessage();
                    } else {
                        errorMsg = "no info";
                    }
                }
                appendLogRequest("TC_ADVICE onFailure:" + errorMsg);
                Utils.LOGE("tc error: ", errorMsg);

                mProgressDialog.hideLoading();
                // Unlike CONFIRM_PAYMENT, a transport failure here offers no retry dialog and goes
                // straight to the callback.
                checkVoidFailForTcAdvice(LibReaderController.STAGE_TC_ADVICE_FAILURE, context.getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT));
            }
        });
    }
    //----------- xử lý kết quả --------------

    /**
     * check void hoặc show dialog fail tương ứng từng loại transaction
     *
     * @param typeFail
     */
    private void checkVoidFailOrShowDialogByTrxType(int typeFail, DataError error) {
        // Shows no dialog itself; it forwards with voidFail set to true and transaction type 0.
        onFailSignature(typeFail, error, true, 0);
    }

    private void checkVoidFailForTcAdvice(int typeFail, String errorMsg) {
        // Wraps a bare message in a DataError with ERROR_CODE_DEFAULT.
        checkVoidFailForTcAdvice(typeFail, new DataError(ConstantsPay.ERROR_CODE_DEFAULT, errorMsg));
    }

    // a failed TC advice is reported as a failed signature
    private void checkVoidFailForTcAdvice(int typeFail, DataError error) {
        // Uses the same arguments as the confirm-stage path, so only the stage code tells the two
        // apart.
        onFailSignature(typeFail, error, true, 0);
    }

    private void onSuccessSignature() {
        // Reached only after TC_ADVICE returns without an error.
        if (cbResult != null)
            cbResult.onSuccessSignature();
        else
            Utils.LOGD(TAG, "onSuccessSignature: no callback handler onSuccessSignature");
    }

    /**
     * fail void trx
     *
     * @param typeFail
     * @param error
     */
    private void onFailSignature(int typeFail, DataError error, boolean voidFail, int typeTrx) {
        // A null error is logged as an empty message and still passed on as null.
        Utils.LOGD(TAG, "onFailureSignature: typeFail=" + typeFail + " msg=" + (error == null ? "" : error.getMsg()));
        // typeTrx goes into the interface's typeVoidFail slot and voidFail into the last slot.
        if (cbResult != null)
            cbResult.onFailureSignature(typeFail, error, typeTrx, voidFail);
        else
            Utils.LOGD(TAG, "onSuccessSignature: no callback handler onFailureSignature");
    }

    private void appendLogRequest(String msg) {
        if (cbResult != null) {
            cbResult.appendLogSignature(msg);
        }
    }

    /**
     * Implemented by the caller. Failures carry a LibReaderController stage code in typeFail, and
     * DataError may have its cancel-retry flag set.
     */
    public interface ItfResultSignature {
        /**
         * khi thành công thuật toán
         */
        void onSuccessSignature();

        /**
         * khi thất bại thuật toán
         */
        void onFailureSignature(int typeFail, DataError error, int typeVoidFail, boolean voidFail);

        /**
         * Receives step markers such as request names and failure text, never the session key.
         */
        void appendLogSignature(String msg);
    }
}
