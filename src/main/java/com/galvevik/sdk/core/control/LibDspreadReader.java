/*
 * Runs a card payment on a Bluetooth reader through the dspread QPOSService library: it opens the
 * service, finds or connects to a reader, loads a working key, asks the reader to check a card,
 * then sends the card data to the payment server. Reader events arrive in the inner
 * mposPr02Listener, which is wrapped in a MyPr02Listener and registered in openConnection, and
 * which calls back into the outer methods. Those methods share state such as pos,
 * currStageProcess, maskedPan, the track fields and the EMV tag strings. Magstripe reads go to
 * magstripeSales and contactless reads to emvSalesContactLess. Chip reads pass through
 * onRequestOnlineProcess to emvSales, then runScriptEMV returns the issuer script to the reader,
 * and the batch data the reader sends back leads to confirmEmvTransaction. openConnectionToPos
 * must set pos before any reader call, and payment starts from checkPresentType only once a reader
 * is present or connected.
 */
package com.galvevik.sdk.core.control;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dspread.BluetoothReaderPair;
import com.dspread.DeviceListActivity;
import com.dspread.QPOSUtil;
import com.dspread.xpos.QPOSService;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galvevik.sdk.R;
import com.galvevik.sdk.core.model.DataError;
import com.galvevik.sdk.core.model.DataPrePay;
import com.galvevik.sdk.core.model.DataProcessCard;
import com.galvevik.sdk.core.model.PrefLibTV;
import com.galvevik.sdk.core.model.TagLengthValue;
import com.galvevik.sdk.core.mposinterface.MposPr02Listener;
import com.galvevik.sdk.util.ConsErrorDspread;
import com.galvevik.sdk.util.ConstantsPay;
import com.galvevik.sdk.util.PayUtils;
import com.galvevik.sdk.util.Utils;
import com.galvevik.sdk.util.UtilsSystem;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reader controller for one payment session. It uses inherited state that it does not declare,
 * including context, amount, currency, udid, maskedPan, currStageProcess, pan, holderName, txId
 * and the UI_STAGE and STAGE_PROCESS constants.
 */
public class LibDspreadReader extends LibReaderController{
    final String TAG = "LibDspreadReader";

    /**
     * Key slots handed to the reader as the key index. getKeyIndex maps server flags 2, 4, 1, 5
     * and 8 to slots 0, 1, 2, 4 and 5.
     */
    public static final int POSITION_KEY_STB = 0;
    public static final int POSITION_KEY_BIDV = 1;
    public static final int POSITION_KEY_VTB = 2;
    public static final int POSITION_KEY_PVCB = 3;
    public static final int POSITION_KEY_OPEN99 = 4;
    public static final int POSITION_KEY_VCB = 5;

    private DataProcessCard dataProcessCard;
    /**
     * Selects what happens after a card is read. NORMAL runs a sale, GET_CARD returns the card
     * data without a PIN, GET_CARD_PIN returns it with one PIN block, and CHANGE_PIN collects up
     * to maxInputPin PIN blocks.
     */
    public final static int TYPE_PROCESS_NORMAL = 0;
    public final static int TYPE_PROCESS_GET_CARD = 1;
    public final static int TYPE_PROCESS_GET_CARD_PIN = 2;
    public final static int TYPE_PROCESS_CHANGE_PIN = 3;

    /**
     * checkPresentType and callbackFailConnectPos branch on this. GET_SERIAL_NUMBER only reports
     * the connected reader, while SWIPE_CARD goes on to start a payment.
     */
    public final static int TYPE_CONTROLLER_GET_SERIAL_NUMBER = 1;
    public final static int TYPE_CONTROLLER_SWIPE_CARD = 2;

    private int typeController = TYPE_CONTROLLER_SWIPE_CARD;

    private int typeProcessCard = TYPE_PROCESS_NORMAL;
    private ResultUpdateConfig cbUpdateConfig;

    /**
     * Sent as readerType in the magstripe request. The EMV sale also sends this field, and the
     * confirm request sends 2 or 3 depending on the reader encrypt mode.
     */
    private String readerType = "4";

    /**
     * Passed to pos.setAmount in onRequestSetAmount as the transaction currency code.
     */
    public String currencyCode = "704";

    /**
     * The MCR branch of onDoTradeResult fills this and the next three fields. They are then read
     * by magstripeSales and copied into DataProcessCard results.
     */
    private String magstripeData = "";

    private String dataTrack1 = "";
    private String dataTrack2 = "";
    private String mKSN = "";
    /**
     * Key passed to pos.buildPinBLock. It comes from the eZPK field of a magstripe response, or
     * from preBuildPinBlock in card-only modes, and spaces are stripped in both cases.
     */
    private String mEZPK;
    /**
     * Fixed key that preBuildPinBlock uses when the server flag is not 7.
     */
    private final String WK_O99 = "5A1E899A392282C75A1E899A392282C7";

    public static final int TIME_PENDING_CALL_INPUT_PIN = 2000;
    /**
     * Timeout in milliseconds given to doCheckCard in requestDeviceStartPayment.
     */
    public static final int TIME_PENDING_DO_CHECK_CARD = 40000;

    /**
     * Also passed as the timeout argument of udpateWorkKey in updateWorkingKey.
     */
    public static final int TIME_OUT_BUILD_PIN_BLOCK = 30000;

    /**
     * Null until openConnection succeeds in getInstance, and set back to null by destroyReader.
     * Reader calls made before a connection is opened would fail on a null reference.
     */
    private QPOSService pos;

    /**
     * Both fields hold the PAYMENT_EMV response and its approval object. They are kept until
     * onRequestBatchData hands them to confirmEmvTransaction.
     */
    private JSONObject joRootEmvSale;
    private JSONObject joApproval;

    /**
     * Set in onRequestBatchData from the decoded ICC tags and sent as emvEncipherTags in the
     * confirm request.
     */
    private String mPrivateTag = "";
    /**
     * EMV TLV data from the reader. onRequestOnlineProcess sets it for chip reads and the NFC
     * batch data sets it for contactless reads, and it is sent as emvTags in both the sale and the
     * confirm request.
     */
    private String mDataEmv = "";

    private QPOSService.CardTradeMode cardTradeMode;
    /**
     * enableFallBack decides whether SELECT_APP_FAIL shows the fallback dialog. isFallBack is
     * raised by that dialog and cleared by checkPresentType.
     */
    private boolean enableFallBack = false;
    private boolean isFallBack = false;

    /**
     * Countdown for the two-step EMV config upload. runInitTagConfigurationForQpos sets it to 2,
     * and onReturnUpdateEMVResult decrements it on each success.
     */
    private int numRunInitTag;

    private ItfUpdateViewDspread cbUpdateUI;
    private ResultConnectDspread callBackConnectDevice;
    private ResultProcessCard cbProcessCard;

    /**
     * Last reader the code tried to connect to. It is reported to callBackConnectDevice and its
     * address is used by destroyReader to disconnect.
     */
    private BluetoothReaderPair devicePair;
    /**
     * Decides what a successful working-key update does. While true, the payment is started; after
     * the first result it only moves the UI to the PIN stage.
     */
    private boolean isFirstRunUpdateWK = true;
    /**
     * Set by destroyReader. It suppresses the remove-card toast, device error dialogs and the void
     * call in handleChipDeclined for callbacks that arrive afterwards.
     */
    private boolean isDestroy = false;

    /**
     * When true, processRemoveCard beeps and shows a message while a card is still in the reader.
     */
    private boolean enableProcessRemoveCard = false;
    private boolean cfrFilterNameReader = false;
    private boolean cfrShowImgInfo = false;
    private boolean cfrAutoScanReader = false;
    private String cfrTitleDeviceActivity;

    //beep
    private int numBeepRemoveCard = 3;

    /**
     * counterInputPin is the 1-based number of the next PIN entry in change-PIN mode. maxInputPin,
     * limited to 1 to 3, is the number of entries collected.
     */
    private int counterInputPin = 1;
    private int maxInputPin = 3;

    /**
     * Scan length in milliseconds. startAutoConnectReader divides it by 1000 with integer
     * division, so 2200 becomes a 2-second scan.
     */
    private int timeDelayEndScanDevice = 2200;
    /**
     * Null until startAutoConnectReader creates it. While it is null, handlerDeviceFound ignores
     * found devices and checkDeviceCanAutoConnect passes null to foundDevices.
     */
    private ArrayList<BluetoothDevice> arrReaderDiscovery;

    //eMV sale
    private String emv_script;


    //test Dspread
    private boolean fakeAmount = false;
    private boolean testAmex = false;
    private boolean testJcb = false;

    public LibDspreadReader(Context context) {
        super(context);
    }

    /**
     * Stores the prepay data and UI callback first, then passes the result callback to the
     * inherited initVariable.
     */
    public LibDspreadReader(Context context, DataPrePay dataPrePay,
                            ItfUpdateViewDspread cbUpdateUI,ItfResultPay cbResultPay) {
        super(context);
        this.dataPrePay = dataPrePay;
        this.cbUpdateUI = cbUpdateUI;
        initVariable(cbResultPay);
    }

    public void setFakeAmount(boolean fakeAmount) {
    }

    public void setTestAmex(boolean testAmex) {
    }

    public void setTestJcb(boolean testJcb) {
    }

