package com.galvevik.sdk.core.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dspread.BluetoothReaderPair;
import com.galvevik.sdk.R;
import com.galvevik.sdk.core.model.DataPrePay;
import com.galvevik.sdk.core.model.MposCustom;
import com.galvevik.sdk.core.model.PrefLibTV;
import com.galvevik.sdk.screen.MposPaymentActivity;
import com.galvevik.sdk.util.Constants;
import com.galvevik.sdk.util.ConstantsPay;
import com.galvevik.sdk.util.ConstantsPay.ReaderType;
import com.galvevik.sdk.util.Utils;

/**
 * Entry point for the integrating app. Each operation fills a DataPrePay and starts
 * MposPaymentActivity for a result. Every method that launches expects ctx to be an Activity,
 * because the cast throws ClassCastException otherwise.
 */
public class MposSdk {

    private MposCustom mposCustom;
    private DataPrePay dataPrePayCache;

	// account pos
	private String mobileUser, mobilePass;
    private ConstantsPay.ReaderType readerType;
    private BluetoothReaderPair bluetoothReaderPair;
    private String handleState;

    /**
     * Khởi tạo SDK với tài khoản mobileUser
     * @param mobileUser
     */

    public MposSdk(String mobileUser) {
        // The reader type follows the device: SP01 when LibP20L.isP20L() is true, PR02 otherwise.
        this(mobileUser, null, LibP20L.isP20L() ? ReaderType.SP01 : ReaderType.PR02);
    }

    public MposSdk(String mobileUser, String mobilePass) {
		this(mobileUser, mobilePass, LibP20L.isP20L() ? ReaderType.SP01 : ReaderType.PR02);
    }

    private MposSdk(String mobileUser, String mobilePass, ReaderType readerType) {
        this.mobileUser = mobileUser;
        this.mobilePass = mobilePass;
        this.readerType = readerType;
    }

    // set màu giao diện cho SDK
    public void setMposCustom(MposCustom mposCustom) {
    	this.mposCustom = mposCustom;
    }

    public void setBluetoothReaderPair(BluetoothReaderPair bluetoothReaderPair) {
        this.bluetoothReaderPair = bluetoothReaderPair;
    }

    public void setHandleState(String handleState) {
    	this.handleState = handleState;
	}

	/**
	 * MPOS charge amount
	 * @return udid
	 * @throws Exception
	 */

	public String chargeAmount(Context ctx, String orderId, long amount, long amountDomestic, long amountInternational, String storeId, String description, String udid, int requestCode) throws Exception {
		// Only this overload checks the MPOS integration type. The six-argument overload further
		// below does not.
		if (!Constants.isTypeIntegration("MPOS")) {
			throw new Exception(ctx.getString(R.string.error_not_permission));
		}

		// Zero and negative amounts are rejected before anything is launched.
		if (amount <= 0) {
			throw new Exception(ctx.getString(R.string.error_wrong_amount));
		}

		if (TextUtils.isEmpty(mobileUser)) {
			throw new Exception(ctx.getString(R.string.mp_error_not_found_user_pay));
		}

		// Thiết lập ngôn ngữ SDK

		checkHaveCustomLanguage(ctx);

		// Tạo DataPrePay

		DataPrePay dataPrePay = createDataPrePay(orderId, amount, amountDomestic, amountInternational, description, storeId, udid);

		// Tạo intent

		Intent intent = getIntentChargeAmount(ctx, dataPrePay);

		// Start activity

		((Activity) ctx).startActivityForResult(intent, requestCode);
		// The returned udid is the caller-supplied one, or the generated one when the caller
		// passed an empty udid.
		return dataPrePay.getUdid();
	}

	/**
	 * MPOS charge amount
	 * @return udid
	 * @throws Exception
	 */

	public String chargeAmount(Context ctx, String orderId, long amount, String storeId, String description, String udid, int requestCode) throws Exception {
		// Passing 0 for both split amounts means no domestic/international split is set.
		return chargeAmount(ctx, orderId, amount, 0L, 0L, storeId, description, udid, requestCode);
	}

	/**
	 * Charge Amount
	 * @return udid
	 * @throws Exception
	 */

	public String chargeAmount(Context ctx, String orderId, long amount, String description, String storeId, int requestCode) throws Exception {
		// Note the parameter order here: description comes before storeId, unlike the
		// seven-argument overload.
		if (amount <= 0) {
			throw new Exception(ctx.getString(R.string.error_wrong_amount));
		}

		if (TextUtils.isEmpty(mobileUser)) {
			throw new Exception(ctx.getString(R.string.mp_error_not_found_user_pay));
		}

		// Thiết lập ngôn ngữ SDK

		checkHaveCustomLanguage(ctx);

		// Tạo DataPrePay

		DataPrePay dataPrePay = createDataPrePay(orderId, amount, description, storeId);

		// Tạo intent

		Intent intent = getIntentChargeAmount(ctx, dataPrePay);

		// Start activity

		((Activity) ctx).startActivityForResult(intent, requestCode);
		return dataPrePay.getUdid();
	}

