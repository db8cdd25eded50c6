/*
 * Static helpers: debug-gated logging, timestamp and money formatting, phone number grouping, MD5
 * hex digests, a root check that looks for a su binary, and device type detection from a serial
 * prefix. The methods are independent. Only the logging methods share the mDEBUG flag, and only
 * the device type lookup reads ConstantsPay.
 */
package com.galvevik.sdk.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.galvevik.sdk.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

public class Utils {
    /**
     * Compile-time switch for every LOG* method; while it is false, nothing is written to logcat.
     */
    public static final boolean mDEBUG = false;
    private static final String TAG = "Utils";

    public static void mToast(Context ctx, String message) {
        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
    }


    /**
     * A null message is logged as a fixed marker, so Log never receives null.
     */
    public static void LOGD(String TAG, String log) {
        if (mDEBUG)
            Log.d(TAG, (log != null) ? log : "###null###");
    }

    public static void LOGE(String TAG, String log) {
        LOGE(TAG, log, null);
    }

    public static void LOGE(String TAG, String log, Throwable tr) {
        if (mDEBUG)
            Log.e(TAG, (log != null) ? log : "###null###", tr);
    }

    public static void LOGI(String TAG, String log) {
        if (mDEBUG)
            Log.i(TAG, (log != null) ? log : "###null###");
    }

    public static void LOGW(String TAG, String log) {
        if (mDEBUG)
            Log.w(TAG, (log != null) ? log : "###null###");
    }

    public static String convertTimestamp(long timeStamp) {
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(timeStamp);
        // Fields are not zero-padded, so hour 9 and minute 5 render as "9h5p". Calendar's
        // zero-based month is shifted up by one.
        return mCalendar.get(Calendar.HOUR_OF_DAY) + "h" + mCalendar.get(Calendar.MINUTE)
                + "p - " + mCalendar.get(Calendar.DAY_OF_MONTH) + "/"
                + (mCalendar.get(Calendar.MONTH) + 1) + "/" + mCalendar.get(Calendar.YEAR);
    }

