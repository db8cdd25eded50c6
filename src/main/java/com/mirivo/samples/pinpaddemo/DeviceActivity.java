/*
 * Builds the list from the system's bonded devices, optionally keeping only names that start with
 * PP, and hands the chosen address to PinpadManager on a background thread. Success is reported
 * only through the listener registered in onCreate, which builds the result and closes the screen.
 * connectToDevice itself handles only failure and the progress dialog. An address passed in the
 * launching intent skips the choice and connects at once.
 */
package com.mirivo.samples.pinpaddemo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dspread.BluetoothReaderPair;
import com.dspread.DeviceListActivity;
import com.galvevik.sdk.R;
import com.galvevik.sdk.util.Utils;
import com.galvevik.sdk.util.UtilsSystem;
import com.galvevik.sdk.view.BluetoothReaderAdapter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Lists bonded Bluetooth devices and connects to the chosen one through PinpadManager. It finishes
 * with RESULT_OK, the pinpad's address and serial, only when the connection-established callback
 * fires.
 */
public class DeviceActivity extends Activity {
    private static final String TAG = "DeviceActivity";

    TextView btnBluetooth;
    boolean isCallSettingBluetooth = false;
    public static String EXTRA_FILTER_NAME = "filter_name";

    private PinpadManager mPinpadManager;
    private RecyclerView mListView;

    private BluetoothReaderAdapter mListAdapter;

    boolean filterName=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        // Set first so that leaving without a connection, by cancel or back, returns
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        String title = getIntent().getStringExtra("mp.it.V_TITLE");
        filterName = getIntent().getBooleanExtra(EXTRA_FILTER_NAME,false);
        Utils.LOGD(TAG,"onCreate: title="+title);
        if (!TextUtils.isEmpty(title)) {
            TextView tvTitle = (TextView) findViewById(R.id.tv_title);
            tvTitle.setText(title);
            tvTitle.setVisibility(View.VISIBLE);
            findViewById(R.id.imv_logo).setVisibility(View.GONE);
        }
        findViewById(R.id.imv_info).setVisibility(View.VISIBLE);
        findViewById(R.id.imv_logo).setVisibility(View.GONE);
        TextView tvMessage=(TextView)findViewById(R.id.tv_select_device) ;
        tvMessage.setText(getString(R.string.msg_please_select_device,getString(R.string.PR01)));
        mPinpadManager = PinpadManager.getInstance(this);

        // The listener is registered before any connect call can start, including the auto-connect
        // at the end of onCreate. A failed serial lookup only drops that extra; the result is
        // still RESULT_OK with the address.
        mPinpadManager.setOnConnectionEstablishedListener(() -> {
            Intent data = new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, mPinpadManager.getBluetoothAddress());
            try {
                data.putExtra(DeviceListActivity.EXTRA_DEVICE_SERIALNUMBER, mPinpadManager.getPinpad().getIdentification().getDeviceSerialNumber());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // setResult and finish go through runOnUiThread so they run on the UI thread whichever
            // thread fires the callback.
            runOnUiThread(() -> {
                showToast(getString(R.string.msg_pinpad_connected));
                setResult(RESULT_OK, data);
                finish();
            });
        });



        // The adapter starts with the empty arrDevicePaired field, and updateDeviceList later
        // swaps in a fresh list.
        mListAdapter = new BluetoothReaderAdapter(this, arrDevicePaired, (pos, item) -> {
            handlerOnclickConnect(pos, item);
        });

        mListView = (RecyclerView) findViewById(R.id.listView);
        mListView.setAdapter(mListAdapter);
        mListView.setLayoutManager(new LinearLayoutManager(this,RecyclerView.VERTICAL,false));
        findViewById(R.id.cancel).setOnClickListener(v -> {
            DeviceActivity.this.finish();
        });
        btnBluetooth=(TextView)findViewById(R.id.btn_bluetooth);
        btnBluetooth.setOnClickListener(v ->{
            // This flag lets onResume tell a return from Bluetooth settings apart from other
            // resumes.
            isCallSettingBluetooth=true;
            UtilsSystem.gotoSettingBluetooth(this);
        });
        updateDeviceList();
        checkAutoConnectToDevice();
    }

    private void handlerOnclickConnect(int pos, BluetoothReaderPair item) {
        connectToDevice(item.addr, item.name);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bonded devices are reloaded only after a return from the settings screen, since pairing
        // may have changed there.
        if(isCallSettingBluetooth){
            isCallSettingBluetooth=false;
            mListAdapter.clear();
            mListAdapter.notifyDataSetChanged();
            updateDeviceList();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void showToast(final String message) {
        runOnUiThread(() ->
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show()
        );
    }

    ArrayList<BluetoothReaderPair> arrDevicePaired=new ArrayList<>();
    /**
     * Each call builds a new list rather than editing the old one; with no Bluetooth adapter the
     * list ends up empty.
     */
    private void updateDeviceList() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            ArrayList<BluetoothReaderPair> list=new ArrayList<>();
        if(adapter != null) {
            for (BluetoothDevice bd : adapter.getBondedDevices()) {
                BluetoothReaderPair data = new BluetoothReaderPair(bd.getName(), bd.getAddress());
                if(!filterName){
                    list.add(data);
                }else {
                    // This is a case-insensitive prefix test: a device named pp-01 upper-cases to
                    // PP-01 and is kept. Devices with no name are dropped only when filtering.
                    if(bd.getName() != null && bd.getName().toUpperCase().startsWith("PP")){
                        list.add(data);
                    }
                }

                Utils.LOGD(TAG, "updateDeviceList: "+data.name);
            }
        }
        mListAdapter.swapData(list);
        mListAdapter.notifyDataSetChanged();
    }

    private void connectToDevice(final String address,String name) {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(TextUtils.isEmpty(name) ? getString(R.string.msg_please_wait): getString(R.string.msg_connecting_device_please_wait,name));
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        // Consuming every key, Back included, together with setCancelable(false) keeps the dialog
        // up until the connect thread dismisses it.
        progress.setOnKeyListener((dialog, keyCode, keyEvent) -> true);
        progress.show();

        new Thread(() -> {
            try {
                // This runs off the UI thread; success is handled by the connection-established
                // listener, not here.
                mPinpadManager.connect(address);
            } catch (IOException e) {
                e.printStackTrace();
                showToast(getString(R.string.msg_failed_to_connect_to_pinpad, e.getMessage()));
            } finally {
                // The dialog is dismissed on both success and failure, so a failed attempt leaves
                // the user back on the list.
                progress.dismiss();
            }
        }).start();
    }

    private void checkAutoConnectToDevice() {
        String macDevice = getIntent().getStringExtra("btAddress");
        String nameDevice = getIntent().getStringExtra("mp.it.v_name_bt");
        Utils.LOGD(TAG,"auto connect to device:"+macDevice+" nameDevice:"+nameDevice);
        // A non-empty btAddress extra connects at once. The name only picks the dialog message,
        // and an empty name gives the generic wait text.
        if (!TextUtils.isEmpty(macDevice)) {
            connectToDevice(macDevice, nameDevice);
        }
    }
}
