/*
 * Describes one connected printer, Bluetooth or network. It exposes identity getters and a print
 * call that reports the outcome through a BluetoothEventListener.
 */
package com.melvaren.app.printer;

/**
 * 描述：一台已连接的打印机(蓝牙或网络)
 */
public interface PrinterConnection {

    /**
     * 蓝牙地址, 网络打印机为PrinterInfo.mac
     */
    String getAddress();

    String getName();

    String getModel();

    /**
     * 1 蓝牙, 2 网络
     */
    int getType();

    void setPrintListener(BluetoothEventListener listener);

    void print(String content, BluetoothEventListener listener);

    void stop();
}