    /**
     * Returns the epoch millis of local midnight on the same day in the default time zone. For
     * example, an input at 14:30 returns the value for 00:00:00.000 that day.
     */
    public static long returnDate(long timeStamp) {
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(timeStamp);
        Calendar startOfDay = Calendar.getInstance();
        startOfDay.set(mCalendar.get(Calendar.YEAR),
                mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH),
                0, 0, 0);
        startOfDay.set(Calendar.MILLISECOND, 0);
        return startOfDay.getTimeInMillis();
    }

    public static String convertTimestamp(long timestamp, int type){
        String re = "";

        // Types 1 to 5 each select a fixed pattern; any other value returns the empty string.
        switch (type){
            case 1:
                re = convertTimestamp(timestamp, "HH:mm");
                break;
            case 2:
                re = convertTimestamp(timestamp, "dd/MM/yyyy");
                break;
            case 3:
                re = convertTimestamp(timestamp, "dd/MM/yyyy HH:mm:ss");
                break;
            case 4:
                re = convertTimestamp(timestamp, "HH:mm:ss dd/MM/yyyy");
                break;
            case 5:
                re = convertTimestamp(timestamp, "HH:mm:ss");
                break;
        }

        return re;
    }

    public static String convertTimestamp(long time, String pattern) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        String date = "";
        // An invalid pattern makes SimpleDateFormat throw, which is caught, so the result stays
        // empty. Formatting uses the default locale and time zone.
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(pattern);
            date = formatter.format(cal.getTime());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return date;
    }

    public static String getAmountValidate(String amount) {

        // Strips every non-digit, so "1,250,000 VND" becomes "1250000". A minus sign is dropped
        // too.
        return amount.replaceAll("[\\D]", "");
    }

    public static String convertTimestampB(long timeStamp) {
        Calendar mCalendar = Calendar.getInstance();
        // The input is in seconds, hence the multiplication by 1000.
        mCalendar.setTimeInMillis(timeStamp * 1000);
        return mCalendar.get(Calendar.DAY_OF_MONTH) + "/"
                + (mCalendar.get(Calendar.MONTH) + 1) + "/" + mCalendar.get(Calendar.YEAR);
    }

    public static boolean appInstalledOrNot(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean isInstalled = true;

        // getPackageInfo throws NameNotFoundException for an unknown package, which is the only
        // way the result becomes false.
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }

        return isInstalled;
    }

    public static String zenMoney(String valueMoney) {
        String money = "";
        // Null, empty or non-numeric input, or a value outside long range, yields the empty
        // string.
        if (!TextUtils.isEmpty(valueMoney)) {
            try {
                money = zenMoney(Long.parseLong(valueMoney));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return money;
    }

    public static String zenMoney(long valueMoney) {
        return zenMoney(valueMoney, ",");
    }

    public static String zenMoney(long valueMoney, String separator) {
        String separatorReal = TextUtils.isEmpty(separator) ? "," : separator;
        // Grouping is done with the English locale's comma and then swapped for the separator, so
        // 1234567 with "." gives "1.234.567". An empty separator falls back to a comma.
        return String.format(Locale.ENGLISH, "%,d", valueMoney).replace(",", separatorReal);
    }

    public static String zenUdid() {
        return UUID.randomUUID().toString();
    }

    public static String zenPhoneNumber(String string) {
        return zenPhoneNumber(string, "-");
    }

    public static String zenPhoneNumber(String string, String separator) {
        // Each run of at least seven digits is split into 3, 3 and the rest, so "0912345678"
        // becomes "091-234-5678". Shorter strings come back unchanged.
        return string.replaceAll("(\\d{3})(\\d{3})(\\d+)", "$1%s$2%s$3".replace("%s", separator));
    }

    /**
     * The dialog is only built, not shown, and back press cannot cancel it. The caller must show
     * and dismiss it.
     */
    public static ProgressDialog showLoading(Context context, int theme) {
        ProgressDialog progressDialog = new ProgressDialog(context, theme);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getString(R.string.LOADING_VIEW_MSG_DEFAULT_LOADING));
        return progressDialog;
    }

    public static boolean findBinary(String binaryName) {
        boolean found = false;
        String places[] = {
                "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
                "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"
        };

        // Stops at the first directory that contains the named file.
        for (String where : places) {
            if (new File(where + binaryName).exists()) {
                found = true;
                break;
            }
        }

        return found;
    }

    public static boolean isRooted() {
        return findBinary("su") ;
    }

    public static String md5(String text){
        byte[] bytes;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            bytes = digest.digest(text.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            // should never happen
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            // should never happen
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        // Each byte is masked to 0..255 and padded to two lowercase hex digits, so 0x0A becomes
        // "0a" and the result is always 32 characters.
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte byteToHex: bytes) {
            int v = byteToHex & 0xFF;
            if (v < 16) {
                hex.append('0');
            }
            hex.append(Integer.toHexString(v));
        }

        return hex.toString();
    }

    public static int getTypeBySeriNumber(String seri){
        // The prefix match ignores case, so "mpos123" counts as MPOS. seri must not be null.
        if(seri.toUpperCase().startsWith("MPOS")){
            return ConstantsPay.DEVICE_DSPREAD;
        } else if(seri.toUpperCase().startsWith("PP")){
            return ConstantsPay.DEVICE_PINPAD;
        } else {
            return ConstantsPay.DEVICE_NONE;
        }
    }

    /**
     * Only PP serials longer than eight characters are cut to their last nine characters, so
     * "PP12345678901" gives "345678901". Everything else is returned as is.
     */
    public static String getSerialNumber(String seri){
        if(seri.toUpperCase().startsWith("PP")){
            if(seri.length()>8) {
                return seri.substring(seri.length() - 9);
            }
        }
        return seri;
    }
}
