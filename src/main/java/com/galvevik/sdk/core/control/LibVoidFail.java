/*
 * Sends two kinds of reports to servers. runVoidFailedTransaction posts an encrypted
 * VOID_FAILED_TRANSACTION request for the amount and udid given to the four-argument constructor
 * and passes a plain true or false flag to ItfResultVoidFail. sendReportErrorToMpos posts an
 * unencrypted SAVE_TRANSACTION_FAIL record built from a DataPay, a DataError and an optional
 * ErrorReport to a fixed reporting address, and its outcome is only logged. The one-argument
 * constructor leaves amount, udid and the callback null, so that form serves the report call.
 */
package com.galvevik.sdk.core.control;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galvevik.sdk.core.model.DataError;
import com.galvevik.sdk.core.model.DataPay;
import com.galvevik.sdk.core.model.ErrorReport;
import com.galvevik.sdk.core.model.PrefLibTV;
import com.galvevik.sdk.util.ConstantsPay;
import com.galvevik.sdk.util.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public final class LibVoidFail {
    /**
     * May be null, in which case returnResult drops the outcome.
     */
    ItfResultVoidFail cbVoidFail;
    Context context;
    private static final String TAG = "LibVoidFail";

    public LibVoidFail(Context context, String amount, String udid, ItfResultVoidFail cbVoidFail) {
        this.context = context;
        this.amount = amount;
        this.udid = udid;
        this.cbVoidFail = cbVoidFail;
    }

    public LibVoidFail(Context context) {
        this.context = context;
    }

    /**
     * Sent as given, without parsing, unlike the report call, which parses DataPay's amount as a
     * long.
     */
    String amount;
    String udid;

    /**
     * ----------- Gọi hàm này để thực hiện Void fail transaction- jsonVoid Fail
     */
    public void runVoidFailedTransaction(boolean isTimeOut, DataError error) {
        // The passed error is only logged and is not sent to the server.
        Utils.LOGD("InsertCardPinpad", " udid=" + udid + " errorParent=" + (error == null ? "" : error.getMsg()) + " isTimeOut=" + isTimeOut);
        String sessionKey = "";
        String path = "";
        // A timeout uses the stored mpos key and appends /void-failed-trx to the server URL.
        // Otherwise the current session key is used and path stays empty, so the base URL is used.
        if (isTimeOut) {
            sessionKey = PrefLibTV.getInstance(context).getMposKey();
            path = "/void-failed-trx";
        } else sessionKey = PrefLibTV.getSessionKey(context);

        StringEntity entity = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("serviceName", "VOID_FAILED_TRANSACTION");
            jsonObject.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
            jsonObject.put("versionNo", Build.VERSION.RELEASE);
            jsonObject.put("platform", "ANDROID");
            jsonObject.put("userID", PrefLibTV.getUserId(context));
            jsonObject.put("sessionKey", sessionKey);
            jsonObject.put("udid", udid);
            jsonObject.put("amount", amount);
            // the session key is the encryption key, keep it out of the log
            JSONObject logObject = new JSONObject(jsonObject.toString());
            logObject.remove("sessionKey");
            Utils.LOGD("Data: ", logObject.toString());

            // Encrypted with whichever key was chosen above, so the server must decrypt with the
            // matching one.
            String data = EncodeDecode.doAESEncrypt(jsonObject.toString(), sessionKey);

            entity = new StringEntity(data);

        } catch (Exception ex) {
            ex.printStackTrace();
            // A failure while building reports false, and nothing is posted.
            returnResult(false);
            return;
        }
        // Unlike the signature flow, the reply is never decrypted and no session key is replaced.
        MposRestClient.getInstance(context).setPaymentTimeout().post(context, ConstantsPay.getUrlServer(context) + path, entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                Utils.LOGD(TAG, "runVoidFailedTransaction success:");
                // Any HTTP success counts as a successful void, whatever the body says.
                returnResult(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Utils.LOGE("runVoidFailedTransaction Error: ", error.getMessage());
                returnResult(false);
            }
        });
    }

    //----------- xử lý kết quả --------------

    void returnResult(boolean result) {
        // Passes the result straight through.
        if (cbVoidFail != null)
            cbVoidFail.onResultVoidFail(result);
    }

    public interface ItfResultVoidFail {
        void onResultVoidFail(boolean result);
    }

    public void sendReportErrorToMpos(DataPay dataPay, DataError dataError) {
        sendReportErrorToMpos(dataPay, dataError, null);
    }

    /**
     * Gửi report lỗi về cho mpos
     */
    public void sendReportErrorToMpos(DataPay dataPay, DataError dataError, ErrorReport errorReport) {
        String verName = "";
        try {
            // Builds "versionName-versionCode"; the string stays empty when the package cannot be
            // found.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (pInfo != null) {
                verName = pInfo.versionName + "-" + pInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        StringEntity entity = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("serviceName", "SAVE_TRANSACTION_FAIL");
            jsonObject.put("deviceIdentifier", "");
            // Time in epoch milliseconds at the moment the report is built.
            jsonObject.put("transactionDate", System.currentTimeMillis());
            jsonObject.put("os", "ANDROID");
            jsonObject.put("versionOs", Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")");
            jsonObject.put("versionApp", verName);
            // Fields that come from preferences are added only when a context exists.
            if (context != null) {
                jsonObject.put("readerSerial", PrefLibTV.getSerialNumber(context));
                jsonObject.put("muid", PrefLibTV.getUserId(context));
                jsonObject.put("acquirer", PrefLibTV.getInstance(context).getBankName());
            }

            // An Integer code when a DataError exists, otherwise an empty string.
            jsonObject.put("errorCode", dataError != null ? Integer.valueOf(dataError.getErrorCode()) : "");
            jsonObject.put("description", dataError != null ? dataError.getMsg() : "");
            //set data
            if (dataPay != null) {
                // A non-numeric amount throws here, and the catch below only logs it.
                jsonObject.put("amount", Long.parseLong(dataPay.getAmount()));
                jsonObject.put("cardType", dataPay.getTypeCard());
                jsonObject.put("pan", dataPay.getPan());
                jsonObject.put("udid", dataPay.getUdid());
                jsonObject.put("txid", dataPay.getTxId());
            }
            if (errorReport != null) {
                jsonObject.put("appName", errorReport.getAppName());
                jsonObject.put("invoiceInfo", errorReport.getInvoiceInfo());
            }

            Utils.LOGD(TAG, "REQUEST--sendReportErrorToMpos--: " + jsonObject.toString());
            // Plain UTF-8 JSON with no encryption and no session key.
            entity = new StringEntity(jsonObject.toString(), "UTF-8");

        } catch (Exception ex) {
            // Build failures are only logged, and the post below runs anyway.
            Utils.LOGE(TAG, "Exception", ex);
        }
        String url = "https://reports.example/service-api/api";
        // Uses the client's current timeout, without setPaymentTimeout, and the result never
        // reaches a callback.
        MposRestClient.getInstance(context).post(context, url, entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Utils.LOGD(TAG, "onFailure: -----sendReportErrorToMpos");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Utils.LOGD(TAG, "onSuccess: -----sendReportErrorToMpos:" + new String(responseBody));
            }
        });

    }
}
