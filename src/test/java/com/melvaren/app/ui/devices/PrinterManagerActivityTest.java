package com.melvaren.app.ui.devices;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.melvaren.app.catering.R;
import com.melvaren.app.print.PrinterManager;
import com.melvaren.app.print.ReceiptPrintManager;
import com.melvaren.app.printer.PrinterConnection;
import com.melvaren.app.printer.PrinterConnectionManager;
import com.melvaren.app.ui.checkout.CheckoutTestData;
import com.melvaren.app.ui.checkout.MsPayActivityTest;
import com.melvaren.app.ui.checkout.SaleManifestActivityTest;
import com.melvaren.app.ui.manifest.ManifestDetailActivity;
import com.melvaren.app.ui.manifest.SaleManifestActivity;
import com.melvaren.app.ui.pay.CreditPayActivity;
import com.melvaren.app.ui.pay.PayCashActivity;
import com.melvaren.app.ui.product.ProductTestData;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modcore.model.InventoryReport;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestCondition;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modcore.model.PrinterInfo;
import com.melvaren.lib.modcore.model.ProfitReport;
import com.melvaren.lib.modcore.model.PurchaseShipmentReport;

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
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import printer.PrinterStandIn;

import static com.melvaren.app.ui.checkout.CheckoutTestData.click;
import static com.melvaren.app.ui.checkout.CheckoutTestData.next;
import static com.melvaren.app.ui.checkout.CheckoutTestData.services;
import static com.melvaren.app.ui.checkout.CheckoutTestData.waitFinished;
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
        PrinterManager.getInstance().disconnectAll();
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

    /**
     * A network printer on the stand-in, saved as the add screen saves it, connected from the
     * printer screen.
     */
    private PrinterInfo connectNetworkPrinter(String name, int... templates) throws Exception {
        PrinterInfo info = new PrinterInfo();
        info.printerType = 3;
        info.ip = "127.0.0.1";
        info.port = standIn.getPort();
        info.mac = info.ip + ":" + info.port;
        info.name = name;
        info.paperSize = 2;
        info.templates = templates;
        app.getSharedPreferences("printers", 0).edit()
                .putString("printers", JSON.toJSONString(Collections.singletonList(info))).commit();
        PrinterManagerActivity printers = openPrinters();
        ListView list = printers.findViewById(R.id.printer_manage_lv);
        tapRow(list, name);
        waitUntil(() -> "已连接".equals(statusOf(list, name)));
        return info;
    }

    private static Manifest sale() {
        Manifest manifest = new Manifest();
        manifest.id = "XS20240301000123";
        manifest.type = 1;
        manifest.dateInSecond = 1709280000L;
        manifest.operator = "老板";
        manifest.plateNumber = "08";
        Manifest.ManifestTransaction pork = new Manifest.ManifestTransaction();
        pork.productName = "红烧肉";
        pork.productCount = 2;
        pork.productPrice = 38;
        pork.productUnit = "份";
        Manifest.ManifestTransaction rice = new Manifest.ManifestTransaction();
        rice.productName = "米饭";
        rice.productCount = 3;
        rice.productPrice = 2;
        rice.productUnit = "碗";
        manifest.manifestTransactions = new Manifest.ManifestTransaction[]{pork, rice};
        Payment cash = new Payment();
        cash.paymentName = "钱箱";
        cash.paymentCode = "1001";
        cash.amount = 82;
        manifest.payments = new Payment[]{cash};
        return manifest;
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

    /**
     * Pairs a Bluetooth printer and adds it from the paired list of the Bluetooth screen.
     */
    private BluetoothDevice addBluetoothPrinter(PrinterManagerActivity printers) throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("BT-58");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        ListView list = printers.findViewById(R.id.printer_manage_lv);
        tapRow(list, "添加蓝牙打印机");
        BlueToothPrinterActivity pick = openStarted(printers, BlueToothPrinterActivity.class);
        ListView devices = pick.findViewById(R.id.bluetooth_printer_lv);
        assertEquals(1, devices.getAdapter().getCount());

        tapRow(devices, "BT-58");
        assertTrue(pick.isFinishing());
        waitUntil(() -> rowOf(list, "BT-58") >= 0);
        return device;
    }

    @Test
    public void addBluetoothPrinterFromPairedList() throws Exception {
        PrinterManagerActivity printers = openPrinters();
        addBluetoothPrinter(printers);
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

    /**
     * Dishes with their units: 红烧肉 (份) and 米饭 (碗).
     */
    private static void addDishes() {
        ProductTestData goods = new ProductTestData();
        goods.addGoods(2, "红烧肉", null, goods.addUnit("份"), 38, 10);
        goods.addGoods(2, "米饭", null, goods.addUnit("碗"), 2, 10);
    }

    /**
     * A sale of 红烧肉 and 米饭 on the order screen.
     */
    private static SaleManifestActivity startSale(CheckoutTestData data) throws InterruptedException {
        addDishes();
        SaleManifestActivity sale = SaleManifestActivityTest.startSale(data);
        CheckoutTestData.tapRow(sale, R.id.sale_product_lv, 0);
        CheckoutTestData.tapRow(sale, R.id.sale_product_lv, 1);
        return sale;
    }

    /**
     * Opens the saved order's detail screen as the orders list does and prints it there; the receipt
     * read back from the printer stand-in.
     */
    private String printFromDetail() throws Exception {
        Manifest saved = services().getManifestService().queryManifests(new ManifestCondition()).get(0);
        connectNetworkPrinter("前台");
        Intent intent = new Intent(app, ManifestDetailActivity.class).putExtra("manifest", saved);
        ManifestDetailActivity detail = Robolectric.buildActivity(ManifestDetailActivity.class, intent).setup().get();
        detail.findViewById(R.id.common_title_function_iv).performClick();
        waitUntil(() -> printedText(printed).contains("#### 打印结束,流水号: 1"));
        String receipt = printedText(printed);
        assertTrue(receipt, receipt.contains("{B" + saved.getId()));
        assertTrue(receipt.endsWith("\u001DV\u0001"));
        return receipt;
    }

    @Test
    public void saleReceiptPrintedFromDetailScreen() throws Exception {
        CheckoutTestData data = new CheckoutTestData();
        SaleManifestActivity sale = startSale(data);
        click(sale, R.id.sale_cash_btn);
        PayCashActivity pay = next(sale, PayCashActivity.class);
        type(pay, R.id.pay_cash_received_et, "50");
        click(pay, R.id.pay_cash_btn);
        waitFinished(pay);

        String receipt = printFromDetail();
        assertTrue(receipt, receipt.contains("商品名称         数量         单价         金额\n"
                + "红烧肉            1份        38.00        38.00\n"
                + "米饭              1碗         2.00         2.00\n"));
        assertTrue(receipt.contains("订单总计:                               ￥40.00\n"
                + "实收金额:                          现金 ￥40.00\n"));
        // the payment's account code goes to the cloud with its row
        try (Cursor log = services().getDatabaseService().getReadableDatabase()
                .rawQuery("SELECT row FROM t_sync_log WHERE tableName = 't_payment'", null)) {
            assertTrue(log.moveToFirst() && log.getString(0).contains("\"paymentCode\":\"1001\""));
        }
    }

    @Test
    public void creditSaleReceiptPrintedFromDetailScreen() throws Exception {
        CheckoutTestData data = new CheckoutTestData();
        CheckoutTestData.addContact("张三", "13800000002", "客户");
        SaleManifestActivity sale = startSale(data);
        click(sale, R.id.sale_credit_btn);
        CreditPayActivity pay = next(sale, CreditPayActivity.class);
        type(pay, R.id.credit_pay_phone_et, "13800000002");
        click(pay, R.id.credit_pay_btn);
        waitFinished(pay);

        String receipt = printFromDetail();
        assertTrue(receipt, receipt.contains("米饭              1碗         2.00         2.00\n"));
        assertTrue(receipt.contains("订单总计:                               ￥40.00\n"
                + "赊账金额:                          赊销 ￥40.00\n"));
    }

    @Test
    public void scanPaidSaleReceiptPrintedFromDetailScreen() throws Exception {
        CheckoutTestData data = new CheckoutTestData();
        addDishes();
        MsPayActivityTest.payByScan(data);

        String receipt = printFromDetail();
        assertTrue(receipt, receipt.contains("红烧肉            1份        38.00        38.00\n"));
        assertTrue(receipt.contains("订单总计:                               ￥38.00\n"
                + "实收金额:                      扫码支付 ￥38.00\n"));
    }

    @Test
    public void productLabelsPrinted() throws Exception {
        connectNetworkPrinter("标签机", 4);
        BookInfo book = new BookInfo();
        book.setBookName("小馆");
        assertTrue(ReceiptPrintManager.getInstance().print(4, book, sale(), null, null));

        waitUntil(() -> printedText(printed).contains("SOUND 2,100"));
        String labels = printedText(printed);
        assertTrue(labels, labels.startsWith("SIZE 40 mm,30 mm\r\nGAP 2 mm,0 mm\r\n"));
        assertEquals(5, labels.split("PRINT 1,1").length - 1);
        assertTrue(labels.contains("TEXT 8,20,\"TSS24.BF2\",0,1,1,\" 08     [1/5]\"\r\n"
                + "TEXT 8,50,\"TSS24.BF2\",0,2,2,\"红烧肉\"\r\n"));
        assertTrue(labels.contains(" 08     [5/5]\"\r\nTEXT 8,50,\"TSS24.BF2\",0,2,2,\"米饭\""));
        assertTrue(labels.contains("\"小馆\""));
    }

    @Test
    public void reportsPrintedOnBluetoothPrinter() throws Exception {
        BluetoothDevice device = addBluetoothPrinter(openPrinters());
        java.io.InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        // the printer reads what it is sent as it comes: the socket's pipe holds only 1 KB
        java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                for (int n; (n = sink.read(buffer)) != -1; ) {
                    synchronized (received) {
                        received.write(buffer, 0, n);
                    }
                }
            } catch (java.io.IOException ignore) {
            }
        });
        reader.setDaemon(true);
        reader.start();

        ProfitReport profit = new ProfitReport();
        ProfitReport.AmountReport day = new ProfitReport.AmountReport();
        day.time = 1709280000L;
        day.totalAmount = 100;
        day.totalProfit = 40;
        day.profitRate = 0.4;
        profit.amountReports = new ProfitReport.AmountReport[]{day};
        ProfitReport.CategoryReport hot = new ProfitReport.CategoryReport();
        hot.categoryName = "热菜";
        hot.totalAmount = 100;
        hot.totalProfit = 40;
        hot.profitRate = 0.4;
        profit.categoryReports = new ProfitReport.CategoryReport[]{hot};
        ProfitReport.ProductReport pork = new ProfitReport.ProductReport();
        pork.productName = "红烧肉";
        profit.productReports = new ProfitReport.ProductReport[]{pork};
        PurchaseShipmentReport shipments = new PurchaseShipmentReport();
        PurchaseShipmentReport.AmountReport shipDay = new PurchaseShipmentReport.AmountReport();
        shipDay.time = 1709280000L;
        shipDay.totalAmount = 82;
        shipments.amountReports = new PurchaseShipmentReport.AmountReport[]{shipDay};
        PurchaseShipmentReport.ProductReport shipPork = new PurchaseShipmentReport.ProductReport();
        shipPork.productName = "红烧肉";
        shipPork.totalCount = 2;
        shipPork.totalAmount = 76;
        shipments.productReports = new PurchaseShipmentReport.ProductReport[]{shipPork};
        PurchaseShipmentReport.CategoryReport shipHot = new PurchaseShipmentReport.CategoryReport();
        shipHot.categoryName = "热菜";
        shipHot.totalCount = 2;
        shipHot.totalAmount = 76;
        shipments.categoryReports = new PurchaseShipmentReport.CategoryReport[]{shipHot};
        InventoryReport.ProductReport stock = new InventoryReport.ProductReport();
        stock.categoryName = "原料";
        stock.productName = "五花肉";
        stock.totalCount = 10;
        stock.totalAmount = 300;
        stock.rate = 1;

        final int[] finished = {0};
        PrinterManager.ConnectListener listener = new PrinterManager.ConnectListener() {
            @Override
            public void onFinished() {
                finished[0]++;
            }

            @Override
            public void onFailed(BluetoothDevice device) {
                fail("report print failed");
            }
        };
        ReceiptPrintManager manager = ReceiptPrintManager.getInstance();
        manager.printProfitByDate(profit, listener);
        manager.printProfitByCategory(profit, listener);
        manager.printProfitByProduct(profit, listener);
        manager.printPurchaseByDate("进货汇总", "进货额", shipments, listener);
        manager.printProductShipment("出货-按商品", "商品", "出货额", shipments, listener);
        manager.printCategoryShipment("出货-按分类", "分类", "出货额", shipments, listener);
        manager.printInventory(Arrays.asList(stock), "300", listener);
        waitUntil(() -> finished[0] == 7);

        String reports;
        synchronized (received) {
            reports = new String(received.toByteArray(), GBK);
        }
        for (String title : new String[]{"毛利分析-按交易日期清单", "毛利分析-按商品分类清单", "毛利分析-按商品名称清单",
                "进货汇总", "出货-按商品", "出货-按分类", "库存分析", "当前库存:300"}) {
            assertTrue(title + " in " + reports, reports.contains(title));
        }
        assertTrue(reports.contains("2024-03-01"));
        // a Chinese name takes two columns a character: the amount, profit and rate end under their titles
        assertTrue(reports, reports.contains("分类      金额    毛利  毛利率 \n热菜     ￥100    ￥40   40.0% \n"));
    }
}
