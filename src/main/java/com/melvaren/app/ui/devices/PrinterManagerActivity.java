/*
 * Lists saved printers and drives their connection state. onCreate asks printerPresenter to load
 * printers and templates and starts bluetoothPresenter, and the showPrinters callback builds or
 * refreshes the adapter. A tap is routed by printerType: a Bluetooth connect or disconnect, a
 * network connect through a new NetworkPrinter, or an unbind for QR-bound printers. A swipe
 * deletes. Results come back through the Bluetooth, connection-state and view callbacks, which
 * dismiss the shared loadingDialog, rewrite the matching PrinterInfo.status and redraw the list.
 * The connecting flag links a network connect attempt to the next connection change, so that
 * change can show the failure dialog.
 */
package com.melvaren.app.ui.devices;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.printer.BluetoothEventListener;
import com.melvaren.app.printer.PrinterConnection;
import com.melvaren.app.printer.PrinterConnectionManager;
import com.melvaren.app.utils.DensityUtils;
import com.melvaren.app.util.DialogUtils;
import com.melvaren.app.view.PrinterStateListener;
import com.melvaren.app.view.printer.PrinterView;
import com.melvaren.app.print.NetworkPrinter;
import com.melvaren.app.presenter.IBluetoothPrinterPresenter;
import com.melvaren.app.presenter.printer.IPrinterPresenter;
import com.melvaren.app.ui.qrcode.ScanQRCodeActivity;
import com.melvaren.app.ui.res.R;
import com.melvaren.app.widget.LoadingDialogs;
import com.melvaren.app.widget.swipemenu.SwipePartMenuListView;
import com.melvaren.lib.common.util.IpUtils;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.PrinterInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Screen listing saved printers. It connects or disconnects them on tap, deletes them by swipe,
 * and opens the QR, Bluetooth or network setup screens. printerAdapter stays null until the first
 * showPrinters callback. The live connections report to it while it is in front.
 */
