package com.calratec.libspap;

import static com.calratec.libspap.BluetoothSPAPTest.SPP;
import static com.calratec.libspap.BluetoothSPAPTest.device;
import static com.calratec.libspap.BluetoothSPAPTest.awaitAvailable;
import static com.calratec.libspap.BluetoothSPAPTest.awaitProgressDismissed;
import static com.calratec.libspap.TCPInputOutputManagerTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * Does the Unity host's part: builds the plug-in's objects and calls them as the game's C# does.
 * An Activity built by Robolectric stands in for Unity's, and Robolectric's Bluetooth shadows for
 * the phone's radio and the peer device. Run: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothSPAPTest.ServerShadow.class)
public class UnityExample {

    private static void show(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    private static String drain(BluetoothSPAP spap, int length) throws Exception {
        awaitAvailable(spap, length);
        show("readDataAvailable()", spap.readDataAvailable());
        byte[] buffer = new byte[length];
        int read = spap.readData(buffer, length, true);
        return new String(buffer, 0, read);
    }

    private static String sent(BluetoothSocket peer) throws Exception {
        byte[] buffer = new byte[64];
        return new String(buffer, 0, shadowOf(peer).getOutputStreamSink().read(buffer));
    }

    @Test
    public void bluetooth() throws Exception {
        BluetoothDevice hc05 = device("00:11:22:33:44:01", "HC-05");
        BluetoothDevice chosen = device("00:11:22:33:44:03", "HC-05");
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        adapter.setBondedDevices(new LinkedHashSet<>(Arrays.asList(
                hc05, device("00:11:22:33:44:02", "Printer"), chosen)));
        BluetoothSPAP spap = new BluetoothSPAP(Robolectric.buildActivity(Activity.class).setup().get());

        show("ListSPP()", Arrays.toString(spap.ListSPP()));
        spap.FindSPP("HC-05", 1);
        show("FindSPP(\"HC-05\", 1); isFindDevice()", spap.isFindDevice());
        show("getDeviceName()", spap.getDeviceName());
        spap.OpenSPPConnect();
        awaitProgressDismissed();
        show("OpenSPPConnect(); progress dialog",
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        show("isOpened()", spap.isOpened());
        BluetoothSocket peer = chosen.createRfcommSocketToServiceRecord(SPP);
        shadowOf(peer).getInputStreamFeeder().write(new byte[] {'H', 0, 'i', 0});
        show("peer sent H,0,i,0; readData(skip zeros)", drain(spap, 4));
        spap.writeAsync("OK".getBytes());
        show("writeAsync(\"OK\"); peer received", sent(peer));
        spap.close();
        show("close(); isOpened()", spap.isOpened());

        spap.OpenSPPServer();
        await(() -> BluetoothSPAPTest.ServerShadow.server != null);
        peer = shadowOf(BluetoothSPAPTest.ServerShadow.server).deviceConnected(hc05);
        shadowOf(peer).getInputStreamFeeder().write("ping".getBytes());
        show("OpenSPPServer(); peer connected and sent ping; readData", drain(spap, 4));
        spap.writeAsync("pong".getBytes(), 4);
        show("writeAsync(\"pong\", 4); peer received", sent(peer));
        spap.close();
        show("close(); isOpened()", spap.isOpened());
    }

    @Test
    public void tcp() throws Exception {
        TCPInputOutputManager server = new TCPInputOutputManager(0);
        int port = server.mSocketServer.socket().getLocalPort();
        TCPInputOutputManager client = new TCPInputOutputManager("127.0.0.1", port);
        Thread serverThread = new Thread(server);
        Thread clientThread = new Thread(client);
        serverThread.start();
        clientThread.start();
        await(() -> server.tcp_connect && client.tcp_connect);
        show("server on port " + port + ", client connected", client.tcp_connect);

        client.writeAsync("hello server\n".getBytes());
        show("client.writeAsync(\"hello server\\n\"); server.readData",
                new String(TCPInputOutputManagerTest.drain(server, 13)).trim());
        server.writeAsync("hello client\n".getBytes());
        show("server.writeAsync(\"hello client\\n\"); client.readData",
                new String(TCPInputOutputManagerTest.drain(client, 13)).trim());

        client.stop();
        server.stop();
        clientThread.join(5000);
        serverThread.join(5000);
        show("stop(); client.mState", client.mState);
        show("stop(); server.mState", server.mState);
    }
}
