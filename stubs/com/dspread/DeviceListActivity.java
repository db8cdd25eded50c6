/*
 * Stand-in for the reader vendor SDK's com.dspread.DeviceListActivity (no registry serves that SDK).
 * Only the result keys so far: a picked reader comes back under EXTRA_DEVICE_ADDRESS and
 * EXTRA_DEVICE_SERIALNUMBER (the presenter reads these for the PR01 picker too).
 */
package com.dspread;

import android.app.Activity;

public class DeviceListActivity extends Activity {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    public static final String EXTRA_DEVICE_SERIALNUMBER = "device_serialnumber";
}
