/*
 * ButterKnife.bind(dialog) builds this binder. It looks up every annotated view in the dialog's
 * decor view and assigns it to the dialog's matching field. It routes clicks on the phone button,
 * email button and countdown box to onClickView, through listeners that collapse rapid repeat
 * clicks. unbind undoes both the field assignments and the listeners.
 */
package com.galvevik.sdk.view;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galvevik.sdk.R;

public class MposDialog_ViewBinding implements Unbinder {
  private MposDialog target;

  private View btnViaPhoneView;
  private View btnViaEmailView;
  private View vCountDownView;

  /**
   * The views come from the decor view, so this constructor works only after the dialog's content
   * view has been set.
   */
  public MposDialog_ViewBinding(MposDialog target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each required lookup throws when its id is missing from the layout, so the layout must hold
   * all the ids listed here.
   */
  public MposDialog_ViewBinding(final MposDialog target, View source) {
    this.target = target;

    View view;
    target.bgTop = Utils.findRequiredView(source, R.id.bg_top, "field 'bgTop'");
    target.vSpaceButton = Utils.findRequiredView(source, R.id.v_space_button, "field 'vSpaceButton'");
    target.vSpaceButtonVia = Utils.findRequiredView(source, R.id.v_space_button_via, "field 'vSpaceButtonVia'");
    target.icStatus = Utils.findRequiredViewAsType(source, R.id.ic_status, "field 'icStatus'", ImageView.class);
    target.tvTitleDialogCodeError = Utils.findRequiredViewAsType(source, R.id.tv_title_dialog_code_error, "field 'tvTitleDialogCodeError'", TextView.class);
    target.tvDesDialogError = Utils.findRequiredViewAsType(source, R.id.tv_des_dialog_error, "field 'tvDesDialogError'", TextView.class);
    target.tvMerchantInfo = Utils.findRequiredViewAsType(source, R.id.tv_merchant_info, "field 'tvMerchantInfo'", TextView.class);
    target.btnClose = Utils.findRequiredViewAsType(source, R.id.btn_close, "field 'btnClose'", Button.class);
    // Views with a click binding are kept in fields, so unbind can detach their listeners after
    // the dialog's references are cleared.
    view = Utils.findRequiredView(source, R.id.btn_via_phone, "field 'btnViaPhone' and method 'onClickView'");
    target.btnViaPhone = Utils.castView(view, R.id.btn_via_phone, "field 'btnViaPhone'", Button.class);
    btnViaPhoneView = view;
    // The debouncing listener drops extra clicks that land before it re-enables, so one tap opens
    // one email or call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickView(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_via_email, "field 'btnViaEmail' and method 'onClickView'");
    target.btnViaEmail = Utils.castView(view, R.id.btn_via_email, "field 'btnViaEmail'", Button.class);
    btnViaEmailView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickView(p0);
      }
    });
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.btn_cancel, "field 'btnCancel'", Button.class);
    target.btnOk = Utils.findRequiredViewAsType(source, R.id.btn_ok, "field 'btnOk'", Button.class);
    target.vBtnSupport = Utils.findRequiredViewAsType(source, R.id.layout_contain_two_btn_support, "field 'vBtnSupport'", LinearLayout.class);
    target.vTwoButton = Utils.findRequiredViewAsType(source, R.id.layout_contain_two_button, "field 'vTwoButton'", LinearLayout.class);
    target.vButtonAndSupport = Utils.findRequiredViewAsType(source, R.id.layout_parent_bottom_dialog_contact, "field 'vButtonAndSupport'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.v_count_down, "field 'vCountDown' and method 'onClickView'");
    target.vCountDown = Utils.castView(view, R.id.v_count_down, "field 'vCountDown'", LinearLayout.class);
    vCountDownView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickView(p0);
      }
    });
    target.tvCountDown = Utils.findRequiredViewAsType(source, R.id.tv_count_down, "field 'tvCountDown'", TextView.class);
  }

  /**
   * A second call finds target null and throws, so each binder can be unbound once only.
   */
  @Override
  public void unbind() {
    MposDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The dialog's view fields are nulled, so any of its setters called after this point will fail
    // on a null view.
    target.bgTop = null;
    target.vSpaceButton = null;
    target.vSpaceButtonVia = null;
    target.icStatus = null;
    target.tvTitleDialogCodeError = null;
    target.tvDesDialogError = null;
    target.tvMerchantInfo = null;
    target.btnClose = null;
    target.btnViaPhone = null;
    target.btnViaEmail = null;
    target.btnCancel = null;
    target.btnOk = null;
    target.vBtnSupport = null;
    target.vTwoButton = null;
    target.vButtonAndSupport = null;
    target.vCountDown = null;
    target.tvCountDown = null;

    // The click listeners are removed from the views themselves, since those views can outlive
    // this binder.
    btnViaPhoneView.setOnClickListener(null);
    btnViaPhoneView = null;
    btnViaEmailView.setOnClickListener(null);
    btnViaEmailView = null;
    vCountDownView.setOnClickListener(null);
    vCountDownView = null;
  }
}
