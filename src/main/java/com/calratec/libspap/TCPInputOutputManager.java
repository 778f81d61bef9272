/*
 * Moves bytes over one TCP connection from a Runnable worker. The constructor chooses client mode
 * (address and port) or server mode (a bound, non-blocking listener). run connects or polls
 * accept, then repeats step, which appends socket input to mReadBuffer and flushes mWriteBuffer to
 * the socket. Other threads queue output with writeAsync and drain input with readData, with each
 * buffer locked on itself. stop sets mState to STOPPING, after which run closes the channels and
 * returns to STOPPED. In server mode, a lost client without a stop request returns run to
 * accepting the next client.
 */
package com.calratec.libspap;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class TCPInputOutputManager implements Runnable {

    /**
     * Capacity of each queue: a writeAsync that would exceed the free space throws
     * BufferOverflowException, as does a step read that overfills mReadBuffer.
     */
    private static final int BUFSIZ = 2 * 1024 * 1024;
    private static final boolean DEBUG = false;
    private static final int READ_WAIT_MILLIS = 10;
    private final ByteBuffer mReadBuffer = ByteBuffer.allocate(BUFSIZ);
    private final ByteBuffer mWriteBuffer = ByteBuffer.allocate(BUFSIZ);


    private static final String TAG = TCPInputOutputManager.class.getSimpleName();


    public SocketChannel mSocket = null;
    public ServerSocketChannel mSocketServer = null;
    public boolean tcp_connect = false;
    public enum State {
        STOPPED,
        RUNNING,
        STOPPING;
    }
    /**
     * Volatile so that a stop call from another thread is seen by the worker's loop.
     */
    public volatile State mState = State.STOPPED;
    public InetSocketAddress mISA;

    /**
     * The channel stays blocking so that the connect in run waits until connected. Nothing
     * connects here.
     */
    public TCPInputOutputManager(String address, int port) {

        try {
            mSocketServer = null;
            mSocket = SocketChannel.open();
            mISA = new InetSocketAddress(address, port);
            mSocket.configureBlocking(true);

            tcp_connect = false;

        } catch (IOException exc) {

            Log.i(TAG, "TCP Client create Error!");
        }
    }

    /**
     * Bound immediately and non-blocking, so accept returns null when no client is waiting, which
     * lets run poll and check mState.
     */
    public TCPInputOutputManager(int port) {

        try {

            mSocketServer = ServerSocketChannel.open();
            mISA = new InetSocketAddress(port);
            mSocketServer.socket().bind(mISA);
            mSocketServer.configureBlocking(false);

            mSocket = null;
            tcp_connect = false;

        } catch (IOException exc) {

            Log.i(TAG, "TCP Server create Error!");
            // A closed channel makes run fail its setup and stop, instead of accepting unbound.
            if (mSocketServer != null) {
                try {
                    mSocketServer.close();
                } catch (IOException e1) {}
            }
        }
    }

    /**
     * Only queues bytes; step sends them. Bytes queued before a connection are discarded, because
     * run clears this buffer once connected.
     */
    public void writeAsync(byte[] buffer) {
        synchronized (mWriteBuffer) {
            mWriteBuffer.put(buffer);
        }
    }

    public void writeAsync(byte[] buffer, int Length) {
        synchronized (mWriteBuffer) {
            mWriteBuffer.put(buffer, 0, Length);
        }
    }

    // Copies up to Length buffered bytes; when skipZeros is set, zero bytes are skipped
    public int readData( byte[] buffer, int Length, boolean skipZeros ) {

        int readSize = 0;

        // Unlike the Bluetooth class, there is no connection check here, so bytes already received
        // stay readable after the link ends.
        synchronized (mReadBuffer) {
            int i = 0;
            mReadBuffer.flip();
            try {
                for (; i < Length && mReadBuffer.hasRemaining(); i++) {

                    byte d = mReadBuffer.get();

                    if (skipZeros) {
                        if(d != 0) {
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

    public int readDataAvailable() {
        return mReadBuffer.position();
    }

    /**
     * Acts only on RUNNING: a stop before run starts, or after it ends, has no effect.
     */
    public void stop() {

        if (getState() == State.RUNNING) {

            Log.i(TAG, "Stop requested");
            mState = State.STOPPING;
        }
    }

    private State getState() {
        return mState;
    }

    @Override
    public void run() {

        synchronized (this) {

            tcp_connect = false;

            // A second run on the same instance fails unless the earlier one has returned to
            // STOPPED.
            if (getState() != State.STOPPED)
                throw new IllegalStateException("Already running.");

            mState = State.RUNNING;

            try {

                if (mSocketServer == null) {

                    mSocket.connect(mISA);
                    // Switches to non-blocking so that step's read returns 0 when idle instead of
                    // waiting.
                    mSocket.configureBlocking(false);

                } else {

                    // Polls accept every 100 ms. A stop during the wait throws the IOException,
                    // which sends control to the cleanup below.
                    while(true) {

                        if (getState() != State.RUNNING)
                            throw new IOException();

                        mSocket = mSocketServer.accept();

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ie) {}

                        if(mSocket != null)
                            break;
                    }

                    mSocket.configureBlocking(false);
                }

            } catch (IOException exc) {

                // Both channels are closed and nulled, and mState returns to STOPPED.
                if( mSocketServer != null ) {

                    try {
                        mSocketServer.close();
                        mSocketServer = null;

                    } catch (IOException e1) {}
                }

                if (mSocket != null) {
                    try {
                        mSocket.close();
                        mSocket = null;
                    } catch (IOException e1) {
                    }
                }
                mState = State.STOPPED;
                return;
            }
        }

        // Discards writes queued before the connection existed.
        mWriteBuffer.clear();
        tcp_connect = true;

        // The continue in the finally block, after a new client is accepted, overrides the return
        // and restarts the step loop with the new socket.
        while (true) {

            try {
                while (getState() == State.RUNNING) {
                    step();
                }
                Log.i(TAG, "Stopping mState=" + getState());

            } catch (Exception e) {

                Log.w(TAG, "Run ending due to exception: " + e.getMessage(), e);

            } finally {

                synchronized (this) {

                    try {
                        mSocket.close();
                        mSocket = null;

                        // In server mode, wait for the next client unless a stop was requested
                        if( mSocketServer != null ) {

                            // STOPPING means stop was called, so the listener closes instead of
                            // accepting again.
                            if (mState != State.STOPPING) {

                                mState = State.RUNNING;

                                while(true) {

                                    if (getState() != State.RUNNING)
                                        throw new IOException();

                                    mSocket = mSocketServer.accept();

                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException ie) {}

                                    if(mSocket != null)
                                        break;
                                }

                                mSocket.configureBlocking(false);

                                continue;

                            } else {

                                mSocketServer.close();
                                mSocketServer = null;
                            }
                        }

                    } catch (IOException e) {

                        if( mSocketServer != null ) {
                            try {
                                mSocketServer.close();
                                mSocketServer = null;
                            } catch (IOException e1) {}
                        }

                        if (mSocket != null) {
                            try {
                                mSocket.close();
                                mSocket = null;
                            } catch (IOException e1) {
                            }
                        }
                    }

                    // Reached after a client disconnect in client mode, after a stop, or after a
                    // failure during cleanup or reaccept.
                    mState = State.STOPPED;
                    Log.i(TAG, "Stopped.");
                }
                return;
            }
        }
    }

    //
    // private
    //

    private void step() throws IOException {

        // Reads at most 4096 bytes per step; the non-blocking read returns 0 when nothing is
        // waiting.
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        int len = mSocket.read(buffer);
        if (len > 0) {
            if (DEBUG) Log.d(TAG, "Read data len=" + len);
            synchronized (mReadBuffer) {
                mReadBuffer.put(buffer.array(), 0, len);
            }
        }
        // -1 means the peer closed, and the exception ends the step loop so the finally block can
        // clean up or reaccept.
        if (len == -1) {
            throw new IOException("socket close");
        }

        synchronized (mWriteBuffer) {
            // All queued bytes are copied and passed to one write call; the queue keeps the bytes
            // that the call did not take.
            len = mWriteBuffer.position();
            if (len > 0) {
                byte[] data = new byte[len];
                mWriteBuffer.rewind();
                mWriteBuffer.get(data, 0, len);
                if (DEBUG) Log.d(TAG, "Writing data len=" + len);
                // Example: with 10 bytes queued, if write takes 6, then 4 remain in wb; clear and
                // put move those 4 to the front, leaving position 4. The lock keeps writeAsync out
                // meanwhile.
                ByteBuffer wb = ByteBuffer.wrap(data);
                mSocket.write(wb);
                mWriteBuffer.clear();
                mWriteBuffer.put(wb);
            }
        }
    }

}
