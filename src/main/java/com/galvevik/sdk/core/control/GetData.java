package com.galvevik.sdk.core.control;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * Connectivity checks made before a request is sent.
 */
public class GetData {

    public static boolean CheckInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** As above; when offline the user is told so with msgIfOffline. */
    public static boolean CheckInternet(Context context, String msgIfOffline) {
        boolean connected = CheckInternet(context);
        if (!connected) {
            Toast.makeText(context, msgIfOffline, Toast.LENGTH_SHORT).show();
        }
        return connected;
    }
}
