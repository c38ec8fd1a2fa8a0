/*
 * Callbacks for Bluetooth printer handling: discovery events, scan results grouped into paired,
 * new and all found devices, the connection outcome, and enabling Bluetooth.
 */
package com.melvaren.app.view;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * 描述：蓝牙打印机的查找、连接回调
 */
public interface PrinterStateListener {

    void onDeviceFound(BluetoothDevice device);

    void onDeviceLost(BluetoothDevice device);

    void onDiscoveryStarted();

    /**
     * @param paired     已配对的设备
     * @param newFound   新发现的设备
     * @param discovered 本次查找到的全部设备
     */
    void onBluetoothScanned(List<BluetoothDevice> paired, List<BluetoothDevice> newFound, List<BluetoothDevice> discovered);

    /**
     * Receives the device that connected; failures go to onDeviceConnectResult instead.
     */
    void onDeviceConnected(BluetoothDevice device);

    /**
     * 连接失败的设备; null表示没有可连接的设备
     */
    void onDeviceConnectResult(BluetoothDevice device);

    /**
     * 蓝牙未打开, 需要打开
     */
    void onEnablingBluetooth();

    void onBluetoothOpenFailed();
}
