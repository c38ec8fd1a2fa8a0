/*
 * Declares a single callback for a printer connection going up or down.
 */
package com.melvaren.app.printer;

/**
 * 描述：打印机连接状态变化的回调
 */
public interface ConnectionListener {

    void onConnectionChanged(PrinterConnection connection, boolean connected);
}