	/** Create DataPrePay */

	private DataPrePay createDataPrePay(String orderId, long amount, String description, String storeId) {
		return createDataPrePay(orderId, amount, 0L, 0L, description, storeId, null);
	}

	private DataPrePay createDataPrePay(String orderId, long amount, long amountDomestic, long amountInternational, String description, String storeId, String udid) {
		DataPrePay dataPrePay = new DataPrePay(amount, description, storeId, mobileUser);
		dataPrePay.setMobilePass(mobilePass);
		dataPrePay.setReaderType(readerType);
		dataPrePay.setBluetoothReaderPair(bluetoothReaderPair);
		// An empty udid is replaced by mobileUser-orderId-zenUdid. For example, user "u1" and
		// order "A7" give "u1-A7-" followed by the zenUdid part. An empty orderId leaves a double
		// dash.
		dataPrePay.setUdid(TextUtils.isEmpty(udid) ? createUdidByOrderId(orderId) : udid);
		dataPrePay.setOrderId(orderId);

		// Thêm 2 tham số DOM + NON_DOM

		if (amountDomestic > 0 && amountInternational > 0) {
			dataPrePay.setAmountDomestic(amountDomestic);
			dataPrePay.setAmountInternational(amountInternational);
			dataPrePay.setTrxType("2");
		}

		// Set handler state nếu là MPOS

		if (Constants.isTypeIntegration("MPOS")) {
			dataPrePay.setHandlerState(handleState);
		}

		// Return data tạo

		return dataPrePay;
	}

	/**
	 * Extension for implementing direct payment
	 * @throws Exception
	 */

	public String genPaymentIdentifier(String orderId, long amount, String description, String storeId) throws Exception {
		// Validates and caches a payment without launching anything. The udid is returned to the
		// caller at once.
		if (amount <= 0) {
			throw new Exception("Invalid amount");
		}

		if (TextUtils.isEmpty(mobileUser)) {
			throw new Exception("Not found MobileUser");
		}

		// Dùng để cache khi quét thẻ và trả số udid

		dataPrePayCache = createDataPrePay(orderId, amount, description, storeId);
		// Replaces any earlier cache. Only the most recent identifier can be charged.
		return dataPrePayCache.getUdid();
	}

	/**
	 * Extension for implementing direct payment
	 * @throws Exception
	 */

	public void chargeAmountWithGeneratedPI(Context ctx, int requestCode) throws Exception {
		// Rejects both a missing cache and one whose udid is empty.
		if (dataPrePayCache == null || TextUtils.isEmpty(dataPrePayCache.getUdid())) {
			throw new Exception(ctx.getString(R.string.mp_error_not_found_dataPrePay_cache));
		}

		// Thiết lập ngôn ngữ SDK

		checkHaveCustomLanguage(ctx);

		// Tạo intent

		Intent intent = getIntentChargeAmount(ctx, dataPrePayCache);

		// Start activity

		((Activity) ctx).startActivityForResult(intent, requestCode);

		// Giải phóng udid cache
		dataPrePayCache.resetUdid();
	}

	private void checkUnSignTransaction(Context ctx, int requestCode) throws Exception {
		// Thiết lập ngôn ngữ SDK

		checkHaveCustomLanguage(ctx);

		// Tạo DataPrePay

		DataPrePay dataPrePay = new DataPrePay(0L, mobileUser);
		dataPrePay.setActionType(MposIntegrationHelper.A_CHECK_UNSIGNATURE_TRANS);

		// Tạo intent

		Intent intent = new Intent(ctx, MposPaymentActivity.class);

		// Start activity

		((Activity) ctx).startActivityForResult(intent, requestCode);
	}

	/**
	 * This is the only intent builder that also passes the colour/language customisation.
	 */
	private Intent getIntentChargeAmount(Context ctx, DataPrePay dataPrePay) {
		Intent intent = new Intent(ctx, MposPaymentActivity.class);
		intent.putExtra("mp.it.DATA_PRE_PAY", dataPrePay);
		intent.putExtra("mp.it.DATA_SDK_CUSTOM", mposCustom);

		return intent;
	}

	private String createUdidByOrderId(String orderId) {
		// TextUtils.isEmpty turns a null orderId into "", so the format never prints "null" for
		// it.
		return String.format("%s-%s-%s", mobileUser, TextUtils.isEmpty(orderId) ? "" : orderId, Utils.zenUdid());
	}

	private void checkHaveCustomLanguage(Context ctx) {
		// Runs before each launch, so the payment screen starts in the chosen language. Nothing is
		// saved when no language is set.
		if (mposCustom != null && !TextUtils.isEmpty(mposCustom.getLanguage())) {
			PrefLibTV.getInstance(ctx).saveCustomLanguage(mposCustom.getLanguage());
		}
	}

