/*
 * Turns payment outcomes into pretty-printed JSON result strings and applies custom colours to SDK
 * screens. Each build method fills a ResultPay with one of the status constants, an identifier and
 * a payload. It wraps that in a ResultPayWrapper, with a UserCard where card data exists, and
 * serializes it with Gson using HiddenAnnotationExclusionStrategy. getTransStatusByTransType and
 * getTransTypeByTransStatus convert between ConstantsPay numeric transaction types and these
 * status strings. The colour methods read MposCustom and silently do nothing when a colour is
 * missing or cannot be parsed.
 */
package com.galvevik.sdk.core.control;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galvevik.sdk.core.model.DataError;
import com.galvevik.sdk.core.model.DataPay;
import com.galvevik.sdk.core.model.DataPrePay;
import com.galvevik.sdk.core.model.MposCustom;
import com.galvevik.sdk.core.model.ResultPay;
import com.galvevik.sdk.core.model.ResultPayWrapper;
import com.galvevik.sdk.core.model.TransItem;
import com.galvevik.sdk.core.model.UserCard;
import com.galvevik.sdk.util.ConstantsPay;
import com.galvevik.sdk.util.HiddenAnnotationExclusionStrategy;

public class MposIntegrationHelper {

	public static final String TRANS_STATUS_APPROVED 	= "APPROVED";
	public static final String TRANS_STATUS_CANCEL 		= "CANCEL";
	public static final String TRANS_STATUS_ERROR 		= "TRANS_ERROR";
	public static final String TRANS_STATUS_VOID 		= "VOID";
	public static final String TRANS_METHOD_RESIGN		= "RESIGN";
	public static final String TRANS_STATUS_REFUND		= "REFUND";
	public static final String TRANS_STATUS_VOIDED 		= "VOIDED";
	public static final String TRANS_STATUS_UNSIGN 		= "UNSIGN";
	public static final String TRANS_STATUS_NOT_FOUND	= "NOT_FOUND";
	public static final String TRANS_STATUS_REVERSED 	= "REVERSED";
	public static final String TRANS_STATUS_SETTLE 		= "SETTLE";

	public static final String A_CHECK_UNSIGNATURE_TRANS = "UNSIGNATURE_TRANS";
	public static final String A_CONTINUE_TRANS 	= "CONTINUE_TRANS";
	public static final String A_VOID_TRANS 		= "VOID_TRANS";
	public static final String A_GET_STATUS 		= "GET_STATUS";
	public static final String A_GET_LIST_WAIT_SIGN = "GET_LIST_WAIT_SIGN";

    public String buildDataSuccess(DataPrePay req, DataPay info) {
    	Gson gson = new GsonBuilder().setExclusionStrategies(new HiddenAnnotationExclusionStrategy()).setPrettyPrinting().create();

		// Only resigned payments carry the RESIGN method; otherwise it stays null, and Gson by
		// default leaves null fields out of the JSON.
		String method = info.isResign() ?  TRANS_METHOD_RESIGN : null;

		// The udid and txId come from the payment log, not from the earlier pre-pay request.
		ResultPay resultPay = new ResultPay(info.getUdid(), TRANS_STATUS_APPROVED, info.getTxId(), info);
		resultPay.setMethod(method);
		ResultPayWrapper resultPayWrapper = new ResultPayWrapper(new UserCard(info), resultPay);

		return gson.toJson(resultPayWrapper);
	}

	/**
	 * Tạo JSON trả về tương ứng khi voided thẻ
	 * @param req	: thông tin dataprepay trước đó
	 * @param info	: thông tin log
	 * @return JSON
	 */

	public String buildDataVoided(DataPrePay req, DataPay info) {
		Gson gson = new GsonBuilder().setExclusionStrategies(new HiddenAnnotationExclusionStrategy()).setPrettyPrinting().create();

		// Unlike the success case, the identifiers come from the pre-pay request, and the wrapper
		// gets no card block.
		ResultPay resultPay = new ResultPay(req.getUdid(), TRANS_STATUS_VOIDED, req.getTxId(), info);
		ResultPayWrapper resultPayWrapper = new ResultPayWrapper(null, resultPay);

		return gson.toJson(resultPayWrapper);
	}

	/**
	 * Tạo JSON trả về tương ứng khi unsign
	 * @param req	: thông tin dataprepay trước đó
	 * @param info	: thông tin retrieve trả về
	 * @return JSON
	 */

