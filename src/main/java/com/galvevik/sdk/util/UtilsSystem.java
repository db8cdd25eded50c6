/*
 * Wraps Android system checks and intents: location services and permissions, enabling Bluetooth,
 * dialling, and sending an email. Several methods cast the Context to Activity to call
 * startActivityForResult or isDestroyed, so they need an Activity. Results of those launches come
 * back through the Activity's onActivityResult or onRequestPermissionsResult with the given
 * request code. Nothing is kept between calls.
 */
package com.galvevik.sdk.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.galvevik.sdk.R;

import java.util.List;

public class UtilsSystem {

    private static final String TAG = "UtilsSystem";

    /**
     * Returns false for a null context or a missing LocationManager, the latter also with a toast.
     */
    public static boolean checkIsEnableGps(Context mContext){
        if(mContext == null) return false;
        final LocationManager mManager = (LocationManager) mContext.getSystemService( Context.LOCATION_SERVICE );
        if(mManager==null){
            showToast(mContext, "LocationManager is null");
            return false;
        }
        boolean result = false;

        // API 28 and up ask whether location is on as a whole, while older versions check the GPS
        // provider. Either way, a location mode of high accuracy or sensors only also counts as
        // enabled.
        if(Build.VERSION.SDK_INT >= 28) {
            result =  mManager.isLocationEnabled() || checkLocationMode(mContext);

        } else {
            result =  mManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || checkLocationMode(mContext);
        }
        return result;
    }

    public static void showToast(Context mContext, String mess ){
        Toast.makeText(mContext, mess, Toast.LENGTH_LONG).show();
    }

    /**
     * Battery-saving mode, off, and a missing setting all give false.
     */
    public static boolean checkLocationMode(Context context){
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY ||
                locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
    }

    public static void buildAlertMessageNoGps(Context context, String title) {
        // Request code 0 is used when none is given.
        buildAlertMessageNoGps(context, title, 0);
    }

    public static void buildAlertMessageNoGps(Context context, String title, int requestCode){
        buildAlertMessageNoGps(context, title, requestCode, null, null);
    }

    public static void buildAlertMessageNoGps(Context context, String title, int requestCode, DialogInterface.OnClickListener onClickOk){
        buildAlertMessageNoGps(context, title, requestCode, onClickOk, null);
    }

    /**
     * The dialog cannot be dismissed by back press or an outside touch. OK opens location settings
     * for a result with requestCode before calling onClickOk, and No cancels the dialog before
     * calling onClickCancel.
     */
    public static void buildAlertMessageNoGps(Context context, String title, int requestCode, DialogInterface.OnClickListener onClickOk, DialogInterface.OnClickListener onClickCancel) {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setMessage(title)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ALERT_BTN_OK), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        ((Activity)context).startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
                        if(onClickOk!=null) onClickOk.onClick(dialog, id);
                    }
                }).setNegativeButton(context.getString(R.string.ALERT_BTN_NO), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
                if(onClickCancel!=null) onClickCancel.onClick(dialog, id);
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    public static boolean checkHaveLocationPermission(Context mContext){
        // True only when both fine and coarse location are granted.
        return ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestLocationPermission(Activity mContext, int requestCode){
        // Requests both permissions together; the answer arrives in the Activity's
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(mContext, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
    }

    /**
     * The system prompt to enable Bluetooth reports back through onActivityResult with
     * requestCode.
     */
    public static void enableBluetooth(Context mContext, int requestCode){
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ((Activity)mContext).startActivityForResult(enableBtIntent, requestCode);
    }

    public static void gotoSettingBluetooth(Context mContext){
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        mContext.startActivity(intent);
    }

    /**
     * Same check as ScreenUtils.canShowDialog but without the API-level guard, so isDestroyed is
     * always called on a non-null context.
     */
    public static boolean canShowDialog(Context context) {
        return context != null && !((Activity) context).isDestroyed();
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call. Any
     * launch failure is only printed.
     */
    public static void callToSupport(String phone, Context mContext) {
        try {
            Uri number = Uri.parse("tel:" + phone);
            Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
            mContext.startActivity(callIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends only through the mail app with package com.google.android.gm. The loop keeps the first
     * activity from that package, with a non-empty name, that handles message/rfc822. If none is
     * found, a toast appears instead of a chooser. An empty title falls back to a fixed default
     * subject.
     */
    public static void shareViaEmail(Context mContext, String sendTo, String title, String mess){
        String result = null;

        if(TextUtils.isEmpty(title)){
            title = "Thông báo lỗi từ ứng dụng";
        }

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");

        PackageManager pm = mContext.getApplicationContext().getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.equals("com.google.android.gm")){
                result = info.activityInfo.name;
                if(result != null && !result.isEmpty() ){
                    break;
                }
            }
        }

        emailIntent.putExtra(Intent.EXTRA_TEXT, mess);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ sendTo });

        if(TextUtils.isEmpty(result)){
            showToast(mContext, "Can not open email application");
        } else {
            // The explicit class name makes the intent skip app selection.
            emailIntent.setClassName("com.google.android.gm", result);
            mContext.startActivity(emailIntent);
        }
    }
}
