/*
 * Stand-in for the reader vendor SDK's com.dspread.DeviceListActivity (no registry serves that SDK):
 * a reader picker. It lists the paired Bluetooth devices (only readers named "MPOS..." when
 * EXTRA_FILTER_NAME is set) and returns the chosen one's address and serial; a reader's serial is
 * its Bluetooth name here, as in the project's own scan path. Back returns RESULT_CANCELED.
 */
package com.dspread;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class DeviceListActivity extends Activity {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    public static final String EXTRA_DEVICE_SERIALNUMBER = "device_serialnumber";
    public static final String EXTRA_FILTER_NAME = "filter_name";
    public static final String EXTRA_SHOW_IMG_INFO = "show_img_info";
    public static final String EXTRA_AUTO_CONNECT = "auto_connect";
    public static final String EXTRA_IS_CONNECT_DEVICE = "is_connect_device";

    private final List<BluetoothDevice> readers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("mp.it.V_TITLE");
        if (!TextUtils.isEmpty(title)) setTitle(title);
        boolean filter = getIntent().getBooleanExtra(EXTRA_FILTER_NAME, false);
        String savedAddress = getIntent().getStringExtra("btAddress");

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<String> labels = new ArrayList<>();
        if (adapter != null && adapter.getBondedDevices() != null) {
            for (BluetoothDevice d : adapter.getBondedDevices()) {
                String name = d.getName();
                if (filter && (name == null || !name.toUpperCase().startsWith("MPOS"))) continue;
                readers.add(d);
                labels.add(name + "\n" + d.getAddress() + (d.getAddress().equals(savedAddress) ? " *" : ""));
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener((parent, view, position, id) -> pick(position));
        setContentView(list);
    }

    private void pick(int position) {
        BluetoothDevice d = readers.get(position);
        Intent data = new Intent();
        data.putExtra(EXTRA_DEVICE_ADDRESS, d.getAddress());
        data.putExtra(EXTRA_DEVICE_SERIALNUMBER, d.getName());
        setResult(RESULT_OK, data);
        finish();
    }
}
