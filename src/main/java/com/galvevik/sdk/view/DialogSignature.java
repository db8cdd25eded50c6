/*
 * Full-screen signature screen like DialogNewSignature, with a title taken from the shop name and
 * an optional extra line of text. The DataPay comes through the arguments set by newInstance, and
 * setMoreInfo must be called before the view is built for its line to show. The holder name is
 * shown as is. The card line joins the application label and PAN with a separator chosen by
 * whether extra text exists. Continue sends through attemptSendSignature with no time check of its
 * own.
 */
package com.galvevik.sdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.galvevik.sdk.R;
import com.galvevik.sdk.core.model.DataPay;
import com.galvevik.sdk.core.model.PrefLibTV;
import com.galvevik.sdk.util.MyOnClickListenerView;
import com.galvevik.sdk.util.Utils;

public class DialogSignature extends DialogBaseSignature {

    String tag = "DialogSignature";
    protected TextView tvTitle;
    protected TextView tvMoreInfo;


    /**
     * A null DataPay is rejected here rather than when the view is built.
     */
    public static DialogSignature newInstance(DataPay dataPay) throws NullPointerException {
        if (dataPay == null)
            throw new NullPointerException("DataPay must not null");
        Bundle args = new Bundle();
        args.putSerializable("mp.it.DATA_PAY_MP", dataPay);

        DialogSignature fragment = new DialogSignature();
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
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // No title bar and a full-screen window, as in DialogNewSignature.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View vRoot = inflater.inflate(R.layout.view_signature, container);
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
            initView(vRoot);
        }

        return vRoot;
    }

    void initView(View root) {
        signature = root.findViewById(R.id.signatureView1);
        vInfo = root.findViewById(R.id.v_info);
        tvTitle = root.findViewById(R.id.tv_title);
        // Uses the context saved in onAttach, which runs before onCreateView.
        tvTitle.setText(PrefLibTV.getShopName(context));
        initViewCustomStyle();
        tvAmount = root.findViewById(R.id.amount);
        tvHolderName = root.findViewById(R.id.tv_holder_name);
        tvAppLabelPan = root.findViewById(R.id.tv_applicationlabel_pan);
        tvMoreInfo = root.findViewById(R.id.tv_more_info);
        tvAmount.setText(Utils.zenMoney(amountPay) + " VND");


        tvHolderName.setText(holderName);

        // Examples with label "VISA" and PAN "****1234": no extra text gives "VISA\n****1234" over
        // two lines, extra text gives "VISA - ****1234", and extra text with an empty label gives
        // "****1234".
        String separator = "";
        if (TextUtils.isEmpty(moreInfo)) {
            // GONE rather than invisible, so the line takes no space.
            tvMoreInfo.setVisibility(View.GONE);
            separator = "\n";
        } else {
            tvMoreInfo.setVisibility(View.VISIBLE);
            tvMoreInfo.setText(moreInfo);
            separator = TextUtils.isEmpty(applicationLabel) ? "" : " - ";
        }
        tvAppLabelPan.setText(applicationLabel + separator + pan);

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
                        Utils.LOGD(tag, "_--------->>>> click--------");
                        // Unlike DialogNewSignature, no one-second check guards this call.
                        attemptSendSignature();
                    }
                })
        );
    }


}
