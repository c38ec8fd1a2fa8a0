/*
 * Validates a network printer's name, IP and port through readPrinter, which both buttons share,
 * so a test print and a save always see the same PrinterInfo for the same input. The test page
 * goes through a NetworkPrinter kept across taps, and save hands the printer to printerPresenter
 * and closes.
 */
package com.melvaren.app.ui.devices;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.print.NetworkPrinter;
import com.melvaren.app.presenter.printer.IPrinterPresenter;
import com.melvaren.app.ui.res.R;
import com.melvaren.app.view.printer.PrinterView;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.PrinterInfo;

/**
 * 添加网络打印机: 名称、IP地址和端口, 可先打印测试页; 打印机以"ip:port"为标识, 默认80mm纸
 */
public class NetPrinterActivity extends BaseActivity implements PrinterView {

    private EditText nameEt;
    private EditText ipEt;
    private EditText portEt;
    private Button testBtn;
    private Button saveBtn;

    /**
     * 打印测试页用的打印机, 地址改了才换
     */
    private NetworkPrinter testPrinter;

    protected IPrinterPresenter printerPresenter;

    public static void start(Context context) {
        context.startActivity(new Intent(context, NetPrinterActivity.class));
    }

    @Override
    protected String getPageId() {
        return "添加网络打印机";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_printer);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        nameEt = findViewById(R.id.net_printer_name_et);
        ipEt = findViewById(R.id.net_printer_ip_et);
        portEt = findViewById(R.id.net_printer_port_et);
        testBtn = findViewById(R.id.net_printer_test_btn);
        saveBtn = findViewById(R.id.net_printer_save_btn);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("添加网络打印机");
    }

    @Override
    protected void setListener() {
        super.setListener();
        testBtn.setOnClickListener(v -> printTest());
        saveBtn.setOnClickListener(v -> save());
    }

    @Override
    protected void onDestroy() {
        // Stops the test printer so it does not keep running after the page closes; it is still
        // null if no test page was printed.
        if (testPrinter != null) {
            testPrinter.stop();
        }
        super.onDestroy();
    }

    /**
     * 输入的打印机, 地址或端口不正确时提示并返回null
     */
    private PrinterInfo readPrinter() {
        // After trimming, the text must match the platform's Patterns.IP_ADDRESS. A blank field
        // fails too.
        String ip = ipEt.getText().toString().trim();
        if (!Patterns.IP_ADDRESS.matcher(ip).matches()) {
            ToastUtils.show(mContext, "请输入正确的IP地址");
            return null;
        }
        int port;
        try {
            // Any text that cannot be parsed, including an empty field, becomes 0. It then fails
            // the range check below and shows the same port message.
            port = Integer.parseInt(portEt.getText().toString().trim());
        } catch (NumberFormatException e) {
            port = 0;
        }
        // Only 1 to 65535 passes. "9100" is accepted, while "0", "70000" and "abc" each show the
        // port toast and return null.
        if (port <= 0 || port > 65535) {
            ToastUtils.show(mContext, "请输入正确的端口");
            return null;
        }
        String name = nameEt.getText().toString().trim();

        PrinterInfo info = new PrinterInfo();
        info.printerType = 3;
        info.ip = ip;
        info.port = port;
        // The "ip:port" string goes into mac as the printer's key, so the same address and port
        // always give the same key.
        info.mac = ip + ":" + port;
        info.name = name.isEmpty() ? "网络打印机" : name;
        // Size 2 is the value PrinterSettingActivity maps to its 80 mm radio button.
        info.paperSize = 2;
        return info;
    }

    private void printTest() {
        PrinterInfo info = readPrinter();
        if (info == null) {
            return;
        }
        // A new NetworkPrinter is built only when none exists or its address differs from the key
        // just read. The old one is stopped first, and repeated taps with the same ip:port reuse
        // one instance.
        if (testPrinter == null || !testPrinter.getAddress().equals(info.mac)) {
            if (testPrinter != null) {
                testPrinter.stop();
            }
            testPrinter = new NetworkPrinter(this, info.mac, info.name, info.ip, info.port);
        }
        testPrinter.printTest();
    }

    private void save() {
        PrinterInfo info = readPrinter();
        // On invalid input only the toast appears and the page stays open.
        if (info != null) {
            printerPresenter.savePrinter(info);
            finish();
        }
    }
}