public class PrinterManagerActivity extends BaseActivity implements BluetoothEventListener, PrinterStateListener,
        PrinterView, PrinterListAdapter.PrinterActionListener {

    /**
     * Shared by connect, disconnect and unbind requests. Each new request overwrites the
     * reference, and the result callbacks and onDestroy dismiss whichever dialog it holds.
     */
    private Dialog loadingDialog;

    private SwipePartMenuListView printerListView;

    /**
     * Null until the first showPrinters call. The swipe handler can only fire once rows exist, and
     * the other callbacks test it for null.
     */
    private PrinterListAdapter printerAdapter;

    /**
     * Set by connectNetPrinter and cleared by the next showConnectionChange, which reads it to
     * decide whether a missing connection means a failed attempt.
     */
    private boolean connecting = false;

    /**
     * Built on the first failure and reused afterwards; kept as a field so onDestroy can dismiss
     * it.
     */
    private AlertDialog failedDialog;
    /**
     * 蓝牙模块P层
     */
    protected IBluetoothPrinterPresenter bluetoothPresenter;
    /**
     * 打印机P层
     */
    protected IPrinterPresenter printerPresenter;

    public static void start(Context context) {
        startWithQrCode(context, null);
    }

    /**
     * The qrCode extra is read back in showPrinters once the list has loaded, and that opens the
     * setting screen for it.
     */
    public static void startWithQrCode(Context context, String qrCode) {
        Intent intent = new Intent(context, PrinterManagerActivity.class);
        intent.putExtra("extra.qrCode", qrCode);
        context.startActivity(intent);
    }

    @Override
    protected String getPageId() {
        return "打印机界面";
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        printerListView = findViewById(R.id.printer_manage_lv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("打印机");
        setupSwipeMenu();
    }

    /**
     * 设置打印机信息显示菜单选项
     */
    private void setupSwipeMenu() {
        SwipeMenuCreator creator = createSwipeMenuCreator();
        printerListView.setMenuCreator(creator);
        printerListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Id 0 is the delete item built in createSwipeMenuCreator. Other ids do nothing,
                // and a row with no printer skips the switch.
                int key = menu.getMenuItem(index).getId();

                PrinterInfo printerInfo = printerAdapter.getPrinter(position);
                if (printerInfo != null) {
                    switch (key) {
                        case 0:
                            printerPresenter.deletePrinter(printerInfo);
                            break;
                        default:
                            break;
                    }
                }
                // The menu is closed whatever was handled, so the row does not stay swiped open.
                printerListView.smoothCloseMenu();
                return true;
            }
        });
    }

    @Override
    protected void setListener() {
        super.setListener();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_manage);

        findWidget();

        initWidget();
        setListener();

        // Widgets are found and set up first, because the loaded list arrives through
        // showPrinters, which attaches the adapter to printerListView.
        printerPresenter.loadPrinters();
        printerPresenter.loadTemplates();

        bluetoothPresenter.init();
    }

    @Override
    protected void onDestroy() {
        DialogUtils.dismiss(loadingDialog);
        DialogUtils.dismiss(failedDialog);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws rows on return, since status fields can change while the connection listeners
        // are cleared in onPause.
        if (printerAdapter != null) {
            printerAdapter.notifyDataSetChanged();
        }
        registerConnectionListeners();
    }

    @Override
    protected void onPause() {
        // 离开页面时取消登记, 回到页面时onResume重新登记
        for (PrinterConnection connection : PrinterConnectionManager.getInstance().getConnections()) {
            connection.setPrintListener(null);
        }
        super.onPause();
    }

    /**
     * 注册一些事件回调
     */
    private void registerConnectionListeners() {
        // Only connections held by the manager at this point get this activity as listener. A
        // network connection started in connectNetPrinter has it set directly.
        for (PrinterConnection connection : PrinterConnectionManager.getInstance().getConnections()) {
            connection.setPrintListener(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 0: QR code scan, 100: enable bluetooth
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                openPrinterSetting(data.getStringExtra("extra.qrCode"));
            }
        } else if (requestCode == 100) {
            // This request code comes from enableBluetooth(100) in onEnablingBluetooth, so the
            // outcome goes back to that presenter.
            bluetoothPresenter.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Picks the first QR-bound printer whose mac occurs anywhere in the scanned text. For example,
     * the text "P-AA11-Z" matches a printer with mac "AA11". info stays null when nothing matches
     * or the list has not loaded yet.
     */
    private void openPrinterSetting(String qrCode) {
        PrinterInfo info = null;
        if (printerAdapter != null) {
            List<PrinterInfo> printers = printerAdapter.getPrinters();
            for (PrinterInfo tempPrinter : printers) {
                // type 4: printer bound by QR code
                if (tempPrinter.printerType == 4 && qrCode.contains(tempPrinter.mac)) {
                    info = tempPrinter;
                    break;
                }
            }
        }

        PrinterSettingActivity.start(mContext, qrCode, info);
    }


    /**
     * 创建打印机信息显示菜单
     */
    protected SwipeMenuCreator createSwipeMenuCreator() {
        return new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(mContext);
                // set item background
                deleteItem.setBackground(R.color.x_dark_gray);
                // set item width
                deleteItem.setWidth(DensityUtils.dp2px(mContext, 70.0F));
                // set a icon
                deleteItem.setIcon(R.drawable.swipe_more_delete);
                // Id 0 is what the click handler in setupSwipeMenu maps to deletePrinter. The
                // width above is 70dp converted to pixels for the screen density.
                deleteItem.setId(0);
                // add to menu
                menu.addMenuItem(deleteItem);

            }
        };
    }

    @Override
    public void showPrinters(List<PrinterInfo> printers) {
        // The first list creates the adapter and attaches it; later lists only replace its data.
        if (printerAdapter == null) {
            printerAdapter = new PrinterListAdapter(mContext, printers, printerListView);
            printerAdapter.setActionListener(this);
            printerListView.setAdapter(printerAdapter);
        } else {
            printerAdapter.setPrinters(printers);
        }

        Intent intent = getIntent();
        String qrCode = intent.getStringExtra("extra.qrCode");
        if (IpUtils.isNotEmpty(qrCode)) {
            // Clearing the extra before opening the setting screen makes any later showPrinters
            // call skip opening it again for the same code.
            intent.putExtra("extra.qrCode", "");
            openPrinterSetting(qrCode);
        }
    }

    @Override
    public void showPrintFinished(String name) {
        // ignore
    }

    @Override
    public void showPrintFailed(String name) {
        // ignore
    }

    @Override
    public void showConnectionChange(PrinterConnection connection, boolean connected) {
        DialogUtils.dismiss(loadingDialog);

        // The manager's current table decides the state rather than the connected argument, so a
        // connection the manager no longer holds counts as disconnected.
        boolean isConnected = PrinterConnectionManager.getInstance().getConnection(connection.getAddress()) != null;

        // Before the first list arrives this loop runs over an empty list, but the failure check
        // and the connecting reset below still run.
        Collection<PrinterInfo> printers = printerAdapter != null ? printerAdapter.getPrinters() : new ArrayList<PrinterInfo>();

        for (PrinterInfo info : printers) {
            if (info.mac.equals(connection.getAddress())) {
                // status 0: not connected, 1: connected
                if (!isConnected) {
                    info.status = 0;
                } else {
                    info.status = 1;
                }
            }
        }
        // Only a missing connection after connectNetPrinter shows the failure dialog. A disconnect
        // the user asked for leaves connecting false.
        if (!isConnected && connecting) {
            showFailedDialog();
        }
        connecting = false;
        if (printerAdapter != null) {
            printerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActionSelected(int actionId) {
        // Action 4 opens the QR scanner, 2 the Bluetooth screen, and 3 the network setup; any
        // other id is ignored.
        if (actionId == 4) {
            openQrScanner();
        } else if (actionId == 2) {
            // An empty list is passed when the adapter is not built yet.
            ArrayList<PrinterInfo> boundPrinters = new ArrayList<>();
            if (printerAdapter != null) {
                boundPrinters = printerAdapter.getPrinters();
            }
            BlueToothPrinterActivity.start(mContext, boundPrinters);
        } else if (actionId == 3) {
            openNetPrinterSetting();
        }
    }

    protected void openNetPrinterSetting() {
        NetPrinterActivity.start(mContext);
    }

    @Override
    public void onPrinterClick(PrinterInfo printerInfo) {
        // type 2: bluetooth, 3: network, 4: bound by QR code
        if (printerInfo.printerType == 2) {
            // For Bluetooth and network printers, status 1 means connected, so a tap disconnects;
            // any other status starts a connect behind a loading dialog.
            if (printerInfo.status == 1) {
                bluetoothPresenter.disconnect(printerInfo.mac);
            } else {
                loadingDialog = LoadingDialogs.show(mContext, "正在连接");
                bluetoothPresenter.connect(printerInfo.mac);
            }
        } else if (printerInfo.printerType == 3) {
            if (printerInfo.status == 1) {
                // disconnectPrinter shows its loading dialog only if a live connection with this
                // mac is found.
                disconnectPrinter(printerInfo);
            } else {
                loadingDialog = LoadingDialogs.show(mContext, "正在连接");
                connectNetPrinter(printerInfo);
            }
        } else if (printerInfo.printerType == 4) {
            // QR-bound printers act only on status 3, which unbinds by deleting the printer; any
            // other status shows an unknown-operation toast.
            switch (printerInfo.status) {
                case 3:
                    loadingDialog = LoadingDialogs.show(mContext, "解绑打印机");
                    printerPresenter.deletePrinter(printerInfo);
                    break;
                default:
                    ToastUtils.show(mContext, "未知操作");
            }
        }
    }

    private void connectNetPrinter(PrinterInfo info) {
        // Set before connect so that the next showConnectionChange can tell that this attempt
        // failed and show the dialog.
        connecting = true;
        NetworkPrinter networkPrinter = new NetworkPrinter(this, info.mac, info.name, info.ip, info.port);
        networkPrinter.setPrintListener(this);
        networkPrinter.connect();
    }

    protected void openQrScanner() {
        ScanQRCodeActivity.startForResult(this, 0);
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {
        // ignore
    }

    @Override
    public void onDeviceLost(BluetoothDevice device) {
        // ignore
    }

    @Override
    public void onDiscoveryStarted() {
        // ignore
    }

    @Override
    public void onBluetoothScanned(List<BluetoothDevice> paired, List<BluetoothDevice> newFound, List<BluetoothDevice> discovered) {
        // The scan lists are not used. The scan serves as a point to resync each Bluetooth
        // printer's status from the connection manager: 1 when a connection exists for its mac,
        // otherwise 0.
        DialogUtils.dismiss(loadingDialog);

        if (printerAdapter != null) {
            PrinterConnectionManager connectionManager = PrinterConnectionManager.getInstance();
            List<PrinterInfo> boundPrinters = printerAdapter.getPrinters();
            for (PrinterInfo printerInfo : boundPrinters) {
                if (printerInfo.printerType == 2) {
                    if (connectionManager.getConnection(printerInfo.mac) == null) {
                        printerInfo.status = 0;
                    } else {
                        printerInfo.status = 1;
                    }
                }
            }
            printerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDeviceConnected(BluetoothDevice connectedDevice) {
        DialogUtils.dismiss(loadingDialog);

        if (printerAdapter != null) {
            List<PrinterInfo> infos = printerAdapter.getPrinters();
            for (PrinterInfo info : infos) {
                // Only the first printer with the device's address is marked, and the list is
                // redrawn only when one matches.
                if (info.mac.equals(connectedDevice.getAddress())) {
                    info.status = 1;
                    printerAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    @Override
    public void onDeviceConnectResult(BluetoothDevice device) {
        DialogUtils.dismiss(loadingDialog);

        // A null device opens the Bluetooth printer screen with the current list; a non-null
        // device shows the failure dialog.
        if (device == null) {
            ArrayList<PrinterInfo> boundPrinters = new ArrayList<>();
            if (printerAdapter != null) {
                boundPrinters = printerAdapter.getPrinters();
            }
            BlueToothPrinterActivity.start(mContext, boundPrinters);
        } else {
            showFailedDialog();
        }
    }

    @Override
    public void onDeleteResult(int result) {
        DialogUtils.dismiss(loadingDialog);
        // Any nonzero result is treated as a failed delete; zero shows nothing here.
        if (result != 0) {
            ToastUtils.show(mContext, "删除失败");
        }
    }

    @Override
    public void onEnablingBluetooth() {
        ToastUtils.show(mContext, "正在启用蓝牙");
        // Request code 100 matches the branch in onActivityResult that forwards the result to the
        // presenter.
        bluetoothPresenter.enableBluetooth(100);
    }

    @Override
    public void onBluetoothOpenFailed() {
        DialogUtils.dismiss(loadingDialog);
        ToastUtils.show(mContext, "蓝牙打开失败");
    }

    @Override
    public void hideLoading() {
        DialogUtils.dismiss(loadingDialog);
    }

    /**
     * 断开激活的打印连接
     */
    private void disconnectPrinter(PrinterInfo printerInfo) {
        for (PrinterConnection connection : PrinterConnectionManager.getInstance().getConnections()) {
            // Stops the first connection whose address equals the printer's mac. When none
            // matches, no dialog is shown and nothing is stopped.
            if (connection.getAddress().equals(printerInfo.mac)) {
                loadingDialog = LoadingDialogs.show(mContext, "正在断开");
                connection.stop();
                break;
            }
        }
    }

    private void showFailedDialog() {
        // Built once and reused. It is not cancelable, so only the OK text in its layout closes
        // it.
        if (failedDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            View view = View.inflate(mContext, R.layout.dialog_device_failed_connect, null);
            TextView okTv = view.findViewById(R.id.dialog_device_failed_connect_tv);
            builder.setView(view);
            builder.setCancelable(false);
            okTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    failedDialog.dismiss();
                }
            });
            failedDialog = builder.create();
        }

        // Skips showing while the activity is finishing, so no dialog window is attached to an
        // activity that is going away.
        if (!isFinishing()) {
            failedDialog.show();
        }
    }
}
