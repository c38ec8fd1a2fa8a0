package com.melvaren.app.printer;

/**
 * 描述：一台已连接的打印机(蓝牙或网络); 地址为蓝牙地址或网络打印机的mac
 */
public interface PrinterConnection {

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
