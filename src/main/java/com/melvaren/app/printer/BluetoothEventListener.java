package com.melvaren.app.printer;

/**
 * 描述：打印机的打印结果和连接变化
 */
public interface BluetoothEventListener {

    void showPrintFinished(String name);

    void showPrintFailed(String name);

    void showConnectionChange(PrinterConnection connection, boolean connected);
}
