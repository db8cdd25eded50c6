/*
 * Persists SDK settings, credentials and device data in one Android SharedPreferences file named
 * by PREFS_FILE_NAME. Two access styles share that file. Static setter and getter pairs open it
 * from a passed Context and write with commit, which blocks until the data is saved. The instance
 * API is built on the generic put and get and writes with apply. The instance is a lazily created
 * singleton whose constructor records the app package name, which saveMposKey and getMposKey
 * reuse. Getters pass a default to each read, so a key that was never written yields that default
 * rather than null.
 */
package com.galvevik.sdk.core.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.galvevik.sdk.core.control.EncodeDecode;

public final class PrefLibTV {
    /**
     * Key for the text saved by saveLogData. Within this class it is read and written only through
     * the instance put and get.
     */
    private static final String LOG_DATA_KEY = "lgdt";

    public static final String CUSTOM_LANGUAGE = "custom_language";

    public static final String BANK_NAME = "bank_name";

    /**
     * Within this class only saveMposKey writes this key, and it stores the encrypted result, not
     * the plain value.
     */
    public static final String MPOS_KEY = "mpos_key";

    /**
     * Written by the constructor each time an instance is created. saveMposKey and getMposKey read
     * it back as the second argument to the encryption helpers.
     */
    public static final String PACKAGE_NAME = "package_name";

    public static final String MERCHANT_INFO = "merchant_info";

    public static final String WORKING_KEY = "working_key";

    public static final String PREFIX_WKK_MAILINH = "wkk_mailinh";

    public static final String PREFIX_RESTRICT_INTERNATIONAL_CARD = "pref_restrict_international_card";

    private static String PREFIX_IS_DISABLE_CHECK_GPS = "IS_DISABLE_CHECK_GPS";

    public static final String PREFS_FILE_NAME = "LIBNOTIFY";

    public static final String PREFIX_MID = "pref_mid";

    public static final String PREFIX_TID = "pref_tid";

    public static final String PREFIX_MERCHANT_ID = "pref_merchantId";

    /**
     * Key for the password. setPassword stores it Base64-encoded and getPassword decodes it on
     * read.
     */
    public static final String PREFIX_PASSWORD = "pref_pou";

    public static final String PREFIX_FLAG_SERVER = "flag_server";

    public static final String PREFIX_FLAG_DEVICES = "flag_devices";

    public static final String MAX_AMOUNT_SIGNATURE = "max_amount_signature";

    private static final String PREFIX_SERIAL_NUMBER = "pref_serial_number";

    public static final String PREFIX_IS_SAVE_LOGIN = "pref_is_save_login";

    public static final String PREFIX_BLUETOOTH_NAME = "pref_bluetooth_name";

    public static final String PREFIX_BLUETOOTH_ADDRESS = "pref_bluetooth_address";

    public static final String PREFIX_CONFIG_MASTER = "pref_config_master";

    public static final String PREFIX_CONFIG_VISA = "pref_config_visa";

    public static final String PREFIX_CONFIG_JCB = "pref_config_jcb";

    public static final String PREFIX_COUNT_FALL_BACK = "pref_count_fall_back";

    public static final String PREFIX_EMV_RESTRICT_INTERNATIONAL_CARD = "pref_emv_restrict_international_card";

    public static final String BLOCK_PAN_RANGE = "block_pan_range";

    private static final String PREFIX_PERMIT_SETTTLMENT = "pref_permitSettlement";

    private static final String PREFIX_PERMIT_VOID = "pref_permitVoid";

    public static final String PREFIX_EMAIL_MERCHANT = "pref_email_merchant";

    private static final String PREFIX_USER_ID = "pref_user_id";

    private static final String PREFIX_LATITUDE = "pref_latitude";

    private static final String PREFIX_LONGTITUDE = "pref_longtitude";

    private static final String PREFIX_TKL2 = "pref_tkl2";

    private static final String PREFIX_SESSION_KEY = "pref_session_key";

    private static final String PREFIX_GA = "lib_ga";

