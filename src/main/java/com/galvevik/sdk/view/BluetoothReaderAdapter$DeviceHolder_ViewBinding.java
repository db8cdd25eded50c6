/*
 * Connects a DeviceHolder's view fields to the views of one inflated list row, and releases them
 * again. The constructor looks up each field by its id in the row, and unbind sets them all back
 * to null. Unbind may run only once per binding.
 */
package com.galvevik.sdk.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galvevik.sdk.R;

public class BluetoothReaderAdapter$DeviceHolder_ViewBinding implements Unbinder {
  private BluetoothReaderAdapter.DeviceHolder target;

  public BluetoothReaderAdapter$DeviceHolder_ViewBinding(BluetoothReaderAdapter.DeviceHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType fails if the row layout lacks the id or the view is not a TextView,
    // so the layout and the fields must stay in step.
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tvNameBluetooth, "field 'tvName'", TextView.class);
    target.tvAddr = Utils.findRequiredViewAsType(source, R.id.tvAddrBluetooth, "field 'tvAddr'", TextView.class);
    target.tvConnect = Utils.findRequiredViewAsType(source, R.id.btn_connect, "field 'tvConnect'", TextView.class);
    target.linearLayoutParent = Utils.findRequiredView(source, R.id.layoutListItemParent, "field 'linearLayoutParent'");
  }

  @Override
  public void unbind() {
    BluetoothReaderAdapter.DeviceHolder target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvName = null;
    target.tvAddr = null;
    target.tvConnect = null;
    target.linearLayoutParent = null;
  }
}
