/*
 * Builds a status dialog whose layout is inflated once, then styled by a type constant as info,
 * success, warning or error: header colour, icon, title text and whether the phone/email support
 * buttons show. Callers set the title and description, set the type (which inflates and binds the
 * views through ButterKnife), then adjust buttons through the setters. The support hotline and
 * email come from the UiCustomUtil singleton, and the email button sends a report built from
 * stored user data plus the dialog's title and description. An optional countdown ticks on a
 * Timer, posts each value to a Handler, and fades out at zero.
 */
package com.galvevik.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.galvevik.sdk.R;
import com.galvevik.sdk.core.model.PrefLibTV;
import com.galvevik.sdk.screen.UiCustomUtil;
import com.galvevik.sdk.util.MyTextUtils;
import com.galvevik.sdk.util.UtilsSystem;

import java.util.Timer;
import java.util.TimerTask;

public class MposDialog extends Dialog {
    /**
     * Each constant picks a case in initView; any other value, including the default 0, matches no
     * case and keeps the layout's own header, icon and title.
     */
    public static final int TYPE_DIALOG_INFO = 1;
    public static final int TYPE_DIALOG_SUCCESS = 2;
    public static final int TYPE_DIALOG_WARNING = 3;
    public static final int TYPE_DIALOG_ERROR = 4;
    private Context context;
    private String emailSupport;
    private String phoneSupport;
    /**
     * Set by the first initView run so later calls return at once; the layout is inflated and
     * styled only once per dialog.
     */
    private boolean setContentCustom = false;
    private int type = 0;
    /**
     * Seconds the countdown shows, starting from this value; it is decremented once per tick until
     * it goes below zero.
     */
    int timeoutDisableButton = 5;
    /**
     * Created with the looper of the thread that constructs the dialog; timer ticks post through
     * it so the countdown text is changed on that thread.
     */
    Handler handler = new Handler();
    Timer timer;
    TimerTask timerTask;
    Unbinder unbinder;
    @BindView(R.id.v_space_button)
    View vSpaceButton;
    @BindView(R.id.v_space_button_via)
    View vSpaceButtonVia;
    @BindView(R.id.v_count_down)
    LinearLayout vCountDown;
    @BindView(R.id.tv_count_down)
    TextView tvCountDown;
    @BindView(R.id.bg_top)
    View bgTop;
    @BindView(R.id.tv_title_dialog_code_error)
    TextView tvTitleDialogCodeError;
    @BindView(R.id.tv_des_dialog_error)
    TextView tvDesDialogError;
    @BindView(R.id.tv_merchant_info)
    TextView tvMerchantInfo;
    @BindView(R.id.ic_status)
    ImageView icStatus;
    @BindView(R.id.btn_close)
    Button btnClose;
    @BindView(R.id.btn_ok)
    Button btnOk;
    @BindView(R.id.btn_cancel)
    Button btnCancel;
    @BindView(R.id.btn_via_phone)
    Button btnViaPhone;
    @BindView(R.id.btn_via_email)
    Button btnViaEmail;
    @BindView(R.id.layout_contain_two_btn_support)
    LinearLayout vBtnSupport;
    @BindView(R.id.layout_parent_bottom_dialog_contact)
    LinearLayout vButtonAndSupport;
    @BindView(R.id.layout_contain_two_button)
    LinearLayout vTwoButton;
    private String desc;
    private String title;

    public MposDialog(Context context) {
        super(context);
        this.context = context;
    }

