/*
 * Full-screen signature screen for one payment, built on DialogBaseSignature. newInstance stores a
 * DataPay in the arguments, and onCreateView reads the label, amount, PAN and holder name from it.
 * initView shows the amount in VND and formats the holder and card number through string
 * resources. Touching the pad sets isSignature, clear wipes it, and continue sends through
 * attemptSendSignature at most once per second. The dialog is stored in the inherited field so
 * that initViewCustomStyle can colour the status bar.
 */
package com.galvevik.sdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.galvevik.sdk.R;
import com.galvevik.sdk.core.model.DataPay;
import com.galvevik.sdk.util.MyOnClickListenerView;
import com.galvevik.sdk.util.Utils;

public class DialogNewSignature extends DialogBaseSignature {

    String tag =  "DialogSignature";

    /**
     * A null DataPay is rejected here rather than when the view is built.
     */
    public static DialogNewSignature newInstance(DataPay dataPay) throws NullPointerException {
        if (dataPay == null)
            throw new NullPointerException("DataPay must not null");

        Utils.LOGD("DialogSignature", "newInstance: amount=" + dataPay.getAmount());

        Bundle args = new Bundle();
        // The same key is read back in onCreateView.
        args.putSerializable("mp.it.DATA_PAY_MP", dataPay);

        DialogNewSignature fragment = new DialogNewSignature();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Frameless and translucent, so the layout alone draws the screen.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Assigned to the inherited field, not a local, for the status bar step of
        // initViewCustomStyle.
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Stretches the window to the full screen.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View vRoot = inflater.inflate(R.layout.view_new_signature, container);
        Bundle args = getArguments();
        // Without arguments the view is returned unfilled and no listeners are set.
        if (args != null) {
            dataPay = (DataPay) args.getSerializable("mp.it.DATA_PAY_MP");
            if (dataPay != null) {
                applicationLabel = dataPay.getLabel();
                amountPay = dataPay.getAmount();
                pan = dataPay.getPan();
                holderName = dataPay.getName();
            }
            Utils.LOGD(tag, "onCreateView: amount=" + amountPay + " dataAmount=" + dataPay.getAmount());
            initView(vRoot);
        }

        return vRoot;
    }

    void initView(View root) {
        signature = root.findViewById(R.id.signatureView1);
        vInfo = root.findViewById(R.id.v_info);
        vRoot =  root.findViewById(R.id.v_root);
        // Runs once vInfo and vRoot are found, since it colours them.
        initViewCustomStyle();
        tvAmount = root.findViewById(R.id.amount);
        tvHolderName = root.findViewById(R.id.tv_holder_name);
        tvAppLabelPan = root.findViewById(R.id.tv_applicationlabel_pan);
        tvAmount.setText(Utils.zenMoney(amountPay) + " VND");
        Utils.LOGD(tag, "initView: -->" + tvAmount.getText().toString());
        // The holder name and PAN are inserted into string resource formats.
        tvHolderName.setText(getString(R.string.CARD_HOLDER_NAME, holderName));
        tvAppLabelPan.setText(getString(R.string.CARD_NUMBER, pan));

        signature.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                isSignature = true;
                // Returning false lets the pad still receive the touch and draw the stroke.
                return false;
            }
        });

        root.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signature.clearSig();
                // Reset together with the pad so that an emptied pad cannot be sent.
                isSignature = false;
            }
        });
        root.findViewById(R.id.v_continue).setOnClickListener(
                new MyOnClickListenerView(new MyOnClickListenerView.MyOnclickListener() {
                    @Override
                    public void myOnClick(View v) {
                        Utils.LOGD(tag,"_--------->>>> click--------");
                        // ignore repeated clicks within one second
                        if (System.currentTimeMillis()-lastClickSignature > 1000){
                            lastClickSignature = System.currentTimeMillis();
                            attemptSendSignature();
                        }
                    }
                })
        );
    }
    /**
     * Time of the last accepted continue click, in epoch milliseconds.
     */
    private long lastClickSignature = 0;

}
