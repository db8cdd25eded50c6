/*
 * Backs a list view of Bluetooth devices held in an in-memory list, with one row per device
 * showing a pairing icon, the name and the address. addReplaceItem keeps the list free of
 * duplicates as judged by BluetoothDeviceItem equality. getView reads items by position, so list
 * changes appear only after the caller notifies the adapter.
 */
package com.mirivo.samples.pinpaddemo;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvevik.sdk.R;

import java.util.ArrayList;
import java.util.List;

public class BluetoothDeviceAdapter extends BaseAdapter {

    private List<BluetoothDeviceItem> mItems;
    private Context mContext;

    public BluetoothDeviceAdapter(Context context) {
        mItems = new ArrayList<>();
        mContext = context;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * An item equal by address replaces the earlier entry in place and keeps its position; any
     * other item is appended. Neither this method nor clearItems notifies observers.
     */
    public void addReplaceItem(BluetoothDeviceItem item) {
        int index = mItems.indexOf(item);
        if (index < 0) {
            mItems.add(item);
        } else {
            mItems.set(index, item);
        }
    }

    public void clearItems() {
        mItems.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;

        // A null convertView means no recycled row is available, so a new row is inflated;
        // otherwise the recycled row's icon and text are overwritten below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.item_list_device, null);

        } else {
            row = convertView;
        }

        final BluetoothDeviceItem item = (BluetoothDeviceItem)getItem(position);

        ImageView icon = (ImageView)row.findViewById(R.id.icon);
        if (item.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
            icon.setImageResource(R.drawable.ic_bluetooth_paired);
        } else {
            icon.setImageResource(R.drawable.ic_bluetooth);
        }

        TextView name = (TextView)row.findViewById(R.id.name);
        name.setText(item.getBluetoothDevice().getName());

        TextView address = (TextView)row.findViewById(R.id.address);
        address.setText(item.getBluetoothDevice().getAddress());

        // Only freshly inflated rows slide in, so scrolling through recycled rows does not replay
        // the animation.
        if (convertView == null) {
            row.startAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.slide_in_left));
        }

        return row;
    }
}
