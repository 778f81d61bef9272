/*
 * Connects to a Bluetooth serial link through the blue2serial BluetoothSerial class and lets a
 * caller poll it for data. FindSPP and OpenSPPServer create that object when it is absent. FindSPP
 * picks a paired device, which OpenSPPConnect then connects to, while OpenSPPServer instead calls
 * connectServer. Incoming bytes reach onBluetoothSerialRead, which appends them to a 2 MiB buffer
 * that readData drains. The connect callbacks show and dismiss a progress dialog. close drops both
 * the serial object and the chosen device, so FindSPP must run again before OpenSPPConnect has a
 * target.
 */
package com.calratec.libspap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.macroyau.blue2serial.BluetoothDeviceListDialog;
import com.macroyau.blue2serial.BluetoothSerial;
import com.macroyau.blue2serial.BluetoothSerialListener;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class BluetoothSPAP implements BluetoothSerialListener, BluetoothDeviceListDialog.OnDeviceSelectedListener {

    /**
     * Capacity of the receive buffer: once this many bytes are waiting unread, the put in
     * onBluetoothSerialRead throws BufferOverflowException.
     */
    private static final int BUFSIZ = 2 * 1024 * 1024;

    private BluetoothSerial bluetoothSerial = null;
    private ProgressDialog progressDialog = null;
    private Context unity_context = null;
    /**
     * Kept in write mode: position equals the number of unread bytes. Both the callback thread and
     * readData lock on this object.
     */
    private final ByteBuffer mReadBuffer = ByteBuffer.allocate(BUFSIZ);
    /**
     * Set only when onConnectingBluetoothDevice shows its dialog, and cleared on connect, on
     * disconnect and at the start of FindSPP and OpenSPPServer.
     */
    private boolean connectingProcess;

    private BluetoothDevice bluetoothDevice = null;

    public BluetoothSPAP(Context context) {
        unity_context = context;
        bluetoothSerial = null;
        bluetoothDevice = null;
    }

    // Selects the num-th paired device matching deviceName (any device if the name is empty)
    public void FindSPP(String deviceName, int num) {

        // The serial object is also recreated here after close has nulled it.
        if (bluetoothSerial == null) {
            bluetoothSerial = new BluetoothSerial(unity_context, this);
            bluetoothSerial.setup();
        }

        // If Bluetooth is missing or off, close runs, so isFindDevice reports false afterwards.
        if (bluetoothSerial.checkBluetooth() && bluetoothSerial.isBluetoothEnabled()) {
            connectingProcess = false;
            if (!bluetoothSerial.isConnected()) {
                bluetoothSerial.start();
            }
            // Devices are only searched while the link is STATE_DISCONNECTED, the state that
            // isOpened treats as not open.
            if( bluetoothSerial.getState() == BluetoothSerial.STATE_DISCONNECTED ) {
                // num counts matches from zero: with matching devices A then B and num 1, A lowers
                // num to 0 and B is chosen. With too few matches, bluetoothDevice keeps its
                // previous value.
                for (BluetoothDevice device : bluetoothSerial.getPairedDevices()) {
                    if (device.getName().equals(deviceName) || deviceName.isEmpty()) {
                        if (num <= 0) {
                            bluetoothDevice = device;
                            return;
                        } else {
                            num = num - 1;
                        }
                    }
                }
            }
        } else {
            close();
        }
    }

    /**
     * Names come back in getPairedDevices order, so index k here matches FindSPP("", k). The array
     * is empty when Bluetooth is unavailable, and that path also calls close.
     */
    public String[] ListSPP() {

        List<String> list = new ArrayList<String>();

        if (bluetoothSerial == null) {
            bluetoothSerial = new BluetoothSerial(unity_context, this);
            bluetoothSerial.setup();
        }

        if (bluetoothSerial.checkBluetooth() && bluetoothSerial.isBluetoothEnabled()) {
            for (BluetoothDevice device : bluetoothSerial.getPairedDevices()) {
                list.add(device.getName());
            }

        } else {
            close();
        }

        String[] devices = new String[list.size()];
        return list.toArray(devices);
    }

    /**
     * Returns silently unless FindSPP has created the serial object and chosen a device.
     */
    public void OpenSPPConnect() {
        if (bluetoothSerial == null) {
            return;
        }

        if (bluetoothDevice == null) {
            return;
        }
        bluetoothSerial.connect(bluetoothDevice);

    }

    /**
     * Clearing bluetoothDevice makes getDeviceName return ERROR_BT and keeps
     * onConnectingBluetoothDevice from showing a dialog.
     */
    public void OpenSPPServer() {
        if (bluetoothSerial == null) {
            bluetoothSerial = new BluetoothSerial(unity_context, this);
            bluetoothSerial.setup();
        }

        if (bluetoothSerial.checkBluetooth() && bluetoothSerial.isBluetoothEnabled()) {
            connectingProcess = false;
            if (!bluetoothSerial.isConnected()) {
                bluetoothSerial.start();
            }
            if( bluetoothSerial.getState() == BluetoothSerial.STATE_DISCONNECTED ) {
                bluetoothSerial.connectServer();
                bluetoothDevice = null;
            }
        } else {
            close();
        }
    }

    /**
     * True in every state other than STATE_DISCONNECTED, not only once connected.
     */
    public boolean isOpened() {
        if (bluetoothSerial == null) {
            return false;
        }
        return bluetoothSerial.getState() != BluetoothSerial.STATE_DISCONNECTED;
    }

    public boolean isFindDevice() {
        return bluetoothDevice != null;
    }

    /**
     * Reports the chosen device's address plus "_BT", or "ERROR_BT" when there is no serial object
     * or no device.
     */
    public String getDeviceName() {
        if( bluetoothSerial == null )
            return "ERROR_BT";
        if( bluetoothDevice == null )
            return  "ERROR_BT";
        return bluetoothDevice.getAddress() + "_BT";
    }

    /**
     * Bytes still in mReadBuffer are kept. readData returns 0 until the link is open again, but
     * readDataAvailable still counts them.
     */
    public void close() {
        if (bluetoothSerial != null) {
            bluetoothSerial.stop();
            bluetoothSerial = null;
        }

        bluetoothDevice = null;
    }

    public void writeAsync(byte[] buffer) {
        if (!isOpened()) {
            return;
        }
        bluetoothSerial.write(buffer);
    }

    /**
     * Sends the first Length bytes of buffer, starting at offset 0.
     */
    public void writeAsync(byte[] buffer, int Length) {
        if (!isOpened()) {
            return;
        }
        bluetoothSerial.write(buffer, 0, Length);
    }

    // Copies up to Length buffered bytes; when skipZeros is set, zero bytes are skipped
    public int readData(byte[] buffer, int Length, boolean skipZeros ) {

        int readSize = 0;

        if (!isOpened()) {
            return readSize;
        }

        synchronized (mReadBuffer) {
            int i = 0;
            // flip exposes the stored bytes for reading. compact then moves any unread remainder
            // to the front, so bytes beyond Length stay for the next call.
            mReadBuffer.flip();
            try {
                // Length limits bytes consumed, not bytes stored. With skipZeros set and buffered
                // {1, 0, 2}, Length 3 returns 2 and stores 1, 2, because the zero still counts.
                // buffer must hold at least Length bytes.
                for (; i < Length && mReadBuffer.hasRemaining(); i++) {

                    byte d = mReadBuffer.get();

                    if (skipZeros) {
                        if( d != 0 ) {
                            buffer[readSize] = d;
                            readSize++;
                        }
                    } else {
                        buffer[readSize] = d;
                        readSize++;
                    }
                }
            } catch (BufferUnderflowException e) {
            }
            mReadBuffer.compact();
        }
        
        return readSize;
    }

    /**
     * Counts zero bytes too, so with skipZeros readData may store fewer bytes than this reports.
     */
    public int readDataAvailable() {
        return mReadBuffer.position();
    }

    /**
     * Choosing a device in this dialog leads to onBluetoothDeviceSelected.
     */
    private void showDeviceListDialog() {
        BluetoothDeviceListDialog dialog = new BluetoothDeviceListDialog(unity_context);
        dialog.setOnDeviceSelectedListener(this);
        dialog.setTitle("Selected Open Device");
        dialog.setDevices(bluetoothSerial.getPairedDevices());
        dialog.showAddress(true);
        dialog.show();
    }

    @Override
    public void onBluetoothDeviceSelected(BluetoothDevice device) {
        // Connects without setting bluetoothDevice, so onConnectingBluetoothDevice shows a dialog
        // only if FindSPP had chosen a device.
        bluetoothSerial.connect(device);
    }

    @Override
    public void onBluetoothNotSupported() {
        // The alert cannot be cancelled, so only its button closes it, and that button does
        // nothing else.
        new AlertDialog.Builder(unity_context)
                .setMessage("This device does not support Bluetooth!")
                .setPositiveButton("Quit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void onBluetoothDisabled() {
        // The toast appears only while a connect dialog is open, which means it is shown only for
        // a connect attempt in progress.
        if( progressDialog != null ) {
            Toast.makeText(unity_context, "Bluetooth is Disabled.", Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onBluetoothDeviceDisconnected() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        connectingProcess = false;
    }

    @Override
    public void onConnectingBluetoothDevice() {
        // Shows a dialog only for connects to the device FindSPP chose, and never a second dialog
        // while one is open.
        if( progressDialog == null && bluetoothDevice != null ) {
            connectingProcess = true;
            progressDialog = new ProgressDialog(unity_context);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Connecting...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    public void onBluetoothDeviceConnected(String name, String address) {
        if( progressDialog != null ) {
            progressDialog.dismiss();
            progressDialog = null;

            connectingProcess = false;
        }
    }

    @Override
    public void onBluetoothSerialRead(byte[] array) {

        // The put runs under the same lock as readData, so it cannot interleave with readData's
        // flip and compact.
        int size = array.length;
        if( size > 0 ) {
            synchronized (mReadBuffer) {
                mReadBuffer.put( array, 0, size );
            }
        }
    }

    @Override
    public void onBluetoothSerialWrite(String s) {
    }

}
