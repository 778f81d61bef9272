/*
 * Stand-in for the outside library com.macroyau.blue2serial, which no registry reached here serves:
 * a Serial Port Profile link over the Android Bluetooth API, as client or as server, with the
 * members that BluetoothSPAP calls. Callbacks reach the listener on the main thread.
 */
package com.macroyau.blue2serial;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

public class BluetoothSerial {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** getState() values; 0 is idle or disconnected. */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_LISTENING = 2;
    public static final int STATE_CONNECTED = 3;

    private final BluetoothSerialListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter mAdapter;
    private int mState = STATE_DISCONNECTED;
    /** The thread of the current connect, listen or read; a worker that is no longer it stays silent. */
    private Thread mWorker;
    private BluetoothServerSocket mServerSocket;
    private BluetoothSocket mSocket;
    private OutputStream mOutput;

    public BluetoothSerial(Context context, BluetoothSerialListener listener) {
        mListener = listener;
    }

    public void setup() {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public boolean checkBluetooth() {
        if (mAdapter == null) {
            mHandler.post(mListener::onBluetoothNotSupported);
            return false;
        }
        return true;
    }

    public boolean isBluetoothEnabled() {
        if (!mAdapter.isEnabled()) {
            mHandler.post(mListener::onBluetoothDisabled);
            return false;
        }
        return true;
    }

    public Set<BluetoothDevice> getPairedDevices() {
        return mAdapter.getBondedDevices();
    }

    public synchronized int getState() {
        return mState;
    }

    public synchronized boolean isConnected() {
        return mState == STATE_CONNECTED;
    }

    /** Cancels a pending connect or listen, leaving the state at 0. */
    public synchronized void start() {
        if (mState != STATE_CONNECTED) {
            stop();
        }
    }

    public synchronized void stop() {
        if (mWorker != null) {
            mWorker.interrupt();
            mWorker = null;
        }
        closeQuietly(mServerSocket);
        closeQuietly(mSocket);
        mServerSocket = null;
        mSocket = null;
        mOutput = null;
        mState = STATE_DISCONNECTED;
    }

    public synchronized void connect(final BluetoothDevice device) {
        stop();
        mState = STATE_CONNECTING;
        mHandler.post(mListener::onConnectingBluetoothDevice);
        startWorker(() -> {
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            synchronized (this) {
                if (!current()) {
                    return;
                }
                mSocket = socket;
            }
            socket.connect();
            serve(socket, device);
        });
    }

    public synchronized void connectServer() {
        stop();
        mState = STATE_LISTENING;
        startWorker(() -> {
            BluetoothServerSocket server = mAdapter.listenUsingRfcommWithServiceRecord("SPP", SPP_UUID);
            synchronized (this) {
                if (!current()) {
                    server.close();
                    return;
                }
                mServerSocket = server;
            }
            BluetoothSocket socket = server.accept();
            serve(socket, socket.getRemoteDevice());
        });
    }

    public void write(byte[] data) {
        write(data, 0, data.length);
    }

    public void write(byte[] data, int offset, int length) {
        OutputStream output;
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                return;
            }
            output = mOutput;
        }
        try {
            output.write(data, offset, length);
            String message = new String(data, offset, length);
            mHandler.post(() -> mListener.onBluetoothSerialWrite(message));
        } catch (IOException e) {
            stop();
            mHandler.post(mListener::onBluetoothDeviceDisconnected);
        }
    }

    private interface Job {
        void run() throws IOException;
    }

    private void startWorker(Job job) {
        mWorker = new Thread(() -> {
            try {
                job.run();
            } catch (IOException e) {
                // Failed or lost: handled below.
            }
            synchronized (this) {
                if (current()) {
                    stop();
                    mHandler.post(mListener::onBluetoothDeviceDisconnected);
                }
            }
        });
        mWorker.setDaemon(true);
        mWorker.start();
    }

    private boolean current() {
        return mWorker == Thread.currentThread();
    }

    /** Marks the link connected, then hands each chunk read to the listener until the stream ends. */
    private void serve(BluetoothSocket socket, BluetoothDevice device) throws IOException {
        InputStream input = socket.getInputStream();
        synchronized (this) {
            if (!current()) {
                socket.close();
                return;
            }
            mSocket = socket;
            mOutput = socket.getOutputStream();
            mState = STATE_CONNECTED;
        }
        mHandler.post(() -> mListener.onBluetoothDeviceConnected(device.getName(), device.getAddress()));
        byte[] buffer = new byte[1024];
        int length;
        while ((length = input.read(buffer)) >= 0) {
            byte[] chunk = Arrays.copyOf(buffer, length);
            mHandler.post(() -> mListener.onBluetoothSerialRead(chunk));
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}
