package com.melvaren.app.print;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.melvaren.app.utils.ByteUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 描述：一台蓝牙打印机的连接(串口RFCOMM)和打印队列; 每次打印在本线程上回调结果
 */
public class BluetoothPrintThread extends Thread {

    public interface PrintCallback {

        void onPrintFinished(BluetoothDevice device);

        void onPrintFailed(BluetoothDevice device);
    }

    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private final BluetoothSocket socket;
    private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    private volatile PrintCallback callback;
    private volatile boolean connected;

    public BluetoothPrintThread(BluetoothDevice device) throws IOException {
        this.device = device;
        this.socket = device.createRfcommSocketToServiceRecord(SPP);
    }

    public void setCallback(PrintCallback callback) {
        this.callback = callback;
    }

    public void print(byte[] data) {
        queue.add(data);
    }

    public void print(String content) {
        print(ByteUtils.toBytes(content));
    }

    public boolean isConnected() {
        return connected;
    }

    public void close() {
        interrupt();
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        connected = false;
    }

    @Override
    public void run() {
        OutputStream out;
        try {
            socket.connect();
            out = socket.getOutputStream();
            connected = true;
        } catch (IOException e) {
            connected = false;
            return;
        }
        while (!isInterrupted()) {
            byte[] data;
            try {
                data = queue.take();
            } catch (InterruptedException e) {
                break;
            }
            PrintCallback current = callback;
            try {
                out.write(data);
                out.flush();
                if (current != null) {
                    current.onPrintFinished(device);
                }
            } catch (IOException e) {
                if (current != null) {
                    current.onPrintFailed(device);
                }
            }
        }
    }
}
