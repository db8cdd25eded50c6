/*
 * Finishes a card-reader sale. A server sale response becomes a DataPay, which either goes through
 * signature capture or goes straight to the ItfResultPay listener. Server errors and timeouts end
 * in returnFailurePayment. Before that, the code may void the failed transaction, or ask a
 * LibLoginHandler whether a transaction is waiting for a signature. currStageProcess is shared
 * state: the success and failure paths set it to STAGE_PROCESS_END, and startSignature sets
 * STAGE_SIGNATURE, so a payment parked while activity state was saved can resume later.
 * initVariable should run before a sale so that amount, udid and trxType are filled.
 */
package com.galvevik.sdk.core.control;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.galvevik.sdk.R;
import com.galvevik.sdk.core.model.DataError;
import com.galvevik.sdk.core.model.DataPay;
import com.galvevik.sdk.core.model.DataPrePay;
import com.galvevik.sdk.core.model.DataReversalLogin;
import com.galvevik.sdk.core.model.LibError;
import com.galvevik.sdk.core.model.MposCustom;
import com.galvevik.sdk.core.model.PrefLibTV;
import com.galvevik.sdk.core.mposinterface.ItfUpdateViewForReader;
import com.galvevik.sdk.util.CardUtils;
import com.galvevik.sdk.util.MyTextUtils;
import com.galvevik.sdk.util.PayUtils;
import com.galvevik.sdk.util.ScreenUtils;
import com.galvevik.sdk.util.Utils;
import com.galvevik.sdk.view.DialogBaseSignature;
import com.galvevik.sdk.view.DialogNewSignature;
import com.galvevik.sdk.view.DialogSignature;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the login-result callbacks only for the timeout recovery in processCheckWaitSign.
 * Every callback ends in either startSignature or a timeout failure report.
 */
public class LibReaderController implements LibLoginHandler.ItfHandlerResultLogin {
	String TAG = "LibReaderController";
	/**
	 * The STAGE_SALE_*, STAGE_RUN_*, STAGE_CONFIRM_* and STAGE_TC_* values reach the listener as
	 * typeFailure. The STAGE_PROCESS_* values and STAGE_SIGNATURE are stored in currStageProcess.
	 * Some numbers repeat across groups (for example both STAGE_PROCESS_NONE and
	 * STAGE_SALE_TIMEOUT_SESSION are 0), so a value only means something together with the field
	 * it is in.
	 */
	public final static int STAGE_PROCESS_NONE = 0;
	public final static int STAGE_PROCESS_START = 1;
	public final static int STAGE_PROCESS_START_MAGSTRIPE = 3;
	public final static int STAGE_SALE_TIMEOUT_SESSION = 0;
	public final static int STAGE_SALE_TIMEOUT_REQUEST = 1;
	public final static int STAGE_SALE_FAILURE = 2;

	public final static int STAGE_RUN_SCRIPT_FAILURE = 4;

	public final static int STAGE_PROCESS_MAGSTRIPE_SALE = 5;

	public final static int STAGE_RUN_REVERSE_ONLINE = 6;
	public final static int STAGE_PROCESS_WAIT_INPUT_PIN = 7;
	public final static int STAGE_CONFIRM_PAYMENT_FAILURE = 8;
	public final static int STAGE_PROCESS_MAGSTRIPE_PIN = 9;
	public final static int STAGE_CONFIRM_PAYMENT_FAIL_SERVER = 10;
	public final static int STAGE_PROCESS_START_EMV = 11;
	public final static int STAGE_TC_ADVICE_FAILURE = 12;
	public final static int STAGE_PROCESS_EMV_SALE = 13;
	public final static int STAGE_TC_ADVICE_FAIL_SERVER = 14;
	public final static int STAGE_PROCESS_EMV_RUN_SCRIPT = 15;

	public final static int STAGE_PROCESS_EMV_CONFIRM = 17;
	public final static int STAGE_SIGNATURE = 19;
	public final static int STAGE_PROCESS_END = 20;
	public final static int UI_STAGE_NO_ENABLE_BLUETOOTH = 0;
	public final static int UI_STAGE_NO_CONNECT_DEVICE = 1;
	public final static int UI_STAGE_CONNECTING_DEVICE = 2;
	public final static int UI_STAGE_WAIT_SWIPE_CARD = 3;
	public final static int UI_STAGE_PROCESSING = 4;
	public final static int UI_STAGE_ENTER_PIN = 5;
	public final static int UI_STAGE_SCANNING_DEVICE = 6;

