/*
 * Sends transaction-management requests to the payment server and reports each outcome through a
 * typed callback tagged with an ActionTrans value. The requests cover sales history, transaction
 * detail, transaction status, the pending-signature list, void, settlement and receipt email. Each
 * public method builds a JSON body from values stored in PrefLibTV, encrypts it with the stored
 * session key and posts it asynchronously to the configured server URL. Each reply is decrypted
 * with the session key stored at reply time, and the new sessionKey it carries is saved. The reply
 * then goes one of two ways: an "error" object becomes a DataError for the failure callback, and
 * anything else is parsed for the success callback. Sales history also saves tokenL2 and the
 * canVoid and canSettle flags, which voidTransaction and settleAllTransaction_Complete check
 * before sending anything. User-facing messages come from a locale-specific resource context when
 * a custom language is stored.
 */
package com.galvevik.sdk.core.control;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galvevik.sdk.R;
import com.galvevik.sdk.core.model.DataError;
import com.galvevik.sdk.core.model.LibError;
import com.galvevik.sdk.core.model.PaymentItem;
import com.galvevik.sdk.core.model.PrefLibTV;
import com.galvevik.sdk.core.model.TransItem;
import com.galvevik.sdk.util.ConstantsPay;
import com.galvevik.sdk.util.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MposTransactions {
    private static final String TAG = "MposTransactions";
    /**
     * Stays null unless a custom language was stored when this object was built; getString and
     * buildDataError fall back to context whenever it is null.
     */
    private Context contextRes;
    private Context context;
    /**
     * Taken from the SaveLogController singleton in the constructor; appendLogRequest and
     * appendLogResponse write through it.
     */
    private SaveLogController saveLogController;
    /**
     * The same handler type serves every request, and the ActionTrans argument lets one
     * implementation tell which request a result or error belongs to; T is the list, TransItem or
     * Boolean type chosen by each public method.
     */
    public interface ItfHandlerActionTrans<T> {
        void onSuccessActionTrans(T data, ActionTrans action);
        void onFailureActionTrans(DataError dataError, ActionTrans action);
    }

    /**
     * Each public method passes its own constant to both the success and the failure callback,
     * including the local permission-denied failures.
     */
    public enum ActionTrans {
        LIST_TRANS,
        TRANS_DETAIL,
        TRANS_STATUS,
        VOID_TRANS,
        SETTLE,
        SEND_RECEIPT,
        LIST_TRANS_PENDING_SIG
    }

    /**
     * The custom language is read once here, so changing the stored language later does not affect
     * messages from an existing instance.
     */
    public MposTransactions(Context context) {
        this.context = context;
        saveLogController = SaveLogController.getInstance(context);
        checkCustomLanguage();
    }

    /**
     * When the stored language string is non-empty, builds a resource context for that locale and
     * keeps it in contextRes. An empty or null string leaves contextRes null, so the device locale
     * is used.
     */
    private void checkCustomLanguage(){
        String lang_country = PrefLibTV.getInstance(context).getCustomLanguage();
        Utils.LOGD(TAG, "checkCustomLanguage: "+lang_country);
        if(!TextUtils.isEmpty(lang_country)){
            // Works on a copy so the base context's configuration object is not modified; only the
            // derived context gets the new locale.
            Configuration config = new Configuration(context.getResources().getConfiguration());
            Locale locale = new Locale(lang_country);
            config.setLocale(locale);
            // createConfigurationContext returns a separate context whose resources resolve
            // strings for the chosen locale, while context keeps its original configuration.
            contextRes = context.createConfigurationContext(config);
        }
    }

    /**
     * Requests page 1 with up to 500 items in a single call; no later page is fetched. On success
     * it delivers a list of PaymentItem built by handlerDataHistory below.
     */
    public void getListTransactionComplete(final ItfHandlerActionTrans<ArrayList<PaymentItem>> itfHandlerActionTrans) {
        // If anything in the try block throws, entity stays null and the post below is still made
        // with it.
        StringEntity entity = null;
        try {
            JSONObject bodyData = new JSONObject();
            bodyData.put("serviceName", "SALES_HISTORY");
            bodyData.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
            // A fixed "0" is sent as udid here and in every other request except
            // getTransactionStatus, which sends the caller's value.
            bodyData.put("udid", "0");
            bodyData.put("versionNo", Build.VERSION.RELEASE);
            bodyData.put("platform", "ANDROID");
            bodyData.put("sessionKey", PrefLibTV.getSessionKey(context));
            bodyData.put("pagingNo", 1);
            bodyData.put("itemsPerPage", 500);
            bodyData.put("tokenL2", PrefLibTV.getTKL2(context));
            bodyData.put("userID", PrefLibTV.getUserId(context));

            // safeLog logs a copy without sessionKey and tokenL2, so the body itself still carries
            // both when it is encrypted next.
            Utils.LOGD(TAG, safeLog(bodyData));
            // The body is encrypted with the current session key; the reply is later decrypted
            // with whatever key is stored when it arrives.
            String encrypted = EncodeDecode.doAESEncrypt(bodyData.toString(), PrefLibTV.getSessionKey(context));
            entity = new StringEntity(encrypted);
        } catch (Exception e) {
            Utils.LOGE(TAG, "getListTran: " + e.getMessage());
        }

        MposRestClient.getInstance(context).post(context, ConstantsPay.getUrlServer(context), entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                DataError dataError = null;
                JSONObject jResult;
                try {
                    // The key is read again at reply time, so it is the key saved by the most
                    // recent reply handled before this one.
                    String result_decrypted = EncodeDecode.doAESDecrypt(new String(responseBody), PrefLibTV.getSessionKey(context));
                    jResult = new JSONObject(result_decrypted);
                    Utils.LOGD(TAG, "getSalesHistoryBank: " + safeLog(jResult));
                    // The new key is saved before the error check, so an error reply still
                    // replaces the stored key. A reply without sessionKey throws here and is
                    // reported through the catch below as a session timeout.
                    PrefLibTV.setSessionKey(context, jResult.getString("sessionKey"));

                    Utils.LOGD("Sales history: ", safeLog(jResult));
                    if (jResult.has("error")) {
                        dataError = buildDataError(jResult);
                        appendLogResponse("SALES_HISTORY_DETAIL error server:" + dataError.getErrorCode()+" "+dataError.getMsg());
                    } else {
                        // The return skips the failure check below, because handlerDataHistory
                        // sends its own success or failure callback.
                        handlerDataHistory(jResult);
                        return;
                    }
                } catch (Exception ex) {
                    appendLogResponse("SALES_HISTORY error(session timeout)");
                    Utils.LOGE(TAG, "Exception", ex);
                    dataError = new DataError(ConstantsPay.ERROR_CODE_TIMEOUT_REQ, getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2));
                }
                // Both branches that reach this point set dataError, the error branch and the
                // catch, so a failure callback follows every path that did not return.
                if (dataError != null)
                    returnCallbackFail(itfHandlerActionTrans, dataError, ActionTrans.LIST_TRANS);
            }

            // Saves the new tokenL2 and the void and settle permission flags, then turns every
            // entry of transactionList into a PaymentItem. A missing required field in any entry
            // throws JSONException, so the caller gets a process-data failure and no partial list.
            private void handlerDataHistory(JSONObject jResult) {
                try {
                    String tokenL2 = jResult.getString("tokenL2");
                    PrefLibTV.setTKL2(context, tokenL2);
                    // These flags are saved before the list is parsed, so they stay updated even
                    // if a later entry fails to parse; voidTransaction and
                    // settleAllTransaction_Complete read them.
                    PrefLibTV.setPermitSettlement(context, jResult.getBoolean("canSettle"));
                    PrefLibTV.setPermitVoid(context, jResult.getBoolean("canVoid"));

                    JSONArray listTransactions = jResult.getJSONArray("transactionList");
                    ArrayList<PaymentItem> items = new ArrayList<>();
                    int transactionCount = listTransactions.length();
                    for (int index = 0; index < transactionCount; index++) {
                        JSONObject transOb = listTransactions.getJSONObject(index);
                        // transactionDate is read as a long and passed through three Utils
                        // conversions. The currency is fixed to "VND". approvalCode and trxType
                        // fall back to "" when absent, while the other fields read with getString
                        // or getInt must be present.
                        PaymentItem item = new PaymentItem(
                            Utils.returnDate(transOb.getLong("transactionDate")),
                            Utils.convertTimestamp(transOb.getLong("transactionDate"), 2),
                            Utils.convertTimestamp(transOb.getLong("transactionDate"), 1),
                            transOb.getString("transactionID"),
                            "",
                            "VND",
                            transOb.getString("amountAuthorized"),
                            transOb.getString("applicationLabel"),
                            transOb.getString("maskedPAN"),
                            transOb.has("approvalCode") ? transOb.getString("approvalCode") : "",
                            transOb.getString("invoiceNumber"),
                            transOb.getInt("transactionStatus"),
                            transOb.has("trxType") ? transOb.getString("trxType") : "",
                            ""
                        );
                        // These two fields are read through JsonParser.getDataJson, not through
                        // the throwing getters used for the required fields above.
                        item.setTransactionRequestID(JsonParser.getDataJson(transOb, "transactionRequestID"));
                        item.setUdid(JsonParser.getDataJson(transOb, "udid"));
                        items.add(item);
                    }
                    itfHandlerActionTrans.onSuccessActionTrans(items, ActionTrans.LIST_TRANS);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    DataError dataError = new DataError(ConstantsPay.ERROR_CODE_PROCESS_DATA, getString(R.string.error_try_again));
                    returnCallbackFail(itfHandlerActionTrans, dataError, ActionTrans.LIST_TRANS);
                }
            }

            // Transport or HTTP failures always map to the request-timeout message with the
            // timeout code, whatever the status code or response body.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                appendLogResponse("SALES_HISTORY onfailure");
                Utils.LOGE("Sales history Error: ", error.getMessage());
                returnCallbackFail(itfHandlerActionTrans, new DataError(ConstantsPay.ERROR_CODE_TIMEOUT_REQ, getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT)), ActionTrans.LIST_TRANS);
            }
        });
    }

    /**
     * Hàm lấy chi tiết thông tin giao dịch
     *  @param transID: Id giao dịch
     */
    public void getTransactionDetail(final String transID, final ItfHandlerActionTrans<TransItem> itfHandlerActionTrans) {
        // The request is logged before the body is built, so the log shows an attempt even if
        // encryption fails.
        appendLogRequest("SALES_HISTORY_DETAIL transId="+transID);
        StringEntity entity = null;
        try {
            JSONObject bodyData = new JSONObject();
            bodyData.put("serviceName", "SALES_HISTORY_DETAIL");
            bodyData.put("udid", "0");
            bodyData.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
            bodyData.put("versionNo", Build.VERSION.RELEASE);
            bodyData.put("platform", "ANDROID");
            bodyData.put("userID", PrefLibTV.getUserId(context));
            bodyData.put("sessionKey", PrefLibTV.getSessionKey(context));
            bodyData.put("transactionID", transID);
            // The stored level-2 token goes with the request, and a successful reply supplies the
            // replacement saved below.
            bodyData.put("tokenL2", PrefLibTV.getTKL2(context));
            Utils.LOGD("Data: ", safeLog(bodyData));
            entity = new StringEntity(EncodeDecode.doAESEncrypt(bodyData.toString(), PrefLibTV.getSessionKey(context)));
        } catch (Exception e) {
            Utils.LOGE(TAG, "SALES_HISTORY_DETAIL: " + e.getMessage());
        }
        Utils.LOGD(TAG, "getSalesDetail: " + "url=" + ConstantsPay.getUrlServer(context));
        MposRestClient.getInstance(context).post(context, ConstantsPay.getUrlServer(context), entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                DataError dataError = null;
                JSONObject jResult;
                try {
                    String result=new String(responseBody);
                    jResult = new JSONObject(EncodeDecode.doAESDecrypt(result, PrefLibTV.getSessionKey(context)));
                    PrefLibTV.setSessionKey(context, jResult.getString("sessionKey"));
                    Utils.LOGD(TAG, "Sales detail: " + safeLog(jResult));
                    if (jResult.has("error")) {
                        dataError = buildDataError(jResult);
                        appendLogResponse("SALES_HISTORY_DETAIL error server:" + dataError.getErrorCode()+" "+dataError.getMsg());
                    } else {
                        // tokenL2 is required on success: if it is missing, getString throws and
                        // the caller gets a session-timeout failure instead of the item.
                        PrefLibTV.setTKL2(context, jResult.getString("tokenL2"));
                        Gson gson=new GsonBuilder().create();
                        // Gson maps the whole decrypted reply, including sessionKey and tokenL2,
                        // onto TransItem; keys with no matching field are ignored by Gson's
                        // default behaviour.
                        TransItem item = gson.fromJson(jResult.toString(), TransItem.class);

                        appendLogResponse("SALES_HISTORY_DETAIL success");
                        itfHandlerActionTrans.onSuccessActionTrans(item, ActionTrans.TRANS_DETAIL);
                        return;
                    }
                } catch (Exception ex) {
                    appendLogResponse("SALES_HISTORY_DETAIL exception(timeout)");
                    Utils.LOGE(TAG, "Exception", ex);
                    dataError = new DataError(ConstantsPay.ERROR_CODE_TIMEOUT_REQ, getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2));
                }
                if (dataError != null)
                    returnCallbackFail(itfHandlerActionTrans, dataError, ActionTrans.TRANS_DETAIL);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Utils.LOGE("Sales detail error: ", error.getMessage());
                appendLogResponse("SALES_HISTORY_DETAIL onFailure"+(responseBody==null?"":new String(responseBody)));
                returnCallbackFail(itfHandlerActionTrans, new DataError(ConstantsPay.ERROR_CODE_TIMEOUT_REQ, getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT)), ActionTrans.TRANS_DETAIL);
            }
        });
    }

    /**
     *  Hàm lấy trạng thái giao dịch
     */
    public void getTransactionStatus(String transID,String udid, final ItfHandlerActionTrans<TransItem> itfHandlerActionTrans) {
        // Either identifier may be null or empty; each is added to the body only when non-empty,
        // so the request can carry the transaction id, the udid, both, or neither.
        appendLogRequest("GET_TRANSACTION_STATUS TRANDID="+transID+" UDID="+udid);
        StringEntity entity = null;
        try {
            JSONObject bodyData = new JSONObject();
            bodyData.put("serviceName", "GET_TRANSACTION_STATUS");
            bodyData.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
            bodyData.put("versionNo", Build.VERSION.RELEASE);
            bodyData.put("platform", "ANDROID");
            bodyData.put("userID", PrefLibTV.getUserId(context));
            bodyData.put("sessionKey", PrefLibTV.getSessionKey(context));
            // TextUtils.isEmpty is true for both null and "", so neither value is ever sent as an
            // empty string.
            if(!TextUtils.isEmpty(transID))
                bodyData.put("transactionID", transID);
            if(!TextUtils.isEmpty(udid))
                bodyData.put("udid", udid);

            Utils.LOGD("Data: ", safeLog(bodyData));
            entity = new StringEntity(EncodeDecode.doAESEncrypt(bodyData.toString(), PrefLibTV.getSessionKey(context)));
        } catch (Exception e) {
            Utils.LOGE(TAG, "GET_TRANSACTION_STATUS: " + e.getMessage());
        }
        Utils.LOGD(TAG, "getSalesDetail: " + "url=" + ConstantsPay.getUrlServer(context));
        MposRestClient.getInstance(context).post(context, ConstantsPay.getUrlServer(context), entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                DataError dataError = null;
                JSONObject jResult;
                try {
                    String result=new String(responseBody);
                    jResult = new JSONObject(EncodeDecode.doAESDecrypt(result, PrefLibTV.getSessionKey(context)));
                    PrefLibTV.setSessionKey(context, jResult.getString("sessionKey"));
                    Utils.LOGD(TAG, "Sales detail: " + safeLog(jResult));
                    if (jResult.has("error")) {
                        dataError = buildDataError(jResult);
                        appendLogResponse("GET_TRANSACTION_STATUS error server:" + dataError.getErrorCode()+" "+dataError.getMsg());
                    } else {
                        // Unlike the detail request, this one neither sends nor saves tokenL2; the
                        // reply is mapped onto TransItem as is.
                        Gson gson=new GsonBuilder().create();
                        TransItem item = gson.fromJson(jResult.toString(), TransItem.class);

                        appendLogResponse("GET_TRANSACTION_STATUS success");
                        itfHandlerActionTrans.onSuccessActionTrans(item, ActionTrans.TRANS_STATUS);
                        return;
                    }
                } catch (Exception ex) {
                    appendLogResponse("GET_TRANSACTION_STATUS exception(timeout)");
                    Utils.LOGE(TAG, "Exception", ex);
                    dataError = new DataError(ConstantsPay.ERROR_CODE_TIMEOUT_REQ, getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2));
                }
                if (dataError != null)
                    returnCallbackFail(itfHandlerActionTrans, dataError, ActionTrans.TRANS_STATUS);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Utils.LOGE("Sales detail error: ", error.getMessage());
                appendLogResponse("GET_TRANSACTION_STATUS onFailure"+(responseBody==null?"":new String(responseBody)));
                returnCallbackFail(itfHandlerActionTrans, new DataError(ConstantsPay.ERROR_CODE_TIMEOUT_REQ, getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT)), ActionTrans.TRANS_STATUS);
            }
        });
    }

    /**
     * Sends no transaction id or token; the reply is mapped onto a single TransItem, whose
     * getListPendingSig holds the pending entries.
     */
    public void getListTransactionWaitSignature(final ItfHandlerActionTrans<TransItem> itfHandlerActionTrans) {
        appendLogRequest("GET_LIST_PENDING_SIG");
        StringEntity entity = null;
        try {
            JSONObject bodyData = new JSONObject();
            bodyData.put("serviceName", "GET_LIST_PENDING_SIG");
            bodyData.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
            bodyData.put("versionNo", Build.VERSION.RELEASE);
            bodyData.put("platform", "ANDROID");
            bodyData.put("userID", PrefLibTV.getUserId(context));
            bodyData.put("udid", "0");
            bodyData.put("sessionKey", PrefLibTV.getSessionKey(context));

            Utils.LOGD("Data: ", safeLog(bodyData));
            entity = new StringEntity(EncodeDecode.doAESEncrypt(bodyData.toString(), PrefLibTV.getSessionKey(context)));
        } catch (Exception e) {
            Utils.LOGE(TAG, "GET_LIST_PENDING_SIG: " + e.getMessage());
        }
        Utils.LOGD(TAG, "getListTransactionWaitSignature: " + "url=" + ConstantsPay.getUrlServer(context));
        MposRestClient.getInstance(context).post(context, ConstantsPay.getUrlServer(context), entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                DataError dataError = null;
                JSONObject jResult;
                try {
                    String result=new String(responseBody);
                    jResult = new JSONObject(EncodeDecode.doAESDecrypt(result, PrefLibTV.getSessionKey(context)));
                    PrefLibTV.setSessionKey(context, jResult.getString("sessionKey"));
                    Utils.LOGD(TAG, "getListTransactionWaitSignature: " + safeLog(jResult));
                    if (jResult.has("error")) {
                        dataError = buildDataError(jResult);
                        appendLogResponse("GET_LIST_PENDING_SIG error server:" + dataError.getErrorCode()+" "+dataError.getMsg());
                    } else {
                        Gson gson=new GsonBuilder().create();
                        TransItem item = gson.fromJson(jResult.toString(), TransItem.class);

                        appendLogResponse("GET_LIST_PENDING_SIG success");
                        // The count is logged only when the item and its list are non-null; the
                        // item is passed to the callback either way.
                        if(item!=null&&item.getListPendingSig()!=null) {
                            Utils.LOGD(TAG, "onSuccess: number trans pending signature=" + item.getListPendingSig().size());
                        }
                        itfHandlerActionTrans.onSuccessActionTrans(item, ActionTrans.LIST_TRANS_PENDING_SIG);
                        return;
                    }
                } catch (Exception ex) {
                    appendLogResponse("GET_LIST_PENDING_SIG exception(timeout)");
                    Utils.LOGE(TAG, "Exception", ex);
                    dataError = new DataError(ConstantsPay.ERROR_CODE_TIMEOUT_REQ, getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2));
                }
                if (dataError != null)
                    returnCallbackFail(itfHandlerActionTrans, dataError, ActionTrans.LIST_TRANS_PENDING_SIG);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Utils.LOGE("Sales detail error: ", error.getMessage());
                appendLogResponse("GET_LIST_PENDING_SIG onFailure"+(responseBody==null?"":new String(responseBody)));
                returnCallbackFail(itfHandlerActionTrans, new DataError(ConstantsPay.ERROR_CODE_TIMEOUT_REQ, getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT)), ActionTrans.LIST_TRANS_PENDING_SIG);
            }
        });
    }


    /**
     * Hàm hủy giao dich
     * @param transID : Id giao dịch
     * @param itfHandlerActionTrans handle callback
     */
    public void voidTransaction(final String transID, final ItfHandlerActionTrans<Boolean> itfHandlerActionTrans) {
        // Voiding needs the canVoid flag saved by the last successful sales-history reply.
        appendLogRequest("CONFIRM_VOID transId="+transID);
        // When the flag is false, the failure callback fires at once with the permission-denied
        // code and no request is sent.
        boolean isPermitVoid= PrefLibTV.getPermitVoid(context);
        if(!isPermitVoid){
            appendLogRequest("CONFIRM_VOID permission denied");
            returnCallbackFail(itfHandlerActionTrans, new DataError(ConstantsPay.ERROR_CODE_PERMISSION_DENIED, getString(R.string.error_not_permission)), ActionTrans.VOID_TRANS);
            return;
        }

        StringEntity entity = null;
        try {
            JSONObject bodyData = new JSONObject();
            bodyData.put("serviceName", "CONFIRM_VOID");
            bodyData.put("udid", "0");
            bodyData.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
            bodyData.put("versionNo", Build.VERSION.RELEASE);
            bodyData.put("platform", "ANDROID");
            bodyData.put("userID", PrefLibTV.getUserId(context));
            bodyData.put("sessionKey", PrefLibTV.getSessionKey(context));
            // The caller's transaction id is sent as given, along with the current level-2 token.
            bodyData.put("transactionID", transID);
            bodyData.put("tokenL2", PrefLibTV.getTKL2(context));

            Utils.LOGD("Data: ", safeLog(bodyData));
            entity = new StringEntity(EncodeDecode.doAESEncrypt(bodyData.toString(), PrefLibTV.getSessionKey(context)));
        } catch (Exception e) {
            Utils.LOGE(TAG, "voidPayment: " + e.getMessage());
        }

        MposRestClient.getInstance(context).post(context, ConstantsPay.getUrlServer(context), entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                DataError dataError = null;
                JSONObject jResult;
                try {
                    String result_decrypted = EncodeDecode.doAESDecrypt(new String(responseBody), PrefLibTV.getSessionKey(context));
                    jResult = new JSONObject(result_decrypted);
                    PrefLibTV.setSessionKey(context, jResult.getString("sessionKey"));
                    Utils.LOGD("Confirm void: ", safeLog(jResult));
                    if (jResult.has("error")) {
                        dataError = buildDataError(jResult);
                        appendLogResponse("CONFIRM_VOID error server: " + dataError.getErrorCode()+ " "+dataError.getMsg());
                    } else {
                        appendLogResponse("CONFIRM_VOID onsuccess");
                        // Success is reported as true; every failure goes through
                        // onFailureActionTrans, so false is never passed to the success callback.
                        itfHandlerActionTrans.onSuccessActionTrans(true, ActionTrans.VOID_TRANS);
                        return;
                    }
                } catch (Exception e) {
                    appendLogResponse("CONFIRM_VOID exception(timeout)");
                    Utils.LOGE(TAG, "Exception", e);
                    dataError = new DataError(ConstantsPay.ERROR_CODE_TIMEOUT_REQ, getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2));
                }
                if (dataError != null)
                    returnCallbackFail(itfHandlerActionTrans, dataError, ActionTrans.VOID_TRANS);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Utils.LOGE("Confirm void error: ", error.getMessage());
                appendLogResponse("CONFIRM_VOID onFailure: "+(responseBody==null?"":new String(responseBody)));
                returnCallbackFail(itfHandlerActionTrans, new DataError(ConstantsPay.ERROR_CODE_TIMEOUT_REQ, getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT)), ActionTrans.VOID_TRANS);
            }
        });
    }

    /**
     * Hàm chốt giao dịch
     * @param itfHandlerActionTrans handle callback
     */
    public void settleAllTransaction_Complete(final ItfHandlerActionTrans<Boolean> itfHandlerActionTrans) {
        // Settlement covers all transactions in one request; no transaction id is sent.
        appendLogRequest("CREDIT_SETTLEMENT");
        // Settlement needs the canSettle flag saved by the last successful sales-history reply;
        // without it the failure callback fires locally with the permission-denied code.
        boolean isPermitSettle=PrefLibTV.getPermitSettlement(context);
        if(!isPermitSettle){
            appendLogRequest("CREDIT_SETTLEMENT permission denied");
            returnCallbackFail(itfHandlerActionTrans, new DataError(ConstantsPay.ERROR_CODE_PERMISSION_DENIED, getString(R.string.error_not_permission)), ActionTrans.SETTLE);
            return;
        }

        StringEntity entity = null;
        try {
            JSONObject bodyData = new JSONObject();
            bodyData.put("serviceName", "CREDIT_SETTLEMENT");
            bodyData.put("udid", "0");
            bodyData.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
            bodyData.put("versionNo", Build.VERSION.RELEASE);
            bodyData.put("platform", "ANDROID");
            bodyData.put("userID", PrefLibTV.getUserId(context));
            bodyData.put("sessionKey", PrefLibTV.getSessionKey(context));
            // The level-2 token is sent, but this reply's handler does not save a new one.
            bodyData.put("tokenL2", PrefLibTV.getTKL2(context));
            Utils.LOGD("Data: ", safeLog(bodyData));
            entity = new StringEntity(EncodeDecode.doAESEncrypt(bodyData.toString(), PrefLibTV.getSessionKey(context)));
        } catch (Exception e) {
            Utils.LOGE(TAG, "creditSetttlement: " + e.getMessage());
        }
        MposRestClient.getInstance(context).post(context, ConstantsPay.getUrlServer(context), entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                DataError dataError = null;
                JSONObject jResult;
                try {
                    String result_decrypted = EncodeDecode.doAESDecrypt(new String(responseBody), PrefLibTV.getSessionKey(context));
                    jResult = new JSONObject(result_decrypted);
                    PrefLibTV.setSessionKey(context, jResult.getString("sessionKey"));
                    Utils.LOGD("settlement: ", safeLog(jResult));
                    if (jResult.has("error")) {
                        dataError = buildDataError(jResult);
                        appendLogResponse("CREDIT_SETTLEMENT error server: " + dataError.getErrorCode()+ " "+dataError.getMsg());
                    } else {
                        appendLogResponse("CREDIT_SETTLEMENT success");
                        itfHandlerActionTrans.onSuccessActionTrans(true, ActionTrans.SETTLE);
                        return;
                    }
                } catch (Exception ex) {
                    appendLogResponse("CREDIT_SETTLEMENT exception(timeout)");
                    Utils.LOGE("Exception", ex.getMessage());
                    dataError = new DataError(ConstantsPay.ERROR_CODE_TIMEOUT_REQ, getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2));
                }
                if (dataError != null)
                    returnCallbackFail(itfHandlerActionTrans, dataError, ActionTrans.SETTLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Utils.LOGE("settlement Error: ", error.getMessage());
                appendLogResponse("CREDIT_SETTLEMENT onFailure");
                returnCallbackFail(itfHandlerActionTrans, new DataError(ConstantsPay.ERROR_CODE_TIMEOUT_REQ, getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT)), ActionTrans.SETTLE);
            }
        });
    }

    /**
     * Sends the receipt for one transaction to the given email address; both values go into the
     * body as given, without checks here.
     */
    public void sendReceiptWithTransaction(String transactionID, String email, final ItfHandlerActionTrans<Boolean> itfHandlerActionTrans) {
        appendLogRequest("SEND_RECEIPT");
        StringEntity entity = null;

        try {
            JSONObject bodyData = new JSONObject();
            bodyData.put("serviceName", "SEND_RECEIPT");
            bodyData.put("udid", "0");
            bodyData.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
            bodyData.put("versionNo", Build.VERSION.RELEASE);
            bodyData.put("platform", "ANDROID");
            bodyData.put("userID", PrefLibTV.getUserId(context));
            bodyData.put("sessionKey", PrefLibTV.getSessionKey(context));
            bodyData.put("transactionID", transactionID);
            bodyData.put("email", email);

            Utils.LOGD("Data: ", safeLog(bodyData));
            entity = new StringEntity(EncodeDecode.doAESEncrypt(bodyData.toString(), PrefLibTV.getSessionKey(context)));
        } catch (Exception e) {
            Utils.LOGE(TAG, "sendEmailByType: ", e);
        }

        MposRestClient.getInstance(context).post(context, ConstantsPay.getUrlServer(context), entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] result) {
                DataError dataError = null;
                JSONObject jResult;
                try {
                    String result_decrypted = EncodeDecode.doAESDecrypt(new String(result), PrefLibTV.getSessionKey(context));
                    jResult = new JSONObject(result_decrypted);
                    PrefLibTV.setSessionKey(context, jResult.getString("sessionKey"));
                    Utils.LOGD("Send receipt: ", safeLog(jResult));
                    if (jResult.has("error")) {
                        dataError = buildDataError(jResult);
                        appendLogResponse("CREDIT_SETTLEMENT error server: " + dataError.getErrorCode()+ " "+dataError.getMsg());
                    } else {
                        appendLogResponse("CREDIT_SETTLEMENT success");
                        // There is no return here; the failure check below is still skipped on
                        // this path because dataError stays null.
                        itfHandlerActionTrans.onSuccessActionTrans(true, ActionTrans.SEND_RECEIPT);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Exceptions here are printed rather than written to the response log, and
                    // they are reported to the caller as a session timeout, as in the other
                    // methods.
                    dataError = new DataError(ConstantsPay.ERROR_CODE_TIMEOUT_REQ, getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2));
                }
                if (dataError != null)
                    returnCallbackFail(itfHandlerActionTrans, dataError, ActionTrans.SEND_RECEIPT);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Utils.LOGD(TAG, "onFailure: " + (error != null ? error.getMessage() : "no info"));
                returnCallbackFail(itfHandlerActionTrans, new DataError(ConstantsPay.ERROR_CODE_TIMEOUT_REQ, getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT)), ActionTrans.SEND_RECEIPT);
            }
        });
    }

    /**
     * Reads error.code as an int and builds a message from three parts: the localized "error"
     * word, the code, and LibError's text for that code in the localized context. For code 12, for
     * example, the message is the error word, then "12: ", then LibError's message for 12. If
     * "error" is not an object or has no integer code, this throws and the caller's catch reports
     * a session timeout instead.
     */
    private DataError buildDataError(JSONObject jResult) throws JSONException {
        int errorCode = jResult.getJSONObject("error").getInt("code");
        String msg = getString(R.string.error)+" "+errorCode+": "+LibError.getErrorMsg(errorCode, contextRes==null?context:contextRes);
        return new DataError(errorCode, msg);
    }

    /**
     * The handler is taken as a raw type, so every request shares this helper whatever its success
     * type, since only the failure method is called.
     */
    private void returnCallbackFail(ItfHandlerActionTrans itfHandler, DataError dataError, ActionTrans action) {
        itfHandler.onFailureActionTrans(dataError, action);
    }
    /**
     * Uses the custom-locale resources when present, so callback messages follow the stored
     * language and not the device language.
     */
    private String getString(int res){
        return contextRes==null?context.getString(res):contextRes.getString(res);
    }

    // Log text of a request/response without the session key and level-2 token
    private String safeLog(JSONObject jObject){
        try {
            // The round trip through a string gives an independent copy, so removing keys here
            // leaves the caller's body, which is encrypted afterwards, unchanged.
            JSONObject copy = new JSONObject(jObject.toString());
            copy.remove("sessionKey");
            copy.remove("tokenL2");
            return copy.toString();
        } catch (JSONException e) {
            // On a parse failure the log gets an empty string instead of an exception, so logging
            // can never interrupt a request.
            return "";
        }
    }

    /**
     * Request-side lines go through appendLogRequestApi, and response-side lines through
     * appendLogResponse below, so both are recorded by the controller.
     */
    private void appendLogRequest(String message){
        saveLogController.appendLogRequestApi(message);
    }

    private void appendLogResponse(String message){
        saveLogController.appendLogResponse(message);
    }

    private void saveLog(){
        if(saveLogController!=null)
            saveLogController.saveLog();
    }
}
