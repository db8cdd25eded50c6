/*
 * Shows a web page for PIN entry in a frameless, translucent dialog and reports the outcome to an
 * ItfResultInputPin callback. The page ends entry by calling Done on the object exposed as
 * Android, which leads to onSuccess on the UI thread. A back press opens a confirm box whose OK
 * leads to onFailure. Both outcomes notify the callback, if one is set, and then dismiss. Create
 * the dialog with newInstance so the URL reaches onCreateView, and set the callback before showing
 * it.
 */
package com.galvevik.sdk.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvevik.sdk.R;

public class DialogEnterPin extends DialogFragment {

    ItfResultInputPin callback;
    Context context;
    public WebView wv;

    /**
     * The URL travels in the arguments bundle, which the fragment keeps when it is recreated.
     */
    public static DialogEnterPin newInstance(String url) {

        Bundle args = new Bundle();
        args.putString("url", url);

        DialogEnterPin fragment = new DialogEnterPin();
        fragment.setArguments(args);
        return fragment;
    }

    public void setCallback(ItfResultInputPin callback) {
        this.callback = callback;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the bridge, which casts it back to Activity, and for the confirm box.
        context = activity;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A back press does not close the dialog directly; it only asks for confirmation.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                showDialogConfirmCancel();
            }
        };
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        // With no arguments the WebView loads an empty URL.
        String url = "";
        if (bundle != null) {
            url = bundle.getString("url");
        }

        final View vRoot = inflater.inflate(R.layout.view_enter_pin, container);
        wv = vRoot.findViewById(R.id.webView1);
        // The page needs JavaScript to reach the bridge below.
        wv.getSettings().setJavaScriptEnabled(true);

        // The page calls this bridge as Android.Done().
        wv.addJavascriptInterface(new WebAppInterface(context), "Android");
        wv.loadUrl(url);
        // The WebViewClient keeps navigation inside this WebView and hides the progress bar once a
        // page has finished loading.
        wv.setWebViewClient(new WebViewClient() {


            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    // Any failure while hiding the spinner is ignored, so the page-finished call
                    // still reaches super.
                    vRoot.findViewById(R.id.progressBar1).setVisibility(View.GONE);

                } catch (Exception e) {
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        return vRoot;
    }


    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /** Called from the web page when PIN entry is done */
        @JavascriptInterface
        public void Done() {
            // Script calls arrive on the WebView's bridge thread; the dialog is closed on the UI thread.
            ((Activity) mContext).runOnUiThread(() -> onSuccess());
        }
    }

    /**
     * The callback is optional; the dialog closes either way.
     */
    void onSuccess() {
        if (callback != null)
            callback.onSuccessInputPin();
        dismiss();
    }

    void onFailure() {
        if (callback != null)
            callback.onFailureInputPin();
        dismiss();

    }

    void showDialogConfirmCancel() {

        // Not cancelable, so the user must choose; No leaves the PIN page open and does nothing
        // else.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(getString(R.string.ALERT_PAYMENT_CANCEL_TRANSACTION_MSG))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ALERT_BTN_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onFailure();
                    }
                })
                .setNegativeButton(getString(R.string.ALERT_BTN_NO), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    public interface ItfResultInputPin {
        void onSuccessInputPin();

        void onFailureInputPin();
    }
}