    public MposDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    protected MposDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
    }

    /**
     * The error title uses the code only when it is positive, e.g. 12 fills dialog_error_title
     * with "12"; 0 or less gives the default title.
     */
    public static MposDialog newInstance(Context context, int errorCode, String des, String levelErrorCode) {
        MposDialog mposDialog = new MposDialog(context);
        String title = context.getString(R.string.dialog_error_title_default);
        if (errorCode > 0) {
            title = context.getString(R.string.dialog_error_title, String.valueOf(errorCode));
        }
        // The title must be stored before setType, because setType runs initView, which copies
        // this.title into the header. The description setter needs the views that initView binds,
        // so it must come after setType.
        mposDialog.setTitle(title);
        mposDialog.setType(MposDialog.TYPE_DIALOG_ERROR);
        mposDialog.setDesDialogErrorTop(des);
        mposDialog.setDesc(des);
        return mposDialog;
    }

    /**
     * When setType has already run, initView returns here without inflating the layout again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    /**
     * Only stores the text: the error header copies it when initView first runs, and the support
     * email uses it as the error code. A String argument picks this overload, not Dialog's own
     * setTitle.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * The first call inflates and styles the dialog. Once initView has run, a later type is stored
     * but not applied.
     */
    public void setType(int type) {
        this.type = type;
        initView();
    }

    private void initView() {
        if (setContentCustom) return;
        setContentCustom = true;
        // Must run before setContentView, since Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_mpos_error);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // Binding needs setContentView to have run first, because the views are looked up in the
        // dialog's window. Every view setter below depends on this call.
        unbinder = ButterKnife.bind(this);

        // An empty hotline or email hides its button; otherwise the button shows the value through
        // an HTML-formatted string.
        phoneSupport = UiCustomUtil.getInstance().getSdkCustom().getHotline();
        emailSupport = UiCustomUtil.getInstance().getSdkCustom().getContactEmail();
        if (TextUtils.isEmpty(phoneSupport)) {
            btnViaPhone.setVisibility(View.GONE);
        } else {
            btnViaPhone.setText(MyTextUtils.setTextHtml(context.getString(R.string.dialog_error_via_contact, phoneSupport)));
        }
        if (TextUtils.isEmpty(emailSupport)) {
            btnViaEmail.setVisibility(View.GONE);
        } else {
            btnViaEmail.setText(MyTextUtils.setTextHtml(context.getString(R.string.dialog_error_via_email, emailSupport)));
        }
        // The spacer between the two support buttons shows only when both are visible.
        vSpaceButtonVia.setVisibility(btnViaPhone.getVisibility() == View.VISIBLE && btnViaEmail.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        switch (type) {
            case TYPE_DIALOG_INFO:
                this.tvTitleDialogCodeError.setText(context.getString(R.string.mp_notice));
                bgTop.setBackgroundResource(R.drawable.bg_corner_top_blue);
                icStatus.setBackgroundResource(R.drawable.ic_info_white);
                setVisibleViaPhoneEmail(true);
                break;
            case TYPE_DIALOG_SUCCESS:
                this.tvTitleDialogCodeError.setText(context.getString(R.string.status_successful));
                bgTop.setBackgroundResource(R.drawable.bg_corner_top_green);
                icStatus.setBackgroundResource(R.drawable.ic_success_white);
                setVisibleViaPhoneEmail(false);

                break;
            case TYPE_DIALOG_WARNING:
                this.tvTitleDialogCodeError.setText(context.getString(R.string.mp_notice));
                bgTop.setBackgroundResource(R.drawable.bg_corner_top_orange);
                icStatus.setBackgroundResource(R.drawable.ic_notice_white);
                setVisibleViaPhoneEmail(true);

                break;
            case TYPE_DIALOG_ERROR:
                // Unlike the other types, the error header shows the stored title rather than a
                // fixed string.
                this.tvTitleDialogCodeError.setText(this.title);
                bgTop.setBackgroundResource(R.drawable.bg_corner_top_red);
                icStatus.setBackgroundResource(R.drawable.ic_fail_red);
                setVisibleViaPhoneEmail(true);

                break;
        }
        // show/hide label merchant info
        showMerchantInfo();
    }

    /**
     * When the stored merchant_info is empty, the label is hidden. Otherwise it gets the text, and
     * its visibility stays as the layout sets it.
     */
    private void showMerchantInfo() {
        PrefLibTV prefLibTV = PrefLibTV.getInstance(context);
        String merchantInfo = prefLibTV.get("merchant_info", String.class);
        if (TextUtils.isEmpty(merchantInfo)) {
            tvMerchantInfo.setVisibility(View.GONE);
        } else {
            tvMerchantInfo.setText(merchantInfo);
        }
    }

    @OnClick({R.id.btn_via_email, R.id.btn_via_phone, R.id.v_count_down})
    protected void onClickView(View view) {
        // The email body reads, e.g., "User: u1  SN: s9  ErrorCode: <title>  Content: <desc>". The
        // title is the whole header string, not only the code. Clicks on the countdown view match
        // no branch and do nothing.
        if (view.getId() == R.id.btn_via_email) {
            String userId = PrefLibTV.getUserId(context);
            String sn = PrefLibTV.getSerialNumber(context);
            StringBuilder message = new StringBuilder();
            message.append("User: ");
            message.append(userId);
            message.append("  SN: ");
            message.append(sn);
            message.append("  ErrorCode: ");
            message.append(title);
            message.append("  Content: ");
            message.append(desc);
            UtilsSystem.shareViaEmail(context, emailSupport, null, message.toString());
        } else if (view.getId() == R.id.btn_via_phone) {
            UtilsSystem.callToSupport(phoneSupport, context);
        }
    }

    public void setVisibleViaPhoneEmail(boolean isShow) {
        vBtnSupport.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    public void setTimeoutDisableButton(int timeoutDisableButton) {
        this.timeoutDisableButton = timeoutDisableButton;
    }

    /**
     * With the default 5, the ticks at 0.3 s, 1.3 s, and so on show 5, 4, 3, 2, 1, then 0 starts
     * the fade-out. On the next tick the value is -1, so the timer is cancelled.
     */
    public void startCountDownTime() {
        vCountDown.setVisibility(View.VISIBLE);
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (timeoutDisableButton < 0) {
                    cancelTimeCountDown();

                } else {
                    // The post-decrement runs inside the posted runnable on the handler's thread,
                    // so showTimeRemaining gets the value before it is lowered.
                    handler.post(() -> showTimeRemaining(timeoutDisableButton--));
                }
            }
        };
        timer = new Timer();
        // The first tick comes 300 ms after this call, and each later tick 1000 ms apart.
        timer.schedule(timerTask, 300, 1000);
    }

    // set time count down
    private void showTimeRemaining(int time) {
        // At zero the text is cleared and the box fades out rather than showing a zero count.
        if (time == 0) {
            runAnimationFadeOut();
            tvCountDown.setText("");
        } else {
            tvCountDown.setText(context.getString(R.string.ALERT_COUNT_DOWN_TIME, String.valueOf(time)));
        }
    }

    /**
     * The box is set to GONE only once the fade ends, so the animation is seen before the space
     * collapses.
     */
    private void runAnimationFadeOut() {
        Animation animationFadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hideViewCountDown();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        vCountDown.startAnimation(animationFadeOut);
    }


    private void hideViewCountDown() {
        vCountDown.setVisibility(View.GONE);
    }

    /**
     * Each object is cancelled and nulled, so a second call is a no-op. It runs on the timer's own
     * thread from inside the task.
     */
    private void cancelTimeCountDown() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }
    //--------------------------------------------------------------------------
    //                   ERROR DIALOG CONFIG
    //--------------------------------------------------------------------------

    /**
     * set listener onclick for button Close on ERROR DIALOG
     */
    public void setOnClickListenerDialogClose(View.OnClickListener onClickListener) {
        // This and the later view setters need initView to have bound the views first, through
        // setType or onCreate.
        btnClose.setOnClickListener(onClickListener);
    }

    public void setButtonCloseLabel(String label) {
        btnClose.setText(label);
    }

    /**
     * set title for Dialog Error
     */

    public void setTitleDialogErrorCode(String title) {
        tvTitleDialogCodeError.setText(title);
    }

    public TextView getTitleDialogErrorCode() {
        return tvTitleDialogCodeError;
    }

    /**
     * set des for Dialog Error
     */
    public void setDesDialogErrorTop(Spanned des) {
        tvDesDialogError.setText(des);
    }

    public void setDesDialogErrorTop(String des) {
        tvDesDialogError.setText(des);
    }

    public TextView getDesDialogError() {
        return tvDesDialogError;
    }

    /**
     * show button cancel and ok;
     */

    public void setEnableTwoButtonBottom(boolean isShow) {
        // Passing false does nothing: the close button and button pair keep their current
        // visibility.
        if (isShow) {
            btnClose.setVisibility(View.GONE);
            vTwoButton.setVisibility(View.VISIBLE);
        }
    }

    public Button getBtnOk() {
        return btnOk;
    }

    public void setLabelForButtonOk(String label) {
        btnOk.setText(label);
    }

    public void setOnClickListenerButtonOk(View.OnClickListener onClickListener) {
        btnOk.setOnClickListener(onClickListener);
    }

    public void setLabelForButtonCancel(String label) {
        btnCancel.setText(label);
    }

    /**
     * The spacer follows the cancel button, so no gap is left next to OK when cancel is hidden.
     */
    public void setEnableButtonCancel(boolean isShow) {
        if (isShow) {
            btnCancel.setVisibility(View.VISIBLE);
            vSpaceButton.setVisibility(View.VISIBLE);
        } else {
            btnCancel.setVisibility(View.GONE);
            vSpaceButton.setVisibility(View.GONE);

        }
    }

    public void setOnClickListenerButtonCancel(View.OnClickListener onClickListener) {
        btnCancel.setOnClickListener(onClickListener);
    }


}
