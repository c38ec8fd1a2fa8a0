/*
 * Runs a second device against the main register through LanDevices: setUp starts the main
 * register and clears printer state that other tests may have left, each test adds tables or
 * dishes on the main register, then signs the second device in and drives a presenter or the order
 * screen created after that sign-in. Results are checked on the main register's services, while
 * the second device's own services must stay empty. Remote calls answer later, so every step waits
 * with waitUntil for a callback, a finished screen or printed content before asserting. tearDown
 * closes every printer connection and then stops the devices.
 */
package com.melvaren.lib.webserver;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import com.melvaren.app.catering.R;
import com.melvaren.app.presenter.impl.table.TableUsagePresenter;
import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.print.NetworkPrinter;
import com.melvaren.app.print.ReceiptPrintManager;
import com.melvaren.app.printer.PrinterConnection;
import com.melvaren.app.printer.PrinterConnectionManager;
import com.melvaren.app.ui.manifest.SaleManifestActivity;
import com.melvaren.app.view.table.TableUsageView;
import com.melvaren.lib.modcore.TableUsageService;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestCondition;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.modservice.service.ManifestOperateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import printer.PrinterStandIn;

import static com.melvaren.lib.webserver.LanDevices.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A second device opens, changes and releases tables and sends orders to the main register,
 * whose web server runs them on its own book.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest {

    /**
     * JUnit gives each test a fresh folder, deleted after it, which holds the devices' cloud
     * folder and the printed ticket file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LanDevices lan;

    @Before
    public void setUp() throws Exception {
        // startMainRegister has to run before a test calls lan.addTable or lan.addDish, which the
        // tests then check on the main register's services.
        lan = new LanDevices(tmp.newFolder("cloud"));
        lan.startMainRegister();
        // the printers that earlier tests of this JVM left in the shared print manager and preferences
        ReceiptPrintManager.getInstance().setPrinters(new ArrayList<>());
        AppPreferences.setInnerPrinter(null);
    }

    @After
    public void tearDown() {
        // Stops and unregisters every connection left in the shared PrinterConnectionManager, such
        // as the one NetworkPrinter.connect opens in the order test, so the next test starts
        // without it.
        for (PrinterConnection connection : PrinterConnectionManager.getInstance().getConnections()) {
            connection.stop();
            PrinterConnectionManager.getInstance().unregister(connection.getAddress());
        }
        lan.stop();
    }

    /**
     * The open-table screen's callbacks: the last result of each operation
     */
    private static class Results implements TableUsageView {
        /**
         * One entry per result callback, in call order: the operation word, the success flag and
         * the message run together with no separator, so "开台 " + true + "" gives "开台 true". The
         * tests wait on its size and compare entries by index.
         */
        final List<String> results = new ArrayList<>();

        /**
         * Loaded table lists are not recorded; only the commit, delete and change results are.
         */
        @Override
        public void onTableUsagesLoaded(List<TableUsage> usages) {
        }

        @Override
        public void onTableUsageCommitResult(boolean success, String message, TableUsage usage) {
            results.add("开台 " + success + message);
        }

        @Override
        public void onTableUsageDeleteResult(boolean success, String message, TableUsage usage) {
            results.add("撤台 " + success + message);
        }

        @Override
        public void onChangeTableResult(boolean success, String message) {
            results.add("换台 " + success + message);
        }
    }

    /**
     * Table ids of the usages held by the main register's own table service, in the order it
     * returns them; compared with List.of to check which tables are open there.
     */
    private List<Long> mainTables() {
        List<Long> tables = new ArrayList<>();
        for (TableUsage usage : lan.mainRegister.getServiceManager().getTableUsageService().getTableUsages()) {
            tables.add(usage.tableID);
        }
        return tables;
    }

    @Test
    public void secondDeviceOpensChangesAndReleasesTablesOnTheMainRegister() throws Exception {
        long one = lan.addTable("1");
        long two = lan.addTable("2");
        lan.signInSecond();
        TableUsageService secondTables = lan.second.getServiceManager().getTableUsageService();
        Results view = new Results();
        TableUsagePresenter presenter = new TableUsagePresenter(view);

        // Only the table id and the customer count are set; the count of 3 must reach the main
        // register, as checked below.
        TableUsage usage = new TableUsage();
        usage.tableID = one;
        usage.numOfCustomer = 3;
        presenter.tryOpenTableRemote(usage);
        // The presenter answers through the view callback after the remote call, so the test polls
        // for the first result instead of asserting at once.
        waitUntil(() -> view.results.size() == 1);
        assertEquals("开台 true", view.results.get(0));
        assertEquals(List.of(one), mainTables());
        assertEquals(3, lan.mainRegister.getServiceManager().getTableUsageService().getTableUsages().get(0).numOfCustomer);
        // The second device's own table service stays empty, which shows the open ran on the main
        // register's book and not locally.
        assertTrue(secondTables.getTableUsages().isEmpty());

        // After this call the main register holds only table two, so the usage moved from table
        // one to table two.
        presenter.tryChangeTableRemote(two, one, null);
        waitUntil(() -> view.results.size() == 2);
        assertEquals("换台 true", view.results.get(1));
        assertEquals(List.of(two), mainTables());

        presenter.releaseTableRemote(two, null);
        waitUntil(() -> view.results.size() == 3);
        assertEquals("撤台 true", view.results.get(2));
        assertTrue(mainTables().isEmpty());

        // Releasing the same table again must fail, since it is no longer open; the failure
        // message is appended directly after false.
        presenter.releaseTableRemote(two, null);
        waitUntil(() -> view.results.size() == 4);
        assertEquals("撤台 false餐桌解锁失败", view.results.get(3));
    }

    @Test
    public void orderFromSecondDeviceIsSavedOnItsTableAndPrintedOnTheMainRegister() throws Exception {
        File printed = tmp.newFile("printed.bin");
        // The port actually in use is read back with getPort() for the printer's address; the
        // printed file is what text() reads later to find the ticket.
        PrinterStandIn kitchen = PrinterStandIn.start(0, printed);
        try {
            NetworkPrinter printer = new NetworkPrinter(lan.app, "127.0.0.1:" + kitchen.getPort(), "后厨", "127.0.0.1",
                    kitchen.getPort());
            printer.connect();
            // The order is only placed once the print manager has a live connection, so the main
            // register has somewhere to print the kitchen ticket.
            waitUntil(() -> PrinterConnectionManager.getInstance().getCurrentConnection() != null);
            long five = lan.addTable("5");
            lan.addDish("宫保鸡丁", 28);

            lan.signInSecond();
            // The host the second device sends its orders to must be the main register on the
            // loopback address.
            assertEquals("http://127.0.0.1:6688", lan.second.getServiceManager().getBookInfoService().getMainCashierHost());
            Results view = new Results();
            TableUsage usage = new TableUsage();
            usage.tableID = five;
            usage.numOfCustomer = 2;
            // The table has to be open before the order is placed, because the saved order is
            // later expected as this table's usage orderID.
            new TableUsagePresenter(view).tryOpenTableRemote(usage);
            waitUntil(() -> view.results.size() == 1);
            // 点菜 on the opened table, then 下单 on the order screen
            ManifestOperateService service = Robolectric.setupService(ManifestOperateService.class);
            shadowOf(lan.app).setComponentNameAndServiceForBindService(new ComponentName(lan.app, ManifestOperateService.class),
                    service.onBind(null));
            service.startManifest(1);
            service.setDiningTable(five, "大厅5");
            // setup() takes the activity through create, start and resume, so its views exist for
            // the clicks below.
            SaleManifestActivity sale = Robolectric.buildActivity(SaleManifestActivity.class,
                    new Intent(lan.app, SaleManifestActivity.class).putExtra("extra.prepared", true)).setup().get();
            ListView dishes = sale.findViewById(R.id.sale_product_lv);
            // Under Robolectric the list has no child views until its items are populated; after
            // that, child 0 is the first dish, the only one added.
            shadowOf(dishes).populateItems();
            dishes.performItemClick(dishes.getChildAt(0), 0, 0);
            sale.findViewById(R.id.sale_order_btn).performClick();
            // The screen finishing marks the end of the order step; the books are queried only
            // after that.
            waitUntil(sale::isFinishing);

            // The main register must hold exactly one manifest matching this condition, with one
            // line for the dish, and its table usage's orderID must point at that manifest.
            ManifestCondition orders = new ManifestCondition();
            orders.paymentAccounts = new int[]{6};
            List<Manifest> onMain = lan.mainRegister.getServiceManager().getManifestService().queryManifests(orders);
            assertEquals(1, onMain.size());
            assertEquals("宫保鸡丁", onMain.get(0).getManifestTransactions()[0].getProductName());
            assertEquals(1, onMain.get(0).getManifestTransactions().length);
            assertEquals(onMain.get(0).getId(),
                    lan.mainRegister.getServiceManager().getTableUsageService().getTableUsages().get(0).orderID);
            // The same query on the second device finds nothing, so the order was saved only on
            // the main register.
            assertTrue(lan.second.getServiceManager().getManifestService().queryManifests(orders).isEmpty());
            // Printing happens after the save, so the file is polled until the dish name appears,
            // and then the table name set with setDiningTable is checked as well.
            waitUntil(() -> text(printed).contains("宫保鸡丁"));
            assertTrue(text(printed).contains("大厅5"));
        } finally {
            // Runs even when an assertion fails, so kitchen is stopped in every case; tearDown
            // then closes the connections to it.
            kitchen.stop();
        }
    }

    /**
     * The ticket bytes are decoded as GBK. Any exception gives an empty string, so a failed read
     * makes waitUntil poll again instead of ending the test.
     */
    private static String text(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), Charset.forName("GBK"));
        } catch (Exception e) {
            return "";
        }
    }
}