	public String buildDataUnsign(DataPrePay req, DataPay info) {
		Gson gson = new GsonBuilder().setExclusionStrategies(new HiddenAnnotationExclusionStrategy()).setPrettyPrinting().create();

		ResultPay resultPay = new ResultPay(info.getUdid(), TRANS_STATUS_UNSIGN, info.getTxId(), info);
		ResultPayWrapper resultPayWrapper = new ResultPayWrapper(new UserCard(info), resultPay);

		return gson.toJson(resultPayWrapper);
	}

	/**
	 * Tạo JSON trả về không tìm thấy giao dịch ở UNSIGN
	 * @param info : Có thể null
	 */

	public String buildDataNotFoundUnsign(DataPrePay req, DataPay info) {
		Gson gson = new GsonBuilder().setExclusionStrategies(new HiddenAnnotationExclusionStrategy()).setPrettyPrinting().create();

		// With no log the txId is an empty string and the one-argument wrapper leaves out the card
		// block.
		ResultPay resultPay = new ResultPay(req.getUdid(), TRANS_STATUS_NOT_FOUND, info == null ? "" : info.getTxId());
		ResultPayWrapper resultPayWrapper = info == null ? new ResultPayWrapper(resultPay) : new ResultPayWrapper(new UserCard(info), resultPay);

		return gson.toJson(resultPayWrapper);
	}

	/**
	 * Tạo JSON trả về khi text status
	 */

	public String buildDataTransItem(TransItem transItem) {
		ResultPay resultPay = new ResultPay(getTransStatusByTransType(transItem), transItem);
		UserCard userCard = new UserCard(transItem);
		ResultPayWrapper resultPayWrapper = new ResultPayWrapper(userCard, resultPay);

		return getGson().toJson(resultPayWrapper);
	}

    /**
     * Same Gson setup as the inline builders: hidden-annotated fields excluded, output
     * pretty-printed.
     */
    private Gson getGson() {
		return new GsonBuilder().setExclusionStrategies(new HiddenAnnotationExclusionStrategy()).setPrettyPrinting().create();
	}

	/**
	 * Mapping trạng thái giao dịch
	 */

	public String getTransStatusByTransType(TransItem transItem) {
		// NOT_FOUND is the result when the item or its detail is null, or when the type matches no
		// case below.
		String status = TRANS_STATUS_NOT_FOUND;

    	if (transItem != null && transItem.getTransactionDetail() != null) {
			switch (transItem.getTransactionDetail().getTransactionStatus()) {
				// A pending-TC transaction is reported as APPROVED, the same as a completed one.
				case ConstantsPay.TRANS_TYPE_SUCCESS:
				case ConstantsPay.TRANS_TYPE_PENDING_TC:
					status = TRANS_STATUS_APPROVED;
					break;

				case ConstantsPay.TRANS_TYPE_REVERSAL:
					status = TRANS_STATUS_REVERSED;
					break;

				case ConstantsPay.TRANS_TYPE_VOID:
					status = TRANS_STATUS_VOIDED;
					break;

				case ConstantsPay.TRANS_TYPE_REFUND:
					status = TRANS_STATUS_REFUND;
					break;

				case ConstantsPay.TRANS_TYPE_PENDING_SIGNATURE:
					status = TRANS_STATUS_UNSIGN;
					break;

				case ConstantsPay.TRANS_TYPE_SETTLE:
					status = TRANS_STATUS_SETTLE;
					break;
			}
		}

    	return status;
	}

	/**
	 * Reverse of getTransStatusByTransType. APPROVED maps back only to TRANS_TYPE_SUCCESS, so a
	 * pending-TC type does not round-trip. CANCEL, TRANS_ERROR and unknown strings give 0, and a
	 * null status throws NullPointerException from the String switch.
	 */
	public static int getTransTypeByTransStatus(String status) {
    	int type;

		switch (status) {
			case TRANS_STATUS_APPROVED:
				type = ConstantsPay.TRANS_TYPE_SUCCESS;
				break;

			case TRANS_STATUS_REVERSED:
				type = ConstantsPay.TRANS_TYPE_REVERSAL;
				break;

			case TRANS_STATUS_VOIDED:
				type = ConstantsPay.TRANS_TYPE_VOID;
				break;

			case TRANS_STATUS_UNSIGN:
				type = ConstantsPay.TRANS_TYPE_PENDING_SIGNATURE;
				break;

			case TRANS_STATUS_REFUND:
				type = ConstantsPay.TRANS_TYPE_REFUND;
				break;

			case TRANS_STATUS_SETTLE:
				type = ConstantsPay.TRANS_TYPE_SETTLE;
				break;

			default:
				type = 0;
				break;
		}

		return type;
	}