    private static final String PREFIX_SHOP_NAME = "shop_name";
    private static final String PREFIX_TAG_CONFIG = "tag_config";
    /**
     * Cached instance handed out by getInstance; it is null until the first call.
     */
    public static PrefLibTV prefLibTV;
    private static final String PREFIX_CA_KEY = "ca_key";

    private static final String PREFIX_CA_DATA = "ca_data";

    private static final String PREFIX_READER_ENCRYPT_MODE = "readerEncryptMode";
    /**
     * setPartner and getPartner store the partner value under this key.
     */
    private static final String PREFIX_FLAG_PARTNER = "flag_amount";
    private static final String PREFIX_FLAG_ROUTER = "flag_router";

    /**
     * Handle used by put and get. It names the same file the static accessors open, and the
     * framework returns one shared object per file name within a process, so values written either
     * way are visible to both.
     */
    SharedPreferences sharedPreferences;

    /**
     * Opens the shared file and at once stores the app's package name, so that key exists before
     * any mposKey call on this instance. Because put uses apply, the value is in memory
     * immediately even though the disk write happens later.
     */
    public PrefLibTV(Context context) {
        this.sharedPreferences = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_MULTI_PROCESS);
        put(PrefLibTV.PACKAGE_NAME, context.getPackageName());
    }

    /**
     * The first call creates the instance and later calls return the cached one. The Context
     * passed on later calls is ignored.
     */
    public static PrefLibTV getInstance(Context context) {
        if (prefLibTV == null) {
            prefLibTV = new PrefLibTV(context);
        }
        return prefLibTV;
    }

    /**
     * Each static pair below opens the file by name, writes one key and commits synchronously,
     * returning only after the write finishes. The matching getter reads with a fixed default,
     * which here is false when the flag was never stored.
     */
    public static void setPermitSettlement(Context c, boolean pref_data) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREFIX_PERMIT_SETTTLMENT, pref_data);
        editor.commit();
    }

    public static boolean getPermitSettlement(Context c) {
        SharedPreferences settings = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(PREFIX_PERMIT_SETTTLMENT, false);
    }

    /**
     * Like the settlement flag, the void flag reads as false until it is stored.
     */
    public static void setPermitVoid(Context c, boolean pref_data) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREFIX_PERMIT_VOID, pref_data);
        editor.commit();
    }

    public static boolean getPermitVoid(Context c) {
        SharedPreferences settings = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(PREFIX_PERMIT_VOID, false);
    }

    public static void setDisableCheckGps(Context c, boolean value) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREFIX_IS_DISABLE_CHECK_GPS, value);
        editor.commit();
    }

    public static boolean getDisableCheckGps(Context c) {
        SharedPreferences settings = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(PREFIX_IS_DISABLE_CHECK_GPS, false);
    }

    /**
     * The session key is stored as given; an absent key reads as the empty string.
     */
    public static void setSessionKey(Context c, String value) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PREFIX_SESSION_KEY, value);
        editor.commit();
    }

    public static String getSessionKey(Context c) {
        SharedPreferences settings = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return settings.getString(PREFIX_SESSION_KEY, "");
    }

    /**
     * Stored without any encoding, unlike the password; an unset value reads as the empty string.
     */
    public static void setTKL2(Context c, String pref_data) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PREFIX_TKL2, pref_data);
        editor.commit();
    }

    public static String getTKL2(Context c) {
        SharedPreferences settings = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return settings.getString(PREFIX_TKL2, "");
    }

    public static void setSerialNumber(Context c, String value) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PREFIX_SERIAL_NUMBER, value);
        editor.commit();
    }

    public static String getSerialNumber(Context c) {
        SharedPreferences settings = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return settings.getString(PREFIX_SERIAL_NUMBER, "");
    }

    public static void setBluetoothName(Context c, String pref_data) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PREFIX_BLUETOOTH_NAME, pref_data);
        editor.commit();
    }

    public static String getBluetoothName(Context c) {
        SharedPreferences settings = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return settings.getString(PREFIX_BLUETOOTH_NAME, "");
    }

    /**
     * Address and name are separate keys written by separate commits. A caller that sets both
     * performs two disk writes, and another reader can see one updated before the other.
     */
    public static void setBluetoothAddress(Context c, String pref_data) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PREFIX_BLUETOOTH_ADDRESS, pref_data);
        editor.commit();
    }

    public static String getBluetoothAddress(Context c) {
        SharedPreferences settings = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return settings.getString(PREFIX_BLUETOOTH_ADDRESS, "");
    }

    /**
     * clearDataAuto resets this flag to false in the same commit that blanks the stored password.
     */
    public static void setIsSaveLogin(Context context, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREFIX_IS_SAVE_LOGIN, value);
        editor.commit();
    }

    public static boolean getIsSaveLogin(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(PREFIX_IS_SAVE_LOGIN, false);
    }

    /**
     * Encodes the bytes of value with Base64 in DEFAULT mode, which ends the text with a line
     * break: "abc" is stored as "YWJj" followed by a newline. getPassword decodes with the same
     * mode. A null value throws a NullPointerException before anything is written.
     */
    public static void setPassword(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
        String encoded = Base64.encodeToString(value.getBytes(), Base64.DEFAULT);
        editor.putString(PREFIX_PASSWORD, encoded);
        editor.commit();
    }

    /**
     * Returns the empty string when no password is stored. Otherwise it decodes the Base64 text.
     * If decoding throws, the catch leaves encoded as it was read, so the stored text itself is
     * returned.
     */
    public static String getPassword(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        String encoded = settings.getString(PREFIX_PASSWORD, "");
        if (!TextUtils.isEmpty(encoded)) {
            try {
                encoded = new String(Base64.decode(encoded.getBytes(), Base64.DEFAULT));
            } catch (Exception e) {
            }
        }
        return encoded;
    }

    /**
     * This flag and the EMV variant below are independent keys. They can differ, and both read
     * false until set.
     */
    public static void setRestrictInternationalCard(Context context, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREFIX_RESTRICT_INTERNATIONAL_CARD, value);
        editor.commit();
    }

    public static boolean getRestrictInternationalCard(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(PREFIX_RESTRICT_INTERNATIONAL_CARD, false);
    }

    public static void setEmvRestrictInternationalCard(Context context, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREFIX_EMV_RESTRICT_INTERNATIONAL_CARD, value);
        editor.commit();
    }

    public static boolean getEmvRestrictInternationalCard(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(PREFIX_EMV_RESTRICT_INTERNATIONAL_CARD, false);
    }

    public static void setEmailMerchant(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PREFIX_EMAIL_MERCHANT, value);
        editor.commit();
    }

    public static String getEmailMerchant(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return settings.getString(PREFIX_EMAIL_MERCHANT, "");
    }

    public static void setMId(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PREFIX_MID, value);
        editor.commit();
    }

    public static String getMId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return settings.getString(PREFIX_MID, "");
    }

    public static void setTId(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PREFIX_TID, value);
        editor.commit();
    }

    public static String getTId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return settings.getString(PREFIX_TID, "");
    }

    /**
     * The matching getter is named getMerchantsId. It reads a different key from getMId.
     */
    public static void setMerchantId(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PREFIX_MERCHANT_ID, value);
        editor.commit();
    }

    public static String getMerchantsId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return settings.getString(PREFIX_MERCHANT_ID, "");
    }

    public static void setUserId(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PREFIX_USER_ID, value);
        editor.commit();
    }

    public static String getUserId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return settings.getString(PREFIX_USER_ID, "");
    }

    /**
     * Latitude and longitude are kept as strings and opened with the multi-process flag. A missing
     * value reads as "0" rather than empty, so a caller that parses it still gets a number.
     */
    public static void setLatitude(Context context, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_MULTI_PROCESS).edit();
        editor.putString(PREFIX_LATITUDE, value);
        editor.commit();
    }

    public static String getLatitude(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_MULTI_PROCESS);
        return settings.getString(PREFIX_LATITUDE, "0");
    }

    public static void setLongtitude(Context context, String pref_data) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_MULTI_PROCESS).edit();
        editor.putString(PREFIX_LONGTITUDE, pref_data);
        editor.commit();
    }

    public static String getLongtitude(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_MULTI_PROCESS);
        return settings.getString(PREFIX_LONGTITUDE, "0");
    }

    public static void setGa(Context context, String pref_data) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PREFIX_GA, pref_data);
        editor.commit();
    }

    /**
     * With nothing stored, this falls back to a fixed literal rather than the empty string.
     */
    public static String getGa(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return settings.getString(PREFIX_GA, "UA-00000000-0");
    }

    public static void setShopName(Context context, String pref_data) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PREFIX_SHOP_NAME, pref_data);
        editor.commit();
    }

    /**
     * With no shop name stored, this returns the literal "MPOS" instead of an empty string.
     */
    public static String getShopName(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return settings.getString(PREFIX_SHOP_NAME, "MPOS");
    }

    public static void setTagConfig(Context context, String pref_data) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PREFIX_TAG_CONFIG, pref_data);
        editor.commit();
    }

    public static String getTagConfig(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return settings.getString(PREFIX_TAG_CONFIG, "");
    }

    /**
     * Stores only a boolean flag under the CA key. The CA content itself goes through setCAData,
     * and neither setter touches the other's key.
     */
    public static void setCAKey(Context context, boolean pref_data) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREFIX_CA_KEY, pref_data);
        editor.commit();
    }

    public static boolean getCAKey(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(PREFIX_CA_KEY, false);
    }

    public static void setCAData(Context context, String pref_data) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PREFIX_CA_DATA, pref_data);
        editor.commit();
    }

    public static String getCAData(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return settings.getString(PREFIX_CA_DATA, "");
    }

    /**
     * Kept as a string; when unset, the getter returns "1".
     */
    public static void setReaderEncryptMode(Context context, String pref_data) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_MULTI_PROCESS).edit();
        editor.putString(PREFIX_READER_ENCRYPT_MODE, pref_data);
        editor.commit();
    }

    public static String getReaderEncryptMode(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_MULTI_PROCESS);
        return settings.getString(PREFIX_READER_ENCRYPT_MODE, "1");
    }

    /**
     * These integer flags use putInt and read 0 when unset. Reading the same key with a string
     * getter would throw a ClassCastException.
     */
    public static void setFlagDevices(Context c, int pref_data) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_MULTI_PROCESS).edit();
        editor.putInt(PREFIX_FLAG_DEVICES, pref_data);
        editor.commit();
    }

    public static int getFlagDevices(Context c) {
        SharedPreferences settings = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_MULTI_PROCESS);
        return settings.getInt(PREFIX_FLAG_DEVICES, 0);
    }

    public static void setFlagServer(Context c, int pref_data) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_MULTI_PROCESS).edit();
        editor.putInt(PREFIX_FLAG_SERVER, pref_data);
        editor.commit();
    }

    public static int getFlagServer(Context c) {
        SharedPreferences settings = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_MULTI_PROCESS);
        return settings.getInt(PREFIX_FLAG_SERVER, 0);
    }

    /**
     * An unset partner reads as the empty string.
     */
    public static void setPartner(Context c, String pref_data) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_MULTI_PROCESS).edit();
        editor.putString(PREFIX_FLAG_PARTNER, pref_data);
        editor.commit();
    }

    public static String getPartner(Context c) {
        SharedPreferences settings = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_MULTI_PROCESS);
        return settings.getString(PREFIX_FLAG_PARTNER, "");
    }

    public static void setRouter(Context c, String pref_data) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_MULTI_PROCESS).edit();
        editor.putString(PREFIX_FLAG_ROUTER, pref_data);
        editor.commit();
    }

    public static String getRouter(Context c) {
        SharedPreferences settings = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_MULTI_PROCESS);
        return settings.getString(PREFIX_FLAG_ROUTER, "");
    }

    /**
     * Stored as an int and read by getCountFallBackk, which returns 0 when nothing was saved.
     */
    public static void setCountFallBack(Context c, int pref_data) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_MULTI_PROCESS).edit();
        editor.putInt(PREFIX_COUNT_FALL_BACK, pref_data);
        editor.commit();
    }

    public static int getCountFallBackk(Context c) {
        SharedPreferences settings = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_MULTI_PROCESS);
        return settings.getInt(PREFIX_COUNT_FALL_BACK, 0);
    }

    /**
     * Master, Visa and JCB tag configs are three separate string keys. They are also distinct from
     * the general tag config stored by setTagConfig.
     */
    public static void setTagConfigMaster(Context c, String pref_data) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_MULTI_PROCESS).edit();
        editor.putString(PREFIX_CONFIG_MASTER, pref_data);
        editor.commit();
    }

    public static String getTagConfigMaster(Context c) {
        SharedPreferences settings = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_MULTI_PROCESS);
        return settings.getString(PREFIX_CONFIG_MASTER, "");
    }

    public static void setTagConfigVisa(Context c, String pref_data) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_MULTI_PROCESS).edit();
        editor.putString(PREFIX_CONFIG_VISA, pref_data);
        editor.commit();
    }

    public static String getTagConfigVisa(Context c) {
        SharedPreferences settings = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_MULTI_PROCESS);
        return settings.getString(PREFIX_CONFIG_VISA, "");
    }

    public static void setTagConfigJCB(Context c, String pref_data) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_MULTI_PROCESS).edit();
        editor.putString(PREFIX_CONFIG_JCB, pref_data);
        editor.commit();
    }

    public static String getTagConfigJCB(Context c) {
        SharedPreferences settings = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_MULTI_PROCESS);
        return settings.getString(PREFIX_CONFIG_JCB, "");
    }

    /**
     * Stored as a string. The getter's default "-1" is the same value clearDataAuto writes, so a
     * cleared value and a never-set value read the same.
     */
    public static void setMaxAmountSignature(Context c, String pref_data) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_MULTI_PROCESS).edit();
        editor.putString(MAX_AMOUNT_SIGNATURE, pref_data);
        editor.commit();
    }

    public static String getMaxAmountSignature(Context c) {
        SharedPreferences settings = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_MULTI_PROCESS);
        return settings.getString(MAX_AMOUNT_SIGNATURE, "-1");
    }

    /**
     * From here the instance methods go through put and get on the shared handle, so they write
     * with apply rather than commit.
     */
    public void saveCustomLanguage(String customLanguage) {
        put(CUSTOM_LANGUAGE, customLanguage);
    }

    public String getCustomLanguage() {
        return get(CUSTOM_LANGUAGE, String.class, "");
    }

    public void saveBankName(String bankName) {
        put(BANK_NAME, bankName);
    }

    public String getBankName() {
        return get(BANK_NAME, String.class, "");
    }

    /**
     * Encrypts through EncodeDecode.doAESEncrypt, passing the stored package name as the second
     * argument, and saves the result. If encryption throws, the stack trace is printed and
     * whatever value was stored before stays in place.
     */
    public void saveMposKey(String mposKey) {
        try {
            put(MPOS_KEY, EncodeDecode.doAESEncrypt(mposKey, get(PACKAGE_NAME, String.class)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses saveMposKey using the same package-name argument. Any exception from decryption is
     * caught, and the method then returns the empty string.
     */
    public String getMposKey() {
        try {
            return EncodeDecode.doAESDecrypt(get(MPOS_KEY, String.class), get(PACKAGE_NAME, String.class));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Working keys are kept as strings in the file opened with the multi-process flag.
     */
    public static void setWorkingKey(Context c, String pref_data) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_MULTI_PROCESS).edit();
        editor.putString(WORKING_KEY, pref_data);
        editor.commit();
    }

    public static String getWorkingKey(Context c) {
        SharedPreferences settings = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_MULTI_PROCESS);
        return settings.getString(WORKING_KEY, "");
    }

    /**
     * Stored under PREFIX_WKK_MAILINH, separate from WORKING_KEY, so setting one leaves the other
     * unchanged.
     */
    public static void setWkkMaiLinh(Context c, String pref_data) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_MULTI_PROCESS).edit();
        editor.putString(PREFIX_WKK_MAILINH, pref_data);
        editor.commit();
    }

    public static String getWkkMaiLinh(Context c) {
        SharedPreferences settings = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_MULTI_PROCESS);
        return settings.getString(PREFIX_WKK_MAILINH, "");
    }

    /**
     * Overwrites seven keys in one commit. Bluetooth name and address, password, TID and MID
     * become empty, the save-login flag becomes false, and the signature limit becomes "-1". Each
     * is set to its getter's default rather than removed, so the getters read as if nothing had
     * been set. Merchant ID, user ID, session key and all other keys are left as they were.
     */
    public static void clearDataAuto(Context c) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PREFIX_BLUETOOTH_ADDRESS, "");
        editor.putString(PREFIX_BLUETOOTH_NAME, "");
        editor.putBoolean(PREFIX_IS_SAVE_LOGIN, false);
        editor.putString(PREFIX_PASSWORD, "");
        editor.putString(PREFIX_TID, "");
        editor.putString(PREFIX_MID, "");
        editor.putString(MAX_AMOUNT_SIGNATURE, "-1");

        editor.commit();
    }

    /**
     * Saves with apply. getLogData returns the empty string when nothing was saved.
     */
    public void saveLogData(String value) {
        put(LOG_DATA_KEY, value);
    }

    public String getLogData() {
        return get(LOG_DATA_KEY, String.class);
    }

    /**
     * Chooses the editor method from the runtime class of data: String, Boolean, Float, Integer or
     * Long. Any other type, and null, matches no branch, so apply runs with no change and the key
     * keeps its old value.
     */
    public <T> void put(String key, T data) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (data instanceof String)
            editor.putString(key, (String) data);
        else if (data instanceof Boolean)
            editor.putBoolean(key, (Boolean) data);
        else if (data instanceof Float)
            editor.putFloat(key, (Float) data);
        else if (data instanceof Integer)
            editor.putInt(key, (Integer) data);
        else if (data instanceof Long)
            editor.putLong(key, (Long) data);
        // apply updates the in-memory map at once and writes to disk in the background, unlike the
        // commit used by the static setters.
        editor.apply();
    }

    /**
     * Picks a default by type (empty string, false, 0f, 0 or 0L), then delegates to the
     * three-argument get. For example, get(LOG_DATA_KEY, String.class) on a fresh file returns the
     * empty string.
     */
    public <T> T get(String key, Class<T> type) {
        if (type == String.class)
            return get(key, type, "");
        if (type == Boolean.class)
            return get(key, type, false);
        if (type == Float.class)
            return get(key, type, 0f);
        if (type == Integer.class)
            return get(key, type, 0);
        if (type == Long.class)
            return get(key, type, 0L);
        return (T) "";
    }

    /**
     * Reads with the getter that matches type and boxes the result. The String branch passes
     * String.valueOf(defaultValue), so a null default becomes the text "null". The other branches
     * cast defaultValue, so a default of the wrong boxed type throws a ClassCastException, and a
     * null default throws a NullPointerException on unboxing. A stored value of a different type
     * also makes the platform getter throw a ClassCastException.
     */
    public <T> T get(String key, Class<T> type, Object defaultValue) {
        if (type == String.class)
            return (T) sharedPreferences.getString(key, String.valueOf(defaultValue));
        if (type == Boolean.class)
            return (T) Boolean.valueOf(sharedPreferences.getBoolean(key, (Boolean) defaultValue));
        if (type == Float.class)
            return (T) Float.valueOf(sharedPreferences.getFloat(key, (Float) defaultValue));
        if (type == Integer.class)
            return (T) Integer.valueOf(sharedPreferences.getInt(key, (Integer) defaultValue));
        if (type == Long.class)
            return (T) Long.valueOf(sharedPreferences.getLong(key, (Long) defaultValue));
        return (T) "";
    }
}
