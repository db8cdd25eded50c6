/*
 * Collects timestamped log lines in an in-memory buffer, persists them by appending to the log
 * text kept in PrefLibTV, and uploads that persisted text as a JSON request. Callers add entries
 * through the appendLog variants, which tag each line with a short code. saveLog moves the buffer
 * into storage and resets it, and pushLog does that flush before sending. The shared instance from
 * getInstance holds the buffer, so entries from different callers end up in one log. The
 * OnResultPushLog callback, when set, learns whether a push succeeded or failed.
 */
package com.galvevik.sdk.core.control;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galvevik.sdk.core.model.PrefLibTV;
import com.galvevik.sdk.util.DevicesUtil;
import com.galvevik.sdk.util.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Save log controller.
 */
public class SaveLogController {

    private static final String TAG = "SaveLogController";

    /**
     * Leading and trailing spaces keep these markers apart from the text they are prefixed to, as
     * in appendLogResponseSuccess.
     */
    public static final String SUCCESS = " success ";
    public static final String FAILURE = " failure ";
    public static final String TIMEOUT = " timeout ";

    public static final String LOG_VOID_FAIL_TRANS = "____LOG_VOID_FAIL_TRANS____\n";
    public static final String LOG_CRASH = "____LOG_CRASH____\n";
    public static final String TEXT_REQUEST = "REQ";
    public static final String TEXT_RESPONSE = "RES";
    public static final String TEXT_ACTION = "ACT";
    public static final String TEXT_CALLBACK = "ACB";
    public static final String TEXT_EXCEPTION = "EXC";

    /**
     * Refilled on each pushLog and read only when it builds the header line.
     */
    String os = "",
            model = "";
    Context context;
    StringBuilder logData;
    OnResultPushLog callback;
    /**
     * Date header already written into logData; empty means the next appendLog writes a fresh
     * header.
     */
    String dateTemp = "";
    static SaveLogController saveLogController;

    /**
     * Entry layout is time, tag, text, then the platform line separator from %n; with time text T,
     * tag ACT and text open the line reads "T | ACT | open".
     */
    public static final String FORMAT_MSG = "%s | %s | %s %n";

    public SaveLogController(Context _context) {
        context = _context;
        initLogData();
    }

    /**
     * Builds a new instance only when none exists or the existing one has no context; otherwise
     * the existing instance and its buffer are returned and _context is ignored.
     */
    public static SaveLogController getInstance(Context _context) {
        Utils.LOGD(TAG, "getInstance:");
        if (saveLogController == null
                || saveLogController.isContextNull()) {
            saveLogController = new SaveLogController(_context);
            Utils.LOGD(TAG, "new object");
        }
        return saveLogController;
    }

    /**
     * Clearing dateTemp together with the buffer makes the first entry after each flush start with
     * its own date header.
     */
    private void initLogData() {
        dateTemp = "";
        logData = new StringBuilder();
    }

    /**
     * Gets name action.
     *
     * @param _typeLog the type log
     * @return the name action
     */
    public String getNameAction(LibReaderController.ItfAppendLog.TypeLog _typeLog) {
        // Only request and action get tags here; every other type is written as NON, not as one of
        // the other tag constants.
        switch (_typeLog) {
            case request:
                return TEXT_REQUEST;
            case action:
                return TEXT_ACTION;
            default:
                return "NON";
        }
    }

    /**
     * Is context null boolean.
     *
     * @return the boolean
     */
    public boolean isContextNull() {
        return (context == null);
    }

    /**
     * Sets callback.
     *
     * @param _callback the callback
     */
    public void setCallback(OnResultPushLog _callback) {
        callback = _callback;
    }

    /**
     * Save log.
     */
    public void saveLog() {
        // Flush then reset: afterwards the buffered entries exist only in PrefLibTV, and the next
        // append starts a new date header.
        if (logData != null) {
            saveLog(logData);
            initLogData();
        }
    }