    /**
     * Tạo JSON trả về tương ứng do có giao dịch lỗi
     * @param req	: Thông tin dataprepay truyền vào trước đó
     * @param info	: Thông tin log
     * @param error	: Lỗi đã xảy ra
     * @return JSON
     */

    public String buildDataFail(DataPrePay req, DataPay info, DataError error) {
    	Gson gson = new GsonBuilder().setExclusionStrategies(new HiddenAnnotationExclusionStrategy()).setPrettyPrinting().create();

    	// The identifiers fall back from the log to the request to an empty string.
    	ResultPay resultPay = new ResultPay(getUdid(req, info), TRANS_STATUS_ERROR, getTxId(req, info), error);
    	// The card block is dropped only when there is no log and no pre-pay data or no positive
    	// amount.
    	ResultPayWrapper resultPayWrapper = (info == null && (req == null || req.getAmount() <= 0)) ? new ResultPayWrapper(resultPay) : new ResultPayWrapper(new UserCard(info, req), resultPay);

    	return gson.toJson(resultPayWrapper);
    }

    /**
     * Tạo JSON trả về tương ứng do lỗi cancel
     * @param req	: Thông tin dataprepay truyền vào trước đó
     * @param info	: Thông tin log
     * @return JSON
     */

    public String buildDataCancel(DataPrePay req, DataPay info) {
    	Gson gson = new GsonBuilder().setExclusionStrategies(new HiddenAnnotationExclusionStrategy()).setPrettyPrinting().create();

    	// A cancelled payment always reports an empty txId. The card block is built from the log
    	// and the request even when both are null.
    	ResultPay resultPay = new ResultPay(getUdid(req, info), TRANS_STATUS_CANCEL, "");
    	ResultPayWrapper resultPayWrapper = new ResultPayWrapper(new UserCard(info, req), resultPay);

    	return gson.toJson(resultPayWrapper);
    }

    /**
     * Order of preference is info, then req, then "". For example, info null and req with udid
     * "u1" gives "u1".
     */
    private String getUdid(DataPrePay req, DataPay info) {
    	return info == null ? (req == null ? "" : req.getUdid()) : info.getUdid();
    }

    private String getTxId(DataPrePay req, DataPay info) {
    	return info == null ? (req == null ? "" : req.getTxId()) : info.getTxId();
    }

    /**
     * Update thêm màu giao diện
     */

	public void changeBackgroundColor(View rootView, MposCustom mposCustom) {
		if (rootView == null) {
			return;
		}

		// A null config or empty colour string leaves the current background untouched.
		if (mposCustom == null || TextUtils.isEmpty(mposCustom.getColorBackground())) {
			return;
		}

		try {
			// Color.parseColor throws IllegalArgumentException for an unrecognised colour string;
			// it is caught, so the background stays as it was.
			rootView.setBackgroundColor(Color.parseColor(mposCustom.getColorBackground()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void changeStatusBarColor(Window window, MposCustom mposCustom) {
		// Same guards as changeBackgroundColor; Window.setStatusBarColor exists only from API 21.
		if (window == null) {
			return;
		}

		if (mposCustom == null || TextUtils.isEmpty(mposCustom.getColorStatusBar())) {
			return;
		}

		// Lollipop or above

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				window.setStatusBarColor(Color.parseColor(mposCustom.getColorStatusBar()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setStatusBarColorIfPossible(Dialog dialog, MposCustom mposCustom) {
		// Status bar colouring needs API 21, so older devices return before the dialog window is
		// touched.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}

		if (dialog == null || dialog.getWindow() == null) {
			return;
		}

		if (mposCustom == null || TextUtils.isEmpty(mposCustom.getColorStatusBar())) {
			return;
		}

		// Lollipop or above

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// A window must draw system bar backgrounds for setStatusBarColor to take effect. The
			// flag is added before the colour is parsed, so it stays set even if parsing fails.
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			try {
				dialog.getWindow().setStatusBarColor(Color.parseColor(mposCustom.getColorStatusBar()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
