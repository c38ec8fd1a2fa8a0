/*
 * Owns one Bluetooth socket to one printer. The constructor creates the socket, run connects it
 * and then writes queued byte arrays one at a time, and close shuts it and ends the loop. Any
 * thread may queue data at any time, but it is written only after a connect succeeds. If
 * connecting fails, the loop still drains the queue and reports every job as failed.
 */
package com.melvaren.app.print;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.melvaren.app.utils.ByteUtils;
import com.melvaren.lib.common.log.LogUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 蓝牙打印线程: 用SPP(RFCOMM)连接打印机, 按顺序发送打印数据, 每次发送后在本线程回调结果
 */
public class BluetoothPrintThread extends Thread {

    /**
     * The socket is opened to this service record, so the printer must offer it for connect to
     * succeed.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public interface PrintCallback {
        void onPrintFinished(BluetoothDevice device);

        void onPrintFailed(BluetoothDevice device);
    }

    private final BluetoothDevice device;

    private final BluetoothSocket socket;

    private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();

    /**
     * volatile because callers set it on their own threads and this thread reads it after each
     * write.
     */
    private volatile PrintCallback callback;

    /**
     * Written on this thread and by close, read by isConnected from other threads.
     */
    private volatile boolean connected;

    public BluetoothPrintThread(BluetoothDevice device) throws IOException {
        super("BluetoothPrint-" + device.getAddress());
        this.device = device;
        // Only creates the socket; no connection is attempted until run.
        this.socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
    }

    public void setCallback(PrintCallback callback) {
        this.callback = callback;
    }

    public boolean isConnected() {
        return connected;
    }

    public void print(byte[] data) {
        // The queue is unbounded, so this never blocks. Data queued after the loop has ended is
        // never sent or reported.
        queue.add(data);
    }

    public void print(String content) {
        print(ByteUtils.toBytes(content));
    }

    public void close() {
        // Closing the socket aborts a connect or write in progress, and interrupt wakes the loop
        // from take.
        connected = false;
        try {
            socket.close();
        } catch (IOException e) {
            LogUtils.error("蓝牙打印机关闭失败", e);
        }
        interrupt();
    }

    @Override
    public void run() {
        OutputStream outputStream = null;
        try {
            // Blocks until connected or failed. On failure outputStream stays null.
            socket.connect();
            outputStream = socket.getOutputStream();
            connected = true;
        } catch (IOException e) {
            LogUtils.error("蓝牙打印机连接失败", e);
        }

        // Jobs still in the queue when the thread is interrupted get no callback.
        while (!isInterrupted()) {
            byte[] data;
            try {
                data = queue.take();
            } catch (InterruptedException e) {
                break;
            }
            boolean ok = false;
            if (outputStream != null) {
                try {
                    outputStream.write(data);
                    outputStream.flush();
                    ok = true;
                } catch (IOException e) {
                    LogUtils.error("蓝牙打印失败", e);
                }
            }
            // Read once, so a setCallback during reporting cannot split one result across two
            // callbacks.
            PrintCallback printCallback = callback;
            if (printCallback != null) {
                if (ok) {
                    printCallback.onPrintFinished(device);
                } else {
                    printCallback.onPrintFailed(device);
                }
            }
        }
        connected = false;
    }
}
