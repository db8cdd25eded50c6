/*
 * Connects the twelve annotated view fields of PaymentDisplay to views found by id, and nulls them
 * again on unbind. Any missing id or view of the wrong type throws while binding. Unbind works
 * once: the target reference is cleared first, so a second call throws.
 */
package vn.valbetia.shopadmin.task.dual_screen.display;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import vn.valbetia.shopadmin.R;

public class PaymentDisplay_ViewBinding implements Unbinder {
  private PaymentDisplay target;

  @UiThread
  public PaymentDisplay_ViewBinding(PaymentDisplay target) {
    // Searches from the window's decor view, so the content view must already be set before this
    // constructor runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PaymentDisplay_ViewBinding(PaymentDisplay target, View source) {
    this.target = target;

    target.tvNameShop = Utils.findRequiredViewAsType(source, R.id.tv_payment_display_name_shop, "field 'tvNameShop'", TextView.class);
    target.tvThanks = Utils.findRequiredViewAsType(source, R.id.tv_payment_display_shop_thank, "field 'tvThanks'", TextView.class);
    target.tvDateTime = Utils.findRequiredViewAsType(source, R.id.tv_payment_display_date, "field 'tvDateTime'", TextView.class);
    target.imvLogoShop = Utils.findRequiredViewAsType(source, R.id.imv_payment_display_logo, "field 'imvLogoShop'", ImageView.class);
    target.tvTotalPrice = Utils.findRequiredViewAsType(source, R.id.tv_payment_display_total_price, "field 'tvTotalPrice'", TextView.class);
    target.tvTotalProduct = Utils.findRequiredViewAsType(source, R.id.tv_total_product, "field 'tvTotalProduct'", TextView.class);
    target.tvLabelTotal = Utils.findRequiredViewAsType(source, R.id.tv_payment_displayt_label_total, "field 'tvLabelTotal'", TextView.class);
    target.tvLabelTotalPrice = Utils.findRequiredViewAsType(source, R.id.tv_payment_display_label_total_price, "field 'tvLabelTotalPrice'", TextView.class);
    target.imvDown = Utils.findRequiredViewAsType(source, R.id.imv_payment_display_down, "field 'imvDown'", ImageView.class);
    // Bound as a RecyclerView; a view with this id of another type makes binding fail with an
    // exception.
    target.rvListItem = Utils.findRequiredViewAsType(source, R.id.rv_payment_display_list, "field 'rvListItem'", RecyclerView.class);
    target.ivQrcode = Utils.findRequiredViewAsType(source, R.id.iv_layout_payment_display_qr_code, "field 'ivQrcode'", ImageView.class);
    target.backgroundBill = Utils.findRequiredViewAsType(source, R.id.iv_layout_payment_display_background, "field 'backgroundBill'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PaymentDisplay target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields means a repeated call fails at the null check above
    // instead of nulling the fields a second time.
    this.target = null;

    // Nulling every field drops PaymentDisplay's references to its views once the bindings are
    // cleared.
    target.tvNameShop = null;
    target.tvThanks = null;
    target.tvDateTime = null;
    target.imvLogoShop = null;
    target.tvTotalPrice = null;
    target.tvTotalProduct = null;
    target.tvLabelTotal = null;
    target.tvLabelTotalPrice = null;
    target.imvDown = null;
    target.rvListItem = null;
    target.ivQrcode = null;
    target.backgroundBill = null;
  }
}