	/**
	 * Tra cứu giao dịch UNSIGNATURE
	 * @param ctx
	 * @param udid
	 * @param requestCode
	 */

	public void processUnsignedTransaction(Context ctx, String udid, int requestCode) throws Exception {
		if (TextUtils.isEmpty(udid)) {
			throw new Exception(ctx.getString(R.string.error_udid_empty));
		}

		// Thiết lập ngôn ngữ SDK

		checkHaveCustomLanguage(ctx);

		// Tạo intent

		Intent intent = getIntentContinueTransaction(ctx, udid);

		// Start activity

		((Activity) ctx).startActivityForResult(intent, requestCode);
	}

	/**
	 * Carries only the udid and the account and reader settings. The amount is 0.
	 */
	private Intent getIntentContinueTransaction(Context ctx, String udid) {
		DataPrePay dataPrePay = new DataPrePay(0L, mobileUser);
		dataPrePay.setMobilePass(mobilePass);
		dataPrePay.setReaderType(readerType);
		dataPrePay.setBluetoothReaderPair(bluetoothReaderPair);

		dataPrePay.setActionType(MposIntegrationHelper.A_CONTINUE_TRANS);
		dataPrePay.setUdid(udid);

		Intent intent = new Intent(ctx, MposPaymentActivity.class);
		intent.putExtra("mp.it.DATA_PRE_PAY", dataPrePay);

		return intent;
	}

	// Void

	public void voidTransaction(Context ctx, String udid, String txId, int requestCode) throws Exception {
		if (TextUtils.isEmpty(udid)) {
			throw new Exception(ctx.getString(R.string.error_udid_empty));
		}

		// A void needs both identifiers, unlike getStatus.
		if (TextUtils.isEmpty(txId)) {
			throw new Exception(ctx.getString(R.string.error_txid_empty));
		}

		// Thiết lập ngôn ngữ SDK

		checkHaveCustomLanguage(ctx);

		// Tạo DataPrePay

		DataPrePay dataPrePay = new DataPrePay(0L, mobileUser);
		dataPrePay.setMobilePass(mobilePass);
		dataPrePay.setReaderType(readerType);
		dataPrePay.setBluetoothReaderPair(bluetoothReaderPair);

		dataPrePay.setActionType(MposIntegrationHelper.A_VOID_TRANS);
		dataPrePay.setUdid(udid);
		dataPrePay.setTxId(txId);

		// Tạo intent

		Intent intent = new Intent(ctx, MposPaymentActivity.class);
		intent.putExtra("mp.it.DATA_PRE_PAY", dataPrePay);

		// Start activity

		((Activity) ctx).startActivityForResult(intent, requestCode);
	}

	/**
	 * Lấy thông tin giao dịch
	 * @param ctx
	 * @param udid
	 * @param txId
	 * @param requestCode
	 * @throws Exception
	 */

	public void getStatus(Context ctx, String udid, String txId, int requestCode) throws Exception {
		// Either identifier is enough; only both empty is rejected.
		if (TextUtils.isEmpty(udid) && TextUtils.isEmpty(txId)) {
			throw new Exception(ctx.getString(R.string.error_udid_txid_empty));
		}

		// Thiết lập ngôn ngữ SDK

		checkHaveCustomLanguage(ctx);

		// Tạo DataPrePay

		DataPrePay dataPrePay = new DataPrePay(0L, mobileUser);
		dataPrePay.setMobilePass(mobilePass);
		dataPrePay.setReaderType(readerType);
		dataPrePay.setBluetoothReaderPair(bluetoothReaderPair);

		dataPrePay.setActionType(MposIntegrationHelper.A_GET_STATUS);
		dataPrePay.setUdid(udid);
		dataPrePay.setTxId(txId);

		// Tạo intent

		Intent intent = new Intent(ctx, MposPaymentActivity.class);
		intent.putExtra("mp.it.DATA_PRE_PAY", dataPrePay);

		// Start activity

		((Activity) ctx).startActivityForResult(intent, requestCode);
	}

	/**
	 * Lấy thông tin những giao dịch unsign
	 * @param ctx
	 * @param requestCode
	 */

	public void getListTransactionWaitSignature(Context ctx, int requestCode) {
		// Thiết lập ngôn ngữ SDK

		checkHaveCustomLanguage(ctx);

		// Tạo DataPrePay

		DataPrePay dataPrePay = new DataPrePay(0L, mobileUser);
		dataPrePay.setMobilePass(mobilePass);
		dataPrePay.setReaderType(readerType);
		dataPrePay.setBluetoothReaderPair(bluetoothReaderPair);

		dataPrePay.setActionType(MposIntegrationHelper.A_GET_LIST_WAIT_SIGN);

		// Tạo intent

		Intent intent = new Intent(ctx, MposPaymentActivity.class);
		intent.putExtra("mp.it.DATA_PRE_PAY", dataPrePay);

		// Start activity

		((Activity) ctx).startActivityForResult(intent, requestCode);
	}

}
