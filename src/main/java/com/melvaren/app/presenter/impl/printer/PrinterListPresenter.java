/*
 * Keeps the printer list as a JSON array under the "printers" key of the private "printers"
 * preferences file. loadPrinters reads that list, refreshes each printer's connection status,
 * hands the list and the current book id to ReceiptPrintManager, and shows it. deletePrinter saves
 * the shorter list, drops the live connection and reloads. savePrinter only writes and broadcasts
 * ACTION_PRINTERS_CHANGED, which this presenter also receives and answers with loadPrinters.
 */
package com.melvaren.app.presenter.impl.printer;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.printer.IPrinterPresenter;
import com.melvaren.app.print.PrinterManager;
import com.melvaren.app.print.ReceiptPrintManager;
import com.melvaren.app.printer.PrinterConnection;
import com.melvaren.app.printer.PrinterConnectionManager;
import com.melvaren.app.view.printer.PrinterView;
import com.melvaren.lib.modcore.model.PrinterInfo;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.useragent.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：已添加的打印机, 存在本机的"printers"配置里; 连接状态取自PrinterConnectionManager.
 * 加载时交给ReceiptPrintManager(当前账本)打印小票; 保存后发本地广播, 打印机列表页重新加载.
 */
public class PrinterListPresenter extends BasePresenter implements IPrinterPresenter {

    private static final String ACTION_PRINTERS_CHANGED = "action.printersChanged";

    private PrinterView mView;

    public PrinterListPresenter(PrinterView view) {
        super(view);
        mView = view;
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{ACTION_PRINTERS_CHANGED};
    }

    @Override
    public void onLocalReceive(Intent intent) {
        loadPrinters();
    }

    private SharedPreferences preferences() {
        return mContext.getSharedPreferences("printers", Context.MODE_PRIVATE);
    }

    private List<PrinterInfo> readPrinters() {
        String json = preferences().getString("printers", "");
        // An empty or absent value, or a parse that yields null, gives a new empty list, so
        // callers can always add and remove.
        List<PrinterInfo> printers = TextUtils.isEmpty(json) ? null : JSON.parseArray(json, PrinterInfo.class);
        return printers == null ? new ArrayList<PrinterInfo>() : printers;
    }

    private void writePrinters(List<PrinterInfo> printers) {
        preferences().edit().putString("printers", JSON.toJSONString(printers)).apply();
    }

    @Override
    public void loadPrinters() {
        List<PrinterInfo> printers = readPrinters();
        PrinterConnectionManager connectionManager = PrinterConnectionManager.getInstance();
        for (PrinterInfo info : printers) {
            // 扫码绑定的打印机保持已绑定状态
            if (info.printerType != 4) {
                // Status 1 means PrinterConnectionManager has a connection registered for the
                // printer's MAC; 0 means it has none.
                info.status = connectionManager.getConnection(info.mac) != null ? 1 : 0;
            }
        }
        UserInfo userInfo = SessionManager.getInstance(mContext).getUserInfo();
        // An absent user or book id is passed as the empty string rather than null.
        ReceiptPrintManager.getInstance().setBookAndContext(userInfo == null || userInfo.getBookId() == null
                ? "" : userInfo.getBookId(), mContext);
        ReceiptPrintManager.getInstance().setPrinters(printers);
        if (mView != null) {
            mView.showPrinters(printers);
        }
    }

    /**
     * 没有模板服务: 打印时用本机保存的模板, 没有时用内置模板
     */
    @Override
    public void loadTemplates() {
    }

    @Override
    public void deletePrinter(PrinterInfo info) {
        List<PrinterInfo> printers = readPrinters();
        // Removal here, and the index lookup in savePrinter, rely on PrinterInfo's equals, since
        // the list is freshly parsed and holds new objects.
        printers.remove(info);
        writePrinters(printers);

        // Type 2 printers are disconnected as Bluetooth devices through PrinterManager; every
        // other type has its registered connection stopped and then unregistered.
        if (info.printerType == 2) {
            PrinterManager.getInstance().disconnect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(info.mac));
        } else {
            PrinterConnection connection = PrinterConnectionManager.getInstance().getConnection(info.mac);
            if (connection != null) {
                connection.stop();
                PrinterConnectionManager.getInstance().unregister(info.mac);
            }
        }

        if (mView != null) {
            // 0 is sent unconditionally once the steps above have run.
            mView.onDeleteResult(0);
        }
        loadPrinters();
    }

    @Override
    public void savePrinter(PrinterInfo info) {
        List<PrinterInfo> printers = readPrinters();
        int index = printers.indexOf(info);
        if (index >= 0) {
            printers.set(index, info);
        } else {
            printers.add(info);
        }
        // apply updates the in-memory preferences at once, so the loadPrinters triggered by the
        // broadcast already reads the new list.
        writePrinters(printers);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_PRINTERS_CHANGED));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
    }
}