	public final static int UI_STAGE_SELECT_APPLICATION = 7;
	public final static int UI_STAGE_SENDING_DATA = 8;
	public final static int UI_STAGE_GET_MERCHANT_INFO = 9;

	public final static int UI_STAGE_END_SCAN_DEVICE = 10;
	public final static int UI_STAGE_CANCEL_SCAN_DEVICE = 11;
	public final static int UI_STAGE_FALSE_CONNECT_DEVICE = -1;
	public final static int UI_STAGE_HIDE_PROGRESS = -2;
	public final static int UI_STAGE_SHOW_PROGRESS = -3;

	/**
	 * Passed to onFailPay as typeVoidFailure: 1 when the void of the failed transaction ran and
	 * succeeded, -1 when it ran and failed, 0 when no void was attempted.
	 */
	public static final int STATUS_VOID_FAIL_RUN_SUCCESS = 1;
	public static final int STATUS_VOID_FAIL_RUN_FAILURE = -1;
	public static final int STATUS_VOID_FAIL_NO_RUN = 0;

	/**
	 * Set to STAGE_SIGNATURE by startSignature and to STAGE_PROCESS_END by every success and
	 * failure return. The void callback and the resume logic read it to decide whether to act.
	 */
	int currStageProcess = STAGE_PROCESS_NONE;

	public static final int STATUS_FINISH_AR_CANCEL_PIN = 1;
	public static final int STATUS_FINISH_PR_NOT_SUPPORT_BT = 2;
	public static final int STATUS_FINISH_PR_ABORTED_EXP = 3;

	public static final int STATUS_FINISH_PR_CANCELED_EXP = 4;

	public static final int STATUS_FINISH_PR_DENIED_EXP = 5;

	public static final int STATUS_FINISH_PR_EXCEPTION = 6;

	public static final int STATUS_FINISH_PR_PIN_LENGTH = 7;

	public final static int REQUEST_ENABLE_BT = 1;
	public final static int REQUEST_DEVICE = 2;
	public final static int REQUEST_DEVICE_DSPREAD = 3;

	/**
	 * Must be an Activity: runOnUiThread and showDialogSignature cast it. When it is null,
	 * getString returns an empty string.
	 */
	Context context;

	/**
	 * Identifies this payment. initVariable generates one when it is empty, and
	 * onHaveTranWaitSignature compares it with the pending transaction's paymentIdentify.
	 */
	String udid;
	private ItfResultPay cbResultPay;
	String typeCard;
	protected ItfCheckMaskPan itfCheckMaskPan;
	private String moreInfoOfTrans;

	/**
	 * onSuccessPay is reached through returnSuccessPayment, onFailPay through
	 * returnFailurePayment, and onFinishWithTypeError through finish.
	 */
	public static interface ItfResultPay {
		void onSuccessPay(DataPay dataPay);

		/**
		 * typeFailure carries one of the failure stage constants, and typeVoidFailure one of the
		 * STATUS_VOID_FAIL_* values.
		 */
		void onFailPay(DataPay dataPay, DataError dataError, int typeFailure, int typeVoidFailure, boolean relogin);

		void onFinishWithTypeError(int typeError);
	}

	public void setCallback(ItfResultPay cb) {
		this.cbResultPay = cb;
	}

	public interface ItfAppendLog {
		void appendLog(TypeLog typeLog, String msg);

		enum TypeLog {
			request, action
		}
	}

	private ItfAppendLog cbSaveLog;

	public void setCallBackSaveLog(ItfAppendLog cb) {
		this.cbSaveLog = cb;
	}

	public int getCurrStageProcess() {
		return currStageProcess;
	}

	String trxType;
	/**
	 * The card fields start empty. pan, holderName and txId feed the short void overloads.
	 * maskedPan feeds checkCanContinuePay and fills a missing PAN on failure results.
	 */
	String pan = "";
	String holderName = "";
	String txId = "";
	String maskedPan = "";
	/**
	 * amount holds the sale amount as decimal text, built by getAmountPay. The currency default
	 * keeps a leading space.
	 */
	String amount, currency = " VND";

