/*
 * Runs one card payment on a Bluetooth pinpad. It connects to the reader, either directly to a
 * saved address or through a device picker, then sets up the pinpad screen and clock and waits for
 * a chip, stripe or contactless card. Pinpad work runs on a worker thread started by invokeHelper,
 * while the server calls (PAYMENT_MAGSTRIPE, PAYMENT_EMV, CONFIRM_EMV_TRANSACTION) are posted on
 * the UI thread. The worker blocks on the single-element arrays magstripeWait and emvWait until a
 * response handler stores a status in element 0 and notifies. Chip cards go through the full EMV
 * kernel sequence, are authorised online, then run issuer scripts and a second certificate before
 * the sale is confirmed. Stages and results reach the host through the callback interfaces, and
 * currStageProcess tells the connection-closed listener whether to reconnect.
 */
package com.galvevik.sdk.core.control;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.mirivo.pinpad.DeviceInfo;
import com.mirivo.pinpad.Pinpad;
import com.mirivo.pinpad.PinpadException;
import com.mirivo.pinpad.emv.EMVApplication;
import com.mirivo.pinpad.emv.EMVCommonApplications;
import com.mirivo.pinpad.rfid.ContactlessCard;
import com.mirivo.pinpad.rfid.FeliCaCard;
import com.mirivo.pinpad.rfid.ISO14443Card;
import com.mirivo.pinpad.rfid.ISO15693Card;
import com.mirivo.pinpad.rfid.STSRICard;
import com.mirivo.samples.pinpaddemo.DeviceActivity;
import com.mirivo.samples.pinpaddemo.MagStripeCard;
import com.mirivo.samples.pinpaddemo.MagstripeParseException;
import com.mirivo.samples.pinpaddemo.PinpadHelper;
import com.mirivo.samples.pinpaddemo.PinpadManager;
import com.mirivo.samples.pinpaddemo.PinpadNotSupportNfcException;
import com.mirivo.samples.pinpaddemo.TransactionAbortedException;
import com.mirivo.samples.pinpaddemo.TransactionCanceledException;
import com.mirivo.samples.pinpaddemo.TransactionDeniedException;
import com.mirivo.samples.pinpaddemo.TransactionException;
import com.mirivo.samples.pinpaddemo.utils.CryptoUtil;
import com.mirivo.samples.pinpaddemo.utils.HexUtil;
import com.dspread.BluetoothReaderPair;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galvevik.sdk.R;
import com.galvevik.sdk.core.model.DataPrePay;
import com.galvevik.sdk.core.model.PrefLibTV;
import com.galvevik.sdk.core.mposinterface.ItfUpdateViewForReader;
import com.galvevik.sdk.util.CardUtils;
import com.galvevik.sdk.util.ConstantsPay;
import com.galvevik.sdk.util.Utils;
import com.galvevik.sdk.util.UtilsSystem;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class LibPinpadReaderController extends LibReaderController {
	final String LOG_TAG = "PinpadDemo";
	final String tag = LibPinpadReaderController.class.getSimpleName();
	/**
	 * Set by initPinpadReader. Every later pinpad call, the connection listeners and destroyPR go
	 * through it, so initPinpadReader must run before any other public method that touches the
	 * reader.
	 */
	private PinpadManager mPinpadManager;

	/**
	 * Key that requestInputPin passes to CryptoUtil.decrypt3DESECB to turn the pinpad's encrypted
	 * PIN block back into digits.
	 */
	private byte[] KEY_PIN = decode("22 22 22 22 22 22 22 22 22 22 22 22 22 22 22 22");
	/**
	 * Key that getCardData uses to decrypt the stripe data read in TYPE_CONTROLLER_GET_CARD_DATA
	 * mode before splitting it into tracks.
	 */
	private byte[] NTUC_KEY = decode("11 11 11 11 11 11 11 11 11 11 11 11 11 11 11 11");
	/**
	 * numberMaxRetryConnectPR caps the connection attempts made by TaskPinpadReaderConnect.
	 * typePresentCard is passed to PinpadHelper.presentCardByType. typeProcessNfc decides whether
	 * a contactless UID is reported. typeController selects one of the three TYPE_CONTROLLER_
	 * modes.
	 */
	private int numberMaxRetryConnectPR = 3, typePresentCard = 2,
			typeProcessNfc = NFC_READ_CARD, typeController = LibPinpadReaderController.TYPE_CONTROLLER_SWIPE_CARD;
	/**
	 * isFallBack becomes true when the chip flow gives up and shows the swipe dialog. It is then
	 * sent as isFallback with the stripe sale, and a successful stripe response resets the stored
	 * fallback count. isEnableFallBack must be true for that path to be taken at all.
	 */
	private boolean isFallBack = false, isEnableFallBack = false;
	private ResultConnectDevice callBackConnectDevice;
	/**
	 * The stored chip-failure count must reach this value before fallback is offered. With 2, a
	 * stored count of 0 becomes 1 and gives no fallback, and a stored count of 1 becomes 2 and
	 * gives fallback.
	 */
	private int numRetryForFallback = 2;
	/**
	 * Key slot numbers on the pinpad. KEY_IPEK_INDEX is the DUKPT slot that yields the KSN. The
	 * data slots are chosen by getKeyDataIndex and the PIN slots by getKeyPinIndex.
	 * KEY_PIN_ML_MCC_INDEX is used only by requestInputPin.
	 */
	private int KEY_IPEK_INDEX = 0, KEY_DATA_INDEX = 0x0B, KEY_DATA_VTB_INDEX = 0xF, KEY_DATA_STB_CYBS_INDEX = 0x11,
			KEY_PIN_MP_STB_INDEX = 0x0C, KEY_PIN_ML_MCC_INDEX = 0x0E, KEY_PIN_MP_VTB_INDEX = 0x10;
	private ItfCheckEventEmvCard itfEventEmv;
	/**
	 * mCardNumber holds the masked stripe number or EMV tag 5A and feeds checkAmountInEvent.
	 * magstripeData and mKSN are hex strings sent with PAYMENT_MAGSTRIPE. mPrivateTag and mDataEmv
	 * are the encrypted and plain tag blocks. emv_script is the server's emvTags string. mEZPK is
	 * the server key used for the stripe PIN.
	 */
	private String mCardNumber, magstripeData, mKSN = "", mPrivateTag = "", mDataEmv = "", emv_script, mEZPK, titleDialogConnectReader;
	/**
	 * Kept from the approved PAYMENT_EMV response so that, after the scripts and the second
	 * certificate, confirmEmvTransaction can read transactionRequestID, transactionID, pan and
	 * cardHolderName and pass both objects to onSuccessSale.
	 */
	private JSONObject joRootEmvSale, joApproval;
	private ItfResultProcessNfc callbackNfc;
	private ItfUpdateViewPR cbUpdateUI;
	private TaskPinpadReaderConnect taskPinpadReaderConnect;
	private boolean cfrFilterNameReader = false, isVietnameLanguage = true;
	private ItfGetCardData itfGetCardData;

	public static final int TYPE_CONTROLLER_GET_SERIAL_NUMBER = 1;
	public static final int TYPE_CONTROLLER_SWIPE_CARD = 2;
	public static final int TYPE_CONTROLLER_GET_CARD_DATA = 3;

	private final String STATUS_WAIT_INPUT_PIN = "INPUT_PIN", STATUS_OK = "OK", STATUS_FAIL = "FAIL";
	/**
	 * Each array is both the monitor the worker waits on and the carrier of the result in element
	 * 0. They start at FAIL, so the end-of-transaction check in startTransaction shows canceled
	 * unless a response handler or getCardData stored OK.
	 */
	private final String[] magstripeWait = { STATUS_FAIL }, emvWait = { STATUS_FAIL }, contactLessWait = { STATUS_FAIL };
	// the tags sent with the EMV sale and again, as the second certificate leaves them, with its confirmation
	private static final String EMV_SALE_TAGS = "9F269F279F1E9F219F1A9F1C9F129A9F0F9F0E9F119C9B9F10955F2A9F0D9F095F249F419F025F289F039F495F209F349F359F339F369F37829F089F53";

	/**
	 * Stores the sale data and UI callback; initVariable takes the result callback. Nothing
	 * connects yet: the setters are meant to be applied first, and initPinpadReader starts the
	 * work.
	 */
	public LibPinpadReaderController(Context mContext, DataPrePay mDataPrePay, ItfUpdateViewPR cbUpdateUI, ItfResultPay callbackResultPay) {
		super(mContext);
		this.dataPrePay = mDataPrePay;
		this.cbUpdateUI = cbUpdateUI;
		initVariable(callbackResultPay);
	}

	public void setTypePresentCard(int type) {
		this.typePresentCard = type;
	}

	public void setTypeProcessNfc(int type) {
		this.typeProcessNfc = type;
	}

	public void setNumberMaxRetryConnectPR(int numberMaxRetryConnectPR) {
		this.numberMaxRetryConnectPR = numberMaxRetryConnectPR;
	}

	public void setCallBackConnectDevice(ResultConnectDevice callBackConnectDevice) {
		this.callBackConnectDevice = callBackConnectDevice;
	}

	public void setItfEventEmv(ItfCheckEventEmvCard mItfEventEmv) {
		this.itfEventEmv = mItfEventEmv;
	}

	public void setTypeController(int typeController) {
		this.typeController = typeController;
	}

	public void setTitleDialogConnectReader(String titleDialogConnectReader) {
		this.titleDialogConnectReader = titleDialogConnectReader;
	}

	public void setCfrFilterNameReader(boolean cfrFilterNameReader) {
		this.cfrFilterNameReader = cfrFilterNameReader;
	}

	/**
	 * Also switches the controller into card-data mode, so a later setTypeController call would
	 * undo that switch while keeping the callback.
	 */
	public void setItfGetCardData(ItfGetCardData itfGetCardData) {
		this.typeController = TYPE_CONTROLLER_GET_CARD_DATA;
		this.itfGetCardData = itfGetCardData;
	}

	public void setVietnameLanguage(boolean isVietnameLanguage) {
		this.isVietnameLanguage = isVietnameLanguage;
	}

	public void initPinpadReader() {
		initPinpadReader(false);
	}

	/**
	 * Installs the connection listeners and then tries to start at once. If the reader is already
	 * connected, setup proceeds; otherwise the exception path in initPinpadStartTransaction turns
	 * this into a Bluetooth check and a connection attempt.
	 */
	public void initPinpadReader(boolean connectOpen) {
		Utils.LOGD(tag, "-initPinpadReader: haveHandlerConnectOpen=" + connectOpen);
		mPinpadManager = PinpadManager.getInstance(context);
		// Reconnects only while a sale is underway (stage neither END nor SIGNATURE) and the
		// Activity is not finishing; a drop after the sale or during the signature step is
		// ignored. The context is cast to Activity, so it must be one.
		mPinpadManager.setOnConnectionClosedListener(() -> {
			if (UtilsSystem.canShowDialog(context)) {
				if (!((Activity) context).isFinishing() && currStageProcess != STAGE_PROCESS_END && currStageProcess != STAGE_SIGNATURE) {
					showToast(context.getString(R.string.msg_pinpad_connection_is_closed));

					Utils.LOGD(tag, "--ClosedListener---------->>>");
					initBluetoothAndPR();
				}
			}
		});
		// With connectOpen, each new connection re-runs the setup on the UI thread. Without it, a
		// successful TaskPinpadReaderConnect only hides the progress and saves the address, and
		// the card prompt is not started by the connection itself.
		if (connectOpen) {
			mPinpadManager.setOnConnectionEstablishedListener(() -> {
				runOnUiThread(() -> initPinpadStartTransaction());
			});
		}
		initPinpadStartTransaction();
	}

	/**
	 * Any exception thrown before the worker starts, from the name lookup, saving the address or
	 * the mode branches, sends control to initBluetoothAndPR to check Bluetooth and connect again.
	 */
	private void initPinpadStartTransaction() {
		Utils.LOGD(tag, "--initPinpadStartTransaction: typeController=" + typeController);

		try {
			mPinpadManager.getBluetoothName();
			saveBluetoothAddress();
			// Serial-number mode reports the connected reader through ResultConnectDevice and
			// stops; no card is requested.
			if (typeController == TYPE_CONTROLLER_GET_SERIAL_NUMBER) {
				checkHaveCallBackResultConnect(true);
			} else if (typeController == TYPE_CONTROLLER_SWIPE_CARD || typeController == TYPE_CONTROLLER_GET_CARD_DATA) {
				updateViewByStage(UI_STAGE_WAIT_SWIPE_CARD);
				updateSerialNumberReader();
				// Screen, language and clock setup run on a worker thread, then startTransaction
				// is posted back to the UI thread. That call starts its own worker, so the two
				// pinpad sessions never overlap.
				invokeHelper(new MethodInvoker() {
					@Override
					public void invoke(Pinpad pinpad) throws PinpadException, IOException, TransactionException {
						try {
							PinpadHelper.initScreen(pinpad);
							PinpadHelper.setIsVietnamese(isVietnameLanguage);
							// Set current local date time
							try {
								// A clock error is only printed, so a pinpad that rejects the date
								// still takes the sale.
								pinpad.sysSetDate(Calendar.getInstance());
							} catch (Exception e) {
								e.printStackTrace();
							}

							pinpad.sysEnableEvents(448);
						} catch (PinpadException e) {
							// a pinpad error here ends the sale, as in startTransaction
							PinpadHelper.showAborted(pinpad);
							finish(STATUS_FINISH_PR_EXCEPTION);
							throw e;
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								startTransaction();
							}
						});
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			initBluetoothAndPR();
		}
	}

	/**
	 * Three outcomes: Bluetooth on leads to a connect attempt, Bluetooth off asks the user to
	 * enable it, and no adapter ends the sale with STATUS_FINISH_PR_NOT_SUPPORT_BT.
	 */
	private void initBluetoothAndPR() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null) {
			if (bluetoothAdapter.isEnabled()) {
				checkAutoConnectReader();
			} else {
				updateViewByStage(UI_STAGE_NO_ENABLE_BLUETOOTH);
				// The answer arrives in the host activity under REQUEST_ENABLE_BT; this method
				// does not wait for it.
				UtilsSystem.enableBluetooth(context, REQUEST_ENABLE_BT);
			}
		} else {
			showToast(context.getString(R.string.msg_bluetooth_is_not_supported));
			finish(STATUS_FINISH_PR_NOT_SUPPORT_BT);
		}
	}

	// checkAutoConnectReader
	public void checkAutoConnectReader() {
		// A saved address gives a direct connect starting at attempt 1, while no saved address
		// opens the device picker.
		updateViewByStage(UI_STAGE_NO_CONNECT_DEVICE);
		String bluetoothAddress = PrefLibTV.getBluetoothAddress(context);
		Utils.LOGD(tag, "----checkAutoConnectReader: bluetoothAddress=" + bluetoothAddress);
		if (TextUtils.isEmpty(bluetoothAddress)) {
			waitConnectPR();
		} else {
			connectToDevice(1, bluetoothAddress);
		}
	}

	public void waitConnectPR() {
		updateViewByStage(UI_STAGE_CONNECTING_DEVICE);

		// The picker is started for a result under REQUEST_DEVICE, so the chosen device comes back
		// to the host activity rather than to this controller. The saved address is passed along
		// only when one exists.
		Intent serverIntent = new Intent(context, DeviceActivity.class);
		serverIntent.putExtra("mp.it.V_TITLE", titleDialogConnectReader);
		serverIntent.putExtra(DeviceActivity.EXTRA_FILTER_NAME, cfrFilterNameReader);
		String bluetoothAddress = PrefLibTV.getBluetoothAddress(context);
		if (!TextUtils.isEmpty(bluetoothAddress)) {
			serverIntent.putExtra("btAddress", bluetoothAddress);
		}
		// FLAG_ACTIVITY_REORDER_TO_FRONT brings an already running picker forward instead of
		// stacking a second one.
		serverIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		((Activity) context).startActivityForResult(serverIntent, REQUEST_DEVICE);
	}

	/**
	 * numRunConnect counts attempts from 1. On failure, onPostExecute calls back here with the
	 * count plus one until it reaches numberMaxRetryConnectPR. With the default of 3, attempts 1,
	 * 2 and 3 run, and only the third failure reports failure.
	 */
	private void connectToDevice(int numRunConnect, String btAddress) {
		Utils.LOGD(tag, "--connectToDevice: numRunConnect=" + numRunConnect + " btAddress=" + btAddress);
		updateViewByStage(UI_STAGE_SHOW_PROGRESS);
		updateViewByStage(UI_STAGE_CONNECTING_DEVICE);

		// Cancel any thread attempting to make a connection
		if (taskPinpadReaderConnect != null) {
			// Cancelling an AsyncTask makes it call onCancelled instead of onPostExecute, so a
			// stale attempt cannot start its own retry chain alongside the new one.
			taskPinpadReaderConnect.cancel(true);
			taskPinpadReaderConnect = null;
		}

		taskPinpadReaderConnect = new TaskPinpadReaderConnect(btAddress, numRunConnect);
		taskPinpadReaderConnect.execute();
	}

	/**
	 * Does nothing without a ResultConnectDevice. A failure reports empty serial and address
	 * strings. An IOException while reading the identification is printed, and then no callback is
	 * made at all.
	 */
	private void checkHaveCallBackResultConnect(boolean isConnected) {
		if (callBackConnectDevice == null) {
			return;
		}
		try {
			// true => Managed to connect to Bluetooth Pinpad
			String serial = "";
			String bluetoothAddress = "";
			if (isConnected) {
				serial = mPinpadManager.getPinpad().getIdentification().getDeviceSerialNumber();
				bluetoothAddress = mPinpadManager.getBluetoothAddress();
			}

			BluetoothReaderPair bluetoothReaderPair = new BluetoothReaderPair(serial, bluetoothAddress);
			callBackConnectDevice.onResultConnectDevice(isConnected, bluetoothReaderPair, "6");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The saved address is what checkAutoConnectReader and waitConnectPR reuse next time. An empty
	 * address never overwrites a stored one, and errors are only printed.
	 */
	private void saveBluetoothAddress() {
		try {
			if (!TextUtils.isEmpty(mPinpadManager.getBluetoothAddress())) {
				PrefLibTV.setBluetoothAddress(context, mPinpadManager.getBluetoothAddress());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Posts to the UI thread because it is called from the worker thread and from AsyncTask
	 * background work.
	 */
	private void showToast(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The pinpad is fetched on the calling thread and the invoker runs on a new thread. The invoke
	 * bodies already show a pinpad message and call finish before rethrowing. Here a
	 * PinpadException is only printed. IOException and TransactionException disconnect the reader.
	 * The NFC exception tears down the listeners and the connection before showing the dialog.
	 */
	private void invokeHelper(MethodInvoker invoker) {
		final Pinpad pinpad = mPinpadManager.getPinpad();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					invoker.invoke(pinpad);
				} catch (PinpadException e) {

					e.printStackTrace();
					StringWriter writer = new StringWriter();
					e.printStackTrace(new PrintWriter(writer));
				} catch (IOException e) {
					e.printStackTrace();
					mPinpadManager.disconnect();
				} catch (TransactionException e) {
					e.printStackTrace();

					mPinpadManager.disconnect();
				} catch (PinpadNotSupportNfcException e) {
					e.printStackTrace();
					destroyPR();
					showDialogNotSupportNfc();
				}
			}
		});

		t.start();
	}

	/**
	 * getAmountPay fills amount before the card is requested, because the EMV amount tags, the PIN
	 * prompt and the sale requests all read it. The loop asks for a card again until one card type
	 * has been handled.
	 */
	private void startTransaction() {
		currStageProcess = STAGE_PROCESS_START;
		getAmountPay();
		invokeHelper(new MethodInvoker() {
			@Override
			public void invoke(final Pinpad pinpad) throws PinpadException, IOException, TransactionException, PinpadNotSupportNfcException {
				try {
					boolean isAccept = false;
					do {
						mCardNumber = null;
						// card type: 2 = chip, 1 = magnetic stripe, 3 = contactless
						int cardType = PinpadHelper.presentCardByType(pinpad, typePresentCard);
						appendLogAction("cardType=" + cardType);
						if (cardType == 2) {
							// The slot is powered off first so each pass powers the card on from a
							// reset state.
							pinpad.scCardPowerOff(0);

							byte[] atr = null;

							try {
								// A failed power-on leaves atr null. cardType is still 2, so
								// neither later branch matches and the final else asks for the
								// card again.
								atr = pinpad.scCardPowerOn(0);
							} catch (PinpadException e) {
								e.printStackTrace();
							}
							appendLogAction("check card power on sc_slot_main");
							if (atr != null) {
								pinpad.emvATRValidation(false, atr);
								int status = pinpad.emvGetLastStatus();
								// A non-zero ATR validation status gives up on this card and
								// prompts again rather than aborting.
								if (status != 0) {
									appendLogAction("check ATRValidation and result not success: emvStatus=" + status);
									continue;
								}
								try {
									// A JSONException from the tag configuration becomes
									// TransactionAbortedException, so it takes the aborted screen
									// and finish path below. After the EMV flow returns, the chip
									// case leaves the loop directly and skips the stripe checks.
									processEMVTransaction(pinpad);
								} catch (JSONException e) {
									e.printStackTrace();
									throw new TransactionAbortedException(e.getMessage());
								}
								isAccept = true;
								break;
							}
						}
						if (cardType == 1) {
							byte[] ksn;
							byte[] data;

							try {
								ksn = pinpad.dukptGenerateKeyOnline(KEY_IPEK_INDEX);
								// Encrypt mode "1" uses the server-specific data key slot from
								// getKeyDataIndex; any other mode passes slot 255 as given.
								if (PrefLibTV.getReaderEncryptMode(context).equals("1")) {
									data = pinpad.msGetCardData3DESCBC(getKeyDataIndex(), 0xAABBCCDD);
								} else {
									data = pinpad.msGetCardData3DESCBC(255, 0xAABBCCDD);
								}

								try {
									// The masked number is only for the event-amount lookup. If
									// reading it fails, mCardNumber stays null and the sale
									// continues.
									byte[] cardNumberData = pinpad.msGetMaskedCardData(6, 4, 6);
									mCardNumber = new String(cardNumberData);
								} catch (PinpadException e) {
									mCardNumber = null;
								}
							} catch (PinpadException e) {
								// Pinpad error code 8 during the stripe read returns to the card
								// prompt. Any other code reaches the outer PinpadException
								// handler, which aborts.
								if (e.getErrorCode() == 8) {
									continue;
								}
								throw e;
							}

							// The first byte of the reader's data is dropped. For example, 41
							// returned bytes give a 40-byte raw array, which is hex-encoded for
							// the server or decrypted locally.
							int rawLength = data.length - 1;
							byte[] raw = new byte[rawLength];
							System.arraycopy(data, 1, raw, 0, rawLength);

							magstripeData = HexUtil.byteArrayToHexString(raw);
							mKSN = HexUtil.byteArrayToHexString(ksn);

							// Card-data mode decrypts and reports the card number locally. Sale
							// mode sends the encrypted data to the server.
							if (typeController == TYPE_CONTROLLER_GET_CARD_DATA) {
								getCardData(raw);
							} else {
								processMagneticCardTransaction(pinpad);
							}
						} else if (cardType == 3) {
							ContactlessCard card = PinpadHelper.getContactlessCard();
							if (card == null) {

								continue;
							}
							if (typeProcessNfc == NFC_READ_CARD) {
								processContactlessCard(card);
							}
							contactLessWait[0] = STATUS_OK;
						} else {
							continue;
						}
						isAccept = true;
					} while (!isAccept);

					// processMagneticCardTransaction has already waited once. If the first
					// response asked for a PIN, the PIN sale has been posted, and this second wait
					// blocks until its response arrives.
					if (magstripeWait[0].equals(STATUS_WAIT_INPUT_PIN)) {
						waitPinpadResponseMagstripe();
					}

					Utils.LOGE(LOG_TAG, "-333-bb--end process:" + magstripeWait[0]);
					// Any OK flag gives the success screen. After a chip fallback return, no flag
					// is OK, so the pinpad shows canceled while the host shows the fallback
					// dialog.
					if (magstripeWait[0].equals(STATUS_OK) || emvWait[0].equals(STATUS_OK) || contactLessWait[0].equals(STATUS_OK)) {
						PinpadHelper.removeCard(pinpad);
						PinpadHelper.showSuccessful(pinpad);
					} else {
						PinpadHelper.removeCard(pinpad);
						PinpadHelper.showCanceled(pinpad);
					}
				} catch (TransactionAbortedException e) {
					PinpadHelper.showAborted(pinpad);
					finish(STATUS_FINISH_PR_ABORTED_EXP);
					throw e;
				} catch (TransactionCanceledException e) {
					PinpadHelper.showCanceled(pinpad);
					finish(STATUS_FINISH_PR_CANCELED_EXP);
					throw e;
				} catch (TransactionDeniedException e) {
					PinpadHelper.showDenied(pinpad);
					finish(STATUS_FINISH_PR_DENIED_EXP);
					throw e;
				} catch (PinpadException e) {
					PinpadHelper.showAborted(pinpad);
					appendLogAction("PinpadException: errorCode=" + e.getErrorCode());
					if (e.getErrorCode() == 26) {
						finish(STATUS_FINISH_PR_PIN_LENGTH);
					} else {
						finish(STATUS_FINISH_PR_EXCEPTION);
					}
					throw e;
				} catch (PinpadNotSupportNfcException e) {
					throw e;
				}
			}
		});
	}

	/**
	 * Decrypts the data, then uses bytes 241, 242 and 243 as markers that switch which track
	 * buffer receives the following bytes. Bytes before the first marker are dropped. For example,
	 * 241 'B' '1' 242 '2' '=' gives track 1 "B1" and track 2 "2=".
	 */
	private void getCardData(byte[] data) {
		CardUtils cardUtils = new CardUtils();
		byte[] dataToDecrypt = cardUtils.decryptData(data, NTUC_KEY);
		StringBuffer[] tracks = { new StringBuffer(), new StringBuffer(), new StringBuffer() };
		int mode = -1;

		for (int i = 0; i < dataToDecrypt.length; i++) {
			int symbol = dataToDecrypt[i] & 0xFF;
			switch (symbol) {
				case 241: {
					mode = 0;
					break;
				}
				case 242: {
					mode = 1;
					break;
				}
				case 243: {
					mode = 2;
					break;
				}
				default: {
					if (mode > -1) {
						tracks[mode].append((char) symbol);
					}
					break;
				}
			}
		}

		String name = null, card = null;

		// Track 1
		Utils.LOGD(tag, String.format("  (0)Track data: %s \n", tracks[0].toString()));

		// Track 2
		Utils.LOGD(tag, String.format("  (1)Track data: %s \n", tracks[1].toString()));

		// Track 3
		Utils.LOGD(tag, String.format("  (2)Track data: %s \n", tracks[2].toString()));

		try {
			// The card number comes from track 1, or from track 2 when track 1 gives none. A
			// MagstripeParseException sets FAIL and skips the callback.
			MagStripeCard magStripeCard = new MagStripeCard(tracks[0].toString());
			card = magStripeCard.getAccountNumber();
			name = magStripeCard.getAccountName();

			Utils.LOGD(tag, "card:" + card);
			Utils.LOGD(tag, "name:" + name);

			if (TextUtils.isEmpty(card)) {
				card = parseCardNumberNtucLink(tracks[1].toString());
			}

			if (itfGetCardData != null) {
				callbackCardData(card);
			}

			magstripeWait[0] = STATUS_OK;
		} catch (MagstripeParseException e) {
			magstripeWait[0] = STATUS_FAIL;
			e.printStackTrace();
		}
	}

	/**
	 * The card number is delivered on the UI thread because getCardData runs on the pinpad worker.
	 */
	private void callbackCardData(final String card) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				itfGetCardData.handlerCardData(card);
			}
		});
	}

	/**
	 * Takes the text before the first '=' and strips leading non-digits. For example, ";1234=99"
	 * gives ";1234" and then "1234". It returns "" when the input is empty or '=' is missing or
	 * first.
	 */
	public String parseCardNumberNtucLink(String track2) {
		// Track 2
		String cardNumber = "";
		if (!TextUtils.isEmpty(track2) && track2.indexOf("=") > 0) {
			cardNumber = track2.substring(0, track2.indexOf("="));
			Utils.LOGD(tag, "parseCardNumberVpoint: mcard=" + cardNumber);
			while (!Character.isDigit(cardNumber.charAt(0))) {
				cardNumber = cardNumber.substring(1);
			}
		}
		return cardNumber;
	}

	/**
	 * Card-data mode always uses slot 13. Otherwise server flag 1 selects KEY_DATA_VTB_INDEX, flag
	 * 3 selects KEY_DATA_STB_CYBS_INDEX, and any other flag selects KEY_DATA_INDEX.
	 */
	private int getKeyDataIndex() {
		if (typeController == TYPE_CONTROLLER_GET_CARD_DATA) {
			Utils.LOGD(tag, "getKeyDataIndex: fix key 13");
			return 13;
		}

		int typeServer = PrefLibTV.getFlagServer(context);
		Utils.LOGD(tag, "getKeyDataIndex: typeServer=" + typeServer);
		int index = KEY_DATA_INDEX;
		if (typeServer == 1) {
			index = KEY_DATA_VTB_INDEX;
		} else if (typeServer == 3) {
			index = KEY_DATA_STB_CYBS_INDEX;
		}

		Utils.LOGD(tag, "getKeyDataIndex: index=" + index);
		return index;
	}

	/**
	 * Server flag 1 selects KEY_PIN_MP_VTB_INDEX; every other flag selects KEY_PIN_MP_STB_INDEX.
	 */
	private int getKeyPinIndex() {
		int typeServer = PrefLibTV.getFlagServer(context);
		int index;
		if (typeServer == 1) {
			index = KEY_PIN_MP_VTB_INDEX;
		} else {
			index = KEY_PIN_MP_STB_INDEX;
		}

		return index;
	}

	private void processEMVTransaction(Pinpad pinpad) throws PinpadException, IOException, TransactionException, JSONException {
		currStageProcess = STAGE_PROCESS_START_EMV;
		updateViewByStage(UI_STAGE_PROCESSING);
		appendLogAction("- Process EMV card");
		JSONObject joInitTag;
		// If the stored tag configuration does not parse, an empty object is used. Its first
		// getString then throws JSONException, which startTransaction turns into an abort.
		try {
			String dataTag = PrefLibTV.getTagConfig(context);
			joInitTag = new JSONObject(dataTag);
		} catch (JSONException e) {
			appendLogAction("- ERROR joInitTag--");
			e.printStackTrace();
			joInitTag = new JSONObject();
		}

		PinpadHelper.showBusy(pinpad);

		// Initialize EMV kernel
		appendLogAction("- Init EMV kernel");
		// Deinitialising first clears kernel state left by a previous card before the terminal
		// tags are set.
		pinpad.emvDeinitialise();
		pinpad.emvInit();
		appendLogAction("- Set EMV tags");
		pinpad.emvSetDataAsString(0x9F40, joInitTag.getString("tag9F40AdditionalTerminalCapabilities"));

		pinpad.emvSetDataAsString(0x9F1E, PrefLibTV.getSerialNumber(context));
		pinpad.emvSetDataAsString(0x9F1A, joInitTag.getString("tag9F1ATerminalCountryCode"));

		pinpad.emvSetDataAsString(0x9F35, joInitTag.getString("tag9F35TerminalType"));
		throwOnEMVError(pinpad);

		pinpad.emvSetDataAsString(0x9F33, joInitTag.getString("tag9F33TerminalCapabilities"));
		throwOnEMVError(pinpad);

		// third argument: 1 = TC, 2 = TC or ARQC
		EMVApplication[] applications;
		// The kernel matches the card's applications against this list. The two American Express
		// entries are the only ones given option 2.
		applications = new EMVApplication[] {
				// VISA
				new EMVApplication(decode("A0 00 00 00 03 10 10"), "VISA CR/DB", 1),
				new EMVApplication(decode("A0 00 00 00 03 20 10"), "VISA ELECTRON", 1),
				new EMVApplication(decode("A0 00 00 00 03 20 20"), "V PAY", 1),
				new EMVApplication(decode("A0 00 00 00 03 30 10"), "VISA INTERLINK", 1),
				new EMVApplication(decode("A0 00 00 00 03 40 10"), "VISA", 1),
				new EMVApplication(decode("A0 00 00 00 03 50 10"), "VISA", 1),
				new EMVApplication(decode("A0 00 00 00 03 80 10"), "VISA PLUS", 1),

				// MASTERCARD
				new EMVApplication(decode("A0 00 00 00 04 10 10"), "MASTERCARD CR/DB", 1),
				new EMVApplication(decode("A0 00 00 00 04 20 10"), "MASTERCARD", 1),
				new EMVApplication(decode("A0 00 00 00 04 30 10"), "MASTERCARD", 1),
				new EMVApplication(decode("A0 00 00 00 04 40 10"), "MASTERCARD", 1),
				new EMVApplication(decode("A0 00 00 00 04 50 10"), "MASTERCARD", 1),
				new EMVApplication(decode("A0 00 00 00 04 99 99"), "MASTERCARD", 1),
				new EMVApplication(decode("A0 00 00 00 04 30 60"), "MAESTRO", 1),
				new EMVApplication(decode("A0 00 00 00 05 00 01"), "MAESTRO UK", 1),

				// JCB
				new EMVApplication(decode("A0 00 00 00 65 10 10"), "JCB", 1),

				// Cirrus
				new EMVApplication(decode("A0 00 00 00 04 60 00"), "CIRRUS", 1),

				// American Express
				new EMVApplication(decode("A0 00 00 00 25 01 00"), "AMERICAN EXPRESS", 2),
				new EMVApplication(decode("A0 00 00 00 25 00 00"), "AMERICAN EXPRESS", 2),

				// Unknown
				new EMVApplication(decode("A0 00 00 00 10 30 30"), "UNKNOWN", 1),

				// Unknown
				new EMVApplication(decode("A0 00 00 00 99 90 90"), "UNKNOWN", 1),

				// UK SOLO
				new EMVApplication(decode("A0 00 00 00 05 00 02"), "UK SOLO", 1),

				// Discover CASH DISPENSE
				new EMVApplication(decode("A0 00 00 01 52 30 10"), "DISCOVER", 1),

				// LINK
				new EMVApplication(decode("A0 00 00 00 29 10 10"), "LINK ATM NETWORK", 1),

				// Dan
				new EMVApplication(decode("A0 00 00 01 21 10 10"), "DANKORT", 1),

				// CoGeBan
				new EMVApplication(decode("A0 00 00 01 41 00 01"), "CoGeBan", 1),

				// CB
				new EMVApplication(decode("A0 00 00 00 42 10 10"), "CB CARD", 1) };

		appendLogAction("- Load application list");

		pinpad.emvLoadAppList(0, false, applications);

		throwOnEMVError(pinpad);

		boolean isLast = false;
		EMVCommonApplications common;
		EMVApplication emvApp;
		String aid;
		// Application selection repeats until initial processing accepts one. Statuses 56 and 57
		// come back to read the common list again, so the kernel can offer the remaining
		// applications.
		while (true) {
			common = pinpad.emvGetCommonAppList();
			int emvStatus = pinpad.emvGetLastStatus();
			appendLogAction("- Get common application list: emvStatus: " + emvStatus);
			switch (emvStatus) {
				// A single common application is used directly unless the card asks for
				// confirmation. Declining on the pinpad cancels the sale.
				case 2: {
					appendLogAction(" **EMV_APPLICATION_AVAILABLE");
					emvApp = common.getApplications()[0];
					if (common.isConfirmationRequired()) {
						if (!PinpadHelper.confirm(pinpad, emvApp.getLabelString() + "?")) {
							throw new TransactionCanceledException("Cancel application confirmation");
						}
					}
					break;
				}
				// Several applications are listed by label on the pinpad, and the chosen index
				// picks the application.
				case 1: {
					appendLogAction(" **EMV_LIST_AVAILABLE");
					updateViewByStage(UI_STAGE_SELECT_APPLICATION);
					String[] listApp = new String[common.getApplications().length];
					for (int i = 0; i < common.getApplications().length; i++) {
						listApp[i] = common.getApplications()[i].getLabelString();
					}

					int selectedIndex = PinpadHelper.select(pinpad, listApp);
					emvApp = common.getApplications()[selectedIndex];
					break;
				}
				// With no common application, the sale either switches to fallback (when enabled
				// and the failure count allows it) or aborts.
				case 3: {
					emvApp = null;
					appendLogAction(" **EMV_NO_COMMON_APPLICATION");
					if (isEnableFallBack && emvCheckNumFailForFallBack()) {
						isFallBack = true;
						break;
					} else {
						throw new TransactionAbortedException("No common application found");
					}
				}
				// Any other status aborts through throwOnEMVError. If that status is 0, nothing is
				// thrown, emvApp stays null and the check below aborts with SYSTEM ERROR.
				default: {
					emvApp = null;
					appendLogAction(" **error");
					if (isEnableFallBack && emvCheckNumFailForFallBack()) {
						isFallBack = true;
					} else {
						throwOnEMVError(pinpad);
					}
					break;
				}
			}
			// Fallback returns normally, so startTransaction treats the card as handled and leaves
			// the swipe to the dialog shown to the user.
			if (isFallBack) {
				showDialogCaseFallBack();
				return;
			}
			if (emvApp == null) {
				appendLogAction(" emvApp == null");
				throw new TransactionAbortedException("SYSTEM ERROR");
			}

			appendLogAction("  chose Application: " + emvApp.getLabelString());

			// The AID as plain hex is used for prefix matching later. For example, the bytes A0 00
			// 00 00 03 10 10 give "A0000000031010", which starts with "A000000003".
			aid = HexUtil.byteArrayToHexString(emvApp.getAID()).trim().replace(" ", "");
			appendLogAction("  AID: " + aid);

			appendLogAction("- Set EMV tags");
			// Transaction time and date come from the phone clock, formatted HHmmss and yyMMdd.
			pinpad.emvSetDataAsString(0x9F21, Utils.convertTimestamp(System.currentTimeMillis(), "HHmmss"));
			throwOnEMVError(pinpad);
			pinpad.emvSetDataAsString(0x9A, Utils.convertTimestamp(System.currentTimeMillis(), "yyMMdd"));
			throwOnEMVError(pinpad);
			pinpad.emvSetDataAsString(0x9F41, "0001");
			throwOnEMVError(pinpad);
			pinpad.emvSetDataAsString(0x9F03, "000000000000");
			throwOnEMVError(pinpad);
			// The status of initial processing decides the loop: 56 and 57 retry, 12 aborts as
			// blocked, and any other non-zero status aborts through throwOnEMVError.
			pinpad.emvInitialAppProcessing(emvApp.getAID());

			emvStatus = pinpad.emvGetLastStatus();
			appendLogAction("- Initial application processing: emvStatus=" + emvStatus);
			switch (emvStatus) {
				case 56: {
					appendLogAction(" **EMV_APPLICATION_NOT_FOUND");
					// falls through: the application list is read again
				}
				case 57: {
					appendLogAction(" **EMV_INVALID_APPLICATION");
					break;
				}
				case 12: {
					appendLogAction(" **EMV_BLOCKED_APPLICATION");
					throw new TransactionAbortedException("Application is blocked");
				}
				default: {
					appendLogAction(" **selected application");
					throwOnEMVError(pinpad);
					isLast = true;
					break;
				}
			}
			if (isLast) {
				break;
			}
		}

		PinpadHelper.showBusy(pinpad);

		appendLogAction("- Read EMV tags");

		// These reads only check and log the kernel status; the values themselves are discarded.
		pinpad.emvGetDataAsString(0x5F2D);
		throwOnEMVError(pinpad);
		appendLogAction(" TAG_LANGUAGE_PREFERENCE:emvstatus=" + pinpad.emvGetLastStatus());

		pinpad.emvGetDataAsString(0x9F11);
		throwOnEMVError(pinpad);
		appendLogAction(" TAG_ISSUER_CODE_INDEX:emvstatus=" + pinpad.emvGetLastStatus());

		appendLogAction("- emv Read AppData");
		pinpad.emvReadAppData(new int[0]);
		throwOnEMVError(pinpad);

		appendLogAction("- TRANSACTION DATA PROCESSING");

		pinpad.emvGetDataAsString(0x5F25);
		throwOnEMVError(pinpad);
		appendLogAction(" TAG_EFFECTIVE_DATE:emvstatus=" + pinpad.emvGetLastStatus());

		pinpad.emvGetDataAsString(0x5F24);
		throwOnEMVError(pinpad);
		appendLogAction(" TAG_EXPIRY_DATE:emvstatus=" + pinpad.emvGetLastStatus());

		// The PAN is read before checkAmountInEvent so the event price can depend on the card, and
		// before the amount tags below, which use the possibly changed amount.
		mCardNumber = pinpad.emvGetDataAsString(0x5A);
		// SUPPORT EVENT
		checkAmountInEvent();

		appendLogAction(" check mAID:" + aid);
		JSONObject jTagIssuer = null;
		// The AID prefix picks the per-scheme settings for the application version and the online,
		// denial and default action codes. Other schemes keep the kernel's values and only log an
		// error.
		if (aid.startsWith("A000000003")) {
			jTagIssuer = new JSONObject(PrefLibTV.getTagConfigVisa(this.context));
			appendLogAction("set VISA app");
		} else if (aid.startsWith("A000000004")) {
			jTagIssuer = new JSONObject(PrefLibTV.getTagConfigMaster(this.context));
			appendLogAction("set Master app");
		} else if (aid.startsWith("A000000065")) {
			jTagIssuer = new JSONObject(PrefLibTV.getTagConfigJCB(this.context));
			appendLogAction("set JCB app");
		}
		if (jTagIssuer != null) {
			pinpad.emvSetDataAsString(0x9F09, jTagIssuer.getString("tag9F09AppVersionNumber"));
			appendLogAction(" set app version number:" + pinpad.emvGetLastStatus());
			throwOnEMVError(pinpad);

			pinpad.emvSetDataAsString(0xDF05, jTagIssuer.getString("tagDF05TermActionOnline"));
			appendLogAction(" set action online:" + pinpad.emvGetLastStatus());
			throwOnEMVError(pinpad);

			pinpad.emvSetDataAsString(0xDF04, jTagIssuer.getString("tagDF04TermActionDenial"));
			appendLogAction(" set action denial:" + pinpad.emvGetLastStatus());
			throwOnEMVError(pinpad);

			pinpad.emvSetDataAsString(0xDF03, jTagIssuer.getString("tagDF03TermActionDefault"));
			appendLogAction(" set action default:" + pinpad.emvGetLastStatus());
			throwOnEMVError(pinpad);
		} else {
			appendLogAction("error not Issuer");
		}

		pinpad.emvGetDataAsString(0x9F09);
		throwOnEMVError(pinpad);

		pinpad.emvSetDataAsString(0xDF15, "9F3704");
		throwOnEMVError(pinpad);

		pinpad.emvSetDataAsString(0xDF18, "9F3704");
		throwOnEMVError(pinpad);

		pinpad.emvSetDataAsString(0x9C, joInitTag.getString("tag9CTransactionType"));
		throwOnEMVError(pinpad);

		// Tag 9F02 takes the amount as 12 decimal digits, so "50000" becomes "000000050000". The
		// pad count is computed from amount, not from the growing builder.
		StringBuilder amountPadded = new StringBuilder();
		amountPadded.append(amount);
		for (int i = 0; i < 12 - amount.length(); i++) {
			amountPadded.insert(0, "0");
		}
		pinpad.emvSetDataAsString(0x9F02, amountPadded.toString());
		throwOnEMVError(pinpad);

		// Tag 81 takes the same amount as 8 uppercase hex digits. For example, 50000 becomes C350
		// and then "0000C350".
		String amountHex = Long.toHexString(Long.parseLong(amount));
		StringBuilder amountHexPadded = new StringBuilder();
		amountHexPadded.append(amountHex);
		for (int i = 0; i < 8 - amountHex.length(); i++) {
			amountHexPadded.insert(0, "0");
		}
		pinpad.emvSetDataAsString(0x81, amountHexPadded.toString().toUpperCase());
		throwOnEMVError(pinpad);

		pinpad.emvSetDataAsString(0x5F2A, joInitTag.getString("tag5F2ATransactionCurrCode"));
		throwOnEMVError(pinpad);

		// Authentication
		appendLogAction("- Authentication");
		// The authentication call's status is not checked on its own; throwOnEMVError after the
		// restrictions step checks the last status.
		pinpad.emvAuthentication(false);
		pinpad.emvProcessRestrictions();
		throwOnEMVError(pinpad);

		pinpad.emvSetDataAsString(0xDF02, joInitTag.getString("tagDF02RiskAmount"));
		throwOnEMVError(pinpad);

		pinpad.emvSetDataAsString(0xDF19, joInitTag.getString("tagDF19FloorLimitCurrency"));
		throwOnEMVError(pinpad);

		pinpad.emvSetDataAsString(0x9F1B, joInitTag.getString("tag9F1BTerminalFloorLimit"));
		throwOnEMVError(pinpad);
		pinpad.emvSetDataAsString(0xDF07, "00000000");
		throwOnEMVError(pinpad);
		pinpad.emvSetDataAsString(0xDF08, "20");
		throwOnEMVError(pinpad);
		pinpad.emvSetDataAsString(0xDF09, "80");
		throwOnEMVError(pinpad);

		// Terminal risk
		pinpad.emvTerminalRisk(false);
		appendLogAction("- Terminal risk: emvstatus=" + pinpad.emvGetLastStatus());
		throwOnEMVError(pinpad);

		pinpad.emvGetDataAsString(0x95);
		throwOnEMVError(pinpad);

		// requested cryptogram: 0 = AAC, 1 = TC, 2 = ARQC
		int decision = 0;

		// Cardholder verification loop
		boolean authDone = false;
		// Each pass asks the kernel for the next verification method and reports a result. Online
		// PIN reports 1. Offline PIN reports 4 if entry failed with code 8, 2 for any other entry
		// error, and otherwise 1 or 2 depending on offline verification. Unknown statuses report
		// -1. Status 7 ends the loop.
		while (!authDone) {
			pinpad.emvGetAuthenticationMethod();
			int emvStatus = pinpad.emvGetLastStatus();
			appendLogAction("- Get authentication method emvStatus=" + emvStatus);
			int result = -1;
			switch (emvStatus) {

				case 10: {
					appendLogAction(" **EMV_ONLINE_PIN");
					PinpadHelper.enterPin(pinpad, Utils.zenMoney(amount));
					PinpadHelper.showBusy(pinpad);

					result = 1;
					break;
				}
				case 11:
				case 9: {
					appendLogAction(" **EMV_OFFLINE_PIN_CIPHERED or EMV_OFFLINE_PIN_PLAIN");
					try {
						PinpadHelper.enterPin(pinpad, Utils.zenMoney(amount));
						PinpadHelper.showBusy(pinpad);
					} catch (PinpadException e) {
						e.printStackTrace();
						int errorCode = e.getErrorCode();
						appendLogAction("error enter pin emv_offline err=" + errorCode);
						if (errorCode == 8) {
							result = 4;
						} else {
							result = 2;
						}

					}
					appendLogAction(" after enter pin: authResult=" + result);
					// result is still -1 only when PIN entry succeeded, so only then is the PIN
					// checked offline by the card.
					if (result == -1) {
						pinpad.emvVerifyPinOffline();
						int status = pinpad.emvGetLastStatus();
						appendLogAction("verifyPinOffline emvStatus=" + status);
						result = status != 0 ? 2 : 1;
					}

					break;
				}
				case 0x07: {
					appendLogAction(" **EMV_AUTH_COMPLETED");
					authDone = true;
					break;
				}
				default: {
					break;
				}

			}
			if (!authDone) {
				appendLogAction(" set authResult:" + result);
				pinpad.emvSetAuthenticationResult(result);
			}
		}

		pinpad.emvGetDataAsString(0x9F34);
		appendLogAction(" TAG_CH_VERIF_METHOD_RESULT: emvstatus=" + pinpad.emvGetLastStatus());
		throwOnEMVError(pinpad);

		pinpad.emvGetDataAsString(0x95);
		appendLogAction(" TAG_TVR: emvstatus=" + pinpad.emvGetLastStatus());
		throwOnEMVError(pinpad);

		// The kernel decision sets the requested cryptogram. Status 14 asks for TC with response
		// code "Y1", 15 asks for AAC with "Z1", and 13 asks for ARQC. Any other non-zero status
		// aborts, and status 0 falls back to AAC.
		pinpad.emvMakeTransactionDecision();
		int emvStatus = pinpad.emvGetLastStatus();
		appendLogAction("- Make transaction decision emvStatus=" + emvStatus);

		switch (emvStatus) {
			case 14: {
				appendLogAction(" **EMV_TRANSACTION_APPROVED");

				pinpad.emvSetDataAsString(0x8A, "Y1");
				throwOnEMVError(pinpad);

				decision = 1;
				break;
			}
			case 15: {
				appendLogAction(" **EMV_TRANSACTION_DENIED");

				pinpad.emvSetDataAsString(0x8A, "Z1");
				throwOnEMVError(pinpad);

				decision = 0;
				break;
			}
			case 13: {
				appendLogAction(" **EMV_TRANSACTION_ONLINE");
				decision = 2;
				break;
			}
			default: {
				appendLogAction(" **error");
				throwOnEMVError(pinpad);
				decision = 0;
				break;
			}
		}
		// This is the first certificate (second argument 1). The online path later asks for a TC
		// with second argument 2.
		pinpad.emvGenerateCertificate(decision, 1);
		appendLogAction("emv Generate Certificate: emvStatus=" + pinpad.emvGetLastStatus());
		throwOnEMVError(pinpad);

		String cryptogramInfo = pinpad.emvGetDataAsString(0x9F27);
		throwOnEMVError(pinpad);
		// 9F27 is parsed as hex. For example, "80" is 128, which shifts to 2 (ARQC); "40" is 64,
		// which shifts to 1 (TC); and "00" is 0, which is a denial.
		int cryptogramInfoValue = Integer.parseInt(cryptogramInfo, 16);

		pinpad.emvGetDataAsString(0x9F36);
		throwOnEMVError(pinpad);

		pinpad.emvGetDataAsString(0x9F26);
		throwOnEMVError(pinpad);

		pinpad.emvGetDataAsString(0x9F10);
		throwOnEMVError(pinpad);

		pinpad.emvGetDataAsString(0x95);
		throwOnEMVError(pinpad);

		pinpad.emvGetDataAsString(0x9B);
		throwOnEMVError(pinpad);

		byte[] bytes = pinpad.emvGetTags(
				HexUtil.hexStringToByteArray(EMV_SALE_TAGS));
		// mPrivateTag is the encrypted block from readTagAsFullHexString and mDataEmv is the plain
		// tag block; PAYMENT_EMV sends both.
		mPrivateTag = readTagAsFullHexString(pinpad, 0x5A);
		mDataEmv = HexUtil.byteArrayToHexString(bytes).replace(" ", "");

		// The two upper bits of the cryptogram information data give the generated cryptogram type
		if (cryptogramInfoValue >> 6 == 0) {
			appendLogAction(" **Transaction is denied by kernel");
			throw new TransactionDeniedException("Transaction is denied by kernel");
		} else if (cryptogramInfoValue >> 6 == 1) {
			// A card TC is accepted only if the terminal asked for at least TC, and an ARQC only
			// if the terminal asked for ARQC. Both go online.
			if (decision < 1) {
				appendLogAction(" **Transaction is denied (AC requested < TC)");
				throw new TransactionDeniedException("Transaction is denied (AC requested < TC)");
			}
			processEMVOnlineTransaction(pinpad);
		} else if (cryptogramInfoValue >> 6 == 2) {
			if (decision < 2) {
				appendLogAction(" **Transaction is denied (AC requested < ARQC)");
				throw new TransactionDeniedException("Transaction is denied (AC requested < ARQC)");
			}
			processEMVOnlineTransaction(pinpad);
		} else {
			appendLogAction(" **Invalid certificate data");
			throw new TransactionAbortedException("Invalid certificate data");
		}
	}

	/**
	 * Posts PAYMENT_EMV on the UI thread and blocks the worker on emvWait until responseEMV
	 * notifies. A non-OK result returns quietly, and startTransaction then shows canceled on the
	 * pinpad.
	 */
	private void processEMVOnlineTransaction(final Pinpad pinpad) throws PinpadException, IOException, TransactionException {
		appendLogAction("___Process EMV Online Transaction___");
		// call process an emv khi chua run script
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				emvSales(1, "", "");
			}
		});
		synchronized (emvWait) {
			try {
				emvWait.wait();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!emvWait[0].equals(STATUS_OK)) {
			// callPay fail
			return;
		}
		currStageProcess = STAGE_PROCESS_EMV_RUN_SCRIPT;

		// emv script
		String tag91 = "", tag72 = "", tag71 = "";
		appendLogAction("- check emv_script");
		try {
			if (!emv_script.equals("")) {
				appendLogAction("- start parse emv script");
				// The script string is expected as braces around comma-separated key=value
				// entries, each value wrapped in one character on each side. For example,
				// "{KEY_RAW_ARRAY_91=[AABB]}" gives tag91 "AABB". Keys are trimmed and values are
				// not, and a malformed entry is skipped by the inner catch.
				emv_script = emv_script.substring(1, emv_script.length() - 1);
				String[] tagList = emv_script.split(",");
				for (String tagEntry : tagList) {
					try {
						String key = tagEntry.split("=")[0].trim();
						String value = tagEntry.split("=")[1];
						if (key.equals("KEY_RAW_ARRAY_71")) {
							appendLogAction("->71:");
							tag71 = value.substring(1, value.length() - 1);

						} else if (key.equals("KEY_RAW_ARRAY_72")) {
							appendLogAction("->72:");
							tag72 = value.substring(1, value.length() - 1);
						} else if (key.equals("KEY_RAW_ARRAY_91")) {
							appendLogAction("->91:");
							tag91 = value.substring(1, value.length() - 1);
							try {
								Utils.LOGD(tag, "tag91:" + value);
							} catch (Exception e2) {
								tag91 = value;
							}
						}

					} catch (Exception e3) {
						e3.printStackTrace();
					}
				}

				// Issuer authentication data (91) and the 71 scripts are applied before the second
				// certificate; 72 is applied after it.
				if (!tag91.equals("")) {
					appendLogAction("->run script 91:");
					pinpad.emvSetDataAsString(0x91, tag91);
					throwOnEMVError(pinpad);
					pinpad.emvAuthenticateIssuer();
					throwOnEMVError(pinpad);

				}
				if (!tag71.equals("")) {
					appendLogAction("->set data script 71:");
					pinpad.emvSetDataAsBinary(0xDF24, HexUtil.hexStringToByteArray(tag71));
					throwOnEMVError(pinpad);
					appendLogAction("->run script 71:");
					pinpad.emvScriptProcessing(0x71);
					throwOnEMVError(pinpad);
				}
			}
		} catch (final Exception ex) {
			appendLogAction(">>Error parse tag emv_script: " + ex.getMessage());
			ex.printStackTrace();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Show fail
					runVoidFailedTransaction(false, "Run script fail", STAGE_RUN_SCRIPT_FAILURE);

				}
			});
			return;
		}

		// Tag 8A is set from the bytes of the text "00", which are two characters and not hex.
		pinpad.emvSetDataAsBinary(0x8A, "00".getBytes());
		throwOnEMVError(pinpad);
		appendLogAction("- emv check emvStatus:" + 14);
		appendLogAction(" **EMV_TRANSACTION_APPROVED: Generate TC certificate (CDOL 2)");
		pinpad.emvGenerateCertificate(1, 2);
		// set data + run script tag72:
		throwOnEMVError(pinpad);
		if (!tag72.equals("")) {
			appendLogAction("->set data script 72:");
			pinpad.emvSetDataAsBinary(0xDF24, HexUtil.hexStringToByteArray(tag72));
			throwOnEMVError(pinpad);
			appendLogAction("->run script 72:");
			pinpad.emvScriptProcessing(0x72);
			throwOnEMVError(pinpad);
		}
		appendLogAction("- emv check (pinpad get)emvStatus:" + pinpad.emvGetLastStatus());
		// The last status after the script step decides what happens next: 0 continues, 16 is a
		// denial, 55 and 67 abort, and any other non-zero status aborts through throwOnEMVError.
		switch (pinpad.emvGetLastStatus()) {
			case 0:
				break;
			case 16:
				throw new TransactionDeniedException(ReaderUtils.emvStatusToString(pinpad.emvGetLastStatus()));
			case 55:
			case 67:
				throw new TransactionAbortedException(ReaderUtils.emvStatusToString(pinpad.emvGetLastStatus()));
			default:
				throwOnEMVError(pinpad);
		}

		int cryptogramInfoValue = 0;

		// Read the EMV data elements
		String cryptogramInfo = pinpad.emvGetDataAsString(0x9F27);
		throwOnEMVError(pinpad);
		cryptogramInfoValue = Integer.parseInt(cryptogramInfo, 16);

		pinpad.emvGetDataAsString(0x9F36);
		throwOnEMVError(pinpad);

		pinpad.emvGetDataAsString(0x9F26);
		throwOnEMVError(pinpad);

		pinpad.emvGetDataAsString(0x9F10);
		throwOnEMVError(pinpad);

		pinpad.emvGetDataAsString(0x95);
		throwOnEMVError(pinpad);

		pinpad.emvGetDataAsString(0x9B);
		throwOnEMVError(pinpad);

		// the confirmation carries the tags of this second certificate
		byte[] bytes = pinpad.emvGetTags(
				HexUtil.hexStringToByteArray(EMV_SALE_TAGS));
		// mDataEmv now holds the tags from the second certificate, which is what the mDataEmv
		// passed to confirmEmvTransaction carries.
		mDataEmv = HexUtil.byteArrayToHexString(bytes).replace(" ", "");

		appendLogAction("- Check cryptogram information data after certificate generation.");
		// Only a TC (top bits 01) is confirmed with the server. Anything else shows a failure on
		// the UI and throws a denial, so startTransaction finishes with
		// STATUS_FINISH_PR_DENIED_EXP.
		if (cryptogramInfoValue >> 6 != 1) {
			final String deniedMsg = "Transaction is denied";
			appendLogAction("Transaction is denied");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Show fail
					runVoidFailedTransaction(false, deniedMsg, STAGE_RUN_SCRIPT_FAILURE);

				}
			});
			throw new TransactionDeniedException("Transaction is denied");
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					confirmEmvTransaction(mDataEmv, joRootEmvSale, joApproval);
				}
			});
		}
	}

	/**
	 * Increments the persisted failure count on every call and compares the new value with
	 * numRetryForFallback. A successful fallback stripe sale resets it to 0.
	 */
	private boolean emvCheckNumFailForFallBack() {
		int numFail = PrefLibTV.getCountFallBackk(context);
		appendLogAction("- emvCheckNumFailForFallBack num=" + numFail);
		PrefLibTV.setCountFallBack(context, ++numFail);
		return numFail >= numRetryForFallback;
	}

	/**
	 * The dialog goes through cbUpdateUI on the UI thread; without a callback nothing is shown.
	 */
	private void showDialogCaseFallBack() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (cbUpdateUI != null) {
					cbUpdateUI.showDialogFallback(getString(R.string.FALLBACK_NOTI_SWIPE_CARD));
				}
			}
		});
	}

	// PROCESS MAGNETIC CARD
	private void processMagneticCardTransaction(Pinpad pinpad) throws PinpadException, IOException, TransactionCanceledException, TransactionAbortedException {
		// Posts the sale without a PIN and waits for the response. If the server returned eZPK,
		// the status is WAIT_INPUT_PIN: the PIN is entered on the pinpad, encrypted with eZPK in
		// the slot from getKeyPinIndex, and a second sale is posted with the block.
		// startTransaction performs the wait for that second response.
		appendLogAction("- Process magnetic card");

		PinpadHelper.showBusy(pinpad);
		currStageProcess = STAGE_PROCESS_START_MAGSTRIPE;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				updateViewByStage(UI_STAGE_PROCESSING);
				magstripeSales("");
			}
		});
		Utils.LOGE(LOG_TAG, "11--after a.wait:" + magstripeWait[0]);
		waitPinpadResponseMagstripe();
		Utils.LOGE(LOG_TAG, "22--before a.wait (check have input PIN):" + magstripeWait[0]);
		if (magstripeWait[0].equals(STATUS_WAIT_INPUT_PIN)) {
			appendLogAction("- wait input pin");
			currStageProcess = STAGE_PROCESS_WAIT_INPUT_PIN;

			updateViewByStage(UI_STAGE_ENTER_PIN);
			PinpadHelper.enterPin(pinpad, Utils.zenMoney(amount));
			PinpadHelper.showBusy(pinpad);
			Utils.LOGD(tag, "processMagneticCardTransaction: keyPinIndex=" + getKeyPinIndex());
			byte[] encryptedPinBlock = pinpad.uiVerifyPINOnline(3, 4, decode(this.mEZPK), getKeyPinIndex(), null);
			final String pinBlock = HexUtil.byteArrayToHexString(encryptedPinBlock);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					updateViewByStage(UI_STAGE_PROCESSING);
					magstripeSales(pinBlock);
				}
			});
		}
	}

	/**
	 * Any non-zero last kernel status aborts, with text from ReaderUtils.emvStatusToString.
	 */
	private void throwOnEMVError(Pinpad pinpad) throws TransactionAbortedException {
		int emvStatus = pinpad.emvGetLastStatus();
		if (emvStatus != 0) {
			throw new TransactionAbortedException("EMV Error '" + ReaderUtils.emvStatusToString(emvStatus) + "'");
		}
	}

	// process callback nfc
	private void processContactlessCard(ContactlessCard card) {
		// Takes the UID from the concrete card type, then removes spaces and right-pads it with
		// '0' to 16 characters. For example, "04 A1 B2 C3" gives "04A1B2C300000000"; a UID already
		// 16 or more characters long is not padded.
		final StringBuilder uidCard = new StringBuilder();
		if (card instanceof ISO14443Card) {
			uidCard.append(HexUtil.byteArrayToHexString(((ISO14443Card) card).uid));
		} else if (card instanceof ISO15693Card) {
			uidCard.append(HexUtil.byteArrayToHexString(((ISO15693Card) card).uid));
		} else if (card instanceof FeliCaCard) {
			uidCard.append(HexUtil.byteArrayToHexString(((FeliCaCard) card).uid));
		} else if (card instanceof STSRICard) {
			uidCard.append(HexUtil.byteArrayToHexString(((STSRICard) card).uid));
		} else {
			uidCard.append(HexUtil.byteArrayToHexString(card.uid));
		}

		// The host context must implement ItfResultProcessNfc, otherwise a ClassCastException with
		// this message is thrown on the worker thread.
		try {
			callbackNfc = (ItfResultProcessNfc) context;
		} catch (ClassCastException e) {
			e.printStackTrace();
			throw new ClassCastException("must implement ItfResultProcessNfc for get result");
		}
		Pattern p = Pattern.compile(" ");
		Matcher m = p.matcher(uidCard);
		uidCard.replace(0, uidCard.length(), m.replaceAll(""));
		for (int i = uidCard.length(); i < 16; i++) {
			uidCard.append("0");
		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				callbackNfc.onResultProcessNfc(uidCard.toString());
			}
		});
	}

	/**
	 * Runs on the caller's thread with blocking pinpad I/O. The low nibble of the first decrypted
	 * byte is the PIN length, and the digits start after that byte. For example, hex "041234FF..."
	 * gives length 4 and "1234". If the hex is too short, the result is "".
	 */
	public String requestInputPin(String amount) throws IOException, TransactionCanceledException, TransactionAbortedException {
		final Pinpad pinpad = mPinpadManager.getPinpad();
		PinpadHelper.enterPin(pinpad, Utils.zenMoney(amount));
		PinpadHelper.showBusy(pinpad);
		byte[] ePinBlock = pinpad.uiVerifyPINOnline(0x04, 0x05, new byte[16], KEY_PIN_ML_MCC_INDEX, null);

		// Decrypt
		byte[] raw = CryptoUtil.decrypt3DESECB(KEY_PIN, ePinBlock);
		int len = raw[0] & 0x0F;
		String hex = HexUtil.byteArrayToHexString(raw);
		String result = "";

		hex = hex.replace(" ", "");
		Utils.LOGD(tag, "---length:" + len);
		if (!TextUtils.isEmpty(hex) && hex.length() > len + 2) {
			result = hex.substring(2, 2 + len);
		}

		PinpadHelper.removeCard(mPinpadManager.getPinpad());
		PinpadHelper.showSuccessful(mPinpadManager.getPinpad());

		return result;
	}

	// METHOD SYNC DATA MASERV

	// PAYMENT_MAGSTRIPE
	private void magstripeSales(String pinBlock) {
		// The first call, without a PIN, applies the event amount and marks the SALE stage; the
		// PIN call marks the PIN stage. The request is AES-encrypted with the session key, and
		// each response carries the next sessionKey, which is stored before anything else.
		initMagstripeSale();
		appendLogRequest("PAYMENT_MAGSTRIPE" + (TextUtils.isEmpty(pinBlock) ? " pb empty" : " pb not empty"));
		if (TextUtils.isEmpty(pinBlock)) {
			checkAmountInEvent();
		}
		if (TextUtils.isEmpty(pinBlock)) {
			currStageProcess = STAGE_PROCESS_MAGSTRIPE_SALE;
		} else {
			currStageProcess = STAGE_PROCESS_MAGSTRIPE_PIN;
		}
		updateViewByStage(UI_STAGE_SENDING_DATA);
		StringEntity stringEntity = null;
		try {
			JSONObject joRequest = new JSONObject();
			joRequest.put("serviceName", "PAYMENT_MAGSTRIPE");
			joRequest.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
			joRequest.put("udid", udid);
			joRequest.put("versionNo", Build.VERSION.RELEASE);
			joRequest.put("platform", "ANDROID");
			joRequest.put("userID", PrefLibTV.getUserId(context));
			joRequest.put("sessionKey", PrefLibTV.getSessionKey(context));
			joRequest.put("amount", amount);
			addAmountTrxTypeToRequest(joRequest);
			joRequest.put("magstripeData", magstripeData.trim().replace(" ", ""));
			// readerType 2 is sent in encrypt mode "1" and 3 otherwise, matching the key slot
			// choice made when the card was read.
			if (PrefLibTV.getReaderEncryptMode(context).equals("1")) {
				joRequest.put("readerType", 2);
			} else {
				joRequest.put("readerType", 3);
			}
			joRequest.put("restrictInternationCard", PrefLibTV.getRestrictInternationalCard(context));
			joRequest.put("KSN", mKSN.trim().replace(" ", ""));
			joRequest.put("isFallback", isFallBack);
			joRequest.put("longitude", PrefLibTV.getLongtitude(context));
			joRequest.put("latitude", PrefLibTV.getLatitude(context));
			if (!TextUtils.isEmpty(pinBlock)) {
				joRequest.put("encryptedPINBlock", pinBlock.trim().replace(" ", ""));
			}
			Utils.LOGD("Data: tid=" + pinBlock, joRequest.toString());
			stringEntity = new StringEntity(EncodeDecode.doAESEncrypt(joRequest.toString(), PrefLibTV.getSessionKey(context)));
		} catch (Exception e) {
			e.printStackTrace();
		}

		MposRestClient.getInstance(context).setPaymentTimeout().post(context, ConstantsPay.getUrlServer(context), stringEntity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				try {
					Utils.LOGD(tag, "new String(arg2):" + new String(responseBody));
					JSONObject serviceResult = new JSONObject(EncodeDecode.doAESDecrypt(new String(responseBody), PrefLibTV.getSessionKey(context)));
					PrefLibTV.setSessionKey(context, serviceResult.getString("sessionKey"));
					Utils.LOGD("Magstripe bd sales: ", serviceResult.toString());
					// A server error sets FAIL and wakes the worker before the error handling
					// runs.
					if (serviceResult.has("error")) {
						appendLogRequest("response PAYMENT_MAGSTRIPE: error in server");
						checkErrorIsByCardData(serviceResult, magstripeData);
						responseMagstripe(STATUS_FAIL);
						handlerErrorSaleRequest(serviceResult);
					} else {
						try {
							if (isFallBack) {
								PrefLibTV.setCountFallBack(context, 0);
							}
							// With a PIN, approval code 100 sets OK and completes the sale; any
							// other code sets FAIL and shows the code as an error.
							if (!pinBlock.equals("")) {
								JSONObject joApprove = serviceResult.getJSONObject("approval");
								if (joApprove.getJSONObject("status").getInt("code") == 100) {
									responseMagstripe(STATUS_OK);
									appendLogRequest("response PAYMENT_MAGSTRIPE: pin + approval");
									Utils.LOGE(LOG_TAG, "-99--has tid-start activity:" + magstripeWait[0]);
									onSuccessSale(serviceResult, joApprove);
								} else {
									appendLogRequest("response PAYMENT_MAGSTRIPE: pin + not approval");
									responseMagstripe(STATUS_FAIL);
									joApprove = serviceResult.getJSONObject("approval");
									JSONObject status = joApprove.getJSONObject("status");
									appendLogRequest(">>not approval: " + status.getInt("code"));
									showDialogError(status.getInt("code"));
								}

							} else {
								// Without a PIN, eZPK sets WAIT_INPUT_PIN and wakes the worker. An
								// approval in the same response then overrides it with OK or FAIL,
								// because the later responseMagstripe call wins. With neither,
								// responseMagstripe("") wakes the worker with FAIL already stored.
								if (serviceResult.has("eZPK")) {
									mEZPK = serviceResult.getString("eZPK");
									responseMagstripe(STATUS_WAIT_INPUT_PIN);
									appendLogRequest("response PAYMENT_MAGSTRIPE: eZPK");
								} else {
									magstripeWait[0] = STATUS_FAIL;
								}

								if (serviceResult.has("approval")) {
									JSONObject joApprove = serviceResult.getJSONObject("approval");
									if (joApprove.getJSONObject("status").getInt("code") == 100) {
										responseMagstripe(STATUS_OK);
										appendLogRequest("response PAYMENT_MAGSTRIPE: approval + ok");
										onSuccessSale(serviceResult, joApprove);
									} else {
										responseMagstripe(STATUS_FAIL);
										appendLogRequest("response PAYMENT_MAGSTRIPE: approval + false");
										JSONObject status = joApprove.getJSONObject("status");
										appendLogRequest(">>approval + false:" + status.getInt("code"));
										showDialogError(status.getInt("code"));
									}

								} else {
									responseMagstripe("");
								}
							}

						} catch (JSONException e2) {
							appendLogRequest("response PAYMENT_MAGSTRIPE: JSONException ");
							responseMagstripe(STATUS_FAIL);
							e2.printStackTrace();
							showDialogError(getString(R.string.error_try_again));
						}
					}

				} catch (Exception e) {
					appendLogRequest("response PAYMENT_MAGSTRIPE: Exception (timeout)");
					responseMagstripe(STATUS_FAIL);
					e.printStackTrace();
					showDialogErrorTimeOutSession(getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

				// A transport failure sets FAIL and wakes the worker before the timeout handling
				// runs.
				responseMagstripe(STATUS_FAIL);
				appendLogRequest("response PAYMENT_MAGSTRIPE: onFailure>>" + (responseBody != null ? new String(responseBody) : "") + " <-->" + error.getMessage());
				Utils.LOGE("Magstripe sales bp Error: ", "" + error.getMessage());
				handlerErrorSaleByTimeout();
			}
		});
	}

	/**
	 * Skipped when there is no event callback or trxType is "2". The amount is replaced only by a
	 * non-empty, digits-only value, so "45000" replaces it and "45.000" is ignored.
	 */
	private void checkAmountInEvent() {
		appendLogAction("checkAmountInEvent originAmount=" + amount);
		String amountEvent = null;
		if (itfEventEmv != null && !trxType.equals("2")) {
			amountEvent = itfEventEmv.getAmountEventByCardNumber(mCardNumber, amount);
		}
		if (!TextUtils.isEmpty(amountEvent) && TextUtils.isDigitsOnly(amountEvent)) {
			amount = amountEvent;
			appendLogAction("amountEvent=" + amount);
		}
	}

	// PAYMENT_EMV
	private void emvSales(final int emvProcessOfflineResult, final String terminalVerificationResults, final String transactionStatusInfo) {
		// Every handler path calls responseEMV, so the worker blocked in
		// processEMVOnlineTransaction is always woken. On approval code 100, the response, emvTags
		// script and transactionID are kept for the script step and the confirmation.
		initEmvSale();
		appendLogRequest("PAYMENT_EMV");
		currStageProcess = STAGE_PROCESS_EMV_SALE;
		updateViewByStage(UI_STAGE_SENDING_DATA);
		StringEntity stringEntity = null;

		try {
			JSONObject joRequest = new JSONObject();
			joRequest.put("serviceName", "PAYMENT_EMV");
			joRequest.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
			joRequest.put("udid", udid);
			joRequest.put("versionNo", Build.VERSION.RELEASE);
			joRequest.put("platform", "ANDROID");
			joRequest.put("userID", PrefLibTV.getUserId(context));
			joRequest.put("sessionKey", PrefLibTV.getSessionKey(context));
			joRequest.put("amount", amount);
			addAmountTrxTypeToRequest(joRequest);
			joRequest.put("emvProcessOfflineResult", emvProcessOfflineResult);
			joRequest.put("terminalVerificationResults", terminalVerificationResults);
			joRequest.put("transactionStatusInfo", transactionStatusInfo);
			if (PrefLibTV.getReaderEncryptMode(context).equals("1")) {
				joRequest.put("readerType", 2);
			} else {
				joRequest.put("readerType", 3);
			}
			joRequest.put("emvTags", mDataEmv);
			joRequest.put("emvEncipherTags", mPrivateTag);
			joRequest.put("longitude", PrefLibTV.getLongtitude(context));
			joRequest.put("latitude", PrefLibTV.getLatitude(context));
			joRequest.put("emvRestrictInternationCard", PrefLibTV.getEmvRestrictInternationalCard(context));

			Utils.LOGD("Data: ", joRequest.toString());
			stringEntity = new StringEntity(EncodeDecode.doAESEncrypt(joRequest.toString(), PrefLibTV.getSessionKey(context)));
		} catch (Exception e) {
			e.printStackTrace();
		}

		MposRestClient.getInstance(context).setPaymentTimeout().post(context, ConstantsPay.getUrlServer(context), stringEntity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				try {
					JSONObject serviceResult = new JSONObject(EncodeDecode.doAESDecrypt(new String(responseBody), PrefLibTV.getSessionKey(context)));
					PrefLibTV.setSessionKey(context, serviceResult.getString("sessionKey"));
					Utils.LOGD("EMV sales: ", serviceResult.toString());
					if (serviceResult.has("error")) {
						appendLogRequest("PAYMENT_EMV--- error from server");
						checkErrorIsByCardData(serviceResult, mDataEmv);
						responseEMV(STATUS_FAIL);
						handlerErrorSaleRequest(serviceResult);
					} else {
						try {
							joRootEmvSale = serviceResult;
							joApproval = serviceResult.getJSONObject("approval");

							if (joApproval.getJSONObject("status").getInt("code") == 100) {
								emv_script = serviceResult.optString("emvTags");
								txId = JsonParser.getDataJson(serviceResult, "transactionID");
								responseEMV(STATUS_OK);
								appendLogRequest("PAYMENT_EMV--- approval");
							} else {
								appendLogRequest("PAYMENT_EMV--- fail");
								responseEMV(STATUS_FAIL);
								joApproval = serviceResult.getJSONObject("approval");
								JSONObject status = joApproval.getJSONObject("status");
								appendLogRequest(">>fail:" + status.getInt("code"));
								showDialogError(status.getInt("code"));
							}
						} catch (JSONException e2) {
							responseEMV(STATUS_FAIL);
							appendLogRequest("PAYMENT_EMV JSONException");
							e2.printStackTrace();
							showDialogError(getString(R.string.error_try_again));
						}
					}
				} catch (Exception e) {
					appendLogRequest("PAYMENT_EMV Exception(timeout)");
					responseEMV(STATUS_FAIL);
					e.printStackTrace();
					showDialogErrorTimeOutSession(getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				appendLogRequest("PAYMENT_EMV onFailure>>" + (responseBody != null ? new String(responseBody) : "") + " -->" + error.getMessage());
				responseEMV(STATUS_FAIL);
				Utils.LOGE("EMV sales bp Error: ", "" + error.getMessage());
				handlerErrorSaleByTimeout();
			}
		});

	}

	// CONFIRM_EMV_TRANSACTION
	private void confirmEmvTransaction(String emvTags, final JSONObject jObjSale, final JSONObject jObjApproval) {

		// Copies pan, holder name and transactionID from the sale response into the base fields
		// before sending. On success, onSuccessSale gets the original sale and approval objects;
		// the confirmation response only supplies the new session key and the error check.
		appendLogRequest("CONFIRM_EMV_TRANSACTION");
		currStageProcess = STAGE_PROCESS_EMV_CONFIRM;
		updateViewByStage(UI_STAGE_SENDING_DATA);
		String flagTid = "0";
		StringEntity stringEntity = null;
		try {

			int transactionRequestID = jObjSale.getInt("transactionRequestID");
			pan = jObjApproval.getString("pan");
			holderName = jObjApproval.getString("cardHolderName");
			txId = jObjSale.getString("transactionID");

			JSONObject joRequest = new JSONObject();
			joRequest.put("serviceName", "CONFIRM_EMV_TRANSACTION");
			joRequest.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
			joRequest.put("udid", flagTid);
			joRequest.put("versionNo", Build.VERSION.RELEASE);
			joRequest.put("platform", "ANDROID");
			joRequest.put("userID", PrefLibTV.getUserId(context));
			joRequest.put("sessionKey", PrefLibTV.getSessionKey(context));
			joRequest.put("transactionRequestID", transactionRequestID);
			joRequest.put("longitude", PrefLibTV.getLongtitude(context));
			joRequest.put("latitude", PrefLibTV.getLatitude(context));
			joRequest.put("emvTags", emvTags);
			joRequest.put("emvEncipherTags", mPrivateTag);
			if (PrefLibTV.getReaderEncryptMode(context).equals("1")) {
				joRequest.put("readerType", 2);
			} else {
				joRequest.put("readerType", 3);
			}
			joRequest.put("trxType", trxType);
			Utils.LOGD("Data: ", joRequest.toString());
			stringEntity = new StringEntity(EncodeDecode.doAESEncrypt(joRequest.toString(), PrefLibTV.getSessionKey(context)));
		} catch (Exception e) {
			e.printStackTrace();
		}

		MposRestClient.getInstance(context).setPaymentTimeout().post(context, ConstantsPay.getUrlServer(context), stringEntity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				try {
					JSONObject serviceResult = new JSONObject(EncodeDecode.doAESDecrypt(new String(responseBody), PrefLibTV.getSessionKey(context)));
					PrefLibTV.setSessionKey(context, serviceResult.getString("sessionKey"));
					Utils.LOGD("confirm payment sales: ", serviceResult.toString());
					if (serviceResult.has("error")) {
						appendLogRequest("CONFIRM_EMV_TRANSACTION error");
						handlerErrorSaleRequest(serviceResult);
					} else {
						appendLogRequest("CONFIRM_EMV_TRANSACTION ok ");
						onSuccessSale(jObjSale, jObjApproval);
					}

				} catch (Exception e) {
					e.printStackTrace();
					showDialogErrorTimeOutSession(getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				appendLogRequest("CONFIRM_EMV_TRANSACTION onFailure>>" + (responseBody != null ? new String(responseBody) : "") + " -->" + error.getMessage());
				Utils.LOGE("confirm payment bp Error: ", "" + error.getMessage());
				handlerErrorSaleByTimeout();
			}
		});

	}

	/**
	 * Blocks the calling worker until responseMagstripe notifies. An interrupt is printed and the
	 * method returns.
	 */
	private void waitPinpadResponseMagstripe() {
		synchronized (magstripeWait) {
			try {
				magstripeWait.wait();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * An empty code keeps the stored status but still wakes the waiting worker.
	 */
	private void responseMagstripe(String responseCode) {
		if (!TextUtils.isEmpty(responseCode)) {
			magstripeWait[0] = responseCode;
		}
		synchronized (magstripeWait) {
			magstripeWait.notify();
		}
	}

	/**
	 * An empty code keeps the stored status but still wakes the worker waiting in
	 * processEMVOnlineTransaction.
	 */
	private void responseEMV(String responseCode) {
		if (!TextUtils.isEmpty(responseCode)) {
			emvWait[0] = responseCode;
		}
		synchronized (emvWait) {
			emvWait.notify();
		}
	}

	/**
	 * Does nothing without a UI callback, so the controller can run headless.
	 */
	private void updateViewByStage(int stage) {
		Utils.LOGD(tag, "updateViewByStage: stage=" + stage);
		if (cbUpdateUI != null) {
			cbUpdateUI.showViewByStage(stage);
		}
	}

	/**
	 * Reads the identification on the caller's thread and posts the serial to the UI with reader
	 * type "6". An IOException is printed and nothing is posted.
	 */
	private void updateSerialNumberReader() {
		if (cbUpdateUI != null) {
			try {
				final DeviceInfo deviceInfo = mPinpadManager.getPinpad().getIdentification();
				runOnUiThread(() -> cbUpdateUI.onSuccessConnectDevice(deviceInfo.getDeviceSerialNumber(), "6"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void showDialogNotSupportNfc() {
		if (cbUpdateUI != null) {
			cbUpdateUI.showDialogReaderNotSupportNfc();
		}
	}

	// UTIL PINPAD
	private byte[] decode(String key) {
		// Parses space-separated hex pairs, so "A0 00" gives the bytes 0xA0 and 0x00.
		return HexUtil.hexStringToByteArray(key, ' ');
	}

	/**
	 * Reads a fixed tag list encrypted by the pinpad. Encrypt mode "1" uses the slot from
	 * getKeyDataIndex, and any other mode uses slot 255. A null result aborts the sale.
	 */
	private String readTagAsFullHexString(Pinpad pinpad, int tag) throws PinpadException, IOException, TransactionAbortedException {
		if (PrefLibTV.getReaderEncryptMode(context).equals("1")) {
			byte[] data = pinpad.emvGetTags3DESCBC(getKeyDataIndex(), 0xAABBCCDD, decode("4f 57 5f 34 5A"));
			if (data == null) {
				throw new TransactionAbortedException("Failed to decrypt data");
			}
			return HexUtil.byteArrayToHexString(data).trim().replace(" ", "");
		} else {
			byte[] data = pinpad.emvGetTags3DESCBC(255, 0xAABBCCDD, decode("4f 57 5f 34 5A"));
			if (data == null) {
				throw new TransactionAbortedException("Failed to decrypt data");
			}
			return HexUtil.byteArrayToHexString(data).trim().replace(" ", "");
		}
	}

	// callback for Activity
	public void destroyPR() {
		// The listeners are cleared before disconnecting, so the closed listener cannot start a
		// reconnection during teardown.
		if (mPinpadManager != null) {
			mPinpadManager.setOnConnectionClosedListener(null);
			mPinpadManager.setOnConnectionEstablishedListener(null);
			mPinpadManager.disconnect(); // disconnect from pinpad
		}
	}

	/**
	 * Best effort: pinpad and I/O errors while showing the cancel screen are only printed.
	 */
	public void showCancelPinpad() {
		try {
			if (mPinpadManager != null) {
				if (mPinpadManager.getPinpad() != null) {
					PinpadHelper.showCanceled(mPinpadManager.getPinpad());
				}
			}
		} catch (PinpadException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Implemented by the host context; it receives the space-free UID padded to 16 characters.
	 */
	public interface ItfResultProcessNfc {
		void onResultProcessNfc(String uid);
	}

	/**
	 * A unit of pinpad work that invokeHelper runs on its own thread.
	 */
	private interface MethodInvoker {
		void invoke(Pinpad pinpad) throws PinpadException, IOException, TransactionException, PinpadNotSupportNfcException;
	}

	/**
	 * Returns a replacement amount for the card; a null, empty or non-digit answer keeps the
	 * original amount.
	 */
	public interface ItfCheckEventEmvCard {
		String getAmountEventByCardNumber(String card, String amount);
	}

	public interface ResultConnectDevice {
		void onResultConnectDevice(boolean success, BluetoothReaderPair bluetoothReaderPair, String tyReader);

		void showToastNotify(String message);
	}

	// INTERFACE FOR ACTIVITY
	public interface ItfUpdateViewPR extends ItfUpdateViewForReader {
		void onSuccessConnectDevice(String sn, String tyReader);

		void showDialogReaderNotSupportNfc();
	}

	public interface ItfGetCardData {
		void handlerCardData(String cardNumber);
	}

	/**
	 * Only NFC_READ_CARD makes startTransaction report the contactless UID; any other value still
	 * marks the contactless card as handled.
	 */
	public static final int NFC_READ_CARD = 1;
	public static final int NFC_PROCESS_TRANS = 2;

	// Inner Class
	private class TaskPinpadReaderConnect extends AsyncTask<Void, Void, Boolean> {
		/**
		 * btAddress is the device to connect to; numRunConnect is this attempt's 1-based number,
		 * carried into the next retry.
		 */
		String btAddress;
		int numRunConnect;

		TaskPinpadReaderConnect(String btAddress, int numRunConnect) {
			this.btAddress = btAddress;
			this.numRunConnect = numRunConnect;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The blocking connect runs on the AsyncTask background thread. An IOException shows a
			// toast and yields false for onPostExecute.
			Utils.LOGD(tag, "do bg TaskAudioReaderConnect");
			boolean resultConn = true;
			try {
				mPinpadManager.connect(btAddress);
			} catch (IOException e) {
				e.printStackTrace();
				showToast(getString(R.string.msg_failed_to_connect_to_pinpad, e.getMessage()));
				resultConn = false;
			}

			return resultConn;
		}

		@Override
		protected void onPostExecute(Boolean resultConn) {
			// On success the progress is hidden, serial mode reports the reader, and the address
			// is saved. On failure the task retries until numberMaxRetryConnectPR attempts, then
			// reports failure.
			Utils.LOGD(tag, "onPostExecute TaskAudioReaderConnect:resultConn=" + resultConn);
			if (resultConn) {
				updateViewByStage(UI_STAGE_HIDE_PROGRESS);
				if (typeController == TYPE_CONTROLLER_GET_SERIAL_NUMBER) {
					checkHaveCallBackResultConnect(true);
				}
				saveBluetoothAddress();
			} else {
				if (numRunConnect < numberMaxRetryConnectPR) {
					connectToDevice(numRunConnect + 1, btAddress);
				} else {
					checkHaveCallBackResultConnect(false);
					updateViewByStage(UI_STAGE_FALSE_CONNECT_DEVICE);
				}
			}
		}
	}
}
