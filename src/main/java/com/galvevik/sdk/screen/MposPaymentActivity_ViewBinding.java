/*
 * Binds the payment activity's views and click handlers, in the style of Butter Knife. The
 * constructor finds each view by id under a root view and assigns it to a field of the activity.
 * It groups some views into lists and attaches debounced click listeners to the Bluetooth icon and
 * the cancel button. unbind() undoes all of this, and it may run only once per binding.
 */
package com.galvevik.sdk.screen;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galvevik.sdk.R;

public class MposPaymentActivity_ViewBinding implements Unbinder {
  /**
   * Held until unbind(); null means the bindings were already cleared.
   */
  private MposPaymentActivity target;

  /**
   * Kept only so unbind() can detach the reconnect listener from this view.
   */
  private View bluetoothClickView;

  /**
   * Kept only so unbind() can detach the cancel listener from this view.
   */
  private View cancelClickView;

  /**
   * Uses the window's decor view as the root, so the activity's layout must already be set before
   * this runs, or the required lookups fail.
   */
  public MposPaymentActivity_ViewBinding(MposPaymentActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MposPaymentActivity_ViewBinding(final MposPaymentActivity target, View source) {
    this.target = target;

    View view;
    // Each findRequiredView throws if the id is absent under source; the quoted description names
    // the field in that error message.
    target.vRoot = Utils.findRequiredView(source, R.id.v_root, "field 'vRoot'");
    target.vProgress = Utils.findRequiredView(source, R.id.v_progress, "field 'vProgress'");
    target.vDetailPayment = Utils.findRequiredView(source, R.id.v_detail_payment, "field 'vDetailPayment'");
    target.vAnimation = Utils.findRequiredViewAsType(source, R.id.v_anim, "field 'vAnimation'", LinearLayout.class);
    target.vBgAmount = Utils.findRequiredView(source, R.id.v_bg_amount, "field 'vBgAmount'");
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.v_toolbar, "field 'toolbar'", Toolbar.class);
    target.tvPercent = Utils.findRequiredViewAsType(source, R.id.tv_percent, "field 'tvPercent'", TextView.class);
    target.tsStage = Utils.findRequiredViewAsType(source, R.id.ts_stage, "field 'tsStage'", TextSwitcher.class);
    target.tvAmountPay = Utils.findRequiredViewAsType(source, R.id.tv_amount_pay, "field 'tvAmountPay'", TextView.class);
    target.tvTitleBar = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'tvTitleBar'", TextView.class);
    target.imgStatusConnect = Utils.findRequiredViewAsType(source, R.id.insert_card_icon_status_connect, "field 'imgStatusConnect'", AppCompatImageView.class);
    target.tvMessageStatusConnect = Utils.findRequiredViewAsType(source, R.id.insert_card_tv_status_connect, "field 'tvMessageStatusConnect'", AppCompatTextView.class);
    target.tvDeviceNameConnect = Utils.findRequiredViewAsType(source, R.id.insert_card_tv_device_name_connect, "field 'tvDeviceNameConnect'", AppCompatTextView.class);
    // This view is both a field and a click source, so a single lookup serves both and its
    // description names both.
    view = Utils.findRequiredView(source, R.id.imv_bluetooth, "field 'imgBluetooth' and method 'onClickReconnectReader'");
    target.imgBluetooth = Utils.castView(view, R.id.imv_bluetooth, "field 'imgBluetooth'", AppCompatImageView.class);
    bluetoothClickView = view;
    // The debouncing listener drops a rapid second tap, so a double tap does not start two
    // reconnects.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickReconnectReader();
      }
    });
    target.tvBluetooth = Utils.findRequiredViewAsType(source, R.id.tv_reconnect_reader, "field 'tvBluetooth'", AppCompatTextView.class);
    target.progressBarBluetooth = Utils.findRequiredViewAsType(source, R.id.insert_card_progress_bluetooth, "field 'progressBarBluetooth'", ProgressBar.class);
    target.layoutGuide = Utils.findRequiredView(source, R.id.insert_card_layout_guide, "field 'layoutGuide'");
    target.tvAmountATM = Utils.findRequiredViewAsType(source, R.id.insert_card_tv_amount_pay_atm, "field 'tvAmountATM'", TextView.class);
    target.tvAmountInter = Utils.findRequiredViewAsType(source, R.id.insert_card_tv_amount_pay_inter, "field 'tvAmountInter'", TextView.class);
    target.tvTimeRemaining = Utils.findRequiredViewAsType(source, R.id.tv_time_pin, "field 'tvTimeRemaining'", TextView.class);
    // The cancel button gets no activity field; only this binding keeps a reference to it, for
    // unbinding.
    view = Utils.findRequiredView(source, R.id.insert_card_btn_cancel, "method 'onClickBtnCancel'");
    cancelClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBtnCancel();
      }
    });
    // Builds a group of views that the activity can show or hide together. Every member is a
    // required lookup, so none is null by the time the list is filtered. Example: imv_bluetooth
    // sits here and is also bound alone as imgBluetooth.
    target.layoutBluetooth = Utils.listFilteringNull(Utils.findRequiredView(source, R.id.imv_bluetooth, "field 'layoutBluetooth'"), Utils.findRequiredView(source, R.id.tv_reconnect_reader, "field 'layoutBluetooth'"), Utils.findRequiredView(source, R.id.insert_card_tv_open_device, "field 'layoutBluetooth'"), Utils.findRequiredView(source, R.id.insert_card_progress_bluetooth, "field 'layoutBluetooth'"));
    // tv_time_pin is also bound alone as tvTimeRemaining, so the PIN countdown text is reachable
    // both ways.
    target.layoutTimeRemaining = Utils.listFilteringNull(Utils.findRequiredView(source, R.id.tv_title_time_remaining, "field 'layoutTimeRemaining'"), Utils.findRequiredView(source, R.id.tv_time_pin, "field 'layoutTimeRemaining'"), Utils.findRequiredView(source, R.id.imv_reader_input_pin, "field 'layoutTimeRemaining'"), Utils.findRequiredView(source, R.id.tv_guide_pin, "field 'layoutTimeRemaining'"), Utils.findRequiredView(source, R.id.tv_guide_customer_pin, "field 'layoutTimeRemaining'"));
    target.layoutWeAccept = Utils.listFilteringNull(Utils.findRequiredView(source, R.id.insert_card_space, "field 'layoutWeAccept'"), Utils.findRequiredView(source, R.id.insert_card_label_bank_payment, "field 'layoutWeAccept'"), Utils.findRequiredView(source, R.id.insert_card_img_accept_payment, "field 'layoutWeAccept'"));
    // The single-amount group includes tv_amount_pay, which is also bound alone as tvAmountPay.
    target.layoutSingleAmount = Utils.listFilteringNull(Utils.findRequiredView(source, R.id.tv_amount_pay, "field 'layoutSingleAmount'"), Utils.findRequiredView(source, R.id.insert_card_tv_currency, "field 'layoutSingleAmount'"), Utils.findRequiredView(source, R.id.insert_card_tv_bill_code, "field 'layoutSingleAmount'"));
    // The two-amount layout shows a separate ATM amount and an international amount, each with its
    // title.
    target.layoutDoubleAmount = Utils.listFilteringNull(Utils.findRequiredView(source, R.id.v_bottom_center_hori, "field 'layoutDoubleAmount'"), Utils.findRequiredView(source, R.id.insert_card_tv_amount_pay_title_atm, "field 'layoutDoubleAmount'"), Utils.findRequiredView(source, R.id.insert_card_tv_amount_pay_atm, "field 'layoutDoubleAmount'"), Utils.findRequiredView(source, R.id.insert_card_tv_amount_pay_title_inter, "field 'layoutDoubleAmount'"), Utils.findRequiredView(source, R.id.insert_card_tv_amount_pay_inter, "field 'layoutDoubleAmount'"));
  }

  @Override
  public void unbind() {
    MposPaymentActivity target = this.target;
    // A second unbind() call lands here, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so a failure later in this method still leaves the
    // binding marked as cleared.
    this.target = null;

    target.vRoot = null;
    target.vProgress = null;
    target.vDetailPayment = null;
    target.vAnimation = null;
    target.vBgAmount = null;
    target.toolbar = null;
    target.tvPercent = null;
    target.tsStage = null;
    target.tvAmountPay = null;
    target.tvTitleBar = null;
    target.imgStatusConnect = null;
    target.tvMessageStatusConnect = null;
    target.tvDeviceNameConnect = null;
    target.imgBluetooth = null;
    target.tvBluetooth = null;
    target.progressBarBluetooth = null;
    target.layoutGuide = null;
    target.tvAmountATM = null;
    target.tvAmountInter = null;
    target.tvTimeRemaining = null;
    target.layoutBluetooth = null;
    target.layoutTimeRemaining = null;
    target.layoutWeAccept = null;
    target.layoutSingleAmount = null;
    target.layoutDoubleAmount = null;

    // Removing the listeners drops the anonymous classes that capture the activity, so the views
    // no longer reference it.
    bluetoothClickView.setOnClickListener(null);
    bluetoothClickView = null;
    cancelClickView.setOnClickListener(null);
    cancelClickView = null;
  }
}