	DataPrePay dataPrePay;
	private MposCustom sdkCustom;
	private int TITLE_BG_COLOR = 0;
	private int TITLE_TEXT_COLOR = 0;
	private int INFO_BG_COLOR = 0;
	private int INFO_TEXT_COLOR = 0;
	private int CONTINUE_BG_ICON = 0;
	private boolean useNewSignature = false;

	public LibReaderController(Context context){
		this.context = context;
	}

	/**
	 * Order matters here. The amount is taken first, then udid, trxType and the signature flag are
	 * copied from dataPrePay, and only then are empty values defaulted. The copy overrides any
	 * earlier setLibHandlerSignature call. Example: an empty udid gets Utils.zenUdid(), and a null
	 * trxType becomes "1".
	 */
	void initVariable(ItfResultPay cb) {
		getAmountPay();
		if (dataPrePay != null) {
			udid = dataPrePay.getUdid();
			trxType = dataPrePay.getTrxType();
			isLibHandlerSignature = dataPrePay.isLibHandlerSignature();
		}
		setCallback(cb);

		if (TextUtils.isEmpty(udid))
			udid = Utils.zenUdid();

		if (TextUtils.isEmpty(trxType))
			trxType = "1";// default transaction type
	}

	void getAmountPay() {
		// With no dataPrePay the amount becomes "0".
		amount = String.valueOf(dataPrePay != null ? dataPrePay.getAmount() : 0L);
	}

	public void setSdkCustom(MposCustom sdkCustom) {
		this.sdkCustom = sdkCustom;
	}

	protected String getString(int id) {
		return context != null ? context.getString(id) : "";
	}

	protected String getString(int id, String... args) {
		// A null args array is replaced by a single empty string, so the format call still gets an
		// argument array.
		return context != null ? context.getString(id, (Object[]) (args == null ? new String[]{""} : args)) : "";
	}

	/**
	 * When true, a sale timeout checks for a transaction waiting for a signature instead of
	 * voiding the transaction or reporting the timeout.
	 */
	private boolean autoCheckWaitSignWhenTimeOut = false;

	public void setAutoCheckWaitSignWhenTimeOut(boolean autoCheckWaitSignWhenTimeOut) {
		this.autoCheckWaitSignWhenTimeOut = autoCheckWaitSignWhenTimeOut;
	}

	public void setTITLE_BG_COLOR(int TITLE_BG_COLOR) {
		Utils.LOGD(TAG, "setTITLE_BG_COLOR: "+TITLE_BG_COLOR);
		this.TITLE_BG_COLOR = TITLE_BG_COLOR;
	}

	public void setTITLE_TEXT_COLOR(int TITLE_TEXT_COLOR) {
		this.TITLE_TEXT_COLOR = TITLE_TEXT_COLOR;
	}

	public void setINFO_BG_COLOR(int INFO_BG_COLOR) {
		this.INFO_BG_COLOR = INFO_BG_COLOR;
	}

	public void setINFO_TEXT_COLOR(int INFO_TEXT_COLOR) {
		this.INFO_TEXT_COLOR = INFO_TEXT_COLOR;
	}

	public void setCONTINUE_BG_ICON(int CONTINUE_BG_ICON) {
		this.CONTINUE_BG_ICON = CONTINUE_BG_ICON;
	}

