/*
 * Wraps one ProgressDialog for an Activity context, showing a non-cancelable loading message and
 * dismissing it. Both methods skip work when the Activity is destroyed.
 */
package com.galvevik.sdk.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.galvevik.sdk.R;

public class MyProgressDialog {

    ProgressDialog pgdl;
    Context context;


    public MyProgressDialog(Context context) {
        this.context = context;
        pgdl = new ProgressDialog(context);
    }

    public void showLoading() {
        showLoading(null);
    }

    /**
     * The context must be an Activity because of the cast. An empty or null message falls back to
     * txt_loading.
     */
    public void showLoading(String message) {
        if (context == null || pgdl == null) return;
        if (!((Activity) context).isDestroyed()) {
            pgdl.setMessage(TextUtils.isEmpty(message) ? context.getString(R.string.txt_loading) : message);
            pgdl.show();
            pgdl.setCancelable(false);
        }
    }

    /**
     * From API 18 the dismiss is skipped for a destroyed Activity, and any exception from
     * dismissing is printed and swallowed.
     */
    public void hideLoading() {
        try {
            if (Build.VERSION.SDK_INT >= 18) {
                if (pgdl != null && pgdl.isShowing() && !((Activity) context).isDestroyed()) {
                    pgdl.dismiss();
                }
            } else {
                if (pgdl != null && pgdl.isShowing()) {
                    pgdl.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
