package nl.brivotix.funeralproducts.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

import nl.brivotix.funeralproducts.activities.FingerPrintScannerActivity;

/**
 * A service for the Bluetooth connection with the fingerprint scanner.
 * Connects to the scanner as a serial port (RFCOMM) client on its own threads
 * and reports state changes and received data to the given handler.
 *
 * @see ServiceBase
 *
 */
public class BluetoothReaderService extends ServiceBase {

    private static final String TAG = "BluetoothReaderService";

    // Serial port profile UUID
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Connection states
    public static final int STATE_NONE = 0;        // doing nothing
    public static final int STATE_LISTEN = 1;      // ready to connect
    public static final int STATE_CONNECTING = 2;  // connecting to the scanner
    public static final int STATE_CONNECTED = 3;   // connected to the scanner

    private final Handler mHandler;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState;

    /**
     * Constructor with given context and the handler that receives the messages.
     *
     * @see ServiceBase#ServiceBase(Context)
     *
     * @param context - current context
     * @param handler - handler to send messages back to the activity
     */
    public BluetoothReaderService(Context context, Handler handler) {
        super(context);
        mHandler = handler;
        mState = STATE_NONE;
    }

    /**
     * Sets the current state and tells the handler.
     *
     * @param state - new connection state
     */
    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(FingerPrintScannerActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * @return the current connection state
     */
    public synchronized int getState() {
        return mState;
    }

    /**
     * Makes the service ready to connect, dropping any running connection.
     */
    public synchronized void start() {
        cancelThreads();
        setState(STATE_LISTEN);
    }

    /**
     * Starts connecting to the given scanner.
     *
     * @param device - the scanner to connect to
     */
    public synchronized void connect(BluetoothDevice device) {
        cancelThreads();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    /**
     * Stops all threads.
     */
    public synchronized void stop() {
        cancelThreads();
        setState(STATE_NONE);
    }

    /**
     * Writes to the connected scanner; ignored when not connected.
     *
     * @param out - bytes to write
     */
    public void write(byte[] out) {
        BluetoothSocket socket;
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                return;
            }
            socket = mConnectedThread.mSocket;
        }
        try {
            socket.getOutputStream().write(out);
        } catch (IOException e) {
            Log.e(TAG, "Exception during write", e);
        }
    }

    /**
     * Starts reading from the connected socket and tells the handler the device's name.
     */
    private synchronized void connected(ConnectThread connectThread, BluetoothSocket socket, BluetoothDevice device) {
        if (mConnectThread != connectThread) {
            closeSocket(socket);   // cancelled meanwhile
            return;
        }
        mConnectThread = null;
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        Message msg = mHandler.obtainMessage(FingerPrintScannerActivity.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(FingerPrintScannerActivity.DEVICE_NAME, device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        setState(STATE_CONNECTED);
    }

    /**
     * Reports a failed connect or a lost connection of a thread that is still current,
     * then makes the service ready again.
     */
    private synchronized void failed(Thread thread, Message msg) {
        if (thread != mConnectThread && thread != mConnectedThread) {
            return;   // cancelled on purpose
        }
        mHandler.sendMessage(msg);
        start();
    }

    private void cancelThreads() {
        if (mConnectThread != null) {
            closeSocket(mConnectThread.mSocket);
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            closeSocket(mConnectedThread.mSocket);
            mConnectedThread.interrupt();
            mConnectedThread = null;
        }
    }

    private static void closeSocket(BluetoothSocket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "close() of socket failed", e);
        }
    }

    /**
     * Thread that connects to the scanner.
     */
    private class ConnectThread extends Thread {
        private final BluetoothDevice mDevice;
        private volatile BluetoothSocket mSocket;

        ConnectThread(BluetoothDevice device) {
            mDevice = device;
        }

        public void run() {
            try {
                mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                mSocket.connect();
            } catch (IOException e) {
                Log.e(TAG, "Unable to connect", e);
                closeSocket(mSocket);
                failed(this, mHandler.obtainMessage(FingerPrintScannerActivity.MESSAGE_CONNECTION_FAILED));
                return;
            }
            connected(this, mSocket, mDevice);
        }
    }

    /**
     * Thread that reads from the connected scanner.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mSocket;

        ConnectedThread(BluetoothSocket socket) {
            mSocket = socket;
        }

        public void run() {
            byte[] buffer = new byte[1024];
            try {
                InputStream input = mSocket.getInputStream();
                while (true) {
                    int bytes = input.read(buffer);
                    if (bytes < 0) {
                        throw new IOException("End of stream");
                    }
                    mHandler.obtainMessage(FingerPrintScannerActivity.MESSAGE_READ, bytes, -1,
                            Arrays.copyOf(buffer, bytes)).sendToTarget();
                }
            } catch (IOException e) {
                Log.e(TAG, "Connection lost", e);
                Message msg = mHandler.obtainMessage(FingerPrintScannerActivity.MESSAGE_TOAST);
                Bundle bundle = new Bundle();
                bundle.putString(FingerPrintScannerActivity.TOAST, "Scanner connection was lost");
                msg.setData(bundle);
                failed(this, msg);
            }
        }
    }
}
