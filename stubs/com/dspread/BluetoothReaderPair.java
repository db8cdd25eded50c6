/*
 * Stand-in for the reader vendor SDK's com.dspread.BluetoothReaderPair (no registry serves that SDK):
 * a value holder for a paired reader, its name (the reader's serial for the SDK) and its Bluetooth address.
 */
package com.dspread;

import java.io.Serializable;

public class BluetoothReaderPair implements Serializable {
    public String name;
    public String addr;

    public BluetoothReaderPair(String name, String addr) {
        this.name = name;
        this.addr = addr;
    }
}
