package com.melvaren.app.ui.devices;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.catering.R;
import com.melvaren.app.printer.PrinterConnection;
import com.melvaren.app.printer.PrinterConnectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import printer.PrinterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The printer screens: network printers against the printer stand-in, Bluetooth printers on
 * Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterManagerActivityTest {

    private static final Charset GBK = Charset.forName("GBK");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private PrinterStandIn standIn;
    private File printed;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        printed = tmp.newFile("printed.bin");
        standIn = PrinterStandIn.start(0, printed);
    }

    @After
    public void tearDown() {
        for (PrinterConnection connection : PrinterConnectionManager.getInstance().getConnections()) {
            connection.stop();
            PrinterConnectionManager.getInstance().unregister(connection.getAddress());
        }
        standIn.stop();
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    private static String printedText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), GBK);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The row of the printer list (or of the Bluetooth device list) whose first text is name.
     */
    private static int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.item_printer_name_tv)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    private static String statusOf(ListView list, String name) {
        int row = rowOf(list, name);
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(R.id.item_printer_status_tv)).getText().toString();
    }

    private static void tapRow(ListView list, String name) {
        int row = rowOf(list, name);
        assertTrue(name, row >= 0);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PrinterManagerActivity openPrinters() {
        return Robolectric.buildActivity(PrinterManagerActivity.class).setup().get();
    }

    private <T extends Activity> T openStarted(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Adds a network printer on the add screen; the list screen shows it after the save.
     */
    private void addNetworkPrinter(PrinterManagerActivity printers, String name, int port) throws Exception {
        ListView list = printers.findViewById(R.id.printer_manage_lv);
        tapRow(list, "添加网络打印机");
        NetPrinterActivity add = openStarted(printers, NetPrinterActivity.class);
        type(add, R.id.net_printer_name_et, name);
        type(add, R.id.net_printer_ip_et, "127.0.0.1");
        type(add, R.id.net_printer_port_et, String.valueOf(port));
        add.findViewById(R.id.net_printer_save_btn).performClick();
        assertTrue(add.isFinishing());
        waitUntil(() -> rowOf(list, name) >= 0);
    }

    @Test
    public void addNetworkPrinterConnectAndPrintTestPage() throws Exception {
        PrinterManagerActivity printers = openPrinters();
        ListView list = printers.findViewById(R.id.printer_manage_lv);
        tapRow(list, "添加网络打印机");
        NetPrinterActivity add = openStarted(printers, NetPrinterActivity.class);

        type(add, R.id.net_printer_name_et, "前台");
        type(add, R.id.net_printer_ip_et, "192.168.1.300");
        type(add, R.id.net_printer_port_et, String.valueOf(standIn.getPort()));
        add.findViewById(R.id.net_printer_save_btn).performClick();
        assertEquals("请输入正确的IP地址", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        type(add, R.id.net_printer_ip_et, "127.0.0.1");
        add.findViewById(R.id.net_printer_test_btn).performClick();
        waitUntil(() -> printedText(printed).contains("#### 打印结束,流水号: 1"));
        String page = printedText(printed);
        assertTrue(page, page.startsWith("\u001B \u0001#### 打印流水号: 1\n\nprint test! \n打印测试! \n"));
        assertTrue(page.contains("http://www.printer-test.example"));
        assertTrue(page.contains("{BC123456789123-00000-12345"));
        assertTrue(page.endsWith("\u001DV\u0001"));

        add.findViewById(R.id.net_printer_save_btn).performClick();
        assertTrue(add.isFinishing());
        waitUntil(() -> rowOf(list, "前台") >= 0);
        assertEquals("未连接", statusOf(list, "前台"));

        tapRow(list, "前台");
        waitUntil(() -> "已连接".equals(statusOf(list, "前台")));
        assertTrue(PrinterConnectionManager.getInstance().getConnection("127.0.0.1:" + standIn.getPort()) != null);
    }

    @Test
    public void printerThatDoesNotAnswerShowsConnectFailed() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        PrinterManagerActivity printers = openPrinters();
        addNetworkPrinter(printers, "后厨", closedPort);
        ListView list = printers.findViewById(R.id.printer_manage_lv);

        tapRow(list, "后厨");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_device_failed_connect_tv) != null);
        Dialog failed = ShadowDialog.getLatestDialog();
        assertEquals("连接打印机失败，请检查打印机是否开启并与本机在同一网络",
                ((TextView) ((LinearLayout) failed.findViewById(R.id.dialog_device_failed_connect_tv).getParent()).getChildAt(0)).getText().toString());
        assertEquals("未连接", statusOf(list, "后厨"));

        failed.findViewById(R.id.dialog_device_failed_connect_tv).performClick();
        assertFalse(failed.isShowing());
    }

    @Test
    public void addBluetoothPrinterFromPairedList() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("BT-58");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        PrinterManagerActivity printers = openPrinters();
        ListView list = printers.findViewById(R.id.printer_manage_lv);
        tapRow(list, "添加蓝牙打印机");
        BlueToothPrinterActivity pick = openStarted(printers, BlueToothPrinterActivity.class);
        ListView devices = pick.findViewById(R.id.bluetooth_printer_lv);
        assertEquals(1, devices.getAdapter().getCount());

        tapRow(devices, "BT-58");
        assertTrue(pick.isFinishing());
        waitUntil(() -> rowOf(list, "BT-58") >= 0);
        assertTrue(PrinterConnectionManager.getInstance().getConnection("00:11:22:33:44:55") != null);
    }

    @Test
    public void setPrinterOptionsAfterScanningItsCode() throws Exception {
        PrinterManagerActivity printers = openPrinters();
        ListView list = printers.findViewById(R.id.printer_manage_lv);
        tapRow(list, "扫码绑定打印机");
        Intent scan = shadowOf(printers).getNextStartedActivityForResult().intent;
        shadowOf(printers).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("extra.qrCode", "PRN-0001"));

        PrinterSettingActivity setting = openStarted(printers, PrinterSettingActivity.class);
        type(setting, R.id.printer_setting_name_et, "吧台");
        setting.findViewById(R.id.printer_setting_paper_58_rb).performClick();
        LinearLayout templates = setting.findViewById(R.id.printer_setting_templates_ly);
        for (int i = 0; i < templates.getChildCount(); i++) {
            CheckBox box = (CheckBox) templates.getChildAt(i);
            if (box.getText().toString().equals("厨打小票") || box.getText().toString().equals("标签")) {
                box.performClick();
            }
        }
        setting.findViewById(R.id.printer_setting_save_btn).performClick();
        assertTrue(setting.isFinishing());
        waitUntil(() -> rowOf(list, "吧台") >= 0);
        assertEquals("已绑定", statusOf(list, "吧台"));

        // Scanning the same code again opens the saved options.
        shadowOf(printers).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("extra.qrCode", "PRN-0001"));
        setting = openStarted(printers, PrinterSettingActivity.class);
        assertEquals("吧台", ((EditText) setting.findViewById(R.id.printer_setting_name_et)).getText().toString());
        assertTrue(((android.widget.RadioButton) setting.findViewById(R.id.printer_setting_paper_58_rb)).isChecked());
        templates = setting.findViewById(R.id.printer_setting_templates_ly);
        assertTrue(((CheckBox) templates.getChildAt(1)).isChecked());
        assertTrue(((CheckBox) templates.getChildAt(4)).isChecked());
        assertFalse(((CheckBox) templates.getChildAt(0)).isChecked());
    }
}
