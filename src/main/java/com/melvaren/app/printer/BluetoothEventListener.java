/*
 * Declares the callbacks a printer connection uses to report print completion, print failure and
 * connection changes, each naming the printer involved.
 */
package com.melvaren.app.printer;

/**
 * 描述：打印机连接和打印结果的回调
 */
public interface BluetoothEventListener {

    void showPrintFinished(String name);

    void showPrintFailed(String name);

    void showConnectionChange(PrinterConnection connection, boolean connected);
}
