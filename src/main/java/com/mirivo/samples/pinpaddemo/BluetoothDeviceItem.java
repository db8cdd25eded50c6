/*
 * Wraps a BluetoothDevice with a low-energy flag and gives it identity based on its address, which
 * the list uses to drop duplicates.
 */
package com.mirivo.samples.pinpaddemo;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceItem {

    private BluetoothDevice mBtDevice;

    private boolean mLowEnergy;

    /**
     * Treats the device as not low energy.
     */
    public BluetoothDeviceItem(BluetoothDevice btDevice) {
        this(btDevice, false);
    }

    public BluetoothDeviceItem(BluetoothDevice btDevice, boolean isLowEnergy) {
        mBtDevice = btDevice;
        mLowEnergy = isLowEnergy;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBtDevice;
    }

    public boolean isLowEnergy() {
        return mLowEnergy;
    }

    /**
     * Two items are equal when their device addresses match, whatever their name, bond state or
     * low-energy flag; null compares unequal.
     */
    @Override
    public boolean equals(Object item) {
        if (item == null) {
            return false;
        }

        return mBtDevice.getAddress().equals(((BluetoothDeviceItem)item).getBluetoothDevice().getAddress());
    }

    @Override
    public String toString() {
        // Bond state is read from the device on each call, so the output can change between calls.
        StringBuffer s = new StringBuffer();
        s.append("BluetoothDeviceItem [");
        s.append("Name=" + mBtDevice.getName());
        s.append(",Address=" + mBtDevice.getAddress());
        s.append(",Paired=" + (mBtDevice.getBondState() == BluetoothDevice.BOND_BONDED));
        s.append(",isLowEnergy=" + isLowEnergy());
        s.append("]");
        return s.toString();
    }
}