    /**
     * Save log string builder.
     *
     * @param _buffer the buffer
     */
    public void saveLog(StringBuilder _buffer) {
        if (_buffer != null) {
            saveLog(_buffer.toString());
        }
    }

    /**
     * Save log.
     *
     * @param text the string
     */
    public void saveLog(final String text) {
        // Empty text is skipped, so flushing an empty buffer leaves storage unchanged; otherwise a
        // newline and the text are appended, and storage grows until pushLog strips what it sent.
        if (!TextUtils.isEmpty(text)) {
            PrefLibTV.getInstance(context).saveLogData(PrefLibTV.getInstance(context).getLogData() + "\n" + text);
        }
    }

    /**
     * Append log action.
     *
     * @param _dataStore the data store
     */
    public void appendLogAction(final String _dataStore) {
        appendLog(TEXT_ACTION, _dataStore);
    }

    /**
     * Append log action callback.
     *
     * @param _dataStore the data store
     */
    public void appendLogActionCallback(final String _dataStore) {
        appendLog(TEXT_CALLBACK, _dataStore);
    }

    /**
     * Append log response.
     *
     * @param _dataStore the data store
     */
    public void appendLogResponse(final String _dataStore) {
        appendLog(TEXT_RESPONSE, _dataStore);
    }

    public void appendLogResponseSuccess(final String _dataStore) {
        appendLogResponse(SUCCESS + _dataStore);
    }

    public void appendLogResponseFail(final String _dataStore) {
        appendLogResponse(FAILURE + _dataStore);
    }

    /**
     * Append log exception.
     *
     * @param _dataStore the data store
     */
    public void appendLogException(final String _dataStore) {
        appendLog(TEXT_EXCEPTION, _dataStore);
    }

    /**
     * Append log exception timeout.
     *
     * @param _dataStore the data store
     */
    public void appendLogExceptionTimeout(final String _dataStore) {
        appendLog(TEXT_EXCEPTION, TIMEOUT + _dataStore);
    }

    /**
     * Append log exception.
     *
     * @param from   the from
     * @param detail the detail
     */
    public void appendLogException(final String from, final String detail) {
        appendLog(TEXT_EXCEPTION, from + " -- " + detail);
    }

    /**
     * Append log fail.
     *
     * @param _dataStore
     * @param _responseBody
     */
    public void appendLogFail(final String _dataStore, byte[] _responseBody) {
        // A null body leaves the part after the separator empty; otherwise the bytes are decoded
        // with the platform default charset, so "login" with body err becomes "login:>>err",
        // logged under REQ.
        String response = "";
        if (_responseBody != null) {
            response = new String(_responseBody);
        }

        appendLogRequestApi(_dataStore + ":>>" + response);
    }

    /**
     * Append log action.
     *
     * @param _dataStore the data store
     */
    public void appendLogRequestApi(final String _dataStore) {
        appendLog(TEXT_REQUEST, _dataStore);
    }

    public void appendLogRequestApiFail(final String _dataStore, byte[] _responseBody) {
        appendLogFail(_dataStore, _responseBody);
    }

    /**
     * Append log.
     *
     * @param _typeLog   the type log
     * @param _dataStore the data store
     */
    public void appendLog(LibReaderController.ItfAppendLog.TypeLog _typeLog, final String _dataStore) {
        appendLog(getNameAction(_typeLog), _dataStore);
    }

    /**
     * Append log.
     *
     * @param _action    the action
     * @param _dataStore the data store
     */
    public void appendLog(final String _action, final String _dataStore) {
        if (logData != null) {
            // The header is written once per buffer: with dateTemp empty the first call adds "**"
            // plus the date text, and later calls skip it until initLogData clears dateTemp.
            if (TextUtils.isEmpty(dateTemp)) {
                dateTemp = Utils.convertTimestamp(System.currentTimeMillis(), 2);
                logData.append(String.format("**%s%n", dateTemp));
            }

            // Each call adds one line built from FORMAT_MSG after the optional header.
            logData.append(String.format(FORMAT_MSG,
                    Utils.convertTimestamp(System.currentTimeMillis(), 5),
                    _action, _dataStore));
        }
    }

