/*
 * Drives the Bluetooth printer screen. init checks the adapter, asks the view to enable Bluetooth
 * when it is off, and otherwise lists bonded devices. enableBluetooth starts the system enable
 * request from the view, and onActivityResult rescans on success. connect and disconnect look
 * devices up by MAC address and delegate the link to PrinterManager, reporting each outcome to the
 * view.
 */
package com.melvaren.app.presenter.impl.printer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.IBluetoothPrinterPresenter;
import com.melvaren.app.print.PrinterManager;
import com.melvaren.app.view.PrinterStateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：蓝牙打印机: 打开蓝牙, 列出已配对的设备, 通过PrinterManager连接与断开
 */
public class BluetoothPrinterPresenter extends BasePresenter implements IBluetoothPrinterPresenter {

    private PrinterStateListener mView;

    /**
     * Null on hardware without Bluetooth; init reports that case, and the other methods assume a
     * non-null adapter.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    public BluetoothPrinterPresenter(PrinterStateListener view) {
        super(view);
        mView = view;
    }

    @Override
    public void init() {
        if (adapter == null) {
            mView.onBluetoothOpenFailed();
        } else if (!adapter.isEnabled()) {
            mView.onEnablingBluetooth();
        } else {
            scan();
        }
    }

    private List<BluetoothDevice> pairedDevices() {
        return new ArrayList<>(adapter.getBondedDevices());
    }

    private void scan() {
        List<BluetoothDevice> paired = pairedDevices();
        // Only bonded devices are reported: they are passed as both the first and the third list,
        // with an empty second list.
        mView.onBluetoothScanned(paired, new ArrayList<BluetoothDevice>(), paired);
    }

    @Override
    public void connect(String mac) {
        BluetoothDevice device = null;
        for (BluetoothDevice paired : pairedDevices()) {
            if (paired.getAddress().equals(mac)) {
                device = paired;
            }
        }
        // onDeviceConnectResult receives null when no bonded device has that address, and the
        // device itself when PrinterManager fails to connect.
        if (device == null) {
            // 设备不再配对: 打开蓝牙列表重新选择
            mView.onDeviceConnectResult(null);
        } else if (PrinterManager.getInstance().connect(device, mContext)) {
            mView.onDeviceConnected(device);
        } else {
            mView.onDeviceConnectResult(device);
        }
    }

    @Override
    public void disconnect(String mac) {
        PrinterManager.getInstance().disconnect(adapter.getRemoteDevice(mac));
        scan();
    }

    @Override
    public void enableBluetooth(int requestCode) {
        ((Activity) mView).startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked, so any result other than RESULT_OK is reported as a
        // Bluetooth open failure.
        if (resultCode == Activity.RESULT_OK) {
            scan();
        } else {
            mView.onBluetoothOpenFailed();
        }
    }
}
