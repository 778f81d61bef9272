package com.calratec.libspap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TCPInputOutputManagerTest {

    private TCPInputOutputManager manager;
    private Thread runner;

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void start(TCPInputOutputManager m) {
        manager = m;
        runner = new Thread(m);
        runner.start();
    }

    private int serverPort() {
        return manager.mSocketServer.socket().getLocalPort();
    }

    private static byte[] read(Socket peer, int length) throws IOException {
        byte[] data = new byte[length];
        for (int n = 0; n < length; ) {
            n += peer.getInputStream().read(data, n, length - n);
        }
        return data;
    }

    static byte[] drain(TCPInputOutputManager manager, int length) throws InterruptedException {
        await(() -> manager.readDataAvailable() == length);
        byte[] data = new byte[length];
        assertEquals(length, manager.readData(data, length, false));
        return data;
    }

    @After
    public void stop() throws InterruptedException {
        manager.stop();
        runner.join(5000);
        assertEquals(TCPInputOutputManager.State.STOPPED, manager.mState);
    }

    @Test
    public void serverExchangesBytesWithItsClient() throws Exception {
        start(new TCPInputOutputManager(0));
        try (Socket peer = new Socket("127.0.0.1", serverPort())) {
            await(() -> manager.tcp_connect);
            peer.getOutputStream().write("ping".getBytes());
            assertArrayEquals("ping".getBytes(), drain(manager, 4));
            manager.writeAsync("pong".getBytes());
            assertArrayEquals("pong".getBytes(), read(peer, 4));
        }
    }

    @Test
    public void clientExchangesBytesWithItsServer() throws Exception {
        try (ServerSocket listener = new ServerSocket(0)) {
            start(new TCPInputOutputManager("127.0.0.1", listener.getLocalPort()));
            try (Socket peer = listener.accept()) {
                await(() -> manager.tcp_connect);
                manager.writeAsync("ping!".getBytes(), 4);
                assertArrayEquals("ping".getBytes(), read(peer, 4));
                peer.getOutputStream().write("pong".getBytes());
                assertArrayEquals("pong".getBytes(), drain(manager, 4));
                manager.stop();
            }
        }
    }

    @Test
    public void readDataSkipsZerosAndKeepsBytesPastLength() throws Exception {
        start(new TCPInputOutputManager(0));
        try (Socket peer = new Socket("127.0.0.1", serverPort())) {
            peer.getOutputStream().write(new byte[] {1, 0, 2, 3});
            await(() -> manager.readDataAvailable() == 4);
            byte[] data = new byte[3];
            assertEquals(2, manager.readData(data, 3, true));
            assertArrayEquals(new byte[] {1, 2, 0}, data);
            assertEquals(1, manager.readDataAvailable());
            assertArrayEquals(new byte[] {3}, drain(manager, 1));
        }
    }

    @Test
    public void serverAcceptsNextClientWhenOneLeaves() throws Exception {
        start(new TCPInputOutputManager(0));
        new Socket("127.0.0.1", serverPort()).close();
        try (Socket second = new Socket("127.0.0.1", serverPort())) {
            second.getOutputStream().write("next".getBytes());
            assertArrayEquals("next".getBytes(), drain(manager, 4));
        }
    }

    @Test
    public void clientWithNothingListeningStops() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        start(new TCPInputOutputManager("127.0.0.1", port));
        runner.join(5000);
        assertEquals(TCPInputOutputManager.State.STOPPED, manager.mState);
        assertFalse(manager.tcp_connect);
    }

    @Test
    public void serverOnAPortInUseStops() throws Exception {
        try (ServerSocket taken = new ServerSocket(0)) {
            start(new TCPInputOutputManager(taken.getLocalPort()));
            runner.join(5000);
            assertEquals(TCPInputOutputManager.State.STOPPED, manager.mState);
            assertNull(manager.mSocketServer);
        }
    }

    @Test
    public void bytesQueuedBeforeConnectingAreDiscarded() throws Exception {
        try (ServerSocket listener = new ServerSocket(0)) {
            manager = new TCPInputOutputManager("127.0.0.1", listener.getLocalPort());
            manager.writeAsync("early".getBytes());
            start(manager);
            try (Socket peer = listener.accept()) {
                await(() -> manager.tcp_connect);
                manager.writeAsync("late".getBytes());
                assertArrayEquals("late".getBytes(), read(peer, 4));
                manager.stop();
            }
        }
    }

    @Test
    public void bytesBeyondWhatTheSocketTakesAtOnceStayQueued() throws Exception {
        try (ServerSocket listener = new ServerSocket()) {
            listener.setReceiveBufferSize(4096);
            listener.bind(new InetSocketAddress("127.0.0.1", 0));
            manager = new TCPInputOutputManager("127.0.0.1", listener.getLocalPort());
            manager.mSocket.socket().setSendBufferSize(4096);
            start(manager);
            try (Socket peer = listener.accept()) {
                await(() -> manager.tcp_connect);
                byte[] data = new byte[1 << 18];
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) (i % 251);
                }
                manager.writeAsync(data);
                peer.setSoTimeout(5000);
                assertArrayEquals(data, read(peer, data.length));
                manager.stop();
            }
        }
    }
}
