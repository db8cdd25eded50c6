/*
 * Holds one process-wide Bluetooth link to a pinpad. connect closes any earlier link, opens an
 * RFCOMM socket, wraps its streams in a Pinpad, and stores the device, socket and Pinpad together
 * under the object's lock. A non-null mPinpad means connected: close clears all three fields at
 * once, and the getters read them under the same lock.
 */
package com.mirivo.samples.pinpaddemo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.mirivo.pinpad.Pinpad;

import java.io.IOException;
import java.util.UUID;

/**
 * One Bluetooth link to a pinpad for the whole process: the picker connects it and the reader
 * controller later works on the same connection.
 */
public class PinpadManager {
    /**
     * The well-known Serial Port Profile UUID, which the socket uses to reach the pinpad's serial
     * service.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public interface OnConnectionEstablishedListener {
        void onConnectionEstablished();
    }

    public interface OnConnectionClosedListener {
        void onConnectionClosed();
    }

    private static PinpadManager sInstance;

    private BluetoothDevice mDevice;
    private BluetoothSocket mSocket;
    private Pinpad mPinpad;
    private OnConnectionEstablishedListener mEstablishedListener;
    private OnConnectionClosedListener mClosedListener;

    /**
     * Creates the instance lazily, once; the lock makes concurrent first calls get the same
     * object.
     */
    public static synchronized PinpadManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PinpadManager();
        }
        return sInstance;
    }

    public void setOnConnectionEstablishedListener(OnConnectionEstablishedListener listener) {
        mEstablishedListener = listener;
    }

    public void setOnConnectionClosedListener(OnConnectionClosedListener listener) {
        mClosedListener = listener;
    }

    /** Blocking: opens the link to the pinpad at this address, then tells the established listener. */
    public void connect(String btAddress) throws IOException {
        // Calls close rather than disconnect, so replacing a link does not fire the closed
        // listener.
        close();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(btAddress);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        try {
            socket.connect();
            Pinpad pinpad = new Pinpad(device.getName(), socket.getInputStream(), socket.getOutputStream());
            // The three fields are published together so that no getter sees a device without its
            // Pinpad.
            synchronized (this) {
                mDevice = device;
                mSocket = socket;
                mPinpad = pinpad;
            }
        } catch (IOException e) {
            // A failed connect or stream setup closes the new socket before rethrowing; the fields
            // stay cleared from the close at 787.
            socket.close();
            throw e;
        }
        // Reading the listener into a local keeps a concurrent set to null from landing between
        // the check and the call; the callback runs outside the lock.
        OnConnectionEstablishedListener listener = mEstablishedListener;
        if (listener != null) {
            listener.onConnectionEstablished();
        }
    }

    /** Closes the link and tells the closed listener. */
    public void disconnect() {
        OnConnectionClosedListener listener = mClosedListener;
        // close returns false when nothing was connected, so calling disconnect twice fires the
        // listener only once.
        if (close() && listener != null) {
            listener.onConnectionClosed();
        }
    }

    private synchronized boolean close() {
        if (mPinpad == null) {
            return false;
        }
        try {
            mPinpad.close();
            mSocket.close();
        } catch (IOException e) {
            // An error while closing is only printed; the fields are still cleared, so the manager
            // then reads as disconnected.
            e.printStackTrace();
        }
        mPinpad = null;
        mSocket = null;
        mDevice = null;
        return true;
    }

    public synchronized Pinpad getPinpad() {
        return mPinpad;
    }

    /** The connected pinpad's name; throws when no pinpad is connected. */
    public synchronized String getBluetoothName() throws IOException {
        // Unlike getBluetoothAddress, which returns null in this case, this getter throws.
        if (mDevice == null) {
            throw new IOException("Pinpad is not connected");
        }
        return mDevice.getName();
    }

    public synchronized String getBluetoothAddress() {
        return mDevice == null ? null : mDevice.getAddress();
    }
}
