package com.melvaren.app.printer;

/**
 * 描述：打印机连上或断开
 */
public interface ConnectionListener {

    void onConnectionChanged(PrinterConnection connection, boolean connected);
}
