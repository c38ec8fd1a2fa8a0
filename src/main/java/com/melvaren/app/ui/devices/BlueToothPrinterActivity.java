/*
 * Adds a Bluetooth printer. The launching intent passes the printers already saved, so scanned
 * devices can be marked as added. The presenter's init starts the Bluetooth flow. If Bluetooth is
 * off, it is enabled with request code 100, and the activity result is routed back to the
 * presenter. The scan result fills the list. Clicking a device shows a loading dialog and
 * connects. On success a PrinterInfo is saved and the screen closes; on failure a toast is shown.
 */
package com.melvaren.app.ui.devices;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.presenter.IBluetoothPrinterPresenter;
import com.melvaren.app.presenter.printer.IPrinterPresenter;
import com.melvaren.app.ui.res.R;
import com.melvaren.app.util.DialogUtils;
import com.melvaren.app.view.PrinterStateListener;
import com.melvaren.app.view.printer.PrinterView;
import com.melvaren.app.widget.LoadingDialogs;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.PrinterInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加蓝牙打印机: 列出已配对的设备, 点一台连接并保存(默认58mm纸)
 */
public class BlueToothPrinterActivity extends BaseActivity implements PrinterStateListener, PrinterView {

    private ListView deviceLv;

    private Dialog loadingDialog;

    /**
     * Used only by isBound to show 已添加; it is never changed here.
     */
    private List<PrinterInfo> boundPrinters;

    protected IBluetoothPrinterPresenter bluetoothPresenter;

    protected IPrinterPresenter printerPresenter;

    public static void start(Context context, ArrayList<PrinterInfo> boundPrinters) {
        Intent intent = new Intent(context, BlueToothPrinterActivity.class);
        intent.putExtra("extra.printers", boundPrinters);
        context.startActivity(intent);
    }

    @Override
    protected String getPageId() {
        return "蓝牙打印机";
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_printer);
        // A missing extra is treated as no saved printers.
        boundPrinters = (List<PrinterInfo>) getIntent().getSerializableExtra("extra.printers");
        if (boundPrinters == null) {
            boundPrinters = new ArrayList<>();
        }
        findWidget();
        initWidget();
        // Called after the widgets are set up, because the scan callback fills deviceLv.
        bluetoothPresenter.init();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        deviceLv = findViewById(R.id.bluetooth_printer_lv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("添加蓝牙打印机");
    }

    @Override
    protected void onDestroy() {
        DialogUtils.dismiss(loadingDialog);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only code 100 is forwarded, matching the code passed to enableBluetooth in
        // onEnablingBluetooth.
        if (requestCode == 100) {
            bluetoothPresenter.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A device counts as added when its address equals a saved printer's mac.
     */
    private boolean isBound(BluetoothDevice device) {
        for (PrinterInfo info : boundPrinters) {
            if (device.getAddress().equals(info.mac)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBluetoothScanned(List<BluetoothDevice> paired, List<BluetoothDevice> newFound, List<BluetoothDevice> discovered) {
        // Only the discovered list is shown. The final copy is shared by the adapter and the click
        // listener, so a click position maps to the same device that row displays.
        final List<BluetoothDevice> devices = new ArrayList<>(discovered);
        deviceLv.setAdapter(new ArrayAdapter<BluetoothDevice>(mContext, R.layout.item_printer, devices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.item_printer, parent, false);
                }
                BluetoothDevice device = getItem(position);
                ((TextView) convertView.findViewById(R.id.item_printer_name_tv)).setText(device.getName());
                ((TextView) convertView.findViewById(R.id.item_printer_info_tv)).setText(device.getAddress());
                ((TextView) convertView.findViewById(R.id.item_printer_status_tv)).setText(isBound(device) ? "已添加" : "");
                return convertView;
            }
        });
        deviceLv.setOnItemClickListener((parent, view, position, id) -> {
            // Kept in a field so the connect callbacks and onDestroy can dismiss it.
            loadingDialog = LoadingDialogs.show(mContext, "正在连接");
            bluetoothPresenter.connect(devices.get(position).getAddress());
        });
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        DialogUtils.dismiss(loadingDialog);
        PrinterInfo info = new PrinterInfo();
        info.printerType = 2;
        info.mac = device.getAddress();
        info.name = device.getName();
        info.paperSize = 1;
        printerPresenter.savePrinter(info);
        // Closes right after saving; the saved printer is not shown in this list.
        finish();
    }

    @Override
    public void onDeviceConnectResult(BluetoothDevice device) {
        // Reached when a connection fails: the dialog is closed and the user stays on the list to
        // try again.
        DialogUtils.dismiss(loadingDialog);
        ToastUtils.show(mContext, "连接失败");
    }

    @Override
    public void onEnablingBluetooth() {
        ToastUtils.show(mContext, "正在启用蓝牙");
        // The same request code 100 is checked in onActivityResult.
        bluetoothPresenter.enableBluetooth(100);
    }

    @Override
    public void onBluetoothOpenFailed() {
        ToastUtils.show(mContext, "蓝牙打开失败");
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {
    }

    @Override
    public void onDeviceLost(BluetoothDevice device) {
    }

    @Override
    public void onDiscoveryStarted() {
    }
}
