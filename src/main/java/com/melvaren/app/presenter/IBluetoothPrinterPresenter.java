/*
 * Bluetooth printer contract: enableBluetooth takes a request code, and the page passes its
 * activity results to onActivityResult.
 */
package com.melvaren.app.presenter;

import android.content.Intent;

/**
 * 描述：蓝牙打印机: 打开蓝牙、列出已配对设备、连接与断开
 */
public interface IBluetoothPrinterPresenter extends IPresenter {

    void init();

    void connect(String mac);

    void disconnect(String mac);

    void enableBluetooth(int requestCode);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
