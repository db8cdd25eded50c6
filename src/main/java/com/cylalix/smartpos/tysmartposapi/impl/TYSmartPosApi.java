/*
 * Implements the terminal SDK facade. Each public method first checks an Android permission when
 * checking is switched on. It then makes sure a remote POS service binder is available, sends the
 * request to that service directly or through DeviceApi, and turns the reply into a simple result.
 * That result is returned and also passed to the optional ISmartPosListener. Card detection works
 * by polling: readCardInfo and startSearchCard open the reader, register TYPosServiceListener
 * callbacks, and wait on volatile flags that those binder callbacks and the cancel methods set.
 * The last card number seen is kept in SharedPreferences so masking and PIN entry can reuse it.
 * Printing goes through a separately bound printer service kept in a static field, and PIN entry
 * and scanning run in other apps that answer through a broadcast receiver or activity results.
 */
package com.cylalix.smartpos.tysmartposapi.impl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.cylalix.smartpos.service.Balance;
import com.cylalix.smartpos.service.ByteArray;
import com.cylalix.smartpos.service.CommandResponseData;
import com.cylalix.smartpos.service.EMVCardLog;
import com.cylalix.smartpos.service.EMVTermConfig;
import com.cylalix.smartpos.service.EMVTransData;
import com.cylalix.smartpos.service.IPosService;
import com.cylalix.smartpos.service.OnlineResult;
import com.cylalix.smartpos.service.PINResult;
import com.cylalix.smartpos.service.PosServiceListener;
import com.cylalix.smartpos.service.SmartPosService;
import com.cylalix.smartpos.typrintermanager.aidl.IPrinter;
import com.cylalix.smartpos.tysmartposapi.ISmartPosListener;
import com.cylalix.smartpos.tysmartposapi.ITYSmartPosApi;
import com.cylalix.smartpos.tysmartposapi.OperationResult;
import com.cylalix.smartpos.tysmartposapi.beeper.PlayMedia;
import com.cylalix.smartpos.tysmartposapi.cardreader.CardInfo;
import com.cylalix.smartpos.tysmartposapi.emv.EMVTransListener;
import com.cylalix.smartpos.tysmartposapi.pinpad.PinResult;
import com.cylalix.smartpos.tysmartposapi.pos.APN;
import com.cylalix.smartpos.tysmartposapi.pos.CloudPosPermission;
import com.cylalix.smartpos.tysmartposapi.pos.DeviceInfo;
import com.cylalix.smartpos.tysmartposapi.pos.DeviceVersion;
import com.cylalix.smartpos.tysmartposapi.pos.deviceapi.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.pos.deviceapi.VersionInfoController;
import com.cylalix.smartpos.tysmartposapi.pos.deviceupdate.HardwareUpgradeListener;
import com.cylalix.smartpos.tysmartposapi.pos.deviceupdate.TYUpdate;
import com.cylalix.smartpos.tysmartposapi.pos.logutil.TYLog;
import com.cylalix.smartpos.tysmartposapi.printer.PrinterListener;
import com.cylalix.smartpos.tysmartposapi.printer.printerUtils.BitmapUtils;
import com.cylalix.smartpos.tysmartposapi.printer.printerUtils.PrintUtils;
import com.cylalix.smartpos.utils.GPMethods;
import com.cylalix.smartpos.utils.TlvUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Instance state (reader flags, the current CardInfo, PIN pad and printer settings) is shared
 * between calls without locking. The exceptions are readCardInfo, which is synchronized on the
 * instance, and the card callbacks, which lock cardDetectLock.
 */
public class TYSmartPosApi extends ITYSmartPosApi {

    /**
     * Reader enable flags that readCardInfo passes to closeReader and openReader. All three start
     * true and only setReadCardConfig changes them; startSearchCard, cancelReadCard and
     * stopSearchCard pass their own values instead.
     */
    private boolean mAllowMsr = true;
    private boolean mAllowIc = true;
    private boolean mAllowContactlessIc = true;

    /**
     * Static, so every instance shares it. The three card-search callbacks synchronize on it so
     * that only the first detection sets the card type and mCardFound; later callbacks see
     * mCardFound already true and return.
     */
    private static Object cardDetectLock = new Object();

    /**
     * Both flags are volatile because binder callback threads and cancel calls write them while
     * readCardInfo or startSearchCard polls them in a sleep loop on the caller's thread. Without
     * volatile, the loops could keep reading a stale value.
     */
    private volatile boolean mCardFound = false;
    /**
     * Set true by cancelReadCard, stopSearchCard and around reader reopening in readCardInfo, and
     * set false once callbacks are in place. While it is true, any waiting loop ends with a cancel
     * result.
     */
    private volatile boolean mIsReadCardCanceled = false;

    private Context mContext;
    /**
     * Replaced with a fresh object at the start of readCardInfo and startSearchCard. The detection
     * callbacks write the card type and status into whichever object is current at that moment.
     * getMagCardData fills this same object without creating one, so one of those two methods must
     * have run first.
     */
    private CardInfo cardInfo;

    /**
     * Receives a copy of nearly every result. When it is null, results are only returned. Set
     * through setListener and read on binder and broadcast threads as well as the caller's.
     */
    private ISmartPosListener listener;

    private PlayMedia playMedia;

    /**
     * Created anew by each upgradeDevice call, which then drives the upgrade through it.
     */
    private TYUpdate tyUpdate;

    /**
     * Fetched lazily by getPosService and kept once non-null. deviceApi is built once in the
     * constructor from whatever posService held at that moment, and getPosService never rebuilds
     * it.
     */
    private IPosService posService;
    private DeviceApi deviceApi;

    /************************ 密码键盘参数 ************************/
    private String pinPadCardNum;// 卡号
    /**
     * PIN pad settings copied from the Bundle by setPinPadConfig and put into the launch intent by
     * startPinPad under the same keys. They persist on the instance, so one configuration serves
     * any number of startPinPad calls until the next setPinPadConfig. Missing string keys leave
     * null here.
     */
    private String pinPadAmount;// 金额
    private String pinPadTimeout;// 超时时间
    private String pinPadRandom;// 随机数
    private String pinPadMinLen;// 最小密码位数
    private String pinPadMaxLen;// 最大密码位数
    private String pinPadMerchant;// 商户名称
    private String upTip;// 提示信息
    private String hint;// 操作提示信息
    private String pinpadConfirm;// 确认按钮字符
    private String pinpadCancel;// 取消按钮字符
    private String pinpadClear;// 清除按钮字符
    /**
     * Missing boolean keys read as false through Bundle.getBoolean, except isOfflinePin, whose
     * default is given explicitly.
     */
    private boolean pinPadWithSound;
    private boolean pinPadWithDisplayBar;
    private boolean pinPadWithDisplayAmount;
    private boolean isOfflinePin = false;

    /**
     * At most one receiver is registered at a time. startPinPad unregisters any previous one
     * before registering a new one, and the receiver unregisters itself and clears this field
     * after delivering a final result.
     */
    private BroadcastReceiver pinPadReceiver;

    /************************ 打印机参数 ************************/
    private int printerType;
    /**
     * Print job state. printerType selects which of printerText, printerBitmap, printerBarCode or
     * printerScript startPrint sends. Each append method overwrites printerType and its own field,
     * so only the most recently appended item is printed. printerFontSize and printerAlign come
     * from setPrintParameters and are used by printText.
     */
    private String printerText;
    private Bitmap printerBitmap;
    private int printerBarCodeType;
    private String printerBarCode;
    private int printerHri;
    private int printerFontSize;
    private int printerAlign;
    private boolean printerBold;
    private boolean printerItalic;
    private boolean printerUnderline;
    private boolean printerStrike;
    private String printerScript;
    /**
     * Font file name loaded from the app's assets by printText to render text into a bitmap.
     */
    private String fontName = "Unifont.ttf";
    /**
     * PINPAD is the broadcast action the PIN pad app sends results on; TYBroadcastReceiver is
     * registered for it and compares incoming actions against it.
     */
    public final String PINPAD = "com.cylalix.tysecuritypin.keyboard.result";
    public final String SCANNER = "";

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Static, so all instances share one printer binding. It is set by conn.onServiceConnected and
     * cleared by onServiceDisconnected or releasePrinter; the print methods treat null as "not
     * bound".
     */
    public static IPrinter printService;
    private boolean preview;
    public PrinterListener printerListener;
    /**
     * Static map used as the data argument for script printing. appendScript replaces it, and the
     * script job's end callback clears it.
     */
    public static Map<String, String> printerMap;

    /**
     * The constructor may block the calling thread for about three seconds when the POS service is
     * not yet running, because getPosService sleeps while the service starts. deviceApi is created
     * only after that attempt, whatever its outcome.
     */
    public TYSmartPosApi(Context context) {
        this.mContext = context;
        getPosService();
        deviceApi = new DeviceApi(posService);
    }

