/*
 * Shows Bluetooth reader pairs in a RecyclerView, one row per pair with its name and address. Rows
 * alternate between two background selectors. Tapping a row's connect view passes its position and
 * pair to the listener given to the constructor. swapData and clear change the very list handed to
 * the constructor, so the caller's list changes with it, and then every row is redrawn.
 */
package com.galvevik.sdk.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dspread.BluetoothReaderPair;
import com.galvevik.sdk.R;
import com.galvevik.sdk.core.mposinterface.ItemListeners;

import java.util.ArrayList;

public class BluetoothReaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    ArrayList<BluetoothReaderPair> arrayList;
    Context context;
    ItemListeners<BluetoothReaderPair> itemListeners;


    public BluetoothReaderAdapter(Context context, ArrayList<BluetoothReaderPair> arrayList, ItemListeners<BluetoothReaderPair> itemListeners) {
        this.context = context;
        this.arrayList = arrayList;
        this.itemListeners = itemListeners;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new DeviceHolder(LayoutInflater.from(context).inflate(R.layout.item_bluetooth, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final BluetoothReaderPair pair = arrayList.get(position);

        DeviceHolder deviceHolder = (DeviceHolder) holder;
        deviceHolder.tvName.setText(pair.name);
        deviceHolder.tvAddr.setText(pair.addr);
        // Striping by index: position 0 gets the even selector, 1 the odd one, and 2 the even one
        // again.
        if (position % 2 != 0)
            deviceHolder.linearLayoutParent.setBackgroundResource(R.drawable.listitem_odd_selector);
        else
            deviceHolder.linearLayoutParent.setBackgroundResource(R.drawable.listitem_even_selector);


        // The position sent to the listener is the one at bind time; notifyDataSetChanged in
        // swapData and clear rebinds the rows so it follows the new list.
        deviceHolder.tvConnect.setOnClickListener(v -> {
            itemListeners.onClick(position, pair);
        });


    }

    /**
     * Copies the items into the existing list rather than replacing the reference.
     */
    public void swapData(ArrayList<BluetoothReaderPair> pairArrayList) {
        arrayList.clear();
        arrayList.addAll(pairArrayList);
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty instead of failing.
        return arrayList == null ? 0 : arrayList.size();
    }


    public void clear() {
        arrayList.clear();
        notifyDataSetChanged();
    }

    class DeviceHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tvNameBluetooth)
        TextView tvName;
        @BindView(R.id.tvAddrBluetooth)
        TextView tvAddr;
        @BindView(R.id.layoutListItemParent)
        View linearLayoutParent;
        @BindView(R.id.btn_connect)
        TextView tvConnect;


        DeviceHolder(View view) {
            super(view);
            // Fills the four annotated fields through the generated binding class.
            ButterKnife.bind(this, view);
        }
    }


}
