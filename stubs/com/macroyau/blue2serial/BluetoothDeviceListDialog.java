/*
 * Stand-in for the outside library com.macroyau.blue2serial, which no registry reached here serves:
 * a plain AlertDialog that lists devices and hands the tapped one to its listener.
 */
package com.macroyau.blue2serial;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Collection;

public class BluetoothDeviceListDialog {

    public interface OnDeviceSelectedListener {
        void onBluetoothDeviceSelected(BluetoothDevice device);
    }

    private final Context mContext;
    private OnDeviceSelectedListener mListener;
    private String mTitle;
    private BluetoothDevice[] mDevices = new BluetoothDevice[0];
    private boolean mShowAddress;

    public BluetoothDeviceListDialog(Context context) {
        mContext = context;
    }

    public void setOnDeviceSelectedListener(OnDeviceSelectedListener listener) {
        mListener = listener;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setDevices(Collection<BluetoothDevice> devices) {
        mDevices = devices.toArray(new BluetoothDevice[0]);
    }

    public void showAddress(boolean showAddress) {
        mShowAddress = showAddress;
    }

    public void show() {
        String[] labels = new String[mDevices.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = mDevices[i].getName() + (mShowAddress ? "\n" + mDevices[i].getAddress() : "");
        }
        new AlertDialog.Builder(mContext)
                .setTitle(mTitle)
                .setItems(labels, (dialog, which) -> mListener.onBluetoothDeviceSelected(mDevices[which]))
                .show();
    }
}