    /**
     * Push data to server
     **/
    public void pushLog() {
        // Goes ahead when there is something to send in the buffer or in storage; with no context
        // or nothing to send, the else branch reports failure to the callback.
        if (context != null && (
                (logData != null && logData.length() != 0)
                        || !TextUtils.isEmpty(PrefLibTV.getInstance(context).getLogData()))) {
            // Flushing first makes sentLog include the buffered entries, and its exact text is
            // what onSuccess later strips from storage.
            saveLog();
            final String sentLog = PrefLibTV.getInstance(context).getLogData();
            PackageInfo pInfo = null;

            try {
                // If the package lookup fails, pInfo stays null and the header shows (null) for
                // the app version.
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                Utils.LOGE(TAG, "pushLog: ", e);
            }

            StringEntity entity = null;

            try {
                os = "android " + Build.VERSION.RELEASE;
                model = DevicesUtil.getDeviceNameBest();

                String storeName = PrefLibTV.getShopName(context);
                // Header with user id, shop name, device model, version code, OS release and API
                // level, followed by the whole stored log; it becomes the description field.
                String appBuild =
                        " userId: " + PrefLibTV.getUserId(context) +
                                " name: " + storeName +
                                " ,model: " + model +
                                " ,App version: " + ((pInfo == null) ? "(null)" : pInfo.versionCode) +
                                " ,os: " + os +
                                " (" + Build.VERSION.SDK_INT + ")" +
                                "-SDK-vc=" + 1 +
                                "\n" +
                                sentLog;


                JSONObject data = new JSONObject();
                data.put("serviceName", "SAVE_LOG_ACTION");
                data.put("os", "ANDROID");
                data.put("description", appBuild);
                data.put("muid", PrefLibTV.getUserId(context));

                entity = new StringEntity(data.toString(), "UTF-8");
            } catch (JSONException e) {
                Utils.LOGE(TAG, "pushLog: ", e);
            } catch (java.lang.OutOfMemoryError e) {
                // Running out of memory while building the body discards the whole stored log.
                PrefLibTV.getInstance(context).saveLogData("");
            }

            // The request is asynchronous: pushLog returns at once and the outcome arrives through
            // the response handler.
            MposRestClient.getInstance(context)
                    .post(context,
                            "https://api.example/log-api/api",
                            entity, "application/json; charset=utf-8",
                            new AsyncHttpResponseHandler() {

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    Utils.LOGD(TAG, "saveLog success:" + new String(responseBody));
                                    // Only the persisted text that was sent is cleared, and only on
                                    // success; text saved after the request left stays for the next
                                    // push, as all of it does on failure.
                                    String logData = PrefLibTV.getInstance(context).getLogData();
                                    PrefLibTV.getInstance(context).saveLogData(logData.startsWith(sentLog) ? logData.substring(sentLog.length()) : logData);
                                    if (callback != null) callback.onSuccessPushLog();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    // Storage keeps all its text here, so the next pushLog resends
                                    // it together with anything added since.
                                    Utils.LOGD(TAG, "saveLog error:" + error.getMessage());
                                    callOnFailureLog();
                                }
                            });
        } else {
            Utils.LOGD(TAG, "--no logdata or dataStore is null----");
            callOnFailureLog();
        }
    }

    /**
     * Shared by the nothing-to-send branch and the request failure, so both reach the callback as
     * the same failure signal.
     */
    private void callOnFailureLog() {
        if (callback != null) {
            callback.onFailurePushLog();
        }
    }

    /**
     * The interface On result push log.
     */
    public interface OnResultPushLog {
        /**
         * On failure push log.
         */
        void onFailurePushLog();

        /**
         * On success push log.
         */
        void onSuccessPushLog();
    }
}