	public void setLibHandlerSignature(boolean libHandlerSignature) {
		this.isLibHandlerSignature = libHandlerSignature;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setMoreInfoOfTrans(String moreInfoOfTrans) {
		this.moreInfoOfTrans = moreInfoOfTrans;
	}

	public void setShowErrorCodeInMsg(boolean showErrorCodeInMsg) {
		this.showErrorCodeInMsg = showErrorCodeInMsg;
	}

	public void setNeedRunVoidFail(boolean needRunVoidFail) {
		this.needRunVoidFail = needRunVoidFail;
	}

	public void setUseNewSignature(boolean useNewSignature) {
		this.useNewSignature = useNewSignature;
	}

	public void setAutoSelectApp(boolean autoSelectApp) {
		this.autoSelectApp = autoSelectApp;
	}

	public void setJoMoreDetailSale(JSONObject joMoreDetailSale) {
		this.joMoreDetailSale = joMoreDetailSale;
	}
	public void setCheckMaskPan(boolean checkMaskPan) {
		this.checkMaskPan = checkMaskPan;
	}

	public void setItfCheckMaskPan(ItfCheckMaskPan itfCheckMaskPan) {
		this.itfCheckMaskPan = itfCheckMaskPan;
	}

	/**
	 * Drops any parked payment and the saved-state flag, so a later
	 * processSignatureWhenResumeScreen finds nothing to resume.
	 */
	public void resetDataPayCache() {
		Utils.LOGD(TAG, "resetDataPayCache: *********");
		isSaveInstanceState = false;
		dataPayCache = null;
	}

	/**
	 * Does nothing when context or runnable is null.
	 */
	void runOnUiThread(Runnable runnable) {
		if (context != null && runnable != null) {
			((Activity)context).runOnUiThread(runnable);
		}
	}

	void finish(int typeFailure) {
		if (cbResultPay != null) {
			cbResultPay.onFinishWithTypeError(typeFailure);
		}
	}

	/**
	 * Relies on trxType being non-null, which initVariable ensures. For type "2" both amount
	 * splits are added; if dataPrePay is null they are sent as empty strings instead of numbers.
	 */
	void addAmountTrxTypeToRequest(JSONObject joData) throws JSONException {
		if (trxType.equals("2")) {
			joData.put("amountDomestic", dataPrePay != null ? Long.valueOf(dataPrePay.getAmountDomestic()) : "");
			joData.put("amountInternational", dataPrePay != null ? Long.valueOf(dataPrePay.getAmountInternational()) : "");
		}
		joData.put("trxType", trxType);
	}

	protected JSONObject joMoreDetailSale;

	/**
	 * Copies every key of joMoreDetailSale into the request and overwrites keys that already
	 * exist. A key that fails to copy is printed and skipped, and the loop continues with the
	 * rest.
	 */
	void addMoreFieldSale(JSONObject jsonObject) {
		if (joMoreDetailSale != null) {
			Iterator<String> iterator = joMoreDetailSale.keys();
			while (iterator.hasNext()) {
				try {
					String key = iterator.next();
					jsonObject.put(key, joMoreDetailSale.get(key));
					Utils.LOGD(TAG, "addMoreFieldSale: -->key=" + key + " value=" + joMoreDetailSale.get(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	void initMagstripeSale() {
		typeCard = "MAGSTRIPE";
	}

	void initEmvSale() {
		typeCard = "EMV";
	}

	protected boolean autoSelectApp = false;
	protected boolean checkMaskPan = false;

	/**
	 * Blocks payment only when the check is on, a checker is set, a masked PAN is known and the
	 * checker rejects it. Example: checkMaskPan is true but maskedPan is empty, so the result is
	 * true and payment continues.
	 */
	boolean checkCanContinuePay() {
		return !checkMaskPan
				|| itfCheckMaskPan == null
				|| TextUtils.isEmpty(maskedPan)
				|| itfCheckMaskPan.checkMaskPanCanPay(maskedPan);
	}

	/**
	 * Transaction IDs come from the response, and card details (PAN, label, holder name, auth
	 * code, invoice) come from the decoded payload.
	 */
	void onSuccessSale(JSONObject jsonObject, JSONObject joDataPayload) {
		MyTextUtils textUtils = new MyTextUtils();
		String txName = dataPrePay != null && !TextUtils.isEmpty(dataPrePay.getDesc()) ? textUtils.convertString(dataPrePay.getDesc()) : "";
		String email = dataPrePay != null ? dataPrePay.getEmail() : "";
		String amountText = String.valueOf(amount);
		String TRANDID = JsonParser.getDataJson(jsonObject, "transactionRequestID");
		String txid = JsonParser.getDataJson(jsonObject, "transactionID");
		String AMOUNT = JsonParser.getDataJson(jsonObject, "amount");
		String PAN = JsonParser.getDataJson(joDataPayload, "pan");
		String label = JsonParser.getDataJson(joDataPayload, "applicationLabel");
		String namePAN = JsonParser.getDataJson(joDataPayload, "cardHolderName");
		String authCode = JsonParser.getDataJson(joDataPayload, "authCode");
		String invoiceNumber = JsonParser.getDataJson(joDataPayload, "invoiceNumber");

		// The payload PAN is replaced by CardUtils.getMaskedString(PAN, 6, 4) before it is logged
		// or stored in DataPay.
		PAN = CardUtils.getMaskedString(PAN, 6, 4);

		Utils.LOGD(TAG, "onSuccessSale: TRANDID=" + TRANDID + " txid=" + txid + " AMOUNT=" + AMOUNT + " PAN=" + PAN + " label=" + label + " name=" + namePAN
				+ " authCode=" + authCode + " invoice=" + invoiceNumber
				+ " isLibHandlerSignature:"+ isLibHandlerSignature);

		// The DataPay amount is the controller's amount field, not the AMOUNT returned by the
		// server, which is only logged. The transaction date is the device clock in milliseconds.
		final DataPay dataPay = new DataPay(String.valueOf(TRANDID), txid, amountText, PAN, label, namePAN, email, txName, udid, trxType);
		dataPay.setAuthCode(authCode);
		dataPay.setInvoiceNumber(invoiceNumber);

		dataPay.setTypeCard(typeCard);
		dataPay.setTransactionDate(String.valueOf(System.currentTimeMillis()));

		appendLogAction(" name:" + namePAN + " PAN:" + PAN + " --label:" + label + " --AMOUNT: " + AMOUNT + " --TRANDID: " + txid
				+" isLibHandlerSignature:"+ isLibHandlerSignature);

		// isLibHandlerSignature decides whether this library collects the signature or the payment
		// is reported as successful right away.
		if (isLibHandlerSignature) {
			startSignature(dataPay);
		} else {
			returnSuccessPayment(dataPay);
		}
	}
	/******************** SIGNATURE ***********************/
	private LibSignature libSignature;

	/**
	 * The stage is set first so that processSignatureWhenResumeScreen sees STAGE_SIGNATURE while a
	 * payment is parked. LibSignature's callbacks feed the two return methods, so signature
	 * confirmation decides the final success or failure report.
	 */
	public void startSignature(final DataPay dataPay) {
		currStageProcess = STAGE_SIGNATURE;
		libSignature = new LibSignature(context, dataPay, new LibSignature.ItfResultSignature() {
			@Override
			public void onSuccessSignature() {
				returnSuccessPayment(dataPay);
			}

			@Override
			public void onFailureSignature(int type, DataError error, int typeVoidError, boolean relogin) {
				returnFailurePayment(dataPay, error, type, typeVoidError, relogin);
			}

			@Override
			public void appendLogSignature(String msg) {
				appendLogAction(msg);
			}
		});
		// When PayUtils allows skipping for this amount, the payment is confirmed with no image
		// and 1 as the second argument, and no dialog is shown.
		boolean isSkipSignature = new PayUtils().checkSkipSignature(context, dataPay.getAmount());
		appendLogAction("signature: isSkipSignature=" + isSkipSignature);
		if (isSkipSignature) {
			libSignature.confirmPayment(null, 1);
		} else {
			Utils.LOGD(TAG, "startSignature: isSaveInstanceState=" + isSaveInstanceState);
			// keep the payment until the screen can show the signature dialog again
			if(!ScreenUtils.canShowDialog(context) || isSaveInstanceState){
				appendLogAction("pending signature: cause state isSaveInstanceState");
				// Overwrites any earlier parked payment.
				this.dataPayCache = dataPay;

				Utils.LOGD(TAG, "startSignature: store data cache==>"+ dataPayCache.getAmount());
			}else{
				showDialogSignature(useNewSignature ? DialogNewSignature.newInstance(dataPay) : DialogSignature.newInstance(dataPay), dataPay);
			}

		}
	}
	DataPay dataPayCache;
	private boolean isSaveInstanceState = false;

	/**
	 * Only sets the flag. The host activity must forward this call for startSignature to park
	 * payments while a dialog cannot be committed.
	 */
	public void onSaveInstanceState(Bundle outState) {
		isSaveInstanceState = true;
		appendLogAction("-+-onSaveInstanceState-+-");
	}

	/**
	 * This clears the saved-state flag first, so the startSignature call below can show the dialog
	 * instead of parking the payment again. It resumes only while the stage is still
	 * STAGE_SIGNATURE and a cached payment exists; the cache is taken, so a later resume does not
	 * show the dialog a second time (startSignature parks it again if it still cannot show it).
	 */
	public void processSignatureWhenResumeScreen() {
		Utils.LOGD(TAG, "processSignatureWhenResumeScreen: currStage=" + currStageProcess + " dataPayCache=" + (dataPayCache == null ? "null" : "have data"));
		isSaveInstanceState = false;
		if (currStageProcess == STAGE_SIGNATURE && dataPayCache != null) {
			appendLogAction("--continue signature from resume screen--0H0==>>>");
			DataPay dataPay = dataPayCache;
			dataPayCache = null;
			startSignature(dataPay);
		}
	}

	/**
	 * Wraps the message in a DataError with code 0.
	 */
	void runVoidFailedTransaction(boolean relogin, String msg, int typeFailed) {
		runVoidFailedTransaction(relogin, new DataError(0, msg), typeFailed);
	}

	/**
	 * Uses the controller's current txId, pan and holderName.
	 */
	private void runVoidFailedTransaction(boolean relogin, DataError errorData, int typeFailed) {
		runVoidFailedTransaction(typeFailed, txId, pan, holderName, relogin, errorData);
	}

	/**
	 * LibVoidFail reports a boolean result asynchronously. That result is turned into
	 * STATUS_VOID_FAIL_RUN_SUCCESS or STATUS_VOID_FAIL_RUN_FAILURE on a failure report with no
	 * DataPay.
	 */
	void runVoidFailedTransaction(int typeFailed, String txId, String cardNumber, String cardName, boolean relogin, DataError errorData) {
		appendLogRequest("VOID_FAILED_TRANSACTION");

		LibVoidFail cancelTran = new LibVoidFail(context, amount, udid, status -> {
			appendLogRequest("VOID_FAILED_TRANSACTION result: " + (status ? "ok" : "false"));
			// If the flow already ended, the void result is only logged, so the listener does not
			// get a second result.
			if (currStageProcess != STAGE_PROCESS_END) {
				returnFailurePayment(null, errorData, typeFailed, status ? STATUS_VOID_FAIL_RUN_SUCCESS : STATUS_VOID_FAIL_RUN_FAILURE, relogin);
			}
		});
		cancelTran.runVoidFailedTransaction(relogin, errorData);
	}

	private void returnSuccessPayment(DataPay dataPay) {
		// Set before the callback, so a void result arriving later is ignored.
		currStageProcess = STAGE_PROCESS_END;
		if (cbResultPay != null)
			cbResultPay.onSuccessPay(dataPay);
		else
			Utils.LOGW(TAG, "onSuccessSale but not listener callback");
	}

	/**
	 * Every failure report gets a usable DataPay. A null one is replaced by a new DataPay with
	 * amount and udid, a missing udid is filled in, the card type is always replaced by the
	 * controller's typeCard, and an empty PAN falls back to maskedPan.
	 */
	private void returnFailurePayment(DataPay dataPay, DataError dataError, int typeFailure, int typeVoidFailure, boolean relogin) {
		appendLogAction("returnFailurePayment: typeF=" + typeFailure + " typeVoidF=" + typeVoidFailure + " relogin=" + relogin + " msg:" + (dataError == null ? "" : dataError.getMsg()));
		currStageProcess = STAGE_PROCESS_END;
		if (dataPay == null)
			dataPay = new DataPay(amount, "", udid);
		else if (TextUtils.isEmpty(dataPay.getUdid())) {
			dataPay.setUdid(udid);
		}
		dataPay.setTypeCard(typeCard);

		if (TextUtils.isEmpty(dataPay.getPan()) && !TextUtils.isEmpty(maskedPan)) {
			dataPay.setPan(maskedPan);
		}
		if (cbResultPay != null)
			cbResultPay.onFailPay(dataPay, dataError, typeFailure, typeVoidFailure, relogin);
		else
			Utils.LOGW(TAG, "onFailPay -- not listener callback");
	}

	public static interface ItfCheckMaskPan {
		boolean checkMaskPanCanPay(String maskPan);
	}

	/**
	 * Expects a body like {"error":{"code":N}}. With showErrorCodeInMsg on, code 1234 gives the
	 * text of R.string.error, then " 1234: ", then the message LibError maps for 1234. A body
	 * without that structure ends in a generic try-again failure.
	 */
	void handlerErrorSaleRequest(JSONObject message) {
		try {
			DataError errorData = new DataError();
			JSONObject jsonError = message.getJSONObject("error");
			int errorCode = jsonError.getInt("code");
			String msg = (showErrorCodeInMsg ? (getString(R.string.error) + " " + errorCode + ": ") : "")
					+ LibError.getErrorMsg(jsonError.getInt("code"), context);

			appendLogRequest(">>error in server: code=" + errorCode + " -->" + msg);

			errorData.setErrorCode(errorCode);
			errorData.setMsg(msg);
			// 2002: session timed out
			if (errorCode == 2002) {
				showDialogErrorTimeOutSession(errorData);
				return;
			} else {
				showDialogError(errorData);
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			appendLogRequest(">>error parse JsonError from server: " + e.getMessage());
			showDialogError(getString(R.string.error_try_again));
		}
	}

	private boolean needRunVoidFail = true;

	/**
	 * Three outcomes are possible. The wait-for-signature check takes priority. Otherwise the
	 * transaction is voided when trxType is "2" or voiding is enabled. Otherwise a plain timeout
	 * failure is reported.
	 */
	void handlerErrorSaleByTimeout() {
		if (autoCheckWaitSignWhenTimeOut) {
			processCheckWaitSign();
		} else if ("2".equals(trxType) || needRunVoidFail) {
			// This passes relogin true. The listener receives a typeVoidFailure of 1 or -1.
			runVoidFailedTransaction(true, getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT), STAGE_SALE_TIMEOUT_SESSION);
		} else {
			showDialogSaleTimeout();
		}
	}

	/**
	 * Reports the timeout as STAGE_SALE_TIMEOUT_REQUEST with no void attempted and relogin false.
	 */
	private void showDialogSaleTimeout() {
		String msg = getString(R.string.SERVICE_ERROR_REQUEST_TIMEOUT);
		returnFailurePayment(null, new DataError(0, msg), STAGE_SALE_TIMEOUT_REQUEST, STATUS_VOID_FAIL_NO_RUN, false);
	}

	private ItfUpdateViewForReader cbUpdateUI;

	/**
	 * Needs dataPrePay to be set. The result comes back through the LibLoginHandler callbacks
	 * below, and only onHaveTranWaitSignature can lead to a signature instead of a timeout
	 * failure.
	 */
	private void processCheckWaitSign() {
		Utils.LOGD(TAG, "checkWaitSign: --->");
		appendLogAction("checkWaitSign");
		LibLoginHandler loginHandler = new LibLoginHandler(context, this, dataPrePay.getReaderType().getReaderType());
		loginHandler.fetchMerchantConfig(PrefLibTV.getUserId(context), PrefLibTV.getSerialNumber(context), dataPrePay.getMobilePass());
		loginHandler.setHanderTranWaitSignature(true);
	}

	private boolean showErrorCodeInMsg = true;

	/**
	 * A failed login reports the sale timeout.
	 */
	@Override
	public void onFailureLogin(DataError error, int typeError) {
		showDialogSaleTimeout();
	}

	/**
	 * A successful login with no waiting transaction also ends as a plain sale timeout.
	 */
	@Override
	public void onSuccessLogin() {
		showDialogSaleTimeout();
	}

	@Override
	public void onHaveTranWaitSignature(DataReversalLogin reversal) {
		// A waiting transaction is resumed only when it belongs to this payment, which means its
		// paymentIdentify equals udid; any other match reports the timeout.
		if (reversal.paymentIdentify.equals(udid)) {
			startSignature(new DataPay(reversal));
		} else {
			showDialogSaleTimeout();
		}
	}

	@Override
	public void showLoading(boolean status) {

	}

	/**
	 * Only writes a log entry and never changes the flow. For these three codes it logs the card
	 * data length with spaces removed; for example "AB CD " is logged as length 4. A body that
	 * cannot be parsed is printed and ignored.
	 */
	void checkErrorIsByCardData(JSONObject jsonMessage, String cardData) {
		try {
			JSONObject jsonError = jsonMessage.getJSONObject("error");
			int errorCode = jsonError.getInt("code");
			if (errorCode == 10007 || errorCode == 8102 || errorCode == 10001) {
				appendLogAction("error:" + errorCode + " data length:" + (cardData.trim().replace(" ", "").length()) + "<--end");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	private boolean isLibHandlerSignature = true;

	/**
	 * None of the showDialogError overloads opens a dialog here. Each one ends in
	 * returnFailurePayment as STAGE_SALE_FAILURE with no void and relogin false.
	 */
	void showDialogError(int errorCode) {
		DataError errorData = new DataError(errorCode);
		errorData.setMsg(LibError.getErrorMsg(errorCode, context));
		showDialogError(errorData);
	}

	void showDialogError(String msg) {
		// An empty or null message is replaced by the generic try-again text.
		if (TextUtils.isEmpty(msg))
			msg = getString(R.string.error_try_again);

		showDialogError(new DataError(0, msg));
	}

	void showDialogError(DataError errorData) {
		currStageProcess = STAGE_PROCESS_END;
		returnFailurePayment(null, errorData, STAGE_SALE_FAILURE, STATUS_VOID_FAIL_NO_RUN, false);
	}

	void showDialogErrorTimeOutSession(String msg) {
		showDialogErrorTimeOutSession(new DataError(msg));
	}

	/**
	 * The same as showDialogError, except the report is STAGE_SALE_TIMEOUT_SESSION with relogin
	 * true.
	 */
	private void showDialogErrorTimeOutSession(DataError errorData) {
		currStageProcess = STAGE_PROCESS_END;
		returnFailurePayment(null, errorData, STAGE_SALE_TIMEOUT_SESSION, STATUS_VOID_FAIL_NO_RUN, true);
	}

	void appendLogAction(String msg) {
		appendLog(ItfAppendLog.TypeLog.action, msg);
	}

	void appendLogRequest(String msg) {
		appendLog(ItfAppendLog.TypeLog.request, msg);
	}

	/**
	 * Log messages are dropped when no log callback is set.
	 */
	private void appendLog(ItfAppendLog.TypeLog type, String msg) {
		if (cbSaveLog != null) {
			cbSaveLog.appendLog(type, msg);
		}
	}

	/******************** DIALOG SIGNATURE ***********************/
	private void showDialogSignature(final DialogBaseSignature dialogSignature, final DataPay dataPayTmp) {
		// The dialog cannot be cancelled, so it closes only through the signature flow. It takes
		// the same colours, custom settings and extra info as the controller.
		Utils.LOGD(TAG, "showDialogSignature: ");
		Activity activity = (Activity) this.context;
		dialogSignature.setCancelable(false);
		dialogSignature.setSdkCustom(sdkCustom);
		dialogSignature.setTITLE_BG_COLOR(this.TITLE_BG_COLOR);
		dialogSignature.setTITLE_TEXT_COLOR(this.TITLE_TEXT_COLOR);
		dialogSignature.setINFO_BG_COLOR(this.INFO_BG_COLOR);
		dialogSignature.setINFO_TEXT_COLOR(this.INFO_TEXT_COLOR);
		dialogSignature.setCONTINUE_BG_ICON(this.CONTINUE_BG_ICON);
		dialogSignature.setMoreInfo(moreInfoOfTrans);
		dialogSignature.setCallback(new DialogBaseSignature.ItfHandlerActionSignature() {
			@Override
			public void appendLog(String msg) {
				appendLogAction(msg);
			}

			@Override
			public void sendSignature(String base64Img, int timeOut) {
				// libSignature is always assigned by startSignature before this dialog is shown.
				// The image is attached to the DataPay only after confirmPayment has been called.
				libSignature.confirmPayment(base64Img, timeOut);
				if (dataPayTmp != null) {
					dataPayTmp.setSignatureBase64(base64Img);
				}
			}
		});
		// Uses the activity's platform FragmentManager with the tag "DialogSignature".
		dialogSignature.show(activity.getFragmentManager(), "DialogSignature");
	}

}
