/*
 * Binds the four text views of one payment-list row to the holder's fields by resource id, and
 * clears them again on unbind. The constructor throws if any id is missing or its view has another
 * type, so the row layout must contain all four.
 */
package vn.valbetia.shopadmin.task.dual_screen;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import vn.valbetia.shopadmin.R;

public class AdapterProductPayment$ProductPaymentViewHolder_ViewBinding implements Unbinder {
  private AdapterProductPayment.ProductPaymentViewHolder target;

  public AdapterProductPayment$ProductPaymentViewHolder_ViewBinding(
      AdapterProductPayment.ProductPaymentViewHolder target, View source) {
    this.target = target;

    target.tvAmount = Utils.findRequiredViewAsType(source, R.id.tv_item_orded_payment_display_amount, "field 'tvAmount'", TextView.class);
    target.tvNameProduct = Utils.findRequiredViewAsType(source, R.id.tv_payment_display_name_product, "field 'tvNameProduct'", TextView.class);
    target.tvPrice = Utils.findRequiredViewAsType(source, R.id.tv_payment_display_price, "field 'tvPrice'", TextView.class);
    target.tvNote = Utils.findRequiredViewAsType(source, R.id.tv_item_payment_display_note, "field 'tvNote'", TextView.class);
  }

  @Override
  public void unbind() {
    AdapterProductPayment.ProductPaymentViewHolder target = this.target;
    // A null target means unbind already ran, so each binding can be unbound at most once and a
    // repeated call throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvAmount = null;
    target.tvNameProduct = null;
    target.tvPrice = null;
    target.tvNote = null;
  }
}
