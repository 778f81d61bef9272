/*
 * Stand-in for the outside library com.macroyau.blue2serial, which no registry reached here serves:
 * the callbacks that BluetoothSPAP overrides, in the forms it overrides them.
 */
package com.macroyau.blue2serial;

public interface BluetoothSerialListener {

    void onBluetoothNotSupported();

    void onBluetoothDisabled();

    void onBluetoothDeviceDisconnected();

    void onConnectingBluetoothDevice();

    void onBluetoothDeviceConnected(String name, String address);

    void onBluetoothSerialRead(byte[] array);

    void onBluetoothSerialWrite(String message);
}