    public void setCardTradeMode(QPOSService.CardTradeMode cardTradeMode) {
        this.cardTradeMode = cardTradeMode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setTypeController(int typeController) {
        this.typeController = typeController;
    }

    public void setTypeProcessCard(int typeProcessCard) {
        this.typeProcessCard = typeProcessCard;
    }

    /**
     * Besides storing the callback, this opens the reader connection at once, so pos exists as
     * soon as the callback is set.
     */
    public void setCallBackConnectDevice(ResultConnectDspread cb) {
        this.callBackConnectDevice = cb;
        openConnectionToPos();
    }

    public void setCbUpdateUI(ItfUpdateViewDspread cbUpdateUI) {
        this.cbUpdateUI = cbUpdateUI;
    }

    public void setCbUpdateConfig(ResultUpdateConfig cbUpdateConfig) {
        this.cbUpdateConfig = cbUpdateConfig;
    }

    public void setFallBack(boolean fallBack) {
        enableFallBack = fallBack;
    }

    public void setCbProcessCard(ResultProcessCard cbProcessCard) {
        this.cbProcessCard = cbProcessCard;
    }

    /**
     * Values outside 1 to 3 are replaced by 3. For example, 0 or 5 both give 3, while 2 stays 2.
     */
    public void setMaxInputPin(int maxInputPin) {
        if (maxInputPin > 3 || maxInputPin < 1) {
            maxInputPin  = 3;
        }
        this.maxInputPin = maxInputPin;
    }

    public void setEnableProcessRemoveCard(boolean enableProcessRemoveCard) {
        this.enableProcessRemoveCard = enableProcessRemoveCard;
    }

    public QPOSService getPos() {
        return pos;
    }

    //auto connect
    public void startAutoConnectReader() {
        if (openConnectionToPos()) {
            arrReaderDiscovery = new ArrayList<>();
            try {
                pos.scanQPos2Mode(context, timeDelayEndScanDevice/1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            updateViewByStage(UI_STAGE_SCANNING_DEVICE);
        } else {
            showToast(getString(R.string.mp_error_cannot_open_connect_pr02));
        }
    }

    public void stopAutoConnectReader() {
        if (pos != null) {
            try {
                pos.stopScanQPos2Mode();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //get device found
    private void handlerDeviceFound(BluetoothDevice bluetoothDevice) {
        Utils.LOGD(TAG, "handlerDeviceFound: --->"+(arrReaderDiscovery==null?"null":arrReaderDiscovery.size()));
        if (arrReaderDiscovery != null) {
            Utils.LOGD(TAG, "handlerDeviceFound: "+bluetoothDevice.getName());
            if (!TextUtils.isEmpty(bluetoothDevice.getName()) && bluetoothDevice.getName().toUpperCase().startsWith("MPOS")) {
                Utils.LOGD(TAG, "put device to array------>");
                arrReaderDiscovery.add(bluetoothDevice);
            }
        }
    }

    //khi không có them device nao dc scan thêm --> SCAN_TIME_OUT
    private void checkDeviceCanAutoConnect() {
        updateViewByStage(UI_STAGE_END_SCAN_DEVICE);
        Utils.LOGD(TAG, "checkDeviceCanAutoConnect: --->"+(arrReaderDiscovery==null?"null":arrReaderDiscovery.size()));
        if (arrReaderDiscovery!=null && arrReaderDiscovery.size()==1) {
            updateViewByStage(UI_STAGE_CONNECTING_DEVICE);
            connectToDeviceByBluetoothAddress(new BluetoothReaderPair(arrReaderDiscovery.get(0).getName(),
                    arrReaderDiscovery.get(0).getAddress()));
        } else {
            //show view list showJustFoundDevices
            if (callBackConnectDevice != null) {
                callBackConnectDevice.foundDevices(arrReaderDiscovery);
            }
        }
    }

    /**
     * Opens the service in Bluetooth mode only.
     */
    public boolean openConnectionToPos() {
        return openConnection(QPOSService.CommunicationMode.BLUETOOTH);
    }

    private MyPr02Listener posListener;
    /**
     * The wrapper listener is built once and reused across calls, while the service instance is
     * fetched again on each call. Callbacks are delivered through a Handler on the calling
     * thread's looper, so this should run on a thread that has one, such as the main thread. If
     * initListener throws, the failure is reported the same way as a reader that is not detected.
     */
    private boolean openConnection(QPOSService.CommunicationMode mCommunicationMode) {
        if (posListener == null) {
            posListener = new MyPr02Listener(mposPr02Listener);
        }
        pos = QPOSService.getInstance(mCommunicationMode);
        if (pos == null) {
            showToast("CommunicationMode unknow");
            appendLogAction("init POS error: CommunicationMode unknow");
            return false;
        } else {
            pos.setConext(context);
            Handler handler = new Handler(Looper.myLooper());
            try {
                pos.initListener(handler, posListener);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                appendLogAction("error open connect to reader: "+e.getMessage());
                callbackFailConnectPos();
                return false;
            }
        }
    }

    /**
     * Remembers the pair for later callbacks and disconnect, opens the service, then connects by
     * address. A null device or a failed open only logs.
     */
    public void connectToDeviceByBluetoothAddress(BluetoothReaderPair device) {
        if (device!=null) {
            devicePair = device;
            if (openConnectionToPos()) {
                Utils.LOGD(TAG, "connectToDeviceByBluetoothAddress: openConnectionToPos success");
                connectToDeviceByBluetoothAddress(device.addr);
            } else {
                Utils.LOGD(TAG, "connectToDeviceByBluetoothAddress: openConnectionToPos fail");
            }
        } else {
            Utils.LOGD(TAG, "connectToDeviceByBluetoothAddress: false= device null");
        }
    }

    /**
     * The outcome arrives later as onRequestQposConnected or onRequestNoQposDetected on the
     * listener.
     */
    private void connectToDeviceByBluetoothAddress(final String address) {
        updateViewByStage(UI_STAGE_SHOW_PROGRESS);
        updateViewByStage(UI_STAGE_CONNECTING_DEVICE);
        pos.connectBluetoothDevice(true, 25, address);
    }

    /**
     * Entry point for a payment. It checks Bluetooth support and state, then connects to a saved
     * reader or lets the user pick one.
     */
    public void initPinpadStartTransaction() {
        initBluetoothAndPR();
    }

    /**
     * No adapter ends the flow with STATUS_FINISH_PR_NOT_SUPPORT_BT. A disabled adapter asks the
     * system to enable Bluetooth under REQUEST_ENABLE_BT, and an enabled one continues to
     * checkAutoConnectReader.
     */
    private void initBluetoothAndPR() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled()) {
                checkAutoConnectReader();
            } else {
                updateViewByStage(UI_STAGE_NO_ENABLE_BLUETOOTH);
                UtilsSystem.enableBluetooth(context, REQUEST_ENABLE_BT);
            }
        } else {
            showToast(context.getString(R.string.msg_bluetooth_is_not_supported));
            finish(STATUS_FINISH_PR_NOT_SUPPORT_BT);
        }
    }

    /**
     * A saved reader is reused only when both its address and serial number are stored. If either
     * is empty, the device list activity is opened instead.
     */
    public void checkAutoConnectReader() {
        updateViewByStage(UI_STAGE_NO_CONNECT_DEVICE);
        String macAddress = PrefLibTV.getBluetoothAddress(context);
        String deviceName = PrefLibTV.getSerialNumber(context);
        Utils.LOGD(TAG, "----checkAutoConnectReader: bluetoothAddress="+ macAddress);
        if (!TextUtils.isEmpty(macAddress) && !TextUtils.isEmpty(deviceName)) {
            connectToDevice(deviceName, macAddress);
        } else {
            startActivitySelectReader();
        }

    }

    public void setCfrFilterNameReader(boolean cfrFilterNameReader) {
        this.cfrFilterNameReader = cfrFilterNameReader;
    }

    public void setCfrShowImgInfo(boolean cfrShowImgInfo) {
        this.cfrShowImgInfo = cfrShowImgInfo;
    }

    public void setCfrAutoScanReader(boolean cfrAutoScanReader) {
        this.cfrAutoScanReader = cfrAutoScanReader;
    }

    public void setCfrTitleDeviceActivity(String cfrTitleDeviceActivity) {
        this.cfrTitleDeviceActivity = cfrTitleDeviceActivity;
    }

    /**
     * Opens the device picker for a result under REQUEST_DEVICE_DSPREAD. The cast requires context
     * to be an Activity, and the chosen reader comes back through the hosting activity's result
     * handling.
     */
    public void startActivitySelectReader() {
        updateViewByStage(UI_STAGE_CONNECTING_DEVICE);
        Intent serverIntent = new Intent(context, DeviceListActivity.class);
        String macAddress = PrefLibTV.getBluetoothAddress(context);
        if (!TextUtils.isEmpty(macAddress)) {
            serverIntent.putExtra("btAddress", macAddress);
        }
        serverIntent.putExtra(DeviceListActivity.EXTRA_FILTER_NAME, cfrFilterNameReader);
        serverIntent.putExtra(DeviceListActivity.EXTRA_SHOW_IMG_INFO, cfrShowImgInfo);
        serverIntent.putExtra(DeviceListActivity.EXTRA_AUTO_CONNECT, cfrAutoScanReader);
        if (!TextUtils.isEmpty(cfrTitleDeviceActivity)) {
            serverIntent.putExtra("mp.it.V_TITLE", cfrTitleDeviceActivity);
        }
        serverIntent.putExtra(DeviceListActivity.EXTRA_IS_CONNECT_DEVICE, false);

        // REORDER_TO_FRONT brings an existing picker instance forward instead of stacking a new
        // one.
        serverIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ((Activity)context).startActivityForResult(serverIntent, REQUEST_DEVICE_DSPREAD);
    }

    /**
     * Connects to a stored reader. If the service fails to open, nothing further happens here
     * beyond the failure report in openConnection.
     */
    private void connectToDevice(String deviceName, String macAddress) {
        devicePair = new BluetoothReaderPair(deviceName,macAddress);
        if (openConnectionToPos()) {
            Utils.LOGD(TAG, "connectToDeviceByBluetoothAddress: 222------------");
            connectToDeviceByBluetoothAddress(macAddress);
        }
    }

    /**
     * With a saved key, the reader is updated and onRequestUpdateWorkKeyResult starts the payment,
     * because checkPresentType has just set isFirstRunUpdateWK. Without a key, the flag is cleared
     * and the card check starts at once.
     */
    private void updateWorkingKey() {
        String workingKey = PrefLibTV.getWorkingKey(context);
        Utils.LOGD(TAG, "updateWorkingKey: --->"+(TextUtils.isEmpty(workingKey)?"empty":"set"));
        if (!TextUtils.isEmpty(workingKey)) {
            pos.udpateWorkKey(workingKey, "0000000000000000", getKeyIndex(), TIME_OUT_BUILD_PIN_BLOCK);
        } else {
            isFirstRunUpdateWK = false;
            requestDeviceStartPayment();
        }
    }

    /**
     * Builds one TLV string of terminal settings from the stored JSON config and adds it to the
     * reader's EMV app list. Each length is the hex character count divided by 2, so a 4-character
     * value gives length 2. onReturnUpdateEMVResult then counts numRunInitTag from 2 to 1 and runs
     * the AID step. A missing JSON key is logged and stops the chain before any update is sent.
     */
    public void runInitTagConfigurationForQpos(){
        numRunInitTag = 2;
        JSONObject joInit;
        try {
            String initTag = PrefLibTV.getTagConfig(context);
            joInit = new JSONObject(initTag);
            String tagData = "";
            String tlv = "";

            tagData = joInit.getString("tag9F1ATerminalCountryCode");
            tlv = new TagLengthValue("9F1A", tagData.length()/2,tagData).getValue();
            tlv+=new TagLengthValue("9F35", joInit.getString("tag9F35TerminalType").length()/2,
                    joInit.getString("tag9F35TerminalType")).getValue();
            tlv+=new TagLengthValue("9F33", joInit.getString("tag9F33TerminalCapabilities").length()/2,
                    joInit.getString("tag9F33TerminalCapabilities")).getValue();
            tlv+=new TagLengthValue("9F40", joInit.getString("tag9F40AdditionalTerminalCapabilities").length()/2,
                    joInit.getString("tag9F40AdditionalTerminalCapabilities")).getValue();
            tlv+=new TagLengthValue("5F2A", joInit.getString("tag5F2ATransactionCurrCode").length()/2,
                    joInit.getString("tag5F2ATransactionCurrCode")).getValue();
            tlv+=new TagLengthValue("DF19", joInit.getString("tagDF19FloorLimitCurrency").length()/2,
                    joInit.getString("tagDF19FloorLimitCurrency")).getValue();
            tlv+=new TagLengthValue("9F1B", joInit.getString("tag9F1BTerminalFloorLimit").length()/2,
                    joInit.getString("tag9F1BTerminalFloorLimit")).getValue();
            final ArrayList<String> aidArrayList = new ArrayList<String>();
            aidArrayList.add(tlv);
            Utils.LOGD(TAG, "runInitTagConfigurationForQpos: config="+tlv);
            pos.updateEmvAPP(QPOSService.EMVDataOperation.Add, aidArrayList);

        } catch (JSONException e) {
            appendLogAction("- ERROR joInitTag--");
            e.printStackTrace();
        }
    }

    /**
     * Second config step: builds the AID TLV and sends it the same way, and its success counts
     * numRunInitTag down to 0 and starts the card check. Values read from the JSON keys tagDF03,
     * tagDF04 and tagDF05 are written under tags DF11, DF13 and DF12 respectively.
     */
    private void runInitTagApplicationIdForQpos(){
        JSONObject joInit;
        try {
            String initTag = PrefLibTV.getTagConfigMaster(context);
            joInit = new JSONObject(initTag);
            String tagData = joInit.getString("AID");
            tagData = new TagLengthValue("9F06", tagData.length()/2,tagData).getValue();
            tagData += new TagLengthValue("9F09", joInit.getString("tag9F09AppVersionNumber").length()/2,joInit.getString("tag9F09AppVersionNumber")).getValue();
            tagData += new TagLengthValue("DF11", joInit.getString("tagDF03TermActionDefault").length()/2,joInit.getString("tagDF03TermActionDefault")).getValue();
            tagData += new TagLengthValue("DF13", joInit.getString("tagDF04TermActionDenial").length()/2,joInit.getString("tagDF04TermActionDenial")).getValue();
            tagData += new TagLengthValue("DF12", joInit.getString("tagDF05TermActionOnline").length()/2,joInit.getString("tagDF05TermActionOnline")).getValue();

            final ArrayList<String> aidArrayList = new ArrayList<String>();
            aidArrayList.add(tagData);
            Utils.LOGD(TAG, "runInitTagConfigurationForQpos: config="+tagData);
            pos.updateEmvAPP(QPOSService.EMVDataOperation.Add, aidArrayList);
        } catch (JSONException e) {
            appendLogAction("- ERROR joInitTag--");
            e.printStackTrace();
        }
    }

    /**
     * Marks the controller destroyed first so late callbacks stay quiet, then resets the reader.
     * It disconnects by address when a socket list exists and an address is known, and otherwise
     * disconnects without one. Clearing pos and posListener makes the next openConnection build a
     * new listener.
     */
    public void destroyReader() {
        isDestroy = true;
        if (pos != null) {
            pos.resetPosStatus();
            String macAddress = "";
            if (devicePair != null) {
                macAddress = devicePair.addr;
            }
            if (pos.getConnectedSocketList() != null && !TextUtils.isEmpty(macAddress)) {
                Utils.LOGD(TAG, "destroyReader: with address="+macAddress);
                pos.disconnectBT(macAddress);
            } else {
                Utils.LOGD(TAG, "destroyReader: with no address");
                pos.disconnectBT();
            }
            pos = null;
            posListener = null;
        }
    }

    /**
     * Created with the thread that constructs this object, and used by sendDelayToQpos to post
     * reader calls after timeDelaySendToQpos milliseconds.
     */
    Handler handler = new Handler();
    int timeDelaySendToQpos = 1000;


    /**
     * Maps the stored server flag to a key slot. Any other flag, for example 7, gives -1, which is
     * passed to the reader unchanged.
     */
    private int getKeyIndex() {
        int index = -1;
        int typeServer = PrefLibTV.getFlagServer(context);
        Utils.LOGD(TAG, "getKeyDataIndex: typeServer=" + typeServer);
        if (typeServer == 2) {
            index = POSITION_KEY_STB;
        } else if (typeServer == 4) {
            index = POSITION_KEY_BIDV;
        } else if (typeServer == 1) {
            index = POSITION_KEY_VTB;
        } else if (typeServer == 5) {
            index = POSITION_KEY_OPEN99;
        } else if (typeServer == 8) {
            index = POSITION_KEY_VCB;
        }
        appendLogAction("flagS="+typeServer+"index="+index);
        Utils.LOGD(TAG, "getKeyDataIndex: index="+index);
        return index;
    }

    /**
     * Returns an empty list when no service is open. The log line tolerates a null list coming
     * back from the library.
     */
    public List<BluetoothDevice> getListDevice() {
        List<BluetoothDevice> listBT = new ArrayList<>();
        if (pos != null) {
            Utils.LOGD(TAG, "getListDevice: pos not null");
            listBT = pos.getDeviceList();
        }
        Utils.LOGD(TAG, "getListDevice: sizeDevice: "+(listBT==null?"null":listBT.size()));
        return listBT;
    }

    /**
     * Does nothing when no UI callback is set.
     */
    private void updateViewByStage(int typeStage) {
        Utils.LOGD(TAG, "updateViewByStage: stage="+typeStage);
        if (cbUpdateUI != null) {
            cbUpdateUI.showViewDspreadByStage(typeStage);
        }
    }

    private void showDialogErrorByTypeAndMsg(int typeError, String msg) {
        showDialogErrorByTypeAndMsg(new DataError(typeError, msg));
    }
    private void showDialogErrorByTypeAndMsg(DataError dataError) {
        Utils.LOGD(TAG, "showDialogErrorByTypeAndMsg: type="+
                dataError.getErrorCode()+" msg="+dataError.getMsg());
        if (cbUpdateUI != null) {
            cbUpdateUI.showDialogErrorWithMessage(dataError);
        }
    }

    /**
     * Posts through runOnUiThread so that reader and network callbacks can show a toast from any
     * thread.
     */
    private void showToast(final String msg) {
        runOnUiThread(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
    }

    private void hideProgress() {
        updateViewByStage(UI_STAGE_HIDE_PROGRESS);
    }

    /**
     * isFallBack is set inside the posted runnable, so it only becomes true once the UI thread
     * runs that post.
     */
    private void showDialogCaseFallBack() {
        runOnUiThread(() -> {
            if (cbUpdateUI != null) {
                cbUpdateUI.showDialogFallbackDspread(getString(R.string.FALLBACK_NOTI_SWIPE_CARD));
            }
            isFallBack = true;
        });
    }

    private void sendDelayToQpos(Runnable runnable) {
        Utils.LOGD(TAG, "sendDelayToQpos: delay="+timeDelaySendToQpos);
        handler.postDelayed(runnable, timeDelaySendToQpos);
    }

    /**
     * The reader screen takes hex-encoded GBK bytes. An empty message is skipped and an encoding
     * failure is only logged.
     */
    private void showMsgInReader(String msg) {
        Utils.LOGD(TAG, "showMsgInReader: msg="+msg);
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        try {
            byte[] show = msg.getBytes("GBK");
            String hex = QPOSUtil.byteArray2Hex(show);
            pos.lcdShowCustomDisplay(QPOSService.LcdModeAlign.LCD_MODE_ALIGNCENTER, hex, 10);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Utils.LOGD(TAG, "gbk error");
        }
    }

    // magstrip
    private void magstripeSales(String pinBlock) {
        initMagstripeSale();
        appendLogRequest("PAYMENT_MAGSTRIPE" +(TextUtils.isEmpty(pinBlock)?" -1-":" -2-"));
        Utils.LOGD(TAG, "magstripeSales: ----> call sale");
        if (TextUtils.isEmpty(pinBlock)) {
            currStageProcess = STAGE_PROCESS_MAGSTRIPE_SALE;
        } else {
            currStageProcess = STAGE_PROCESS_MAGSTRIPE_PIN;
        }
        updateViewByStage(UI_STAGE_SENDING_DATA);
        StringEntity entity = null;
        try {
            JSONObject rootJsonObj = new JSONObject();
            rootJsonObj.put("serviceName","PAYMENT_MAGSTRIPE");
            rootJsonObj.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
            rootJsonObj.put("udid", udid);
            rootJsonObj.put("versionNo", Build.VERSION.RELEASE);
            rootJsonObj.put("platform", "ANDROID");
            rootJsonObj.put("userID", PrefLibTV.getUserId(context));
            rootJsonObj.put("sessionKey", PrefLibTV.getSessionKey(context));
            rootJsonObj.put("amount", amount);
            addAmountTrxTypeToRequest(rootJsonObj);
            // Spaces are removed from the card data, key serial number and PIN block before
            // sending.
            rootJsonObj.put("magstripeData", magstripeData.trim().replace(" ", ""));
            rootJsonObj.put("magstripeTrack1Data", dataTrack1.trim().replace(" ", ""));
            rootJsonObj.put("magstripeTrack2Data", dataTrack2.trim().replace(" ", ""));
            rootJsonObj.put("readerType",readerType);
            rootJsonObj.put("restrictInternationCard", PrefLibTV.getRestrictInternationalCard(context));
            rootJsonObj.put("KSN", mKSN.trim().replace(" ", ""));
            // isFallBack is set by showDialogCaseFallBack on the SELECT_APP_FAIL path and cleared
            // when the next payment starts. It is sent with the magstripe request that follows.
            rootJsonObj.put("isFallback", isFallBack);
            rootJsonObj.put("longitude", PrefLibTV.getLongtitude(context));
            rootJsonObj.put("latitude", PrefLibTV.getLatitude(context));

            //ommit pin block
            if (!TextUtils.isEmpty(pinBlock)) {
                rootJsonObj.put("encryptedPINBlock", pinBlock.trim().replace(" ", ""));
            }
            addMoreFieldSale(rootJsonObj);
            Utils.LOGD(TAG, rootJsonObj.toString());
            // The request body is encrypted with the current session key, and the response is
            // decrypted with that same key before the new one is saved.
            String strEnDataEncode = EncodeDecode.doAESEncrypt(rootJsonObj.toString(), PrefLibTV.getSessionKey(context));
            entity = new StringEntity(strEnDataEncode);
        } catch (Exception e2) {
            e2.printStackTrace();
            showDialogError(getString(R.string.error_try_again));
            return;
        }
        MposRestClient.getInstance(context).setPaymentTimeout().post(context, ConstantsPay.getUrlServer(context), entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String decryptedData;
                JSONObject serviceResult;
                JSONObject joApprove = null;
                try {
                    Utils.LOGD(TAG, "new String(arg2):"+new String(responseBody));
                    decryptedData = EncodeDecode.doAESDecrypt(new String(responseBody), PrefLibTV.getSessionKey(context));
                    serviceResult = new JSONObject(decryptedData);
                    // The session key from the response replaces the stored one for the next
                    // request. A response without it throws, which leads to the session-timeout
                    // dialog in the outer catch.
                    PrefLibTV.setSessionKey(context, serviceResult.getString("sessionKey"));
                    Utils.LOGD("Magstripe bd sales: ", serviceResult.toString());
                    // A response with an error key is checked against the card data that was sent,
                    // and then handed to the shared sale error handling.
                    if (serviceResult.has("error")) {
                        checkErrorIsByCardData(serviceResult, magstripeData+"--t1:"+dataTrack1+"--t2:"+dataTrack2);
                        appendLogRequest("PAYMENT_MAGSTRIPE: error in server:");
                        handlerErrorSaleRequest(serviceResult);
                    } else {
                        try {
                            // A request that carried a PIN block must come back with an approval,
                            // and status code 100 counts as success.
                            if (!TextUtils.isEmpty(pinBlock)) {
                                joApprove = serviceResult.getJSONObject("approval");
                                if (joApprove.getJSONObject("status").getInt("code") == 100) {
                                    appendLogRequest("response PAYMENT_MAGSTRIPE: pin + approval");
                                    onSuccessSale(serviceResult, joApprove);
                                } else {
                                    JSONObject joStatus = joApprove.getJSONObject("status");
                                    appendLogRequest("response PAYMENT_MAGSTRIPE: pin + not approval "+joStatus.getInt("code"));
                                    showDialogError(joStatus.getInt("code"));
                                }
                            } else {
                                // A response may carry both eZPK and approval. PIN entry is
                                // started first, and the approval is then checked in the same
                                // pass.
                                if (serviceResult.has("eZPK")) {
                                    mEZPK = serviceResult.getString("eZPK");
                                    appendLogRequest("response PAYMENT_MAGSTRIPE: eZPK");
                                    mEZPK = mEZPK.replace(" ", "");
                                    buildPinBlock();
                                }
                                if (serviceResult.has("approval")) {
                                    joApprove = serviceResult.getJSONObject("approval");
                                    if (joApprove.getJSONObject("status").getInt("code") == 100) {
                                        appendLogRequest("response PAYMENT_MAGSTRIPE: approval + ok");
                                        onSuccessSale(serviceResult, joApprove);
                                    } else {
                                        JSONObject joStatus = joApprove.getJSONObject("status");
                                        appendLogRequest("response PAYMENT_MAGSTRIPE: approval + false code:"+joStatus.getInt("code"));
                                        showDialogError(joStatus.getInt("code"));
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
                appendLogRequest("response PAYMENT_MAGSTRIPE: onFailure>>"+(responseBody!=null?new String(responseBody):"")+" <-->"+error.getMessage());
                Utils.LOGE("Magstripe sales bp Error: ", "" + error.getMessage());
                handlerErrorSaleByTimeout();
            }
        });
    }

    /**
     * Chooses the PIN key for the card-only modes: flag 7 uses the stored key and every other flag
     * uses WK_O99. An empty key shows an error instead of asking for a PIN.
     */
    private void preBuildPinBlock() {
        if (PrefLibTV.getFlagServer(context) == 7) {
            mEZPK = PrefLibTV.getWkkMaiLinh(context).replace(" ", "");
        } else {
            mEZPK = WK_O99.replace(" ", "");
        }
        if (TextUtils.isEmpty(mEZPK)) {
            showDialogError("Not found WKK");
        } else {
            buildPinBlock();
        }
    }
    private void buildPinBlock() {
        buildPinBlock("Please Enter Pin");
    }
    /**
     * Sets the wait-for-PIN stage and asks the reader to build a PIN block for maskedPan, showing
     * the prompt on the reader. The block returns through onReturnGetPinResult.
     */
    private void buildPinBlock(String prompt) {
        Utils.LOGD(TAG, "--buildPinBlock: magstripe maskedPan="+maskedPan);
        currStageProcess = STAGE_PROCESS_WAIT_INPUT_PIN;
        pos.buildPinBLock(mEZPK, "0000000000000000", 1, getKeyIndex(), 8, maskedPan, prompt);
    }

    private void emvSales() {
        emvSalesByType(false);
    }
    private void emvSalesContactLess() {
        emvSalesByType(true);
    }
    /**
     * Sends the EMV tags with isNFC set from the argument. A contactless approval finishes the
     * sale at once. A contact approval instead keeps the server's emvTags and returns them to the
     * reader one second later, and the confirm request follows once the reader sends its batch
     * data.
     */
    private void emvSalesByType(final boolean isContactLess) {
        initEmvSale();
        appendLogRequest("PAYMENT_EMV");
        currStageProcess = STAGE_PROCESS_EMV_SALE;
        updateViewByStage(UI_STAGE_SENDING_DATA);
        StringEntity entity = null;
        try {
            JSONObject rootObj = new JSONObject();
            rootObj.put("serviceName","PAYMENT_EMV");
            rootObj.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
            rootObj.put("udid", udid);
            rootObj.put("versionNo", Build.VERSION.RELEASE);
            rootObj.put("platform", "ANDROID");
            rootObj.put("userID", PrefLibTV.getUserId(context));
            rootObj.put("sessionKey", PrefLibTV.getSessionKey(context));
            rootObj.put("amount", amount);

            rootObj.put("isNFC", isContactLess);
            addAmountTrxTypeToRequest(rootObj);

            rootObj.put("emvProcessOfflineResult",1);
            rootObj.put("terminalVerificationResults", "");
            rootObj.put("transactionStatusInfo", "");
            rootObj.put("readerType",readerType);
            rootObj.put("emvTags", mDataEmv);
            rootObj.put("longitude", PrefLibTV.getLongtitude(context));
            rootObj.put("latitude", PrefLibTV.getLatitude(context));
            rootObj.put("emvRestrictInternationCard",  PrefLibTV.getEmvRestrictInternationalCard(context));
            addMoreFieldSale(rootObj);
            Utils.LOGD(TAG, "Data="+rootObj.toString());
            String strEnDataEncode = EncodeDecode.doAESEncrypt(rootObj.toString(), PrefLibTV.getSessionKey(context));
            entity = new StringEntity(strEnDataEncode);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        Utils.LOGD(TAG, "emvSales: 11--ConstantsPay.getUrlServer(context)="+ConstantsPay.getUrlServer(context));
        MposRestClient.getInstance(context).setPaymentTimeout().post(context, ConstantsPay.getUrlServer(context), entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // cleared only once the issuer script has been scheduled for the reader
                boolean hasError = true;
                try {
                    JSONObject serviceResult = new JSONObject(EncodeDecode.doAESDecrypt(new String(responseBody), PrefLibTV.getSessionKey(context)));
                    PrefLibTV.setSessionKey(context, serviceResult.getString("sessionKey"));
                    Utils.LOGD("EMV sales ", serviceResult.toString());
                    if (serviceResult.has("error")) {
                        checkErrorIsByCardData(serviceResult, mDataEmv);
                        appendLogRequest("PAYMENT_EMV--- error from server");
                        handlerErrorSaleRequest(serviceResult);
                    } else {
                        try {
                            // Stored before the status check so that onRequestBatchData can pass
                            // both objects to confirmEmvTransaction.
                            joRootEmvSale = serviceResult;
                            joApproval = serviceResult.getJSONObject("approval");
                            if (joApproval.getJSONObject("status").getInt("code") == 100) {
                                appendLogRequest("PAYMENT_EMV--- approval");
                                if (isContactLess) {
                                    onSuccessSale(serviceResult, joApproval);
                                } else {
                                    hasError = false;
                                    // optString returns an empty string when emvTags is absent,
                                    // and runScriptEMV then sends only its fixed prefix.
                                    emv_script = serviceResult.optString("emvTags");
                                    sendDelayToQpos(() -> runScriptEMV(emv_script));
                                }

                            } else {
                                appendLogRequest("PAYMENT_EMV--- fail");
                                int code = joApproval.getJSONObject("status").getInt("code");
                                appendLogRequest(">>fail:"+code);
                                showDialogError(code);
                            }
                        } catch (JSONException e) {
                            appendLogRequest("response PAYMENT_EMV: JSONException ");
                            e.printStackTrace();
                            showDialogError(getString(R.string.error_try_again));
                        }
                    }
                } catch (Exception e) {
                    appendLogRequest("PAYMENT_EMV Exception(timeout)");
                    e.printStackTrace();
                    showDialogErrorTimeOutSession(getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2));
                }
                if (hasError) {
                    Utils.LOGD(TAG, "emvSales: has error");
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                appendLogRequest("PAYMENT_EMV onFailure>>"+(responseBody!=null?new String(responseBody):"")+" -->"+error.getMessage());
                Utils.LOGE("EMV sales bp Error: ", " msg="+error.getMessage()+" more_info="+(responseBody!=null?new String(responseBody):"")+" urlserver="+ConstantsPay.getUrlServer(context));
                handlerErrorSaleByTimeout();
            }
        });

    }
    private void sendErrorCodeToPos(int code,String msg) {
        sendErrorCodeToPos(String.valueOf(code),msg);
    }
    private void sendErrorCodeToPos(final String code, final String msg) {
        Utils.LOGD(TAG, "sendErrorCodeToPos: "+code);
    }

    /**
     * Replies to the reader's online request with the fixed prefix, followed by the parsed 71, 72
     * and 91 script data. An empty script or a parse exception leaves the prefix alone. The reader
     * then continues the chip flow and sends batch data to onRequestBatchData.
     */
    private void runScriptEMV(String emvScript) {
        String result = "8A023030";
        try {
            if (!emvScript.equals("")) {
                currStageProcess = STAGE_PROCESS_EMV_RUN_SCRIPT;
                appendLogAction("- start parse emv script");
                result = "8A023030" + parseIssuerScript(emvScript);
            }
        } catch (Exception e) {
            appendLogAction(">>Error parse tag emv_script: "+e.getMessage());
            e.printStackTrace();
        }
        Utils.LOGD(TAG, "runScriptEMV: result="+result);
        pos.sendOnlineProcessResult(result);
    }

    /**
     * Expects a text shaped like {KEY_RAW_ARRAY_71=[AA11], KEY_RAW_ARRAY_91=[BB22]}. The outer
     * characters are dropped, the rest is split on commas, each key is trimmed, and the first and
     * last characters of each value are cut. That example gives "AA11BB22". Values must not
     * contain commas, equals signs or spaces next to the equals sign. Bad entries are skipped, and
     * absent tags add nothing.
     */
    private String parseIssuerScript(String scriptText) {
        String entriesText = scriptText.substring(1, scriptText.length() - 1);
        String[] entries = entriesText.split(",");
        String tag71 = "";
        String tag72 = "";
        String tag91 = "";
        for (String s : entries) {
            try {
                String key = s.split("=")[0].trim();
                String value = s.split("=")[1];
                if (key.equals("KEY_RAW_ARRAY_71")) {
                    appendLogAction("->71:");
                    tag71 = value.substring(1, value.length() - 1);
                } else if (key.equals("KEY_RAW_ARRAY_72")) {
                    appendLogAction("->72:");
                    tag72 = value.substring(1, value.length() - 1);
                } else if (key.equals("KEY_RAW_ARRAY_91")) {
                    appendLogAction("->91:");
                    tag91 = value.substring(1, value.length() - 1);
                    Utils.LOGD(TAG, "tag91:"+tag91);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return tag71+tag72+tag91;
    }

    /**
     * Sends the final chip data and the encrypted tags to confirm the approved EMV sale. It first
     * copies pan, cardHolderName and transactionID into the inherited fields that
     * handleChipDeclined later passes to the void call. readerType is 2 when the stored encrypt
     * mode is "1" and 3 otherwise.
     */
    private void confirmEmvTransaction(final String field55, final JSONObject joFirst, JSONObject joApprove) {
        appendLogRequest("CONFIRM_EMV_TRANSACTION");
        currStageProcess = STAGE_PROCESS_EMV_CONFIRM;
        updateViewByStage(UI_STAGE_SENDING_DATA);
        StringEntity entity = null;
        try {
            int transactionID = joFirst.getInt("transactionRequestID");
            pan = joApprove.getString("pan");
            holderName = joApprove.getString("cardHolderName");
            txId = joFirst.getString("transactionID");
            JSONObject joRequest = new JSONObject();
            joRequest.put("serviceName","CONFIRM_EMV_TRANSACTION");
            joRequest.put("readerSerialNo", PrefLibTV.getSerialNumber(context));
            joRequest.put("udid", "0");
            joRequest.put("versionNo", Build.VERSION.RELEASE);
            joRequest.put("platform", "ANDROID");
            joRequest.put("userID", PrefLibTV.getUserId(context));
            joRequest.put("sessionKey", PrefLibTV.getSessionKey(context));
            joRequest.put("transactionRequestID", transactionID);
            joRequest.put("longitude", PrefLibTV.getLongtitude(context));
            joRequest.put("latitude", PrefLibTV.getLatitude(context));
            joRequest.put("emvTags", field55);
            joRequest.put("emvEncipherTags", mPrivateTag);
            if (PrefLibTV.getReaderEncryptMode(context).equals("1")) {
                joRequest.put("readerType", 2);

            } else {
                joRequest.put("readerType", 3);
            }
            joRequest.put("trxType",trxType);

            Utils.LOGD("Data: ", joRequest.toString());
            String strEnDataEncode = EncodeDecode.doAESEncrypt(joRequest.toString(), PrefLibTV.getSessionKey(context));
            entity = new StringEntity(strEnDataEncode);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        MposRestClient.getInstance(context).setPaymentTimeout().post(context, ConstantsPay.getUrlServer(context), entity, "application/json; charset=utf-8", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject jsResultRoot = new JSONObject(EncodeDecode.doAESDecrypt(new String(responseBody), PrefLibTV.getSessionKey(context)));
                    PrefLibTV.setSessionKey(context, jsResultRoot.getString("sessionKey"));
                    Utils.LOGD("confirm payment sales: ", jsResultRoot.toString());
                    if (jsResultRoot.has("error")) {
                        appendLogRequest("CONFIRM_EMV_TRANSACTION error");
                        handlerErrorSaleRequest(jsResultRoot);
                    } else {
                        // The remove-card prompt starts before the success callback so that the
                        // reader begins beeping as the result is shown.
                        appendLogRequest("CONFIRM_EMV_TRANSACTION ok ");
                        processRemoveCard();
                        onSuccessSale(joFirst, joApprove);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showDialogErrorTimeOutSession(getString(R.string.SERVICE_ERROR_SESSION_TIMEOUT_L2));
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                appendLogRequest("CONFIRM_EMV_TRANSACTION onFailure>>"+(responseBody!=null?new String(responseBody):"")+" -->"+error.getMessage());
                Utils.LOGE("confirm payment bp Error: ", "" + error.getMessage());
                handlerErrorSaleByTimeout();
            }
        });
    }

    /**
     * Shows a remove-card toast unless destroyed. With enableProcessRemoveCard on and a card still
     * in the reader, it starts a cycle: the beep triggers onSetBuzzerResult, which writes to the
     * screen, and onLcdShowCustomDisplay then calls this method again. The cycle repeats until the
     * card is gone or pos is null.
     */
    private void processRemoveCard() {
        if (!isDestroy) {
            showToast(getString(R.string.ALERT_REMOVE_CARD));
        }
        if (enableProcessRemoveCard) {
            if (pos != null && pos.isCardExist(1)) {
                alertRemoveCard();
            }
        }
    }
    private void alertRemoveCard() {
        if (pos != null) {
            pos.doSetBuzzerOperation(numBeepRemoveCard);
        }
    }

    //show screen
    private void showMsgOnReaderScreen(String msg) {
        if (pos!=null) {
            try {
                byte[] show = msg.getBytes("GBK");
                String hex = QPOSUtil.byteArray2Hex(show);
                pos.lcdShowCustomDisplay(QPOSService.LcdModeAlign.LCD_MODE_ALIGNCENTER, hex, 5);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                appendLogAction("error show msg:" + msg);
            }
        }
    }

    /**
     * Uses an existing reader connection if it is present. Otherwise it scans, and the connect
     * callback later reaches checkPresentType.
     */
    public void checkCanStartPayment() {
        Utils.LOGD(TAG, "checkCanStartPayment: stagePresent="+(pos==null?"null":pos.isQposPresent()));
        if (pos!=null && pos.isQposPresent()) {
            checkPresentType();
        } else {
            startAutoConnectReader();
        }
    }

    /**
     * Runs after a reader is present. In serial-number mode it reports devicePair; in swipe mode
     * it resets the fallback flag, sets the first-run flag and loads the working key, which leads
     * on to the card check. Other controller types do nothing.
     */
    public void checkPresentType() {
        if (typeController == TYPE_CONTROLLER_GET_SERIAL_NUMBER) {
            if (callBackConnectDevice != null) {
                callBackConnectDevice.onSuccessConnectDevice(devicePair);
            }
        } else if (typeController == TYPE_CONTROLLER_SWIPE_CARD) {
            //start payment
            isFirstRunUpdateWK = true;
            isFallBack = false;
            updateWorkingKey();
        }
    }

    /**
     * Marks the stage START, which handleChipDeclined reads, then asks the reader to wait up to 40
     * seconds for a card. The outcome arrives in onDoTradeResult.
     */
    public void requestDeviceStartPayment() {
        Utils.LOGD(TAG, "requestDeviceStartPayment: typeProcessCard="+typeProcessCard);
        currStageProcess = STAGE_PROCESS_START;
        pos.setFormatId("0020");
        pos.doCheckCard(TIME_PENDING_DO_CHECK_CARD,getKeyIndex());
    }

    public interface ItfUpdateViewDspread {
        void showViewDspreadByStage(int type);
        void showDialogErrorWithMessage(DataError dataError);
        void onSuccessConnectDeviceDspread(String name, String address);
        void showDialogFallbackDspread(String msg);
    }

    public interface ResultConnectDspread {
        void foundDevices(ArrayList<BluetoothDevice> arrReaderDiscovery);
        void onSuccessConnectDevice(BluetoothReaderPair bluetoothReaderPair);
        void onFailConnectDevice(BluetoothReaderPair bluetoothReaderPair);
    }

    public interface ResultProcessCard {
        void onResultProcessCard(DataProcessCard dataProcessCard);
    }
    public interface ResultUpdateConfig {
        void onResultUpdateConfig(boolean isSuccess, String msg);
    }

    private void logMaskPan() {
        appendLogAction("--PAN:"+maskedPan);
    }

    /**
     * Routes a PIN block by mode. For change-PIN with maxInputPin 3, the first block is stored and
     * counter 2 prompts for a new PIN, the second block gives counter 3 and a re-enter prompt, and
     * the third is not below 3 so the result is delivered. GET_CARD has no branch here, because
     * its data is delivered from the MCR branch without a PIN.
     */
    private void handlerPinResult(String pin) {
        if (typeProcessCard == TYPE_PROCESS_NORMAL) {
            magstripeSales(pin);
        } else if (typeProcessCard == TYPE_PROCESS_GET_CARD_PIN){
            if (cbProcessCard !=null) {
                cbProcessCard.onResultProcessCard(new DataProcessCard(typeProcessCard, magstripeData, dataTrack1, dataTrack2, mKSN, pin));
            }
        } else if (typeProcessCard == TYPE_PROCESS_CHANGE_PIN) {
            // The object is created on the first PIN of each change-PIN card read and reused for
            // later entries in the same change, so every PIN lands in one result.
            if (dataProcessCard == null) {
                dataProcessCard = new DataProcessCard(typeProcessCard, magstripeData, dataTrack1, dataTrack2, mKSN, pin);
            }
            Utils.LOGD(TAG, "onReturnGetPinResult: counter="+counterInputPin);
            dataProcessCard.setPinByCounter(counterInputPin, pin);
            //set counter
            if (counterInputPin < maxInputPin) {
                counterInputPin = counterInputPin +1;
                String prompt = "Please re-enter new PIN";
                if (counterInputPin == 2) {
                    prompt = "Please enter new PIN";
                }
                buildPinBlock(prompt);
            } else {
                if (cbProcessCard !=null) {
                    cbProcessCard.onResultProcessCard(dataProcessCard);
                }
            }
        }
    }

    /**
     * Hides the progress view. In serial-number mode it reports the failed pair, and in swipe mode
     * it moves the UI to the failed-connection stage.
     */
    private void callbackFailConnectPos() {
        hideProgress();
        Utils.LOGD(TAG, "onRequestNoQposDetected: ");
        if (typeController == TYPE_CONTROLLER_GET_SERIAL_NUMBER) {
            if (callBackConnectDevice != null) {
                callBackConnectDevice.onFailConnectDevice(devicePair);
            }
        } else if (typeController == TYPE_CONTROLLER_SWIPE_CARD) {
            updateViewByStage(UI_STAGE_FALSE_CONNECT_DEVICE);
        }
    }

    /**
     * Receives the reader events. It is initialised with the object, so it already exists when
     * openConnection wraps it.
     */
    MposPr02Listener mposPr02Listener = new MposPr02Listener() {
        @Override
        public void onRequestWaitingUser() {
            Utils.LOGD(TAG, "onRequestWaitingUser()");
            updateViewByStage(UI_STAGE_WAIT_SWIPE_CARD);
        }

        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
            appendLogAction("onDoTradeResult:11-> "+result);
            if (result == QPOSService.DoTradeResult.NONE) {
                Utils.LOGD(TAG, "onDoTradeResult: no card detected");
            } else if (result == QPOSService.DoTradeResult.ICC) {
                updateViewByStage(UI_STAGE_PROCESSING);
                Utils.LOGD(TAG, "EMV ICC Start");
                // Later chip steps arrive as other callbacks, such as onRequestSelectEmvApp,
                // onRequestSetAmount and onRequestOnlineProcess.
                pos.doEmvApp(QPOSService.EmvOption.START);
            } else if (result == QPOSService.DoTradeResult.NOT_ICC) {
                Utils.LOGD(TAG, "onDoTradeResult: not_icc");
                showDialogErrorByTypeAndMsg(new ConsErrorDspread(ConsErrorDspread.NOT_ICC).getErrCode(),getString(R.string.transaction_not_icc));
            } else if (result == QPOSService.DoTradeResult.BAD_SWIPE) {
                Utils.LOGD(TAG, "onDoTradeResult: bad_swipe");
            } else if (result == QPOSService.DoTradeResult.MCR) {//磁条卡
                updateViewByStage(UI_STAGE_PROCESSING);
                Utils.LOGD(TAG, " typeProcessCard=" + typeProcessCard + " decodeData: " + decodeData);
                String formatId = decodeData.get("formatID");
                if (formatId.equals("31")
                        || formatId.equals("40")
                        || formatId.equals("37")
                        || formatId.equals("17")
                        || formatId.equals("11")
                        || formatId.equals("10")) {
                    maskedPan = decodeData.get("maskedPAN");
                } else {
                    maskedPan = decodeData.get("maskedPAN");
                }

                // The tracks stay encrypted, and the track KSN travels with them as KSN in the
                // magstripe request.
                dataTrack1 = decodeData.get("encTrack1");
                dataTrack2 = decodeData.get("encTrack2");
                // magstripeData is the two encrypted tracks joined, track 1 first. It goes to the server
                // as magstripeData next to the separate tracks.
                magstripeData = dataTrack1 +dataTrack2;
                mKSN = decodeData.get("trackksn");
                logMaskPan();
                // A normal sale stops without a request when checkCanContinuePay returns false.
                // Card-only modes skip that check.
                if (typeProcessCard == TYPE_PROCESS_NORMAL) {
                    if (!checkCanContinuePay()) {
                        return;
                    }
                    //start sale
                    magstripeSales("");
                } else if (typeProcessCard == TYPE_PROCESS_GET_CARD_PIN){
                    preBuildPinBlock();
                } else if (typeProcessCard == TYPE_PROCESS_CHANGE_PIN) {
                    //chanage pin
                    counterInputPin = 1;
                    dataProcessCard = null;
                    // The counter and the result are reset here so each change-PIN card read
                    // starts at the first entry.
                    preBuildPinBlock();
                } else {
                    // Reached for GET_CARD. The card data is returned with a null PIN.
                    if (cbProcessCard !=null) {
                        cbProcessCard.onResultProcessCard(new DataProcessCard(typeProcessCard,
                                magstripeData, dataTrack1, dataTrack2, mKSN, null));
                    }
                }
            } else if (result == QPOSService.DoTradeResult.NFC_ONLINE
                    || result == QPOSService.DoTradeResult.NFC_OFFLINE) {
                Utils.LOGD(TAG, result+", ------NFC card----- decodeData: " + decodeData);

                updateViewByStage(UI_STAGE_PROCESSING);
                maskedPan = decodeData.get("maskedPAN");
                logMaskPan();

                mDataEmv = "";
                // Contactless EMV tags come from the reader's NFC batch data under "tlv", not from
                // the callback data.
                Hashtable<String, String> batchData = pos.getNFCBatchData();
                mDataEmv = batchData.get("tlv");
                //Continue check
                if (!checkCanContinuePay()) {
                    return;
                }
                emvSalesContactLess();


            } else if (result == QPOSService.DoTradeResult.NFC_DECLINED) {
                Utils.LOGD(TAG, "onDoTradeResult: nfc declined--->");
                showDialogErrorByTypeAndMsg(new ConsErrorDspread(ConsErrorDspread.DECLINED).getErrCode(),getString(R.string.transaction_declined));
            } else if (result == QPOSService.DoTradeResult.NO_RESPONSE) {
                Utils.LOGD(TAG, "onDoTradeResult: card no response");
            }
        }

        @Override
        public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
            Utils.LOGD(TAG, "onRequestTransactionResult");
            appendLogAction("onRequestTransactionResult: "+transactionResult);
            if (transactionResult == QPOSService.TransactionResult.APPROVED) {
                Utils.LOGD(TAG, "TransactionResult.APPROVED");
            } else if (transactionResult == QPOSService.TransactionResult.TERMINATED) {
                Utils.LOGD(TAG, "onRequestTransactionResult: TransactionResult.TERMINATED");
                handleChipDeclined();
            } else if (transactionResult == QPOSService.TransactionResult.DECLINED) {
                Utils.LOGD(TAG, "onRequestTransactionResult: TransactionResult.DECLINED");
                handleChipDeclined();
            } else if (transactionResult == QPOSService.TransactionResult.CANCEL) {
                Utils.LOGD(TAG, "onRequestTransactionResult: TransactionResult.CANCEL");
                showDialogErrorByTypeAndMsg(new ConsErrorDspread(ConsErrorDspread.CANCEL).getErrCode(),getString(R.string.transaction_cancel));
            } else if (transactionResult == QPOSService.TransactionResult.CAPK_FAIL) {
                Utils.LOGD(TAG, "onRequestTransactionResult: CAPK_FAIL");
                showDialogErrorByTypeAndMsg(new ConsErrorDspread(ConsErrorDspread.CAPK_FAIL).getErrCode(),getString(R.string.transaction_capk_fail));
            } else if (transactionResult == QPOSService.TransactionResult.NOT_ICC) {
                Utils.LOGD(TAG, "onRequestTransactionResult: NOT_ICC");
                showDialogErrorByTypeAndMsg(new ConsErrorDspread(ConsErrorDspread.NOT_ICC).getErrCode(),getString(R.string.transaction_not_icc));
            } else if (transactionResult == QPOSService.TransactionResult.SELECT_APP_FAIL) {
                Utils.LOGD(TAG, "onRequestTransactionResult: SELECT_APP_FAIL enableFallBack="+enableFallBack);
                // With fallback enabled, the user is told to swipe instead, and the next magstripe
                // request sends isFallback true.
                if (enableFallBack) {
                    showDialogCaseFallBack();
                } else {
                    showDialogErrorByTypeAndMsg(new ConsErrorDspread(ConsErrorDspread.SELECT_APP_FAIL).getErrCode(),getString(R.string.transaction_app_fail));
                }

            } else if (transactionResult == QPOSService.TransactionResult.DEVICE_ERROR) {
                Utils.LOGD(TAG, "onRequestTransactionResult: DEVICE_ERROR");
                showDialogErrorByTypeAndMsg(new ConsErrorDspread(ConsErrorDspread.DEVICE_ERROR).getErrCode(),getString(R.string.transaction_device_error));
            } else if (transactionResult == QPOSService.TransactionResult.CARD_NOT_SUPPORTED) {
                Utils.LOGD(TAG, "onRequestTransactionResult: CARD_NOT_SUPPORTED");
                showDialogErrorByTypeAndMsg(new ConsErrorDspread(ConsErrorDspread.CARD_NOT_SUPPORTED).getErrCode(),getString(R.string.card_not_supported));
            } else if (transactionResult == QPOSService.TransactionResult.MISSING_MANDATORY_DATA) {
                Utils.LOGD(TAG, "onRequestTransactionResult: MISSING_MANDATORY_DATA");
                showDialogErrorByTypeAndMsg(new ConsErrorDspread(ConsErrorDspread.MISSING_MANDATORY_DATA).getErrCode(),getString(R.string.missing_mandatory_data));
            } else if (transactionResult == QPOSService.TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS) {
                Utils.LOGD(TAG, "onRequestTransactionResult: CARD_BLOCKED_OR_NO_EMV_APPS");
                showDialogErrorByTypeAndMsg(new ConsErrorDspread(ConsErrorDspread.CARD_BLOCKED_OR_NO_EMV_APPS).getErrCode(),getString(R.string.card_blocked_or_no_evm_apps));
            } else if (transactionResult == QPOSService.TransactionResult.INVALID_ICC_DATA) {
                Utils.LOGD(TAG, "onRequestTransactionResult: INVALID_ICC_DATA");
                showDialogErrorByTypeAndMsg(new ConsErrorDspread(ConsErrorDspread.INVALID_ICC_DATA).getErrCode(),getString(R.string.invalid_icc_data));
            } else if (transactionResult == QPOSService.TransactionResult.FALLBACK) {
                Utils.LOGD(TAG, "onRequestTransactionResult: FALLBACK");
                // Shows the same fallback dialog but leaves isFallBack unchanged, unlike the
                // SELECT_APP_FAIL path.
                if (cbUpdateUI != null) {
                    cbUpdateUI.showDialogFallbackDspread(getString(R.string.FALLBACK_NOTI_SWIPE_CARD));
                }


            } else if (transactionResult == QPOSService.TransactionResult.NFC_TERMINATED) {
                Utils.LOGD(TAG, "onRequestTransactionResult: NFC_TERMINATED");
                showDialogErrorByTypeAndMsg(new ConsErrorDspread(ConsErrorDspread.NFC_TERMINATED).getErrCode(),getString(R.string.invalid_icc_data));
            }
        }

        // A decline during the START stage happened before any server sale, so only a dialog is
        // shown. In a later stage the server sale exists, so the inherited void is run with the
        // stored transaction id, PAN and holder name, unless the controller is destroyed.
        private void handleChipDeclined() {
            if (currStageProcess == STAGE_PROCESS_START) {
                showDialogErrorByTypeAndMsg(new DataError(0,getString(R.string.transaction_denied)));
            } else if (!isDestroy) {
                runVoidFailedTransaction(STAGE_RUN_SCRIPT_FAILURE, txId, pan, holderName,
                        false,new DataError(0, getString(R.string.transaction_denied)));
            }
        }

        @Override
        public void onRequestBatchData(String tlv) {
            Utils.LOGD(TAG, "ICC end----onRequestBatchData");
            appendLogAction("ICC end----onRequestBatchData");
            Utils.LOGD(TAG, "tlv:"+tlv);
            Hashtable<String, String> decodeData = pos.getICCTag(0, 29, tlv);
            for (String s : decodeData.keySet()) {
                mPrivateTag = decodeData.get(s);
                Utils.LOGD(TAG, "Key: " + s + " & Value: " + decodeData.get(s));
            }
            confirmEmvTransaction(mDataEmv, joRootEmvSale, joApproval);
        }

        @Override
        public void onRequestTransactionLog(String tlv) {
            Utils.LOGD(TAG, "onRequestTransactionLog: tlv="+tlv);
        }

        @Override
        public void onRequestDeviceScanFinished() {
            Utils.LOGD(TAG, "onRequestDeviceScanFinished: ");

            checkDeviceCanAutoConnect();
        }

        @Override
        public void onRequestSelectEmvApp(ArrayList<String> appList) {
            Utils.LOGD(TAG, "select App -- S auto="+autoSelectApp);
            appendLogAction("show select App -- S auto="+autoSelectApp+" sizeApp:"+(appList==null?"null":appList.size()));

            if (autoSelectApp && appList!=null && appList.size()>0) {
                appendLogAction(">> auto select App pos=0");
                pos.selectEmvApp(0);
            } else {
                final Dialog dialog = new Dialog(context);
                dialog.setContentView(R.layout.dsp_emv_app_dialog);
                dialog.setTitle(R.string.please_select_app);
                Object[] objectArr = null;
                if (appList!=null) {
                    objectArr = appList.toArray();
                }
                String[] appNameList = null;
                if (objectArr!= null) {
                    appNameList = Arrays.copyOf(objectArr, objectArr.length, String[].class);
                }
                String[] appNames;
                if (appNameList == null) {
                    appNames = new String[0];
                } else {
                    appNames = appNameList;
                }
                ListView listView = dialog.findViewById(R.id.appList);
                ArrayAdapter<String> appNameAdapter = new ArrayAdapter<String>(context,
                        android.R.layout.simple_list_item_1,
                        appNames);
                listView.setAdapter(appNameAdapter);

                listView.setOnItemClickListener((parent, view, position, id) -> {
                    dialog.dismiss();
                    pos.selectEmvApp(position);
                    Utils.LOGD(TAG, "select App -- end position = " + position);
                    appendLogAction(">> select App pos="+position);
                });
                dialog.findViewById(R.id.cancelButton).setOnClickListener(view -> {
                    dialog.dismiss();
                    pos.cancelSelectEmvApp();
                    appendLogAction(">>cancel select App");
                });

                dialog.show();
            }
        }

        @Override
        public void onRequestSetAmount() {
            Utils.LOGD(TAG, "enter amount -- S: amount="+amount);
            if (pos == null) {
                return;
            }
            if (typeProcessCard == TYPE_PROCESS_CHANGE_PIN) {
                pos.setPosDisplayAmountFlag(false);
            }
            pos.setAmountIcon(currency);
            pos.setAmount(amount, "", currencyCode, QPOSService.TransactionType.GOODS);
        }

        @Override
        public void onRequestIsServerConnected() {
            Utils.LOGD(TAG, "send request to server");
            pos.isServerConnected(true);
        }

        @Override
        public void onRequestOnlineProcess(String data) {
            Utils.LOGD(TAG, "onRequestOnlineProcess: mPrivateTag:"+mPrivateTag);
            appendLogAction("RequestOnlineProcess, needCheckBin: "+checkMaskPan);
            mDataEmv = data;
            PayUtils payUtils = new PayUtils();

            maskedPan = payUtils.getTagC4(data);

            logMaskPan();
            if (checkCanContinuePay()) {
                emvSales();
            }
            Utils.LOGD(TAG, "onRequestOnlineProcess: end online process");
        }

        @Override
        public void onRequestTime() {
            Utils.LOGD(TAG, "onRequestTime: --");
            String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
            pos.sendTime(terminalTime);
        }

        @Override
        public void onRequestDisplay(QPOSService.Display displayMsg) {
            String msg = "";
            if (displayMsg == QPOSService.Display.CLEAR_DISPLAY_MSG) {
                msg = "";
            } else if (displayMsg == QPOSService.Display.PLEASE_WAIT) {
                msg = "wait";
            } else if (displayMsg == QPOSService.Display.REMOVE_CARD) {
                msg = "remove_card";
            } else if (displayMsg == QPOSService.Display.TRY_ANOTHER_INTERFACE) {
                msg = "try_another_interface";
            } else if (displayMsg == QPOSService.Display.PROCESSING) {
                msg = "processing";
            } else if (displayMsg == QPOSService.Display.INPUT_PIN_ING) {
                updateViewByStage(UI_STAGE_ENTER_PIN);
                msg = "please input pin on pos";
            } else if (displayMsg == QPOSService.Display.MAG_TO_ICC_TRADE) {
                msg = "please insert chip card on pos";
            }
            appendLogAction("display: "+msg);

        }

        @Override
        public void onRequestFinalConfirm() {
            Utils.LOGD(TAG, "onRequestFinalConfirm: ");
        }

        @Override
        public void onRequestNoQposDetected() {
            appendLogAction("onRequestNoQposDetected:"+typeController);
            callbackFailConnectPos();
        }

        @Override
        public void onRequestQposConnected() {
            hideProgress();
            Utils.LOGD(TAG, "onRequestQposConnected: typeController="+typeController);
            appendLogAction("onRequestQposConnected:"+typeController);
            checkPresentType();
        }

        @Override
        public void onRequestQposDisconnected() {
            Utils.LOGD(TAG, "onRequestQposDisconnected: ");
            appendLogAction("onRequestQposDisconnected:"+typeController);
            updateViewByStage(UI_STAGE_NO_CONNECT_DEVICE);
        }

        @Override
        public void onError(QPOSService.Error errorState) {
            if (isDestroy) {
                return;
            }
            Utils.LOGD(TAG, "onError: ");
            String msg = "";
            if (pos!=null && !pos.isQposPresent()) {

                msg = getString(R.string.error_qpos_turn_off_reader);
            } else if (errorState == QPOSService.Error.CMD_NOT_AVAILABLE) {
                msg = getString(R.string.error_qpos_command_not_available);
            } else if (errorState == QPOSService.Error.TIMEOUT) {
                msg = getString(R.string.error_qpos_device_no_response);
            } else if (errorState == QPOSService.Error.DEVICE_RESET) {
                msg = getString(R.string.error_qpos_device_reset);
            } else if (errorState == QPOSService.Error.UNKNOWN) {
                msg = getString(R.string.error_qpos_unknown_error);
            } else if (errorState == QPOSService.Error.DEVICE_BUSY) {
                msg = getString(R.string.error_qpos_device_busy);
            } else if (errorState == QPOSService.Error.INPUT_OUT_OF_RANGE) {
                msg = getString(R.string.error_qpos_out_of_range);
            } else if (errorState == QPOSService.Error.INPUT_INVALID_FORMAT) {
                msg = getString(R.string.error_qpos_invalid_format);
            } else if (errorState == QPOSService.Error.INPUT_ZERO_VALUES) {
                msg = getString(R.string.error_qpos_zero_values);
            } else if (errorState == QPOSService.Error.INPUT_INVALID) {
                msg = getString(R.string.error_qpos_input_invalid);
            } else if (errorState == QPOSService.Error.CASHBACK_NOT_SUPPORTED) {
                msg = getString(R.string.error_qpos_cashback_not_supported);
            } else if (errorState == QPOSService.Error.CRC_ERROR) {
                msg = getString(R.string.error_qpos_crc_error);
            } else if (errorState == QPOSService.Error.COMM_ERROR) {
                msg = getString(R.string.error_qpos_comm_error);
            } else if (errorState == QPOSService.Error.MAC_ERROR) {
                msg = getString(R.string.error_qpos_mac_error);
            } else if (errorState == QPOSService.Error.CMD_TIMEOUT) {
                msg = getString(R.string.error_qpos_cmd_timeout);
            }
            Utils.LOGD(TAG, "onError: " + msg);
            appendLogAction("Error by device: "+errorState+" -->"+msg);
            showDialogError(msg);
            if (cbUpdateConfig != null) {
                cbUpdateConfig.onResultUpdateConfig(false, msg);
            }
        }

        @Override
        public void onReturnReversalData(String tlv) {
            Utils.LOGD(TAG, "onReturnReversalData: tlv:"+tlv);
            appendLogAction("onReturnReversalData:"+tlv);
        }

        @Override
        public void onReturnGetPinResult(Hashtable<String, String> result) {
            Utils.LOGD(TAG, "onReturnGetPinResult: typeProcessCard="+typeProcessCard);
            String pin = result.get("pinBlock");
            handlerPinResult(pin);
        }

        @Override
        public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult updateInformationResult) {
            Utils.LOGD(TAG, "onRequestUpdateWorkKeyResult: result="+updateInformationResult+" isFirstRunUpdateWK="+isFirstRunUpdateWK);
            String msg = "";
            boolean isError = true;
            if (updateInformationResult == QPOSService.UpdateInformationResult.UPDATE_SUCCESS) {
                msg = "update work key success";
                isError = false;

                if (isFirstRunUpdateWK) {
                    requestDeviceStartPayment();
                } else {
                    updateViewByStage(UI_STAGE_ENTER_PIN);
                }

            } else if (updateInformationResult == QPOSService.UpdateInformationResult.UPDATE_FAIL) {
                msg = "update work key fail";
            } else if (updateInformationResult == QPOSService.UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR) {
                msg = "update work key packet vefiry error";
            } else if (updateInformationResult == QPOSService.UpdateInformationResult.UPDATE_PACKET_LEN_ERROR) {
                msg = "update work key packet len error";
            }
            isFirstRunUpdateWK = false;
            appendLogAction("WorkKey: "+updateInformationResult+" - "+msg);
            if (isError) {
                showDialogErrorByTypeAndMsg(new ConsErrorDspread(ConsErrorDspread.UPDATE_WK_FALSE).getErrCode(), getString(R.string.transaction_update_wk_false));
            }
        }

        @Override
        public void onReturnCustomConfigResult(boolean isSuccess, String result) {
            Utils.LOGD(TAG, "onReturnCustomConfigResult: reString="+(isSuccess?"Success":"Failed")+" result="+result);
            if (cbUpdateConfig != null) {
                cbUpdateConfig.onResultUpdateConfig(isSuccess,result);
            }

        }

        @Override
        public void onReturnUpdateEMVResult(boolean isSuccess) {
            Utils.LOGD(TAG, "onReturnUpdateEMVResult: result="+isSuccess);
            if (isSuccess) {
                numRunInitTag--;
                Utils.LOGD(TAG, "onReturnUpdateEMVResult: numRunInitTag="+numRunInitTag);
                if(numRunInitTag==1){
                    runInitTagApplicationIdForQpos();
                }else {
                    requestDeviceStartPayment();
                }
            }
        }

        @Override
        public void onDeviceFound(BluetoothDevice bluetoothDevice) {
            Utils.LOGD(TAG, "onDeviceFound: "+bluetoothDevice.getName());
            handlerDeviceFound(bluetoothDevice);
        }

        @Override
        public void onLcdShowCustomDisplay(boolean isSuccess) {
            processRemoveCard();

        }

        @Override
        public void onEmvICCExceptionData(String data) {
            Utils.LOGD(TAG, "onEmvICCExceptionData: result="+data);
            appendLogAction("IccException:"+data);
        }

        @Override
        public void onSetBuzzerResult(boolean isSuccess) {
            Utils.LOGD(TAG, "onSetBuzzerResult: b="+isSuccess);
            showMsgOnReaderScreen("PLS REMOVE CARD");
        }

        @Override
        public void onReturnSetMasterKeyResult(boolean isSuccess) {
            Utils.LOGD(TAG, "onReturnSetMasterKeyResult: "+isSuccess);
        }

        @Override
        public void onGetKeyCheckValue(List<String> list) {
            if (list != null) {
                for (String s : list
                ) {
                    Utils.LOGD(TAG, "onGetKeyCheckValue: "+s);
                }
            }
        }

        @Override
        public void onReturnUpdateEMVRIDResult(boolean isSuccess) {
            Utils.LOGD(TAG, "onReturnUpdateEMVRIDResult: "+isSuccess);
        }

        @Override
        public void onReturnUpdateIPEKResult(boolean isSuccess) {
            Utils.LOGD(TAG, "onReturnUpdateIPEKResult: "+isSuccess);
        }

        @Override
        public void onReturnGetEMVListResult(String data) {
            Utils.LOGD(TAG, "onReturnGetEMVListResult: "+data);
        }

    };
}