    private void getPosService() {
        // Gets the binder from SmartPosService.get() only when none is held. If that yields null,
        // it starts the service explicitly by component name, waits 3000 ms and tries once more.
        // Any exception, including an interrupted sleep, is printed and swallowed, leaving
        // posService null, so every caller must null-check it.
        TYLog.d(TAG, "--------getIPosService execute-----");
        try {
            if (posService == null)
                posService = SmartPosService.get();
            if (posService == null) {
                TYLog.e(TAG, "------posservice is dead and restart it");
                // dead, start PosService again
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(
                        "com.cylalix.smartpos.posservice",
                        "com.cylalix.smartpos.posservice.PosService"));
                mContext.startService(intent);
                // The fixed wait gives the newly started service time to publish its binder before
                // the single retry. There is no loop, so a service that starts more slowly leaves
                // posService null until a later call retries.
                Thread.sleep(3000);
                posService = SmartPosService.get();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void judgeIPosServiceAndInit() {
        // Called at the top of most operations. It only refetches when posService is null, so a
        // non-null reference obtained earlier is reused as is.
        getPosService();
    }

    // Judge whether a specified permission exists
    private boolean hasPermission(String permission) {
        // checkCallingOrSelfPermission passes when either this process or the process making the
        // current IPC call holds the permission.
        return mContext.checkCallingOrSelfPermission(permission)
                == PackageManager.PERMISSION_GRANTED;
    }

	private void checkPermission(String permission) {
		// Enforced only while the static CloudPosPermission.isCheckPermission is true, which
		// setIsCheckPermission controls for all instances. The SecurityException carries the
		// permission name as its message. Callers run it before any other work, so a denied call
		// neither touches the hardware nor notifies the listener.
		if (true == CloudPosPermission.isCheckPermission
				&& !hasPermission(permission)) {
			throw new SecurityException(permission);
		}
	}

	@Override
	public void setLogLevel(int level) {
		TYLog.setLogLevel(level);
	}

    /**
     * Set the listener
     *
     * @param listener - The listener to be set
     */
    @Override
    public void setListener(ISmartPosListener listener) {
        this.listener = listener;
    }

    /**
     * Set the state of indicator light
     *
     * @param index - The index of indicator lights
     * @param on    - The on/off status. true for on; false for off.
     */
    @Override
    public boolean setLed(int index, boolean on) {
        // Returns true only when posService is present and setLed does not throw. A missing
        // service or a RemoteException both give false, and the listener receives the same value
        // as the caller.
        checkPermission("android.permission.CLOUDPOS_LED");
        boolean result = false;
        judgeIPosServiceAndInit();
        try {
            if (posService != null) {
                posService.setLed(index, on);
                result = true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            result = false;
        }
        if (listener != null)
            listener.onSetLed(index, result);

        return result;
    }

    /**
     * Get the SN number of Device
     *
     * @return
     */
    @Override
    public String getDeviceSN() {
        // Returns null when deviceApi is null. The serial comes straight from DeviceApi without
        // status translation, unlike the PN and KSN getters.
        checkPermission("android.permission.CLOUDPOS_SAFE_MODULE");
        String sn = null;

        judgeIPosServiceAndInit();
        if (deviceApi != null) {
            sn = deviceApi.getDeviceSN();
            TYLog.d(TAG, "" + sn);
        }

        if (listener != null)
            listener.onGetDeviceSN(sn);

        return sn;
    }

    /**
     * Get the PN number of Device
     *
     * @return
     */
    @Override
    public OperationResult getDevicePN() {
        checkPermission("android.permission.CLOUDPOS_SAFE_MODULE");
        // Status handling pattern shared by many methods below. When deviceApi answers, status
        // 36864 becomes 0 with the PN string as data, and any other status is passed through
        // unchanged. When there is no answer, the result keeps whatever OperationResult's
        // constructor set.
        OperationResult result = new OperationResult();

        judgeIPosServiceAndInit();
        CommandResponseData crd = null;
        if (deviceApi != null)
            crd = deviceApi.getDevicePN();
        if (crd != null) {
            int statusCode = crd.getStatusCode();
            // 36864 (0x9000 in hex) is the one reply status this class treats as success. It is
            // translated to 0 so callers see 0 for success and the raw code otherwise.
            if (statusCode == 36864) {
                String pn = (String) crd.getData();
                TYLog.d(TAG, "" + pn);
                result.setStatusCode(0);
                result.setData(pn);
            } else {
                result.setStatusCode(statusCode);
            }
        }

        if (listener != null)
            listener.onGetDevicePN(result);

        return result;
    }

    /**
     * Get the KSN number of Device
     *
     * @return
     */
    @Override
    public OperationResult getDeviceKSN() {
        checkPermission("android.permission.CLOUDPOS_SAFE_MODULE");
        // Same translation as getDevicePN, applied to the KSN string returned by DeviceApi.
        OperationResult result = new OperationResult();

        judgeIPosServiceAndInit();
        CommandResponseData crd = null;
        if (deviceApi != null)
            crd = deviceApi.getDeviceKSN();
        if (crd != null) {
            int statusCode = crd.getStatusCode();
            if (statusCode == 36864) {
                String ksn = (String) crd.getData();
                TYLog.d(TAG, "" + ksn);
                result.setStatusCode(0);
                result.setData(ksn);
            } else {
                result.setStatusCode(statusCode);
            }
        }

        if (listener != null)
            listener.onGetDeviceKSN(result);


        return result;
    }

    /**
     * Get all versions of Device
     *
     * @return
     */
    @Override
    public DeviceVersion getDeviceVersion() {
        checkPermission("android.permission.CLOUDPOS_SAFE_MODULE");
        // The reconnect call has no bearing on the values gathered here. Android's release string
        // comes from Build.VERSION.RELEASE and the other fields from static VersionInfoController
        // getters.
        judgeIPosServiceAndInit();

        DeviceVersion dv = new DeviceVersion();
        dv.setAndroidVersion(Build.VERSION.RELEASE);
        dv.setBootVerion(VersionInfoController.getBootVersion());
        dv.setCustomVersion(VersionInfoController.getInner_Ver());
        dv.setPosServiceVersion(VersionInfoController.getPosServiceVersion());
        dv.setSoftVersion(VersionInfoController.getSoftVersion());
        dv.setSubVersion(VersionInfoController.getSubVersion());
        dv.setParamsInfo(VersionInfoController.getParamsInfo());

        if (listener != null)
            listener.onGetDeviceVersion(dv);

        return dv;
    }

    /**
     * Get device information
     *
     * @return
     */
    @Override
    public DeviceInfo getDeviceInfo() {
        checkPermission("android.permission.CLOUDPOS_SAFE_MODULE");
        // Vendor and model are constant values set here. Nothing is read from the device, the
        // service is not contacted, and the permission check is the only precondition.
        DeviceInfo di = new DeviceInfo();

        di.setVendor("EXAMPLEVENDOR");
        di.setModel("");

        if (listener != null)
            listener.onGetDeviceInfo(di);

        return di;
    }

    /**
     * @return return string[], string[0] : merchantNo, string[1] : terminalNo
     */
    @Override
    public String[] getMerchantAndTerminalNo() {
        // The reply is a fixed-width string: the first 15 characters are the merchant number and
        // the next 8 the terminal number. For example, a 23-character reply
        // "123456789012345ABCDEFGH" yields ["123456789012345", "ABCDEFGH"], and a 20-character
        // reply yields the merchant number and an empty terminal number. The method returns null
        // when there is no reply or the status is not 36864, and no permission is checked.
        judgeIPosServiceAndInit();
        String[] result = null;
        CommandResponseData crd = null;
        if (deviceApi != null)
            crd = deviceApi.getMerchantAndTerminalNo();
        if (crd != null) {
            int statusCode = crd.getStatusCode();
            String data = (String) crd.getData();
            if (statusCode == 36864) {
                String merchantNo = "", terminalNo = "";

                // Each part is taken only when the reply is long enough to contain all of it, so
                // short replies give empty strings rather than exceptions.
                if (data.length() >= 15)
                    merchantNo = data.substring(0, 15);
                if (data.length() >= 23)
                    terminalNo = data.substring(15, 23);

                TYLog.d(TAG, "merchantNo: " + merchantNo + ", terminalNo: "
                        + terminalNo);

                result = new String[2];
                result[0] = merchantNo;
                result[1] = terminalNo;
            }
        }

        if (listener != null)
            listener.onGetMerchantAndTerminalNo(result);

        return result;
    }

    /**
     * @param merchantNo merchant number
     * @param terminalNo terminal number
     */
    @Override
    public int updateMerchantAndTerminalNo(String merchantNo, String terminalNo) {
        judgeIPosServiceAndInit();
        // Starts at 1 so that a missing deviceApi or a null reply reports failure. Success is 0
        // and any other status is returned raw.
        int result = 1;
        CommandResponseData crd = null;
        if (deviceApi != null)
            crd = deviceApi.updateMerchantAndTerminalNo(merchantNo, terminalNo);

        if (crd != null) {
            int statusCode = crd.getStatusCode();
            if (statusCode == 36864) {
                result = 0;
            } else {
                result = statusCode;
            }
        }

        if (listener != null)
            listener.onUpdateMerchantAndTerminalNo(result);

        return result;
    }

    /**
     * @return return string[] result, result[0] is batchNo, result[1] is flowNo
     */
    @Override
    public String[] getBatchAndFlowNo() {
        // The reply is two 6-character fields, batch then flow. For example, "000123000456" yields
        // ["000123", "000456"]. A reply of 6 to 11 characters gives only the batch number, and the
        // method returns null unless the status is 36864.
        judgeIPosServiceAndInit();
        String[] result = null;
        CommandResponseData crd = null;
        if (deviceApi != null)
            crd = deviceApi.getBatchAndFlowNo();
        if (crd != null) {
            int statusCode = crd.getStatusCode();
            String data = (String) crd.getData();
            if (statusCode == 36864) {
                String batchNo = "", flowNo = "";

                if (data.length() >= 6)
                    batchNo = data.substring(0, 6);
                if (data.length() >= 12)
                    flowNo = data.substring(6, 12);

                TYLog.d(TAG, "batchNo: " + batchNo + ", flowNo: " + flowNo);

                result = new String[2];
                result[0] = batchNo;
                result[1] = flowNo;
            }
        }

        if (listener != null)
            listener.onGetBatchAndFlowNo(result);

        return result;
    }

    /**
     * @param batchNo batch number
     * @param flowNo  flow number
     */
    @Override
    public int updateBatchAndFlowNo(String batchNo, String flowNo) {
        // Same 1, 0 or raw-status convention as updateMerchantAndTerminalNo.
        judgeIPosServiceAndInit();
        int result = 1;
        CommandResponseData crd = null;
        if (deviceApi != null)
            crd = deviceApi.updateBatchAndFlowNo(batchNo, flowNo);

        if (crd != null) {
            int statusCode = crd.getStatusCode();
            if (statusCode == 36864) {
                result = 0;
            } else {
                result = statusCode;
            }
        }

        if (listener != null)
            listener.onUpdateBatchAndFlowNo(result);

        return result;
    }

    /**
     * @param filePath absolute path
     * @return install result
     */
    @Override
    public boolean installApp(String filePath) {
        // Rejects blank paths and paths that do not exist as seen from this process before asking
        // the service to install. Every exit path notifies the listener exactly once with the same
        // boolean it returns.
        judgeIPosServiceAndInit();
        try {
            if (filePath == null || filePath.trim().length() == 0) {
                TYLog.e(TAG, "file path null");
                if (listener != null)
                    listener.onInstallApp(false);
                return false;
            }
            File targetFile = new File(filePath);
            if (!targetFile.exists()) {
                TYLog.e(TAG, "target file not exists");
                if (listener != null)
                    listener.onInstallApp(false);
                return false; // target file is not exists!
            }
            String resultStr = null;
            if (posService != null) {
                resultStr = posService.appInstall(filePath);
            }

            // The service answers with multi-line text. Only its last line decides the result: it
            // must start with "SUCCESS" in any letter case. For example, "Performing
            // install\nSuccess" gives true, while an answer whose last line is an error message
            // gives false.
            if (resultStr != null && resultStr.trim().length() > 0) {
                String[] resultArray = resultStr.split("\n");

                if (resultArray.length > 0) {
                    String targetStr = resultArray[resultArray.length - 1];
                    TYLog.e(TAG, "targetStr:" + targetStr);
                    if (targetStr != null && targetStr.toUpperCase(Locale.getDefault()).startsWith("SUCCESS")) {
                        if (listener != null)
                            listener.onInstallApp(true);
                        return true;
                    }

                }
            }

        } catch (RemoteException e) {
            TYLog.e(TAG, "error occur");
            e.printStackTrace();
        }

        if (listener != null)
            listener.onInstallApp(false);
        return false;
    }

    /**
     * MATCH_UNINSTALLED_PACKAGES also finds packages that were uninstalled but kept their data.
     * For such packages this returns true and the uninstall request still goes to the service. A
     * null or empty name returns false without querying.
     */
    private boolean checkPackage(String packageName) {
        boolean bexist = false;
        if (packageName == null || "".equals(packageName))
            return bexist;
        try {
            if (mContext != null) {
                mContext.getPackageManager()
                        .getApplicationInfo(packageName,
                                PackageManager.MATCH_UNINSTALLED_PACKAGES);
                bexist = true;
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return bexist;
    }

    /**
     * @param packageName package name
     * @return uninstall result
     */
    @Override
    public boolean uninstallApp(String packageName) {
        // Requires a non-blank name of a package known to the package manager before asking the
        // service. The result text is judged like installApp's: the last line must start with
        // "SUCCESS" in any letter case.
        judgeIPosServiceAndInit();
        try {
            if (packageName == null || packageName.trim().length() == 0) {
                TYLog.e(TAG, "packageName null");
                if (listener != null)
                    listener.onUninstallApp(false);
                return false;
            }else {
                if(!checkPackage(packageName)) {
                    TYLog.e(TAG, "application not exists");
                    if(listener != null)
                        listener.onUninstallApp(false);
                    return false;
                }
            }

            String resultStr = null;
            if (posService != null) {
                resultStr = posService.appUninstall(packageName);
                TYLog.d(TAG, "resultStr:" + resultStr);
            }

            if (resultStr != null && resultStr.trim().length() > 0) {
                String[] resultArray = resultStr.split("\n");
                if (resultArray != null) {
                    String targetStr = resultArray[resultArray.length - 1];
                    if (targetStr != null && targetStr.toUpperCase(Locale.getDefault()).startsWith("SUCCESS")) {
                        if (listener != null)
                            listener.onUninstallApp(true);

                        return true;
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (listener != null)
            listener.onUninstallApp(false);

        return false;
    }

    /**
     * @param filePath     the upgrade file data
     * @param keyFilePath  the key file data
     * @param stateListner the listener for state
     */
    @Override
    public void upgradeDevice(byte[] filePath, byte[] keyFilePath,
                              HardwareUpgradeListener stateListner) {
        // The outcome is reported only through stateListner. Each call replaces tyUpdate, and both
        // byte arrays are handed to TYUpdate.init as given.
        tyUpdate = new TYUpdate(stateListner, mContext);
        tyUpdate.init(filePath, keyFilePath);
    }

    /**
     * @param dateTime format as yyyyMMddHHmmss
     * @return boolean : result
     */
    @Override
    public boolean setSystemClock(String dateTime) {
        // Only null, empty and length are checked. Any 14-character string reaches the service,
        // which must parse the yyyyMMddHHmmss form itself.
        boolean result = false;
        judgeIPosServiceAndInit();
        if (dateTime == null || "".equals(dateTime) || dateTime.length() != 14) {
            TYLog.e(TAG, "call method setSystemClock, datetime format error .");
            if (listener != null)
                listener.onSetSystemClock(false);
            return result;
        }

        try {
            if (posService != null)
                result = posService.setSystemClock(dateTime);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (listener != null)
            listener.onSetSystemClock(result);

        return result;
    }

    /**
     * disable status bar
     *
     * @param resIDs
     */
    @Override
    public boolean disableStatusBar(int[] resIDs) {
        // The resource ids are passed to the service's hideNavigation call. A null or empty array
        // is rejected before the service is contacted, and true means only that the call did not
        // throw.
        boolean result = false;
        judgeIPosServiceAndInit();
        if (resIDs == null || resIDs.length == 0) {
            TYLog.e(TAG, "call method disableStatusBar, param is null .");
            if (listener != null)
                listener.onDisableStatusBar(false);
            return result;
        }
        try {
            if (posService != null) {
                posService.hideNavigation(resIDs);
                result = true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            result = false;
        }
        if (listener != null)
            listener.onDisableStatusBar(result);

        return result;
    }

    /**
     * Unlike most methods, it neither reconnects nor checks a permission nor notifies the
     * listener. When posService is still null it does nothing.
     */
    @Override
    public void reboot() {
        try {
            if (posService != null)
                posService.reboot();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param key
     * @param value
     * @return
     */
    @Override
    public boolean setProperties(String key, String value) {
        // Returns the service's own boolean. It returns false when posService is null or the call
        // throws, and it never reconnects first.
        try {
            if (posService != null) {
                return posService.setProperties(key, value);
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * @param apn_name apn的名称
     */
    @Override
    public boolean setAPN(String apn_name, String apn, String numeric, String extra) {
        // The APN id from addAPN is passed straight to setAPN. The method returns true and
        // notifies true whatever those calls did, so the result carries no information about
        // success.
        APN apnHelper = new APN(mContext);
        int apn_id = apnHelper.addAPN(apn_name, apn, numeric, extra);
        apnHelper.setAPN(apn_id);
        if (listener != null)
            listener.onSetAPN(true);
        return true;
    }

    /**
     * Writes a static flag, so it switches checkPermission on or off for every instance in the
     * process.
     */
    @Override
    public void setIsCheckPermission(boolean isCheckPermission) {
        CloudPosPermission.isCheckPermission = isCheckPermission;
    }

    @Override
    public int writeCustomData(int offset, String data) {
        judgeIPosServiceAndInit();
        int result = 1;
        if ((offset != 0 && offset != 1) || data == null) {
        	TYLog.e(TAG, "params error !");
			if (listener != null)
				listener.onWriteCustomData(2);
			return 2;
        }
        CommandResponseData crd = null;
        if (deviceApi != null)
            crd = deviceApi.writeCustomData(offset, data);
        if (crd != null) {
            int statusCode = crd.getStatusCode();
            if (statusCode == 36864) {
                result = 0;
            } else {
                result = statusCode;
            }
        }
        if (listener != null)
            listener.onWriteCustomData(result);

        return result;
    }

    @Override
    public OperationResult readCustomData(int offset) {
        judgeIPosServiceAndInit();
        OperationResult result = new OperationResult();
        if (offset != 0 && offset != 1) {
			if (listener != null) {
				result.setStatusCode(2);
				listener.onReadCustomData(result);
			}
			return result;
        }
        CommandResponseData crd = null;
        if (deviceApi != null)
            crd = deviceApi.readCustomData(offset);
        if (crd != null) {
            int statusCode = crd.getStatusCode();
            if (statusCode == 36864) {
                String data = (String) crd.getData();
                result.setStatusCode(0);
                result.setData(data);
            } else {
                result.setStatusCode(statusCode);
            }
        }

        if (listener != null)
            listener.onReadCustomData(result);

        return result;
    }

    @Override
    public OperationResult transceive(String hexStringCommand) {
    	return transmit(GPMethods.str2bytes(hexStringCommand));
    }

    @Override
    public void beep(int mode) {

        playMedia = PlayMedia.getInstance();

        switch (mode) {
            case 0:
                // The lock on the shared PlayMedia instance is held only while the thread is
                // created and started. Playback, sleeping and releaseMediaPlayer run on the new
                // thread outside it.
                synchronized (playMedia) {
                    new Thread(){
                        @Override
                        public void run() {
                            playMedia.playShort750Hz(mContext);

                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            playMedia.releaseMediaPlayer();
                        }
                    }.start();
                }
                break;
            case 1:
                synchronized (playMedia) {
                    new Thread(){
                        @Override
                        public void run() {
                            playMedia.playShort750Hz(mContext);

                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            playMedia.releaseMediaPlayer();
                        }
                    }.start();
                }
                break;
            case 2:
                synchronized (playMedia) {
                    new Thread(){
                        @Override
                        public void run() {
                            playMedia.playLong1500Hz(mContext);

                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            playMedia.releaseMediaPlayer();

                        }
                    }.start();

                }
                break;
            case 3:
                synchronized (playMedia) {
                    new Thread(){
                        @Override
                        public void run() {
                            // Four short tones with a 200 ms pause after each, about 800 ms in
                            // total, before the player is released once at the end.
                            for (int i = 0; i < 4; i++) {
                                playMedia.playShort750Hz(mContext);
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            }

                            playMedia.releaseMediaPlayer();
                        }
                    }.start();

                }
                break;
            case 4:
                synchronized (playMedia) {
                    new Thread(){
                        @Override
                        public void run() {
                            playMedia.playLong1500Hz(mContext);

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            playMedia.releaseMediaPlayer();
                        }
                    }.start();

                }
                break;
            default:
                TYLog.w(TAG, "Beeper's mode is wrong. ");
                synchronized (playMedia) {
                    new Thread(){
                        @Override
                        public void run() {
                            playMedia.playShort750Hz(mContext);

                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            playMedia.releaseMediaPlayer();
                        }
                    }.start();
                }
                break;
        }
    }

    @Override
    public void setReadCardConfig(boolean allowMsr, boolean allowIc, boolean allowContactlessIc) {
        // All three card permissions are required even to change one flag. The flags affect only
        // readCardInfo.
        checkPermission("android.permission.CLOUDPOS_MSR");
        checkPermission("android.permission.CLOUDPOS_SMARTCARD");
        checkPermission("android.permission.CLOUDPOS_CONTACTLESS_CARD");
        this.mAllowMsr = allowMsr;
        this.mAllowIc = allowIc;
        this.mAllowContactlessIc = allowContactlessIc;
    }

    @Override
    public CardInfo readCard(String amount, String tradeTime, byte timeOutType, byte timeOut,
                             Object... cardParams) {
        // Checks the card permissions here, then delegates to readCardInfo, which is synchronized,
        // so concurrent readCard calls on one instance run one after another.
        checkPermission("android.permission.CLOUDPOS_MSR");
        checkPermission("android.permission.CLOUDPOS_SMARTCARD");
        checkPermission("android.permission.CLOUDPOS_CONTACTLESS_CARD");
        return readCardInfo(amount, tradeTime, timeOutType, timeOut, cardParams);
    }

    /**
     * Returns the CardInfo it fills and also passes it to onReadCard. Failures use response code
     * "01" with a status: "06" amount too long, "07" bad tradeTime length, "08" reader not opened,
     * "01" timeout, "02" cancelled, "03" no card type, "04" magnetic data missing, "05" chip
     * process failed, "09" wait ended without any flag set, "10" exception. Success is "00"/"00".
     */
    private synchronized CardInfo readCardInfo(String amount, String tradeTime,
                                               byte timeOutType, byte timeOut, Object... cardParams) {

        cardInfo = new CardInfo();

        // amount and tradeTime must be non-null; they are dereferenced here, before the try block.
        // amount may have at most 12 characters and tradeTime exactly 14.
        if (amount.length() > 12) {
            TYLog.e(TAG, "传入的交易金额长度不对！");
            cardInfo.setResponseCode("01");
            cardInfo.setResponseStatus("06");

            if (listener != null)
                listener.onReadCard(cardInfo);

            return cardInfo;
        }

        if (tradeTime.length() != 14) {
            TYLog.e(TAG, "传入的交易时间不对！");
            cardInfo.setResponseCode("01");
            cardInfo.setResponseStatus("07");

            if (listener != null)
                listener.onReadCard(cardInfo);
            return cardInfo;
        }

        try {
            // Setting cancel true while the reader is closed and reopened makes any
            // startSearchCard loop still waiting on this instance end as cancelled. Clearing
            // mCardFound lets the new callbacks report a detection.
            mCardFound = false;
            mIsReadCardCanceled = true;

            judgeIPosServiceAndInit();
            // Closing first resets any reader session left over from a previous search before the
            // configured interfaces are opened again.
            if (deviceApi != null)
                deviceApi.closeReader(mAllowMsr, mAllowIc, mAllowContactlessIc);

            judgeIPosServiceAndInit();

            // Fail when the reader cannot be opened
            if (deviceApi != null && !deviceApi.openReader(mAllowMsr, mAllowIc, mAllowContactlessIc)) {
                cardInfo.setResponseCode("01");
                cardInfo.setResponseStatus("08");

                if (listener != null)
                    listener.onReadCard(cardInfo);
                return cardInfo;
            }

            judgeIPosServiceAndInit();

            if (posService != null) {
                // A separate callback object is registered per interface. All of them write into
                // this instance's cardInfo and flags through the outer class.
                posService.setMscCardListener(new TYPosServiceListener());
                posService.setICCardListener(new TYPosServiceListener());
                posService.setNFCCardListener(new TYPosServiceListener());
            }

            // Cleared only after the listeners are registered. From here on, a cancelReadCard call
            // ends the wait below.
            mIsReadCardCanceled = false;

            boolean timeoutFlag = false;
            final long beginTime = System.currentTimeMillis();
            // timeOut is in seconds; for example, 60 gives 60000 ms. Because it is a byte, the
            // largest wait is 127 s. A value of 0 allows one 10 ms poll before timing out, and a
            // negative value times out on the first check.
            final long excuteTime = timeOut * 1000;

            // Polls every 10 ms against the wall clock (System.currentTimeMillis), so changing the
            // system time during the wait shortens or lengthens it.
            while (!timeoutFlag && !mCardFound && !mIsReadCardCanceled) {
                if (System.currentTimeMillis() - beginTime <= excuteTime) {
                    Thread.sleep(10);
                } else {
                    timeoutFlag = true;
                }
            }

            // Timeout is checked before cancel and detection. A card found in the same poll that
            // the time ran out is therefore reported as a timeout.
            if (timeoutFlag) {
                TYLog.e(TAG, "");
                cardInfo.setResponseCode("01");
                cardInfo.setResponseStatus("01");
                if (listener != null)
                    listener.onReadCard(cardInfo);
            } else if (mIsReadCardCanceled) {
                TYLog.e(TAG, "");
                cardInfo.setResponseCode("01");
                cardInfo.setResponseStatus("02");
                if (listener != null)
                    listener.onReadCard(cardInfo);
            } else if (mCardFound) {
                com.cylalix.smartpos.service.CardInfo mscInfo = null;
                String inputTips = null;
                // Only the first extra argument is used as input tips: a String as is, a byte[] as
                // its hex text, anything else as null.
                if (cardParams != null && cardParams.length > 0) {
                    if (cardParams[0] instanceof String) {
                        inputTips = (String) cardParams[0];
                    } else if (cardParams[0] instanceof byte[]) {
                        inputTips = GPMethods
                                .bytesToHexString((byte[]) cardParams[0]);
                    } else {
                        inputTips = null;
                    }
                }

                String cardType = cardInfo.getCardType();

                TYLog.i(TAG, "");

                // The listener learns the card type before the card data is read. Cancel is
                // checked again right after, so a cancel issued from that callback ends the read
                // with status "02".
                if (listener != null)
                    listener.onReadCardType(cardInfo);

                if (mIsReadCardCanceled) {
                    TYLog.e(TAG, "");
                    cardInfo.setResponseCode("01");
                    cardInfo.setResponseStatus("02");

                    if (listener != null)
                        listener.onReadCard(cardInfo);
                    return cardInfo;
                }

                if (cardType == null) {
                    TYLog.e(TAG, "");
                    cardInfo.setResponseCode("01");
                    cardInfo.setResponseStatus("03");

                    if (listener != null)
                        listener.onReadCard(cardInfo);
                } else if (cardType.equals("01")) { // MSR Card
                    // Magnetic card: reads track data through the service with the tips and mode
                    // byte 0. Success requires a non-null card number; expiry, encrypted tracks 1
                    // to 3 and service code are copied as delivered.
                    TYLog.i(TAG, "");
                    judgeIPosServiceAndInit();

                    if (posService != null)
                        mscInfo = posService.subCommonGetMscData(inputTips,
                                (byte) 0);

                    if (mscInfo != null && mscInfo.getCardNumber() != null) {
                        TYLog.i(TAG, "");
                        cardInfo.setCardNo(mscInfo.getCardNumber());
                        cardInfo.setCardValidThru(mscInfo.getExpiryDate());
                        cardInfo.setEncTrack1(mscInfo.getEncTrack1Ex());
                        cardInfo.setEncTrack2(mscInfo.getEncTrack2Ex());
                        cardInfo.setEncTrack3(mscInfo.getEncTrack3Ex());
                        cardInfo.setResponseCode("00");
                        cardInfo.setResponseStatus("00");
                        cardInfo.setServiceCode(mscInfo.getServiceCode());

                        if (listener != null)
                            listener.onReadCard(cardInfo);
                    } else {
                        TYLog.e(TAG, "");
                        cardInfo.setResponseCode("01");
                        cardInfo.setResponseStatus("04");
                        if (listener != null)
                            listener.onReadCard(cardInfo);
                    }

                } else if (cardType.equals("02") || cardType.equals("03")) {
                    // 02: contact IC card, 03: contactless card
                    if (cardType.equals("02")) {
                        TYLog.i(TAG, "");
                    } else if (cardType.equals("03")) {
                        TYLog.i(TAG, "");
                    }
                    // Contact ("02") and contactless ("03") cards run the service's chip process
                    // on channel 0 or 2, the same channel numbers clearAID and updateAID use.
                    // Integer.valueOf requires amount to be a decimal integer within int range.
                    // For example, "999999999999" throws NumberFormatException and ends in status
                    // "10".
                    int pboc_result = -1;
                    TYLog.i(TAG, "before process");
                    TYLog.i(TAG, "cardType:" + cardType + "\namount:" + amount + "\ntradeTime:" + tradeTime);
                    judgeIPosServiceAndInit();
                    if (posService != null)
                        pboc_result = posService.pbocProcess(cardType.equals("02") ? 0 : 2, Integer.valueOf(amount), tradeTime);
                    TYLog.i(TAG, "pboc result:" + pboc_result);
                    TYLog.i(TAG, "after process");
                    // Process results 0 and 1 are both treated as success; any other value,
                    // including -1 when posService is null, gives status "05".
                    if (pboc_result != 0 && pboc_result != 1) {
                        TYLog.e(TAG, "");
                        cardInfo.setResponseCode("01");
                        cardInfo.setResponseStatus("05");

                        if (listener != null)
                            listener.onReadCard(cardInfo);
                    } else {
                        String encTracks2 = "";
                        // The tag list with no requested tags is fetched and its hex becomes the
                        // IC data stored as field 55.
                        byte[] icResult = getTlvList(new int[]{});
                        byte[] track2Bytes = getTlv(0x57);
                        byte[] cardSNBytes = getTlv(0x5f34);
                        byte[] cardNoBytes = getTlv(0x5a);
                        byte[] cardHolderNameBytes = getTlv(0x5f20);
                        String temp = GPMethods.bytesToHexString(track2Bytes);
                        // Drops the first four hex digits, two bytes. For a one-byte tag such as
                        // 57 these are the tag and a one-byte length, leaving the track 2 value.
                        String tracks2 = temp.substring(4);
                        TYLog.i(TAG, "tracks2 length:" + tracks2.length());
                        if (tracks2 != null) {
                            judgeIPosServiceAndInit();
                            if (posService != null) {
                                // Track 2 is encrypted by the service with the same tips. The
                                // encrypted form is stored only when the reply status is 36864;
                                // otherwise encTrack2 keeps any earlier value.
                                CommandResponseData crd = posService.subCommonEncTrack2Data(inputTips, tracks2);
                                Log.i(TAG, "statusCode:" + (crd != null ? crd.getStatusCode() : null));
                                if (crd != null && crd.getStatusCode() == 36864) {
                                    encTracks2 = (String) crd.getData();
                                    Log.i(TAG, "encTracks2:" + encTracks2);
                                    cardInfo.setEncTrack2(encTracks2);
                                }
                            }
                        }
                        // Card number from tag 5A, with the first four hex digits, the tag and
                        // length, removed as for track 2.
                        temp = GPMethods.bytesToHexString(cardNoBytes);
                        temp = temp.substring(4);
                        TYLog.i(TAG, "original card number:" + temp);
                        if (temp != null && temp.toUpperCase(Locale.getDefault()).endsWith("")) {
                            temp = temp.substring(0, temp.length() - 1);
                        }
                        cardInfo.setCardNo(temp);
                        cardInfo.setIcData55(GPMethods.bytesToHexString(icResult));
                        temp = GPMethods.bytesToHexString(cardSNBytes);
                        // Tag 5F34 has a two-byte tag plus a one-byte length, so six hex digits
                        // are dropped to leave the sequence number.
                        temp = temp.substring(6);
                        cardInfo.setCardSequence(temp);
                        temp = tracks2.split("")[1];
                        cardInfo.setCardValidThru(temp.substring(0, 4));
                        TYLog.i(TAG, "card type:" + cardInfo.getCardType());
                        cardInfo.setResponseCode("00");
                        cardInfo.setResponseStatus("00");

                        if (cardHolderNameBytes != null) {
                            String cardHolderName = new String(cardHolderNameBytes, "");
                            cardInfo.setCardHolderName(cardHolderName);
                        }

                        if (listener != null)
                            listener.onReadCard(cardInfo);
                    }
                }
            } else {
                TYLog.d(TAG, "");
                cardInfo.setResponseCode("01");
                cardInfo.setResponseStatus("09");
                if (listener != null)
                    listener.onReadCard(cardInfo);
            }
        } catch (Exception e) {
            cardInfo.setResponseCode("01");
            cardInfo.setResponseStatus("10");
            if (listener != null)
                listener.onReadCard(cardInfo);
            e.printStackTrace();
        }

        // Reached after every outcome inside the try and catch, but not by the early returns
        // above. It marks the read cancelled so late callbacks and other loops stop, closes the
        // configured interfaces, and stores the card number when one was found.
        mIsReadCardCanceled = true;
        judgeIPosServiceAndInit();

        if (deviceApi != null)
            deviceApi.closeReader(mAllowMsr, mAllowIc, mAllowContactlessIc);
        saveCardNum(cardInfo.getCardNo());
        return cardInfo;
    }

    /**
     * 保存卡号
     *
     * @param cardNum
     */
    private void saveCardNum(String cardNum) {
        // Stores the number in the private "sdkData" preferences under "cardnum". apply writes
        // asynchronously. Null or empty numbers are ignored, so the previous number stays
        // available to getMaskPan and setPinPadConfig.
        TYLog.d(TAG, "cardNum : " + cardNum);
        if (!TextUtils.isEmpty(cardNum) && mContext != null) {
            SharedPreferences spf = mContext.getSharedPreferences("sdkData", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = spf.edit();
            editor.putString("cardnum", cardNum);
            editor.apply();
        }
    }

    /**
     * 获取卡号
     *
     * @return
     */
    private String getCardNum() {
        // Returns null when no number was ever saved or there is no context.
        String cardNum = null;
        if (mContext != null) {
            SharedPreferences spf = mContext.getSharedPreferences("sdkData", Context.MODE_PRIVATE);
            cardNum = spf.getString("cardnum", null);
        }
        return cardNum;
    }

    @Override
    public int tradeResponse(String amount, String response) {
        checkPermission("android.permission.CLOUDPOS_SMARTCARD");
        int status = 1;
        if (TextUtils.isEmpty(amount)) {
            if (listener != null)
                listener.onTradeResponse(2);
            return 2;
        }
        judgeIPosServiceAndInit();
        try {
            if (posService != null) {
                status = posService.tradeResponse(amount, response);
            }
            if (status == 0) {
                status = 0;
            } else {
                status = 1;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            status = 1;
        }
        if (listener != null)
            listener.onTradeResponse(status);


        deviceApi.closeReader(true, true, true);
        return status;
    }

    @Override
    public boolean cancelReadCard() {
        checkPermission("android.permission.CLOUDPOS_MSR");
        checkPermission("android.permission.CLOUDPOS_SMARTCARD");
        checkPermission("android.permission.CLOUDPOS_CONTACTLESS_CARD");
        judgeIPosServiceAndInit();
        try {
            TYLog.d(TAG, "=====cancel card reading========");
            if (deviceApi != null) {
                mIsReadCardCanceled = true;
                deviceApi.closeReader(true, true, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null)
                listener.onCancelReadCard(false);
            return false;
        }
        if (listener != null)
            listener.onCancelReadCard(true);

        return true;
    }

    @Override
    public int startSearchCard(boolean isSupportMagCard,
                               boolean isSupportICCard, boolean isSupportRFCard, int timeout) {
        checkPermission("android.permission.CLOUDPOS_MSR");
        checkPermission("android.permission.CLOUDPOS_SMARTCARD");
        checkPermission("android.permission.CLOUDPOS_CONTACTLESS_CARD");
        int result;
        cardInfo = new CardInfo();
        try {
            if (isSupportMagCard) {
                judgeIPosServiceAndInit();
                if (posService != null)
                    posService.setMscCardListener(new TYPosServiceListener());
            }
            if (isSupportICCard) {
                judgeIPosServiceAndInit();
                if (posService != null)
                    posService.setICCardListener(new TYPosServiceListener());
            }
            if (isSupportRFCard) {
                judgeIPosServiceAndInit();
                if (posService != null)
                    posService.setNFCCardListener(new TYPosServiceListener());
            }
            mCardFound = false;
            mIsReadCardCanceled = false;
            judgeIPosServiceAndInit();
            if (deviceApi != null)
                deviceApi.openReader(isSupportMagCard, isSupportICCard,
                        isSupportRFCard);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        long startTime = SystemClock.elapsedRealtime();
        long currentTime;

        while (true) {
            currentTime = SystemClock.elapsedRealtime();

            // A timeout of 0 or less waits until a card is found or the search is cancelled. A
            // timeout of 30 waits 30000 ms measured on elapsedRealtime, which setSystemClock does
            // not affect.
            if (timeout > 0 && (currentTime - startTime) >= (timeout * 1000)) {
                result = 48;
                break; // 超时
            }

            if (mCardFound) {
                result = checkCardStatus(cardInfo.getCardType(),
                        cardInfo.getCardStatus());
                break;
            } else if (mIsReadCardCanceled) {
                result = 64;
                break;
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (listener != null)
            listener.onStartSearchCard(result);

        return result;
    }

    /**
     * Maps the detected type and the low four bits of the status to a result code. Magnetic cards
     * give 0. Contact cards give 17 for 0, 16 for 1 and 18 for 3; contactless cards give 33 for 0
     * and 32 for 2; every other value gives 0. For example, contactless status 0x12 is 18, 18 % 16
     * = 2, so the result is 32. A negative status leaves a negative remainder and therefore gives
     * 0.
     */
    private int checkCardStatus(String cardType, int cardStatus) {
        int result = 0;

        if ("01".equals(cardType)) {

        }else if ("02".equals(cardType)) {
            switch (cardStatus % 16) {
                case 0:
                    result = 17;
                    break;
                case 1:
                    result = 16;
                    break;
                case 3:
                    result = 18;
                    break;
                default:
                    break;
            }
        } else if ("03".equals(cardType)) {
            switch (cardStatus % 16) {
                case 0:
                    result = 33;
                    break;
                case 2:
                    result = 32;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    @Override
    public int stopSearchCard() {
        checkPermission("android.permission.CLOUDPOS_MSR");
        checkPermission("android.permission.CLOUDPOS_SMARTCARD");
        checkPermission("android.permission.CLOUDPOS_CONTACTLESS_CARD");
        int result = 0;
        judgeIPosServiceAndInit();
        boolean success = false;

        mIsReadCardCanceled = true;
        if (deviceApi != null)
            success = deviceApi.closeReader(true, true, true);

        result = !success ? 1 : result;

        if (listener != null)
            listener.onStopSearchCard(result);

        return result;
    }

    @Override
    public CardInfo getMagCardData(Object... inputTips) {
        checkPermission("android.permission.CLOUDPOS_MSR");
        judgeIPosServiceAndInit();
        com.cylalix.smartpos.service.CardInfo mscInfo = null;
        try {
            String tips = null;

            // Same handling of the first extra argument as in readCardInfo: a String as is, a
            // byte[] as hex, anything else null.
            if (inputTips != null && inputTips.length > 0) {
                if (inputTips[0] instanceof String) {
                    tips = (String) inputTips[0];
                } else if (inputTips[0] instanceof byte[]) {
                    tips = GPMethods.bytesToHexString((byte[]) inputTips[0]);
                } else {
                    tips = null;
                }
            }

            if (posService != null)
                mscInfo = posService.subCommonGetMscData(tips, (byte) 0);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (mscInfo != null && mscInfo.getCardNumber() != null) {
            TYLog.e(TAG, "");
            cardInfo.setCardNo(mscInfo.getCardNumber());
            cardInfo.setCardValidThru(mscInfo.getExpiryDate());
            cardInfo.setEncTrack1(mscInfo.getEncTrack1Ex());
            cardInfo.setEncTrack2(mscInfo.getEncTrack2Ex());
            cardInfo.setEncTrack3(mscInfo.getEncTrack3Ex());
            cardInfo.setResponseCode("00");
            cardInfo.setResponseStatus("00");
            cardInfo.setServiceCode(mscInfo.getServiceCode());

            saveCardNum(mscInfo.getCardNumber());
        } else {
            TYLog.e(TAG, "");
            cardInfo.setResponseCode("01");
            cardInfo.setResponseStatus("04");
        }

        if (listener != null)
            listener.onGetMagCardData(cardInfo);

        return cardInfo;
    }

    @Override
    public OperationResult powerOn() {
        checkPermission("android.permission.CLOUDPOS_SMARTCARD");
        checkPermission("android.permission.CLOUDPOS_CONTACTLESS_CARD");
        judgeIPosServiceAndInit();
        OperationResult result = new OperationResult();
        CommandResponseData crd = null;
        if (deviceApi != null)
            crd = deviceApi.powerOn();

        if (crd != null) {
            int statusCode = crd.getStatusCode();
            if (statusCode == 36864) {
                String data = (String) crd.getData();
                TYLog.d(TAG, "" + data);
                result.setStatusCode(0);
                result.setData(data);
            } else {
                result.setStatusCode(statusCode);
            }
        }

        if (listener != null)
            listener.onPowerOn(result);

        return result;
    }

    @Override
    public int powerOff() {
        checkPermission("android.permission.CLOUDPOS_SMARTCARD");
        checkPermission("android.permission.CLOUDPOS_CONTACTLESS_CARD");
        judgeIPosServiceAndInit();
        int result = 1;

        CommandResponseData crd = null;
        if (deviceApi != null)
            crd = deviceApi.powerOff();
        if (crd != null) {
            int statusCode = crd.getStatusCode();
            if (statusCode == 36864) {
                result = 0;
            } else {
                result = statusCode;
            }
        }

        if (listener != null)
            listener.onPowerOff(result);

        return result;
    }

    @Override
    public int halt() {
        checkPermission("android.permission.CLOUDPOS_CONTACTLESS_CARD");
        judgeIPosServiceAndInit();
        int result = 1;

        CommandResponseData crd = null;
        if (deviceApi != null)
            crd = deviceApi.halt();
        if (crd != null) {
            int statusCode = crd.getStatusCode();
            if (statusCode == 36864) {
                result = 0;
            } else {
                result = statusCode;
            }
        }
        if (listener != null)
            listener.onHalt(result);

        return result;
    }

    @Override
    public int active() {
        checkPermission("android.permission.CLOUDPOS_CONTACTLESS_CARD");
        judgeIPosServiceAndInit();
        int result = 1;

        CommandResponseData crd = null;
        if (deviceApi != null)
            crd = deviceApi.active();
        if (crd != null) {
            int statusCode = crd.getStatusCode();
            if (statusCode == 36864) {
                result = 0;
            } else {
                result = statusCode;
            }
        }
        if (listener != null)
            listener.onActive(result);

        return result;
    }

    @Override
    public int isCardExists() {
        checkPermission("android.permission.CLOUDPOS_SMARTCARD");
        checkPermission("android.permission.CLOUDPOS_CONTACTLESS_CARD");
        judgeIPosServiceAndInit();
        int result = 1;

        CommandResponseData crd = null;
        if (deviceApi != null)
            crd = deviceApi.isCardExists();
        if (crd != null) {
            int statusCode = crd.getStatusCode();
            if (statusCode == 36864) {
                result = 0;
            } else {
                result = statusCode;
            }
        }
        if (listener != null)
            listener.onIsCardExists(result);

        return result;
    }

    @Override
    public OperationResult transmitIC(byte[] apduCommand) {
        checkPermission("android.permission.CLOUDPOS_SMARTCARD");
        OperationResult result = new OperationResult();

        if (apduCommand == null || apduCommand.length == 0) {
            if (listener != null) {
                result.setStatusCode(2);
                listener.onTransmitIC(result);
            }
            return result;
        }

        byte[] apduHeader = {};
        byte[] apduAllCommand = new byte[apduCommand.length + 5];
        System.arraycopy(apduHeader, 0, apduAllCommand, 0, 5);
        System.arraycopy(apduCommand, 0, apduAllCommand, 5, apduCommand.length);

        result = transmit(apduAllCommand);

        if (listener != null)
        listener.onTransmitIC(result);

        return result;
    }


    @Override
    public OperationResult transmitRF(byte[] apduCommand) {
        checkPermission("android.permission.CLOUDPOS_CONTACTLESS_CARD");
        OperationResult result = new OperationResult();
        if (apduCommand == null || apduCommand.length == 0) {
            result.setStatusCode(2);
            if (listener != null)
                listener.onTransmitRF(result);
            return result;
        }

        byte[] apduHeader = {};
        byte[] apduAllCommand = new byte[apduCommand.length + 5];
        System.arraycopy(apduHeader, 0, apduAllCommand, 0,
                5);
        System.arraycopy(apduCommand, 0, apduAllCommand, 5,
                apduCommand.length);

        result = transmit(apduAllCommand);

        if (listener != null)
        listener.onTransmitRF(result);

        return result;
    }

    private OperationResult transmit(byte[] data) {
        // Common raw-command path used by the card, Mifare and key methods. Empty input gives
        // status 2 without a service call. On status 36864 the response bytes become hex text as
        // data, or no data when empty; other statuses are passed through. The response data is
        // cast to byte[] before the status is checked.
        judgeIPosServiceAndInit();
        OperationResult result = new OperationResult();
        if (data == null || data.length == 0) {
            result.setStatusCode(2);
            return result;
        }

        CommandResponseData crd = null;
        if (deviceApi != null)
            crd = deviceApi.transmit(data);
        if (crd != null) {
            int statusCode = crd.getStatusCode();
            byte[] resData = (byte[])crd.getData();
            if (statusCode == 36864) {
                result.setStatusCode(0);
                if (resData != null && resData.length > 0) {
                    result.setData(GPMethods.bytesToHexString(resData));
                }
            } else {
                result.setStatusCode(statusCode);
            }
        }
        return result;
    }

    @Override
    public OperationResult openPSAMCard(int slotNumber) {
        judgeIPosServiceAndInit();
        OperationResult result = new OperationResult();

        if (slotNumber != 1 && slotNumber != 2 && slotNumber != 3) {
			TYLog.e(TAG, "openPSAMCard param error !");
			if (listener != null) {
				result.setStatusCode(2);
				listener.onOpenPSAMCard(result);
			}
			return result;
        }

        CommandResponseData crd = null;
        if (deviceApi != null)
            crd = deviceApi.openPSAMCard(slotNumber);
        if (crd != null) {
            int statusCode = crd.getStatusCode();
            if (statusCode == 36864) {
                String data = (String) crd.getData();
                TYLog.d(TAG, "" + data);
                result.setStatusCode(0);
                result.setData(data);
            } else {
                result.setStatusCode(statusCode);
            }
        }

        if (listener != null)
            listener.onOpenPSAMCard(result);

        return result;
    }

    @Override
    public int closePSAMCard(int slotNumber) {
        judgeIPosServiceAndInit();
        int result = 1;

        if (slotNumber != 1 && slotNumber != 2 && slotNumber != 3) {
            TYLog.e(TAG, "closePSAMCard params error !");
            if (listener != null)
                listener.onClosePSAMCard(2);
            return 2;
        }

        CommandResponseData crd = null;
        if (deviceApi != null)
            crd = deviceApi.closePSAMCard(slotNumber);
        if (crd != null) {
            int statusCode = crd.getStatusCode();
            if (statusCode == 36864) {
                result = 0;
            } else {
                result = statusCode;
            }
        }

        if (listener != null)
            listener.onClosePSAMCard(result);


        return result;
    }

    @Override
    public OperationResult transmitPSAM(int slotNumber, byte[] apduCommand) {
        // Rejects slots other than 1 to 3 and empty commands with status 2 before building the
        // command.
        OperationResult result = new OperationResult();

        if ((slotNumber != 1 && slotNumber != 2 && slotNumber != 3) || apduCommand == null || apduCommand.length == 0) {
			TYLog.e(TAG, "closePSAMCard params error !");
			result.setStatusCode(2);
			if (listener != null)
				listener.onTransmitPSAM(result);
			return result;
        }

        byte[] apduHeader = {};
        if (slotNumber == 1)
            apduHeader[3] = 0x0;
        if (slotNumber == 2)
            apduHeader[3] = 0x1;
        if (slotNumber == 3)
            apduHeader[3] = 0x2;

        byte[] apduAllCommand = new byte[apduCommand.length + 5];
        System.arraycopy(apduHeader, 0, apduAllCommand, 0,
                5);
        System.arraycopy(apduCommand, 0, apduAllCommand, 5,
                apduCommand.length);

        result = transmit(apduAllCommand);

        if (listener != null)
            listener.onTransmitPSAM(result);


        return result;
    }

    @Override
    public int verifyKeyA(int blockNum, byte[] key) {
        judgeIPosServiceAndInit();
        int result = 1;

        if (blockNum < 0 || key == null || key.length == 0) {
			TYLog.e(TAG, "verifyKeyA params error !");
			if (listener != null)
				listener.onVerifyKeyA(2);
			return 2;
        }

        CommandResponseData crd = null;
        if (deviceApi != null)
            crd = deviceApi.verifyKey(blockNum, key,
                    0);

        if (crd != null) {
            int statusCode = crd.getStatusCode();
            if (statusCode == 36864) {
                result = 0;
            } else {
                result = statusCode;
            }
        }

        if (listener != null)
            listener.onVerifyKeyA(result);

        return result;
    }

    @Override
    public int verifyKeyB(int blockNum, byte[] key) {
        judgeIPosServiceAndInit();
        int result = 1;

        if (blockNum < 0 || key == null || key.length == 0) {
			TYLog.e(TAG, "verifyKeyA params error !");
			if (listener != null)
				listener.onVerifyKeyB(2);
			return 2;
        }

        CommandResponseData crd = null;
        if (deviceApi != null)
            crd = deviceApi.verifyKey(blockNum, key,
                    1);
        if (crd != null) {
            int statusCode = crd.getStatusCode();
            if (statusCode == 36864) {
                result = 0;
            } else {
                result = statusCode;
            }
        }

        if (listener != null)
            listener.onVerifyKeyB(result);

        return result;
    }

    @Override
    public OperationResult readBlock(int blockNum, int length) {
        OperationResult result = new OperationResult();
        if (blockNum < 0 || length < 0) {
        	TYLog.e(TAG, "readBlock params error !");
			result.setStatusCode(2);
			if (listener != null)
				listener.onReadBlock(result);
			return result;
        }
        byte[] commandHeader = {(byte) 0xFB, (byte) 0xA1, (byte) blockNum,
                (byte) length, 0x00};
        result = transmit(commandHeader);
        if (listener != null)
            listener.onReadBlock(result);


        return result;
    }

    @Override
    public int writeBlock(int blockNum, int length, byte[] data) {
        judgeIPosServiceAndInit();
        int result = 1;

        if (blockNum < 0 || length < 0 || data == null || data.length == 0) {
			TYLog.e(TAG, "writeBlock params error !");
			if (listener != null)
				listener.onWriteBlock(2);
			return 2;
        }

        CommandResponseData crd = null;
        if (deviceApi != null)
            crd = deviceApi.writeBlock(blockNum, length, data);
        if (crd != null) {
            int statusCode = crd.getStatusCode();
            if (statusCode == 36864) {
                result = 0;
            } else {
                result = statusCode;
            }
        }

        if (listener != null)
            listener.onWriteBlock(result);

        return result;
    }

    @Override
    public int writeValue(int blockNum, int length, byte[] data) {
        judgeIPosServiceAndInit();
        int result = 1;

        if (blockNum < 0 || length < 0 || data == null || data.length == 0) {
			TYLog.e(TAG, "writeValue params error !");
			if (listener != null)
				listener.onWriteValue(2);
			return 2;
        }

        CommandResponseData crd = null;
        if (deviceApi != null)
            crd = deviceApi.writeValue(blockNum, length, data);
        if (crd != null) {
            int statusCode = crd.getStatusCode();
            if (statusCode == 36864) {
                result = 0;
            } else {
                result = statusCode;
            }
        }

        if (listener != null)
            listener.onWriteValue(result);


        return result;
    }

    @Override
    public byte[] readValue(int blockNum, int length) {
        byte[] result = null;
        if (blockNum < 0 || length < 0) {
			TYLog.e(TAG, "readValue params error !");
			if (listener != null)
				listener.onReadValue(null);
			return null;
        }
        byte[] commandHeader = {(byte) 0xFB, (byte) 0xA4, (byte) blockNum,
                (byte) length, 0x00};
        OperationResult opResult = transmit(commandHeader);
        result = GPMethods.str2bytes(opResult.getData());

        if (listener != null)
            listener.onReadValue(result);
        return result;
    }

    @Override
    public int increaseValue(int blockNum, int length, int data) {
        judgeIPosServiceAndInit();
        int result = 1;

        if (blockNum < 0 || length < 0 || data < 0) {
			TYLog.e(TAG, "increaseValue params error !");
			if (listener != null)
				listener.onIncreaseValue(2);
			return 2;
        }

        CommandResponseData crd = null;
        if (deviceApi != null)
            crd = deviceApi.increaseValue(blockNum, length, data);
        if (crd != null) {
            int statusCode = crd.getStatusCode();
            if (statusCode == 36864) {
                result = 0;
            } else {
                result = statusCode;
            }
        }
        if (listener != null)
            listener.onIncreaseValue(result);

        return result;
    }

    @Override
    public int decreaseValue(int blockNum, int length, int data) {
        judgeIPosServiceAndInit();
        int result = 1;
        if (blockNum < 0 || length < 0 || data < 0) {
			TYLog.e(TAG, "decreaseValue params error !");
			if (listener != null)
				listener.onDecreaseValue(2);
			return 2;
        }

        CommandResponseData crd = null;
        if (deviceApi != null)
            crd = deviceApi.decreaseValue(blockNum, length, data);
        if (crd != null) {
            int statusCode = crd.getStatusCode();
            if (statusCode == 36864) {
                result = 0;
            } else {
                result = statusCode;
            }
        }

        if (listener != null)
            listener.onDecreaseValue(result);

        return result;
    }

    @Override
    public OperationResult readMifareUltralightCard(int startPg) {
        OperationResult result = new OperationResult();
        if (startPg < 0) {
			TYLog.e(TAG, "readMifareUltralightCard params error !");
			result.setStatusCode(2);
			if (listener != null)
				listener.onReadMifareUltralightCard(result);
			return result;
        }
        byte[] commandHeader = {};
        result = transmit(commandHeader);
        if (listener != null)
            listener.onReadMifareUltralightCard(result);
        return result;
    }

    @Override
    public int writeMifareUltralightCard(int startPg, byte[] data) {
        judgeIPosServiceAndInit();
        int result = 1;

        if (startPg < 0 || data == null || data.length == 0) {
			TYLog.e(TAG, "writeMifareUltralightCard params error !");
			if (listener != null)
				listener.onWriteMifareUltralightCard(2);
			return 2;
        }

        CommandResponseData crd = null;
        if (deviceApi != null)
            crd = deviceApi.writeMifareUltralightCard(startPg, data);
        if (crd != null) {
            int statusCode = crd.getStatusCode();
            if (statusCode == 36864) {
                result = 0;
            } else {
                result = statusCode;
            }
        }

        if (listener != null)
            listener.onWriteMifareUltralightCard(result);


        return result;
    }

    @Override
    public OperationResult getMifareCardInfo(int startBlk) {
        OperationResult result = new OperationResult();
        if (startBlk < 0) {
			TYLog.e(TAG, "getMifareCardInfo params error !");
			result.setStatusCode(2);
			if (listener != null)
				listener.onGetMifareCardInfo(result);
			return result;
        }
        byte[] commandHeader = {};
        result = transmit(commandHeader);
        if (listener != null)
            listener.onGetMifareCardInfo(result);
        return result;
    }

    /* (non-Javadoc)
     * @see com.cylalix.smartpos.tysmartposapi.ITYSmartPosApi#transmitMifareCard(byte[])
     */
    @Override
    public OperationResult transmitMifareCard(byte[] command) {
        // Empty or null commands give status 2. The command is then sent behind a five-byte header
        // whose last byte is the command length.
        OperationResult result = new OperationResult();
        if (command == null || command.length <= 0) {
			TYLog.e(TAG, "transmitMifareCard params error !");
			result.setStatusCode(2);
			if (listener != null)
				listener.onTransmitMifareCard(result);
			return result;
        }
        byte[] commandHead = {};
        commandHead[4] = (byte) command.length;
        byte[] allCommand = Arrays.copyOf(commandHead, command.length + 5);
        System.arraycopy(command, 0, allCommand, 5, command.length);

        result = transmit(allCommand);

        if (listener != null)
            listener.onTransmitMifareCard(result);

        return result;
    }

    @Override
    public boolean setTermConfig(EMVTermConfig config) {
        judgeIPosServiceAndInit();
        boolean result = false;
        if (config != null && posService != null) {
            try {
                posService.setTermConfig(config);
                result = true;
            } catch (RemoteException e) {
                e.printStackTrace();
                result = false;
            }
        }
        if (listener != null)
            listener.onSetTermConfig(result);

        return result;
    }

    @Override
    public EMVTermConfig getTermConfig() {
        judgeIPosServiceAndInit();
        EMVTermConfig result = null;
        try {
            if (posService != null)
                result = posService.getTermConfig();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (listener != null)
            listener.onGetTermConfig(result);

        return result;
    }

    @Override
    public boolean clearAID(int channel) {
        checkPermission("android.permission.CLOUDPOS_EMV");
        judgeIPosServiceAndInit();
        boolean result = false;
        try {
            if (posService != null) {
                if (channel == 0) {
                    posService.clearICAIDParam();
                    result = true;
                } else if (channel == 2) {
                    posService.clearRFAIDParam();
                    result = true;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            result = false;
        }
        if (listener != null)
            listener.onClearAID(result);

        return result;
    }

    @Override
    public boolean clearCAPK() {
        checkPermission("android.permission.CLOUDPOS_EMV");
        judgeIPosServiceAndInit();
        boolean result = false;
        try {
            if (posService != null) {
                posService.clearCAPKParam();
                result = true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            result = false;
        }
        if (listener != null)
            listener.onClearCAPK(result);

        return result;
    }

    @Override
    public boolean updateAID(byte[] aid, int channel) {
        checkPermission("android.permission.CLOUDPOS_EMV");
        judgeIPosServiceAndInit();
        boolean result = false;
        if (aid != null && aid.length > 0 && posService != null) {
            try {
                if (posService != null) {
                    if (channel == 0) {
                        posService.setICAIDParam(aid);
                        result = true;
                    } else if (channel == 2) {
                        posService.setRFAIDParam(aid);
                        result = true;
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (listener != null)
            listener.onUpdateAID(result);

        return result;
    }

    @Override
    public boolean updateCAPK(byte[] capk) {
        checkPermission("android.permission.CLOUDPOS_EMV");
        judgeIPosServiceAndInit();
        boolean result = false;
        if (capk != null && capk.length > 0 && posService != null) {
            try {
                posService.setCAPKParam(capk);
                result = true;
            } catch (RemoteException e) {
                e.printStackTrace();
                result = false;
            }
        }
        if (listener != null)
            listener.onUpdateCAPK(result);

        return result;
    }

    @Override
    public List<byte[]> getAID(int channel) {
        checkPermission("android.permission.CLOUDPOS_EMV");
        judgeIPosServiceAndInit();
        List<byte[]> result = null;
        ByteArray byteArray = null;
        try {
            if (posService != null) {
                if (channel == 0) {
                    byteArray = posService.getICAIDParam();
                } else if (channel == 2) {
                    byteArray = posService.getRFAIDParam();
                }
                if (byteArray != null)
                    result = byteArray.getByteArray();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            result = null;
        }
        if (listener != null)
            listener.onGetAID(result);

        return result;
    }

    @Override
    public List<byte[]> getCAPK() {
        checkPermission("android.permission.CLOUDPOS_EMV");
        judgeIPosServiceAndInit();
        List<byte[]> result = null;
        ByteArray byteArray = null;
        try {
            if (posService != null) {
                byteArray = posService.getCAPKParam();
                if (byteArray != null)
                    result = byteArray.getByteArray();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            result = null;
        }
        if (listener != null)
            listener.onGetCAPK(result);

        return result;
    }

    @Override
    public void emvProcess(EMVTransData transData, EMVTransListener listener) {
        checkPermission("android.permission.CLOUDPOS_EMV");
        judgeIPosServiceAndInit();
        TYPosServiceListener posServiceListener = new TYPosServiceListener();
        //Set EMVTransListener
        posServiceListener.setEMVTransListener(listener);
        try {
            if (posService != null) {
                posService.process(transData, posServiceListener);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] getTlv(int tag) {
        checkPermission("android.permission.CLOUDPOS_EMV");
        judgeIPosServiceAndInit();
        byte[] result = null;
        try {
            if (posService != null)
                result = posService.getTLV(tag);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (listener != null)
            listener.onGetTlv(result);

        return result;
    }

    @Override
    public byte[] getTlvValue(int tag) {
        checkPermission("android.permission.CLOUDPOS_EMV");
        judgeIPosServiceAndInit();
        byte[] result = null;
        try {
            if (posService != null)
                result = posService.getTlvValue(tag);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (listener != null)
            listener.onGetTlvValue(result);

        return result;
    }

    @Override
    public byte[] getTlvList(int[] tags) {
        checkPermission("android.permission.CLOUDPOS_EMV");
        judgeIPosServiceAndInit();
        byte[] result = null;
        try {
            if (posService != null)
                result = posService.getTLVList(tags);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (listener != null)
            listener.onGetTlvList(result);

        return result;
    }

    @Override
    public int setTlv(int tag, byte[] value) {
        checkPermission("android.permission.CLOUDPOS_EMV");
        judgeIPosServiceAndInit();
        int result = 1;
        if (value == null) {
        	TYLog.e(TAG, "value is null !");
			if (listener != null)
				listener.onSetTlv(2);
			return 2;
        }
        try {
            if (posService != null) {
                posService.setTLV(tag, value);
                result = 0;
            } else {

                result = 1;
            }
        } catch (RemoteException e) {
            result = 1;
            e.printStackTrace();
        }
        if (listener != null)
            listener.onSetTlv(result);

        return result;
    }

    @Override
    public Balance queryECBalance(int transType) {
        checkPermission("android.permission.CLOUDPOS_EMV");
        judgeIPosServiceAndInit();
        Balance result = null;
        try {
            if (posService != null)
                result = posService.queryECBalance(transType);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (listener != null)
            listener.onQueryECBalance(result);

        return result;
    }

    @Override
    public List<EMVCardLog> getEmvCardLog(int bytes, EMVTransListener listener) {
        checkPermission("android.permission.CLOUDPOS_EMV");
        judgeIPosServiceAndInit();
        List<EMVCardLog> result = null;
        try {
            if (posService != null) {
                //Set EMVTransListener
                TYPosServiceListener posServiceListener = new TYPosServiceListener();
                posServiceListener.setEMVTransListener(listener);
                result = posService.getEmvCardLog(bytes, posServiceListener);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (this.listener != null)
            this.listener.onGetEmvCardLog(result);

        return result;
    }


    @Override
    public String getTlvEncrypted(int tag, int keyIndex, byte[]... data) {
        String result = null;
        byte[] tlv = getTlv(tag);
        if (tlv != null && tlv.length > 0) {
            OperationResult encrypted = encryptData(keyIndex, tlv, data != null && data.length != 0 ? 2 : 0, data);
            if (encrypted != null && encrypted.getStatusCode() == 0) {
                result = encrypted.getData();
            }
        }
        if (listener != null)
            listener.onGetTlvEncrypted(result);
        return result;
    }

    @Override
    public String getTlvValueEncrypted(int tag, int keyIndex, byte[]... data) {
        String result = null;
        byte[] tlvValue = getTlvValue(tag);
        if (tlvValue != null && tlvValue.length > 0) {
            OperationResult encrypted = encryptData(keyIndex, tlvValue, data != null && data.length != 0 ? 2 : 0, data);
            if (encrypted != null && encrypted.getStatusCode() == 0) {
                result = encrypted.getData();
            }
        }
        if (listener != null)
            listener.onGetTlvValueEncrypted(result);
        return result;
    }

    @Override
    public String getTlvListEncrypted(int[] tags, int keyIndex, byte[]... data) {
        String result = null;
        // The requested tags are wrapped under tag 70 with TlvUtils.packet, converted to bytes,
        // and encrypted in 240-byte slices. The hex outputs are joined into one string.
        String tlvList = TlvUtils.packet("70", getTlvList(tags));
        byte[] source = GPMethods.str2bytes(tlvList);
        byte[] initVector = null;
        if (source != null && source.length > 0) {
            final int BLOCK_SIZE = 240;
            final int ENCRYPT_TYPE = 0;
            StringBuffer encryptedBuffer = new StringBuffer();
            // Ceiling division. For example, 500 bytes gives 500 / 240 = 2 with a remainder, so 3
            // slices of 240, 240 and 20 bytes. Exactly 480 bytes gives 2 full slices.
            int size = source.length % BLOCK_SIZE == 0 ? source.length / BLOCK_SIZE : source.length / BLOCK_SIZE + 1;
            OperationResult encrypted;
            byte[] encryptData;
            int len;
            int encryptType = ENCRYPT_TYPE;
            if (data != null && data.length > 0) {
                // When an initial vector is supplied, type 2 is used for every slice and only the
                // first extra array serves as the first vector.
                encryptType = 2;
                initVector = data[0];
            }

            for (int i = 0; i < size; i++) {
                // Every slice is a full 240 bytes except possibly the last, which gets the
                // remainder. Since 240 is a multiple of 8, only that last slice can be padded by
                // encryptData.
                len = source.length >= BLOCK_SIZE * (i + 1) ? BLOCK_SIZE : source.length % BLOCK_SIZE;
                encryptData = Arrays.copyOfRange(source, i * BLOCK_SIZE, i * BLOCK_SIZE + len);
                encrypted = encryptData(keyIndex, encryptData, encryptType, initVector);
                if (encrypted != null && encrypted.getStatusCode() == 0) {
                    String tmpResult = encrypted.getData();
                    // chain the last 8 bytes of the block as the next IV
                    if (encryptType == 2 || encryptType == 3) {
                        // The last 16 hex characters are the final 8 ciphertext bytes of this
                        // slice and become the vector for the next slice, chaining the slices
                        // together.
                        initVector = GPMethods.str2bytes(tmpResult.substring(tmpResult.length() - 16, tmpResult.length()));
                    }
                    encryptedBuffer.append(tmpResult);
                } else {
                    // A single failed slice discards everything, so the method returns null rather
                    // than partial ciphertext.
                    encryptedBuffer = null;
                    break;
                }
            }

            TYLog.i(TAG, "encryptedData:" + encryptedBuffer);
            result = encryptedBuffer == null ? null : encryptedBuffer.toString();
        }

        if (listener != null)
            listener.onGetTlvListEncrypted(result);

        return result;
    }

    @Override
    public String getMaskPan() {
        String maskPan = "";
        String cardNum = getCardNum();
        if (!TextUtils.isEmpty(cardNum)) {
            String firstSix = cardNum.substring(0, 6);
            String lastFour = cardNum.substring(cardNum.length() - 4);
            String middleNum = "";
            for (int n = 0; n < cardNum.length() - 10; n++) {
                middleNum += "*";
            }
            maskPan = firstSix + middleNum + lastFour;
        }
        if (listener != null)
            listener.onGetMaskPan(maskPan);
        return maskPan;
    }


    @Override
    public int selectKeyGroup(int groupNumber) {
        judgeIPosServiceAndInit();
        if (groupNumber < 0 || groupNumber > 9) {
            TYLog.d(TAG, "不支持的密钥索引");
            if (listener != null)
                listener.onSelectKeyGroup(2);
            return 2;
        }
        int result = 1;
        CommandResponseData crd = null;
        if (deviceApi != null)
            crd = deviceApi.selectKeyGroup(groupNumber);
        if (crd != null) {
            int statusCode = crd.getStatusCode();
            if (statusCode == 36864) {
                result = 0;
            } else {
                result = statusCode;
            }
        }
        if (listener != null)
            listener.onSelectKeyGroup(result);

        return result;
    }

    @Override
    public int updateMainKey(String mainKey, String checkValue) {
        checkPermission("android.permission.CLOUDPOS_PIN_UPDATE_MASTER_KEY");
        judgeIPosServiceAndInit();
        if (mainKey == null || mainKey.trim().length() % 8 != 0 || (checkValue != null && checkValue.trim().length() % 8 != 0)) {
            TYLog.d(TAG, "待更新主秘钥有误");
            if (listener != null)
                listener.onUpdateMainKey(2);
            return 2;
        }
        int result = 1;
        CommandResponseData crd = null;
        if (deviceApi != null)
            crd = deviceApi.updateMainKey(mainKey, checkValue);
        if (crd != null) {
            int statusCode = crd.getStatusCode();
            if (statusCode == 36864) {
                result = 0;
            } else {
                result = statusCode;
            }
        }
        if (listener != null)
            listener.onUpdateMainKey(result);

        return result;
    }

    @Override
    public int updatePlainMainKey(String mainKey) {
        judgeIPosServiceAndInit();
        if (mainKey == null || mainKey.length() % 8 != 0) {
            int result = 2;
            TYLog.e(TAG, "updatePlainMainKey 参数错误");
            return result;
        }
        byte[] rootEnterKeyMode = {};
        transmit(rootEnterKeyMode);
        byte[] rootEnterKeyAuth = {};
        transmit(rootEnterKeyAuth);
        byte[] commandHeader = {};
        byte[] mainKeyBytes = GPMethods.str2bytes(mainKey);
        byte[] updateMainKeyCommand = new byte[mainKeyBytes.length + 5];
        System.arraycopy(commandHeader, 0, updateMainKeyCommand, 0, 5);
        System.arraycopy(mainKeyBytes, 0, updateMainKeyCommand, 5, mainKeyBytes.length);
        // The key update's result is kept and judged after the quit command is sent. The results
        // of the enter and quit commands themselves are ignored.
        OperationResult updateResult = transmit(updateMainKeyCommand);
        byte[] rootQuitKeyMode = {};
        transmit(rootQuitKeyMode);
        // The listener is told only on failure, with 1. Success returns 0 without a callback.
        if (updateResult.getStatusCode() != 0) {
            if (listener != null) {
                listener.onUpdatePlainMainKey(1);
            }
            return 1;
        }

        return 0;
    }

    @Override
    public int updateWorkKey(int keyIndex, String workkeyValue, String checkValue) {
        checkPermission("android.permission.CLOUDPOS_PIN_UPDATE_USER_KEY");
        judgeIPosServiceAndInit();
        if (keyIndex < 0 || keyIndex > 2 || workkeyValue == null || workkeyValue.trim().length() % 8 != 0 || checkValue == null || checkValue.trim().length() % 8 != 0) {
            TYLog.d(TAG, "待更新工作秘钥有误");
            if (listener != null)
                listener.onUpdateWorkKey(2);
            return 2;
        }
        int result = 1;
        CommandResponseData crd = null;
        if (deviceApi != null)
            crd = deviceApi.updateWorkKey(keyIndex, workkeyValue, checkValue);
        if (crd != null) {
            int statusCode = crd.getStatusCode();
            if (statusCode == 36864) {
                result = 0;
            } else {
                result = statusCode;
            }
        }
        if (listener != null)
            listener.onUpdateWorkKey(result);

        return result;
    }

    @Override
    public int updateTransKey(String transKeyValue) {
        judgeIPosServiceAndInit();
        if (transKeyValue == null || transKeyValue.trim().length() % 8 != 0) {
            TYLog.d(TAG, "");
            if (listener != null)
                listener.onUpdateTransKey(2);
            return 2;
        }
        int result = 1;
        CommandResponseData crd = null;
        if (deviceApi != null)
            crd = deviceApi.updateTransKey(transKeyValue);
        if (crd != null) {
            int statusCode = crd.getStatusCode();
            if (statusCode == 36864) {
                result = 0;
            } else {
                result = statusCode;
            }
        }
        if (listener != null)
            listener.onUpdateTransKey(result);

        return result;
    }


    @Override
    public OperationResult getCheckValue(int keyIndex, int flag) {
        judgeIPosServiceAndInit();
        OperationResult result = new OperationResult();
        if (flag < 1 || flag > 15) {
			TYLog.e(TAG, "");
			result.setStatusCode(2);
			if (listener != null)
				listener.onGetCheckValue(result);
			return result;
        }
        selectKeyGroup(keyIndex);
        byte[] rootEnterKeyMode = {};
        transmit(rootEnterKeyMode);
        byte[] rootEnterKeyAuth = {};
        transmit(rootEnterKeyAuth);
        byte[] commandHeader = {};
        OperationResult checkValueResult = transmit(commandHeader);
        byte[] rootQuitKeyMode = {};
        transmit(rootQuitKeyMode);


        if (listener != null)
            listener.onGetCheckValue(checkValueResult);

        return checkValueResult;
    }

    @Override
    public OperationResult calculateMac(byte[] data, int mode, Object... info) {
    	checkPermission("android.permission.CLOUDPOS_PIN_MAC");
        judgeIPosServiceAndInit();
        OperationResult result = new OperationResult();
        if (data == null || data.length == 0) {
            TYLog.e(TAG, "待计算数据为空");
            if (listener != null) {
				result.setStatusCode(2);
				listener.onCalculateMac(result);
			}
			return result;
        }
        CommandResponseData crd = null;
        try {
            String infoText = null;
            if (info != null && info.length > 0) {
                if (info[0] instanceof String) {
                    infoText = (String) info[0];
                } else if (info[0] instanceof byte[]) {
                    infoText = GPMethods.bytesToHexString((byte[]) info[0]);
                }
            }
            if (posService != null)
                crd = posService.subCommonCalculateMac(
                        GPMethods.bytesToHexString(data), (byte) mode, infoText);
            if (crd != null) {
                int statusCode = crd.getStatusCode();
                String mResult = (String) crd.getData();
                if (statusCode == 36864) {
                    result.setStatusCode(0);
                    if (mResult != null && mResult.length() > 0) {
                        result.setData(mResult);
                    }
                } else {
                    result.setStatusCode(statusCode);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (listener != null)
            listener.onCalculateMac(result);

        return result;
    }


    @Override
    public OperationResult getRandom() {
        judgeIPosServiceAndInit();
        OperationResult result = new OperationResult();
        CommandResponseData crd = null;
        if (deviceApi != null)
            crd = deviceApi.getRandom();
        if (crd != null) {
            int statusCode = crd.getStatusCode();
            String mResult = (String) crd.getData();
            if (statusCode == 36864) {
                result.setStatusCode(0);
                if (mResult != null && mResult.length() > 0) {
                    TYLog.d(TAG, "getRandom = " + mResult);
                    result.setData(mResult);
                }
            } else {
                result.setStatusCode(statusCode);
            }
        }
        if (listener != null)
            listener.onGetRandom(result);

        return result;
    }

    /**
     * @param keyIndex
     * @param data
     * @param type
     * @param info
     * @return
     */
    @Override
    public OperationResult encryptData(int keyIndex, byte[] data, int type,
                                       byte[]... info) {
        // keyIndex must be 0 to 4 and type 0 to 3. The info arrays are passed to deviceApi
        // unchanged.
        checkPermission("android.permission.CLOUDPOS_PIN_ENCRYPT_DATA");
        judgeIPosServiceAndInit();
        OperationResult result = new OperationResult();
        if (keyIndex < 0 || keyIndex > 4 || data == null || data.length == 0
                || !(type == 0 || type == 1 || type == 2 || type == 3)) {
            TYLog.e(TAG, "encryptData params error!");
        	if (listener != null) {
				result.setStatusCode(2);
				listener.onEncryptData(result);
			}
			return result;
        }
        // pad to a multiple of 8: 0xD1, padding length, then 0xFF
    	if (data.length % 8 != 0) {
            int oldLength = data.length;
            int newLength = oldLength + (8 - oldLength % 8);
            if (newLength - oldLength == 1) {
                newLength += 8;
            }
            data = Arrays.copyOf(data, newLength);
            byte[] paddingData = new byte[newLength - oldLength];
            paddingData[0] = (byte) 0xD1;
            paddingData[1] = (byte) (paddingData.length - 2);
            Arrays.fill(paddingData, 2, paddingData.length, (byte) 0xFF);
            System.arraycopy(paddingData, 0, data, oldLength, paddingData.length);
        }
        CommandResponseData crd = null;
        if (deviceApi != null)
            crd = deviceApi.encryptData(keyIndex, data, type, info);
        if (crd != null) {
            int statusCode = crd.getStatusCode();
            String mResult = (String) crd.getData();
            if (statusCode == 36864) {
                result.setStatusCode(0);
                if (mResult != null && mResult.length() > 0) {
                    TYLog.d(TAG, "encryptData = " + mResult);
                    result.setData(mResult);
                }
            } else {
                result.setStatusCode(statusCode);
            }
        }
        if (listener != null)
            listener.onEncryptData(result);

        return result;
    }

    /**
     * @param sn     终端ksn
     * @param secret 密钥
     * @return
     */
    @Override
    public OperationResult encryptKSN(String sn, String secret) {
        // Both strings must be non-empty. They are sent as bytes in the platform default charset,
        // and on status 36864 a non-empty reply string becomes the data.
        checkPermission("android.permission.CLOUDPOS_PIN_ENCRYPT_DATA");
        judgeIPosServiceAndInit();
        OperationResult result = new OperationResult();
        if (sn == null || sn.length() == 0 || secret == null
                || secret.length() == 0) {
            TYLog.e(TAG, "");
        	if (listener != null) {
				result.setStatusCode(2);
				listener.onEncryptKSN(result);
			}
			return result;
        }
        CommandResponseData crd = null;
        try {
            byte[] snByte = sn.getBytes();
            byte[] secretByte = secret.getBytes();
            if (posService != null && snByte != null && secretByte != null)
                crd = posService.getEncryptedYLDefinedTerminalSN(snByte,
                        secretByte);
            if (crd != null) {
                int statusCode = crd.getStatusCode();
                String mResult = (String) crd.getData();
                if (statusCode == 36864) {
                    result.setStatusCode(0);
                    if (mResult != null && mResult.length() > 0) {
                        result.setData(mResult);
                    }
                } else {
                    result.setStatusCode(statusCode);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (listener != null)
            listener.onEncryptKSN(result);

        return result;
    }


    /**
     * @param bundle
     * @return
     */
    @Override
    public boolean setPinPadConfig(Bundle bundle) {
        // withCardNum defaults to true. When the Bundle lacks a card number, the last saved one is
        // used instead. When withCardNum is false, pinPadCardNum keeps the value from the previous
        // configuration. The method always returns true, and a null bundle throws.
        checkPermission("android.permission.CLOUDPOS_PINPAD");
        boolean needCardNum = bundle.getBoolean("withCardNum", true);
        if (needCardNum) {
            pinPadCardNum = bundle.getString("cardNum");
            if (TextUtils.isEmpty(pinPadCardNum)) {
                pinPadCardNum = getCardNum();
            }
        }
        pinPadAmount = bundle.getString("amount");
        pinPadTimeout = bundle.getString("timeout");
        pinPadRandom = bundle.getString("random");
        pinPadMinLen = bundle.getString("minLen");
        pinPadMaxLen = bundle.getString("maxLen");
        pinPadMerchant = bundle.getString("merchant");
        pinPadWithSound = bundle.getBoolean("isHasSound");
        pinPadWithDisplayBar = bundle.getBoolean("withDisplayBar");
        pinPadWithDisplayAmount = bundle.getBoolean("withDisplayAmount");
        isOfflinePin = bundle.getBoolean("isOfflinePin", false);
        upTip = bundle.getString("");
        hint = bundle.getString("hint");
        pinpadConfirm = bundle.getString("confirm");
        pinpadCancel = bundle.getString("cancel");
        pinpadClear = bundle.getString("clear");
        return true;
    }


    /**
     * @param context     句柄
     * @param requestCode 请求码
     */
    @Override
    public void startPinPad(Context context, int requestCode) {
        // The receiver is registered on the application context before the PIN pad is launched, so
        // the result broadcast has a listener. With an Activity context the PIN pad is started for
        // a result with requestCode; otherwise it is started plainly and requestCode is unused.
        checkPermission("android.permission.CLOUDPOS_PINPAD");
        if (context == null) {
            TYLog.e(TAG, "");
            return;
        }
        // Unregistering the previous receiver first keeps at most one receiver alive, so a result
        // is not delivered twice.
        if (pinPadReceiver != null)
            context.getApplicationContext().unregisterReceiver(pinPadReceiver);
        pinPadReceiver = new TYBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PINPAD);
        context.getApplicationContext().registerReceiver(pinPadReceiver, intentFilter);
        Intent intent = new Intent("com.cylalix.tysecuritypin.keyboard.main");
        intent.putExtra("cardNum", pinPadCardNum);
        intent.putExtra("amount", pinPadAmount);
        intent.putExtra("timeout", pinPadTimeout);
        intent.putExtra("random", pinPadRandom);
        intent.putExtra("minLen", pinPadMinLen);
        intent.putExtra("maxLen", pinPadMaxLen);
        intent.putExtra("merchant", pinPadMerchant);
        intent.putExtra("isHasSound", pinPadWithSound);
        intent.putExtra("withDisplayBar", pinPadWithDisplayBar);
        intent.putExtra("withDisplayAmount", pinPadWithDisplayAmount);
        intent.putExtra("isOfflinePin", isOfflinePin);
        intent.putExtra("", upTip);
        intent.putExtra("hint", hint);
        intent.putExtra("confirm", pinpadConfirm);
        intent.putExtra("cancel", pinpadCancel);
        intent.putExtra("clear", pinpadClear);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    //取消输入密码

    @Override
    public void cancelPinPad() {
        // Sends the cancel action as a broadcast through the constructor's context and does not
        // wait for the PIN pad's reply.
        checkPermission("android.permission.CLOUDPOS_PINPAD");
        Intent intent = new Intent();
        intent.setAction("com.cylalix.tysecuritypin.cancel");
        mContext.sendBroadcast(intent);
    }

    @Override
    public void stopScan() {
    }

    @Override
    public OperationResult dukptUpdateKSN(int ksnIndex, String... info) {
        OperationResult result = new OperationResult();
        if ((ksnIndex != 0 && ksnIndex != 1 && ksnIndex != 2 && ksnIndex != 3 && ksnIndex != 4)
                || (ksnIndex == 1 && (info == null || info.length == 0 || info[0] == null || info[0].length() != 36))
                || (ksnIndex == 3 && (info == null || info.length == 0 || info[0] == null || info[0].length() != 20))) {
            TYLog.e(TAG, "dukptUpdateKSN params error !");
            result.setStatusCode(2);
			if (listener != null)
				listener.onDukptUpdateKSN(2);
			return result;
        }
        int status = 1;
        judgeIPosServiceAndInit();
        CommandResponseData crd = null;
        if (deviceApi != null)
            crd = deviceApi.dukptUpdateKSN(ksnIndex, info);
        if (crd != null) {
            status = crd.getStatusCode();
            result.setStatusCode(status == 36864 ? 0 : status);
            if (status == 36864) {
                status = 0;
                result.setData(GPMethods.bytesToHexString((byte[]) crd.getData()));
            }
        }
        if (listener != null)
            listener.onDukptUpdateKSN(status);

        return result;
    }

    @Override
    public int dukptUpdateIPEK(String IPEKKCV) {
        if (IPEKKCV == null || IPEKKCV.length() != 40) {
            TYLog.e(TAG, "dukptUpdateIPEK params error !");
        	if (listener != null)
				listener.onDukptUpdateIPEK(2);
			return 2;
        }
        judgeIPosServiceAndInit();
        int result = 1;
        CommandResponseData crd = null;
        if (deviceApi != null)
            crd = deviceApi.dukptUpdateIPEK(IPEKKCV);
        if (crd != null) {
            int statusCode = crd.getStatusCode();
            if (statusCode == 36864) {
                result = 0;
            } else {
                result = statusCode;
            }
        }

        if (listener != null)
            listener.onDukptUpdateIPEK(result);

        return result;
    }

    @Override
    public boolean setScanConfig(Bundle bundle) {
        preview = bundle.getBoolean("preview");
        return true;
    }

    @Override
    public void startScan(Activity activity, int requestCode, int cameraID) {
        if (activity == null) {
            TYLog.e(TAG, "");
            return;
        }
        try {
            Intent scanIntent = new Intent();
            if (checkApkExist(activity, "com.cylalix.sycodescan")) {
                scanIntent.setAction(Intent.ACTION_MAIN);
                scanIntent.setClassName("com.cylalix.sycodescan", "com.cylalix.sycodescan.ScanActivity");
                scanIntent.putExtra("SCAN_CAMERA_ID", cameraID);
            } else {
                scanIntent.setAction("com.google.zxing.client.android.SCAN");
                scanIntent.putExtra("SCAN_CAMERA_ID", cameraID);
                scanIntent.putExtra("SCAN_WIDTH", 500);
                scanIntent.putExtra("SCAN_HEIGHT", 700);
                scanIntent.putExtra("RESULT_DISPLAY_DURATION_MS", 500L);
            }
            activity.startActivityForResult(scanIntent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false for null or empty names without querying, and treats uninstalled packages that
     * kept their data as present.
     */
    private boolean checkApkExist(Context context, String packageName) {
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            context.getPackageManager()
                    .getApplicationInfo(packageName,
                            PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    /**
     * 定制化打印，绑定打印服务
     *
     * @return
     */
    @Override
    public boolean initPrinter() {
        // True means only that binding started or that printService is already set, possibly by
        // another instance. The binder itself arrives later in conn.onServiceConnected, which also
        // calls onInitPrinter. Print calls made before that report error "01".
        checkPermission("android.permission.CLOUDPOS_PRINTER");
        boolean mIsBound = false;
        if (printService == null && conn != null) {
            TYLog.d(TAG, "print service bind");
            Intent intent = new Intent();
            intent.setPackage("com.cylalix.smartpos.typrintermanager");
            intent.setAction("com.cylalix.smartpos.typrintermanager.PRINT_SERVICE");
            mIsBound = mContext.getApplicationContext().bindService(intent, conn, Context.BIND_AUTO_CREATE);
        } else {
            TYLog.d(TAG, "print service has bound");
            mIsBound = true;
        }

        return mIsBound;
    }

    /**
     * 解绑打印服务
     */
    @Override
    public void releasePrinter() {
        // Unbinds conn from the application context and clears the static printService, so every
        // instance sees the printer as unbound afterwards.
        checkPermission("android.permission.CLOUDPOS_PRINTER");
        if (printService != null && conn != null) {
            TYLog.d(TAG, "print service unbind");
            mContext.getApplicationContext().unbindService(conn);
            printService = null;
        } else
            TYLog.d(TAG, "print service not bound");
    }

    @Override
    public void setPrinterListener(PrinterListener listener) {
        checkPermission("android.permission.CLOUDPOS_PRINTER");
        this.printerListener = listener;
    }

    /**
     * 设置打印参数，告诉打印机使用的打印方式
     *
     * @param bundle
     * @return
     */
    @Override
    public boolean setPrintParameters(Bundle bundle) {
        // With no printer bound it reports "01" to the printer listener and returns false.
        // printerFontSize, printerAlign and printerHri are stored before the range check, so a
        // rejected bundle still changes them. The accepted ranges are align 0 to 3, HRI 0 to 4 and
        // both font sizes 0 to 9.
        checkPermission("android.permission.CLOUDPOS_PRINTER");
        boolean result = false;
        if (printService == null) {
            if (printerListener != null) {
                printerListener.onPrinterError("01");
            }

            return result;
        }
        try {
            printerFontSize = bundle.getInt("size");
            printerAlign = bundle.getInt("align");
            printerHri = bundle.getInt("");
            printerBold = bundle.getBoolean("bold");
            printerItalic = bundle.getBoolean("italic");
            printerUnderline = bundle.getBoolean("underline");
            printerStrike = bundle.getBoolean("strikeThruText");
            int cnFontSize = bundle.getInt("cnFont");
            int enWesternFontSize = bundle.getInt("enFont");

            if (printerAlign < 0 || printerAlign > 3 || printerHri < 0 || printerHri > 4 || cnFontSize < 0
                    || cnFontSize > 9 || enWesternFontSize < 0
                    || enWesternFontSize > 9) {
                if (listener != null)
                    listener.onSetPrintParameters(false);
                return false;
            }

            if (printService != null) {
                // The whole bundle goes to the service first, and then the two font sizes are
                // applied separately: 2 selects the Chinese font and 1 the Western font, as the
                // inline notes say.
                printService.setParameters(bundle);
                printService.tphOverrideFont(cnFontSize, 2); // 设置中文字大小
                printService.tphOverrideFont(enWesternFontSize, 1); // 设置西文字大小
                result = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            TYLog.e(TAG, "onPrinterError errorMsg: " + e.getMessage());
            if (printerListener != null) {
                printerListener.onPrinterError(e.getMessage());
            }
        }
        if (listener != null)
            listener.onSetPrintParameters(result);

        return result;
    }

    @Override
    public boolean setYSpace(int space) {
        checkPermission("android.permission.CLOUDPOS_PRINTER");
        boolean result = false;
        if (printService == null) {
            if (printerListener != null) {
                printerListener.onPrinterError("01");
            }

            return result;
        }
        try {
            int statusCode = printService.tphSetYSpace(space);
            if(statusCode == 0){
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            TYLog.e(TAG, "onPrinterError errorMsg: " + e.getMessage());
            if (printerListener != null) {
                printerListener.onPrinterError(e.getMessage());
            }
        }
        if (listener != null)
            listener.onSetYSpace(result);

        return result;
    }

    /**
     * Print texts
     *
     * @param data
     * @return
     */
    @Override
    public int printText(String data) {
        // A null text returns 2 and reports "02". Otherwise, when getStatus gives 0, the text is
        // drawn into a bitmap using the asset font, the stored font size and the stored alignment,
        // and that bitmap is printed.
        checkPermission("android.permission.CLOUDPOS_PRINTER");
        if (data == null) {
			TYLog.e(TAG, "param is null !");
	        if (printerListener != null) {
				printerListener.onPrinterError("02");
			}
			return 2;
        }
		int result = 1;
        try {
			// getStatus returns 2 when unbound. Any non-zero status goes to checkPrinterStatus,
			// which turns it into a printer listener event, and the method returns 1.
			int printerStatusCode = getStatus();
			TYLog.i(TAG, "printer status : " + printerStatusCode);
			if (printerStatusCode == 0) {
				Bitmap bitmap = BitmapUtils.text2Bitmap(mContext, data, printerFontSize, printerAlign, Typeface.create(Typeface.createFromAsset(
										mContext.getAssets(), fontName), Typeface.NORMAL));
                    printService.printBitmap(bitmap);
					result = 0;
				} else {
					checkPrinterStatus(printerStatusCode);
				}
			} catch (Exception e) {
            e.printStackTrace();
            TYLog.e(TAG, "onPrinterError errorMsg: " + e.getMessage());
            if (printerListener != null) {
                printerListener.onPrinterError(e.getMessage());
            }
        }
        return result;
    }

    @Override
    public int feedPaper(int line) {
        checkPermission("android.permission.CLOUDPOS_PRINTER");
        if (line < 0) {
			TYLog.e(TAG, "params error !");
			if (printerListener != null) {
				printerListener.onPrinterError("02");
			}
			return 2;
        }
        int result = 1;
        try {

            int printerStatusCode = getStatus();
            TYLog.i(TAG, "printer status : " + printerStatusCode);
            if (printerStatusCode == 0) {
                printService.startPrint();
                printService.feedPaper(line);
                result = 0;
                TYLog.e(TAG, "printService feedpaper success");
            } else {
                checkPrinterStatus(printerStatusCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            TYLog.e(TAG, "onPrinterError errorMsg: " + e.getMessage());
            if (printerListener != null) {
                printerListener.onPrinterError(e.getMessage());
            }
        }

        return result;
    }

    /**
     * 打印图片
     *
     * @param bitmap
     * @return
     */
    @Override
    public int printBitmap(Bitmap bitmap) {
        // A null bitmap returns 2 and reports "02". A ready printer starts a session and prints
        // the bitmap as given.
        checkPermission("android.permission.CLOUDPOS_PRINTER");
        if (bitmap == null) {
			TYLog.e(TAG, "params is null !");
			if (printerListener != null) {
				printerListener.onPrinterError("02");
			}
			return 2;
        }
        int result = 1;
        try {

            int printerStatusCode = getStatus();
            TYLog.i(TAG, "printer status : " + printerStatusCode);
            if (printerStatusCode == 0) {
                printService.startPrint();
                printService.printBitmap(bitmap);
                result = 0;
            } else {
                checkPrinterStatus(printerStatusCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            TYLog.e(TAG, "onPrinterError errorMsg: " + e.getMessage());
            if (printerListener != null) {
                printerListener.onPrinterError(e.getMessage());
            }
        }

        return result;
    }

    @Override
    public int printBarcode(int type, String data) {
        checkPermission("android.permission.CLOUDPOS_PRINTER");
        if (type < 0 || type > 16 || data == null) {
			TYLog.e(TAG, "params error !");
			if (printerListener != null) {
				printerListener.onPrinterError("02");
			}
			return 2;
        }
        int result = 1;
        try {
            int printerStatusCode = getStatus();
            TYLog.i(TAG, "printer status : " + printerStatusCode);
            if (printerStatusCode == 0) {
                result = printService.printBarcodeSync(type, data) ? 0 : 1;
            } else {
                checkPrinterStatus(printerStatusCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            TYLog.e(TAG, "onPrinterError errorMsg: " + e.getMessage());
            if (printerListener != null) {
                printerListener.onPrinterError(e.getMessage());
            }
        }

        return result;
    }

    @Override
    public void printTemplate(Map map, String template, int templateType, int yspace, int printType) {
        checkPermission("android.permission.CLOUDPOS_PRINTER");
        try {
            if (printService != null) {
                printService.setPrinterListener(new com.cylalix.smartpos.typrintermanager.aidl.PrinterListener.Stub() {
					@Override
					public void onPrinterOutOfPaper() throws RemoteException {
						TYLog.e(TAG, "");
						if (printerListener != null) {
							printerListener.onPrinterOutOfPaper();
						}
					}

					@Override
					public void onPrinterStart(String printerType) throws RemoteException {
						TYLog.i(TAG, "print start");
						if (printerListener != null) {
							printerListener.onPrinterStart(printerType);
						}
					}

					@Override
					public void onPrinterEnd(String printerType) throws RemoteException {
						TYLog.i(TAG, "print end");
						if (printerListener != null) {
							printerListener.onPrinterEnd(printerType);
						}
					}

					@Override
					public void onPrinterError(String errorMsg) throws RemoteException {
						TYLog.e(TAG, "onPrinterError errorMsg: " + errorMsg);
						if (printerListener != null) {
							printerListener.onPrinterError(errorMsg);
						}
					}
				});
                printService.printTemplate(map, template, templateType, yspace, printType);
            } else {
                if (printerListener != null) {
                    printerListener.onPrinterError("01");
                }

                TYLog.e(TAG, "print service not bound");
            }
        } catch (Exception e) {
            e.printStackTrace();
            TYLog.e(TAG, "onPrinterError errorMsg: " + e.getMessage());
            if (printerListener != null) {
                printerListener.onPrinterError(e.getMessage());
            }
        }
    }

    @Override
    public void printCustomTemplate(Map map, String type, String templateName, int templateType) {
        checkPermission("android.permission.CLOUDPOS_PRINTER");
        try {
            if (printService != null) {
                printService.setPrinterListener(new com.cylalix.smartpos.typrintermanager.aidl.PrinterListener.Stub() {
					@Override
					public void onPrinterOutOfPaper() throws RemoteException {
						TYLog.e(TAG, "");
						if (printerListener != null) {
							printerListener.onPrinterOutOfPaper();
						}
					}

					@Override
					public void onPrinterStart(String printerType) throws RemoteException {
						TYLog.i(TAG, "print start");
						if (printerListener != null) {
							printerListener.onPrinterStart(printerType);
						}
					}

					@Override
					public void onPrinterEnd(String printerType) throws RemoteException {
						TYLog.i(TAG, "print end");
						if (printerListener != null) {
							printerListener.onPrinterEnd(printerType);
						}
					}

					@Override
					public void onPrinterError(String errorMsg) throws RemoteException {
						TYLog.e(TAG, "onPrinterError errorMsg: " + errorMsg);
						if (printerListener != null) {
							printerListener.onPrinterError(errorMsg);
						}
					}
				});
                int printerStatusCode = getStatus();
                TYLog.i(TAG, "printer status : " + printerStatusCode);
                if (printerStatusCode == 0) {
                    printService.printCustomTemplate(map, type, templateName, templateType);
                } else {
                    checkPrinterStatus(printerStatusCode);
                }
            } else {
                if (printerListener != null) {
                    printerListener.onPrinterError("01");
                }

                TYLog.e(TAG, "print service not bound");
            }
        } catch (Exception e) {
            e.printStackTrace();
            TYLog.e(TAG, "onPrinterError errorMsg: " + e.getMessage());
            if (printerListener != null) {
                printerListener.onPrinterError(e.getMessage());
            }
        }

    }

    /**
     * Get the status of printer
     *
     * @return
     */
    @Override
    public int getStatus() {
        // Returns 2 and reports "01" when no printer is bound. Otherwise it wraps the device
        // status query in startPrint and stopPrint, notifies the listener, and returns the status,
        // where 0 means ready for all callers here.
        checkPermission("android.permission.CLOUDPOS_PRINTER");
        if (printService == null) {

            if (printerListener != null) {
                printerListener.onPrinterError("01");
            }
            return 2; // printer not bound
        }
        int statuscode = 0;
        try {
            printService.startPrint();
            statuscode = printService.getPrinterDeviceStatus();
            printService.stopPrint();
            if (listener != null) {
                listener.onGetStatus(statuscode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            TYLog.e(TAG, "onPrinterError errorMsg: " + e.getMessage());
            if (printerListener != null) {
                printerListener.onPrinterError(e.getMessage());
            }
        }

        return statuscode;
    }


    /**
     * Translates a printer status into a printerListener event: 2 becomes "01", -1 becomes "03",
     * -2 becomes "04", -3 becomes "05", 1 calls onPrinterOutOfPaper, and any other value is sent
     * as its decimal text. Nothing happens without a printerListener.
     */
    private void checkPrinterStatus(int printerStatus) {
        if (printerListener != null) {
            if (printerStatus == 2) {
				TYLog.e(TAG, "printer not bound !");
				printerListener.onPrinterError("01");
			} else if (printerStatus == -1) {
				TYLog.e(TAG, "first gpio no power !");
				printerListener.onPrinterError("03");
			} else if (printerStatus == -2) {
				TYLog.e(TAG, "second gpio no power !");
				printerListener.onPrinterError("04");
			} else if (printerStatus == -3) {
				TYLog.e(TAG, "get gpio status error !");
				printerListener.onPrinterError("05");
			} else if (printerStatus == 1) {
				TYLog.e(TAG, "printer out of paper !");
				printerListener.onPrinterOutOfPaper();
			} else {
				printerListener.onPrinterError(printerStatus + "");
			}
		}
	}

	@Override
	public void appendText(String data) {
		checkPermission("android.permission.CLOUDPOS_PRINTER");
		if (data != null) {
			printerType = 0;
			printerText = data;
		}
	}

	@Override
	public void appendBitmap(Bitmap bitmap) {
		checkPermission("android.permission.CLOUDPOS_PRINTER");
		if (bitmap != null) {
			printerType = 1;
			printerBitmap = bitmap;
		}
	}

	@Override
	public void appendBarcode(int barcodeType, String code) {
		checkPermission("android.permission.CLOUDPOS_PRINTER");
		if (code != null) {
			printerType = 2;
			printerBarCodeType = barcodeType;
			printerBarCode = code;
		}
	}

	@Override
	public void appendScript(String script) {
		checkPermission("android.permission.CLOUDPOS_PRINTER");
		if (script != null) {
			printerType = 3;
			printerMap = new HashMap<>();
			printerMap.put("freeStyle", "freeStyle");
			printerScript = PrintUtils.convertCmdToTemplateFormat(script);
		}

	}

	@Override
	public void startPrint() {
		checkPermission("android.permission.CLOUDPOS_PRINTER");
		int printerStatusCode = getStatus();
		TYLog.i(TAG, "printer status : " + printerStatusCode);
		if (printerStatusCode == 0) {
			switch (printerType) {
				case 0: // text
					try {
						printService.startPrint();
						printService.printText(printerText);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					break;
				case 1: // bitmap
					try {
						printService.startPrint();
						printService.printBitmap(printerBitmap);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					break;
				case 2: // barcode
					try {
						printService.startPrint();
						printService.printBarcode(printerBarCodeType, printerBarCode);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					break;
				case 3: // script
					try {
						printService.setPrinterListener(new com.cylalix.smartpos.typrintermanager.aidl.PrinterListener.Stub() {
							@Override
							public void onPrinterOutOfPaper() throws RemoteException {
								TYLog.e(TAG, "");
								if (printerListener != null) {
									printerListener.onPrinterOutOfPaper();
								}
							}

							@Override
							public void onPrinterStart(String printerType) throws RemoteException {
								TYLog.i(TAG, "print start");
								if (printerListener != null) {
									printerListener.onPrinterStart(printerType);
								}
							}

							// After a script job ends, the script and map are cleared so the same
							// script is not printed again. This happens only when a
							// printerListener is set.
							@Override
							public void onPrinterEnd(String printerType) throws RemoteException {
								TYLog.i(TAG, "print end");
								if (printerListener != null) {
									printerListener.onPrinterEnd(printerType);
									printerScript = null;
									printerMap.clear();
								}
							}

							@Override
							public void onPrinterError(String errorMsg) throws RemoteException {
								TYLog.e(TAG, "onPrinterError errorMsg: " + errorMsg);
								if (printerListener != null) {
									printerListener.onPrinterError(errorMsg);
								}
							}
						});
						printService.printCustomTemplate(printerMap, "script",
								printerScript, 0);
					} catch (Exception e) {
						e.printStackTrace();
						TYLog.e(TAG, "onPrinterError errorMsg: " + e.getMessage());
						if (printerListener != null) {
							printerListener.onPrinterError(e.getMessage());
						}
					}
					break;
				default:
					if (printerListener != null) {
						printerListener.onPrinterError("02");
					}
					break;
			}
		} else {
			checkPrinterStatus(printerStatusCode);
		}
	}

    /**
     * Used by initPrinter and releasePrinter. It stores the printer binder in the static
     * printService on connect and clears it on disconnect, notifying onInitPrinter each time.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            TYLog.e(TAG, "onServiceDisconnected");
			printService = null;
			if (listener != null)
				listener.onInitPrinter(false);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                TYLog.e(TAG, "onServiceConnected");
                printService = IPrinter.Stub.asInterface(service);
                if (listener != null)
                    listener.onInitPrinter(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Receives PIN pad results sent on the PINPAD action. The int constants match the "type" extra
     * sent by the PIN pad app.
     */
    class TYBroadcastReceiver extends BroadcastReceiver {
        public final int PINPAD_SWITCH_FAILURE = -2;
        public final int CONFIRM_WITH_PIN = -1;
        public final int CONFIRM_WITHOUT_PIN = 20;
        public final int CANCEL = 21;
        public final int TIME_OUT = 22;
        public final int ON_CLICK = 23;
        public final int CANCEL_BROADCAST = 24;
        public final int EXCEPTION = -255;
        public final String TYPE = "type";
        public final String PIN_BLOCK = "pinblock";
        public final String COUNT = "count";

        /**
         * A key press (23) reports the digit count and keeps the receiver registered. A final
         * result maps -1 to code 0 with the PIN block, 20 to 1, 21 and 24 to -1, and 22 to -2; any
         * other type, including a missing type read as 0, maps to -3. After a final result the
         * receiver unregisters itself so the next startPinPad starts clean.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PINPAD.equals(action)) {
                int type = intent.getIntExtra(TYPE, 0);
                if (type == ON_CLICK) {
                    int count = intent.getIntExtra(COUNT, 0);
                    if (listener != null)
                        listener.onKeyDown(count);
                    return;
                }

                PinResult pinResult = new PinResult();
                if (type == CONFIRM_WITH_PIN) { // Confirm
                    String pinblock = intent.getStringExtra(PIN_BLOCK);
                    pinResult.setResultCode(0);
                    pinResult.setPinblock(pinblock);
                } else if (type == CONFIRM_WITHOUT_PIN) { //NoPin
                    pinResult.setResultCode(1);
                } else if (type == CANCEL || type == CANCEL_BROADCAST) {
                    pinResult.setResultCode(-1);
                } else if (type == TIME_OUT) {
                    pinResult.setResultCode(-2);
                } else {
                    pinResult.setResultCode(-3);
                }
                if (listener != null)
                    listener.onGetPinResult(pinResult);

                // Unregisters through the application context, the same context startPinPad
                // registered it on.
                if (pinPadReceiver != null)
                    context.getApplicationContext().unregisterReceiver(pinPadReceiver);
                pinPadReceiver = null;
            } else if (SCANNER.equals(action)) {

            }
        }
    }


    /**
     * Binder callback object used for both card detection and EMV processing. Detection callbacks
     * write into the outer instance's cardInfo and flags. EMV callbacks forward to
     * emvTransListener when one is set, and otherwise return the fixed defaults shown in each
     * method.
     */
    public class TYPosServiceListener extends PosServiceListener.Stub {

        //EMVTransListener
        private EMVTransListener emvTransListener;

        //Set EMVTransListener
        public void setEMVTransListener(EMVTransListener emvTransListener) {
            // Set only by emvProcess and getEmvCardLog. The detection listeners registered by the
            // read methods never get one.
            this.emvTransListener = emvTransListener;
        }

        @Override
        public void onSearchMagCard(byte[] status) throws RemoteException {
            // The swipe counts as a detection only when the third status byte is 0x01. All three
            // readers are then closed. Other values are only logged, mCardFound stays false, and
            // the wait continues.
            judgeIPosServiceAndInit();
            TYLog.d(TAG, "========onSearchMagCard========" + GPMethods.bytesToHexString(status));
            // Held across the check and the update so that when two interfaces report at once,
            // only the first sets the card type. The lock is static, so this serializes across
            // instances too.
            synchronized (cardDetectLock) {
                if (mCardFound) {

                    return;
                }

                if (status[2] == 0x01) {
                    TYLog.i(TAG, "检测到磁条卡刷卡");
                    if (deviceApi != null)
                        deviceApi.closeReader(
                                true,
                                true, true
                        );
                    cardInfo.setCardType("01");
                    mCardFound = true;
                } else {
                    TYLog.e(TAG, "search magCard error");
                }
            }
        }

        @Override
        public void onSearchRFCard(byte[] status) throws RemoteException {
            judgeIPosServiceAndInit();
            TYLog.d(TAG, "========onSearchRFCard========" + GPMethods.bytesToHexString(status));
            synchronized (cardDetectLock) {
                if (mCardFound) {

                    return;
                }
                TYLog.i(TAG, "");
                if (deviceApi != null)
                    deviceApi.closeReader(true, true, false);
                cardInfo.setCardType("03");
                cardInfo.setCardStatus(status[0]);
                mCardFound = true;
            }
        }

        @Override
        public void onSearchSmartCard(int status) throws RemoteException {
            judgeIPosServiceAndInit();
            TYLog.d(TAG, "========onSearchSmartCard========" + status);
            synchronized (cardDetectLock) {
                if (mCardFound) {

                    return;
                }
                TYLog.e(TAG, "");
                if (deviceApi != null)
                    deviceApi.closeReader(
                            true,
                            false,
                            true
                    );
                cardInfo.setCardType("02");
                cardInfo.setCardStatus(status);
                mCardFound = true;
            }
        }

        @Override
        public void onSecurityChipStarted(byte[] securityChipData) throws RemoteException {
            TYUpdate.isSecurityChipStart = true;
            TYLog.d(TAG, "------onSecurityChipStarted-----");
        }

        @Override
        public int onWaitAppSelect(List<String> appNameList, boolean isFirstSelect) throws RemoteException {
            TYLog.d(TAG, "========onWaitAppSelect========" + appNameList.toString() + "====" + isFirstSelect);
            return emvTransListener != null ? emvTransListener.onWaitAppSelect(appNameList, isFirstSelect) : 0x01;
        }

        @Override
        public int onConfirmEC() throws RemoteException {
            TYLog.d(TAG, "========onConfirmEC========");
            return emvTransListener != null ? emvTransListener.onConfirmEC() : 0x00;
        }

        @Override
        public int onConfirmCardNo(String cardNum) throws RemoteException {
            TYLog.d(TAG, "========onConfirmCardNo========" + cardNum);
            saveCardNum(cardNum);
            return emvTransListener != null ? emvTransListener.onConfirmCardNo(cardNum) : 0x00;
        }

        @Override
        public int onCertVerfiy(String certType, String certText) throws RemoteException {
            TYLog.d(TAG, "========onCertVerfiy========" + certType + "====" + certText);
            return emvTransListener != null ? emvTransListener.onCertVerfiy(certType, certText) : 0x00;
        }

        @Override
        public PINResult onCardHolderPwd(boolean isOnlinePin, int ptLastFlag) throws RemoteException {
            TYLog.d(TAG, "========onCardHolderPwd=========");
            byte[] cardNumBCD = getTlvValue(0x5a);
            if (cardNumBCD != null && cardNumBCD.length > 0) {
                String cardNum = GPMethods.bytesToHexString(cardNumBCD).toLowerCase();
                if (cardNum.endsWith("")) {
                    cardNum = cardNum.substring(0, cardNum.length() - 1);
                }
                saveCardNum(cardNum);
            }
            return emvTransListener != null ? emvTransListener.onCardHolderPwd(isOnlinePin, ptLastFlag) : null;
        }

        @Override
        public OnlineResult onOnlineProc() throws RemoteException {
            TYLog.d(TAG, "========onOnlineProc========");
            return emvTransListener != null ? emvTransListener.onOnlineProc() : null;
        }

        @Override
        public void onTransResult(int resultCode, String des) throws RemoteException {
            TYLog.d(TAG, "========onTransResult========" + resultCode + "====" + des);
            byte[] cardNumBCD = getTlvValue(0x5a);
            if (cardNumBCD != null && cardNumBCD.length > 0) {
                String cardNum = GPMethods.bytesToHexString(cardNumBCD).toLowerCase();
                if (cardNum.endsWith("")) {
                    cardNum = cardNum.substring(0, cardNum.length() - 1);
                }
                saveCardNum(cardNum);
            }
            if(emvTransListener!=null){
                emvTransListener.onTransResult(resultCode,des);
            }
        }

        @Override
        public void onGetPinBlock(byte[] pinBlock) throws RemoteException {
            TYLog.d(TAG, "========onGetPinBlock========" + GPMethods.bytesToHexString(pinBlock));
        }

        @Override
        public void getChannelType(int type) throws RemoteException {
            TYLog.d(TAG, "========getChannelType========" + type);
        }

        /*
			输入显示数据的两种格式：
			(1) "01"开头：输入指示符、输出结果、离线PIN校验结果
			(2) 其他：前3字节后为离线PIN剩余次数
		*/
        @Override
        public void onPbocTerGetInputDisp(byte[] inputDisp) throws RemoteException {
			// The bytes are handled as hex text. A display starting with "01" and having at least
			// three bytes reports offline PIN verification: third byte "01" means passed, and any
			// other value means failed. Any exception while parsing is caught and only logged, so
			// no callback fires.
			try {
				String inputDispStr = GPMethods.bytesToHexString(inputDisp);
				TYLog.d(TAG, "========onPbocTerGetInputDisp========" + inputDispStr);
				//输入指示符
				if(inputDispStr.startsWith("01")){
					if(inputDispStr.length()>=6){
						String indicator = inputDispStr.substring(0,2);
						String outputResult = inputDispStr.substring(2,4);
						String pinVerifyResult = inputDispStr.substring(4,6);
						if("01".equals(pinVerifyResult)){
							if(emvTransListener != null){
								emvTransListener.onOffLinePinVerify(true);
							}
						}else if("00".equals(pinVerifyResult)){
							if(emvTransListener != null){
								emvTransListener.onOffLinePinVerify(false);
							}
						}else{
							if(emvTransListener != null){
								emvTransListener.onOffLinePinVerify(false);
							}
						}
					}


				//离线PIN剩余次数
			    }else if(inputDispStr.startsWith("")){
					if(inputDispStr.length()>=8){
						// The first two bytes and the third byte are split off, and the fourth
						// byte holds the remaining offline PIN tries. Displays shorter than four
						// bytes produce no callback.
						String tvrTarNo = inputDispStr.substring(0,4);
						String tsi = inputDispStr.substring(4,6);
						String leftPinCount = inputDispStr.substring(6,8);
						// Integer.parseInt reads the hex pair as decimal. For example, "03" gives
						// 3, while "0A" throws NumberFormatException, which the catch below
						// absorbs, so no count is reported.
						int offlinepinCount = Integer.parseInt(leftPinCount);
						if(emvTransListener != null){
							emvTransListener.onOffLinePinLastTimeVerify(offlinepinCount);
						}
					}
			    }
			} catch (Exception e) {
				e.printStackTrace();
				TYLog.d(TAG, "========onPbocTerGetInputDisp exception========");
			}

        }
    }
}
