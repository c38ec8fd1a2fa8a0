/*
 * Signs a user in against a CloudServer running from a temporary folder, seeds two regions with
 * three tables, then drives OpenTableActivity, whose grid shows each table as region and name
 * followed by guests/capacity. A table's state is set up beforehand with
 * TableUsageService.lockTable, and the services are always read from the current session, so setUp
 * must have signed in first. tableView, findText and menuAction locate the views to tap: a free
 * table opens the guest keyboard, and an occupied one opens a popup menu. The last test follows an
 * order from the menu through the product chooser and the sale screen to the cash payment, with
 * ManifestOperateService bound in-process.
 */
package com.melvaren.app.ui.table;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvaren.app.catering.R;
import com.melvaren.app.ui.manifest.SaleManifestActivity;
import com.melvaren.app.ui.pay.PayCashActivity;
import com.melvaren.app.ui.product.ChooseProductActivity;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.TableUsageService;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestCondition;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.useragent.SessionManager;
import com.melvaren.useragent.config.ShopConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cloud.CloudServer;

import static com.melvaren.app.ui.table.TableData.addDish;
import static com.melvaren.app.ui.table.TableData.addRegion;
import static com.melvaren.app.ui.table.TableData.addTable;
import static com.melvaren.app.ui.table.TableData.addType;
import static com.melvaren.app.ui.table.TableData.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The open-table screen of the main register, signed in: tables by region with their state, and
 * opening, releasing and changing a table through the local cashier service.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenTableActivityTest {

    /**
     * Each test gets a fresh directory for the cloud server's data.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CloudServer cloud;
    private long hall1;
    private long hall2;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take a free port, which getPort then reads back for the URL.
        cloud = CloudServer.start(0, tmp.newFolder("cloud"));
        // The server URL must be set before register and signIn, which go to that server.
        ShopConfig.setServerUrl("http://127.0.0.1:" + cloud.getPort());
        SessionManager manager = SessionManager.getInstance(RuntimeEnvironment.getApplication());
        // Registering and then signing in creates the current session that manifests() and
        // usages() read their services from.
        manager.register("13700000010", "pw");
        manager.signIn("13700000010", "pw");
        long hall = addRegion("大厅");
        long room = addRegion("包间");
        long four = addType("4人");
        // The ids of the two 大厅 tables are kept so tests can lock them directly.
        hall1 = addTable("1", hall, four);
        hall2 = addTable("2", hall, four);
        addTable("8", room, addType("10人"));
    }

    @After
    public void tearDown() {
        // Stops the server that setUp started.
        cloud.stop();
    }

    private static ManifestService manifests() {
        return SessionManager.getInstance(RuntimeEnvironment.getApplication()).getCurrentSession().getServiceManager()
                .getManifestService();
    }

    private static TableUsageService usages() {
        return SessionManager.getInstance(RuntimeEnvironment.getApplication()).getCurrentSession().getServiceManager()
                .getTableUsageService();
    }

    /**
     * "name count" of each table in the grid
     */
    private static List<String> shownTables(OpenTableActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.open_table_rv);
        List<String> tables = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            // Example from setUp: table 1 in 大厅, with type 4人 and no usage, reads "大厅1 0/4".
            tables.add(((TextView) item.findViewById(R.id.item_name_tv)).getText() + " "
                    + ((TextView) item.findViewById(R.id.item_count_tv)).getText());
        }
        return tables;
    }

    /**
     * Only the grid's attached children are searched; a table that is not shown fails the test
     * with an AssertionError.
     */
    private static View tableView(OpenTableActivity activity, String name) {
        RecyclerView grid = activity.findViewById(R.id.open_table_rv);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((TextView) grid.getChildAt(i).findViewById(R.id.item_name_tv)).getText().toString().equals(name)) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no table " + name);
    }

    /**
     * Depth-first search for the first TextView whose text matches exactly, or null; callers click
     * the result at once, so a miss ends in a NullPointerException.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static OpenTableActivity open(List<String> expected) throws InterruptedException {
        OpenTableActivity activity = Robolectric.buildActivity(OpenTableActivity.class).setup().get();
        // The grid fills in the background, so this waits until the exact list, in order, is
        // shown.
        waitUntil(() -> shownTables(activity).equals(expected));
        return activity;
    }

    /**
     * Taps an occupied table and picks an item of its action menu
     */
    private static void menuAction(OpenTableActivity activity, String table, String action) {
        tableView(activity, table).performClick();
        // The popup is read from the application shadow; asserting that it is showing makes a tap
        // on a free table, which shows no menu, fail here.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        findText(menu.getContentView(), action).performClick();
    }

    /**
     * operatorID is always 1; only the table and the guest count vary.
     */
    private static TableUsage usage(long tableId, int guests) {
        TableUsage usage = new TableUsage();
        usage.tableID = tableId;
        usage.numOfCustomer = guests;
        usage.operatorID = 1;
        return usage;
    }

    @Test
    public void showsTablesByRegionWithState() throws Exception {
        // Locking 大厅2 for 3 guests before the screen opens makes its tile read 3/4.
        usages().lockTable(usage(hall2, 3));
        OpenTableActivity activity = open(Arrays.asList("大厅1 0/4", "大厅2 3/4", "包间8 0/10"));
        RecyclerView tabs = activity.findViewById(R.id.open_table_side_tab);
        // Three tabs: 全部 and the two regions, of which 包间 and 全部 are tapped below.
        assertEquals(3, tabs.getChildCount());

        findText(tabs, "包间").performClick();
        waitUntil(() -> shownTables(activity).equals(Arrays.asList("包间8 0/10")));
        findText(tabs, "全部").performClick();
        View onlyEmpty = activity.findViewById(R.id.only_show_empty_cb);
        // A down, moves and up all at the checkbox centre make up a tap that goes through the
        // view's touch handling.
        TableData.gesture(onlyEmpty, onlyEmpty.getWidth() / 2f, onlyEmpty.getHeight() / 2f,
                onlyEmpty.getWidth() / 2f, onlyEmpty.getHeight() / 2f);
        // With every region selected and only free tables shown, the occupied 大厅2 drops out.
        waitUntil(() -> shownTables(activity).equals(Arrays.asList("大厅1 0/4", "包间8 0/10")));
    }

    @Test
    public void opensTableForGuests() throws Exception {
        OpenTableActivity activity = open(Arrays.asList("大厅1 0/4", "大厅2 0/4", "包间8 0/10"));
        tableView(activity, "包间8").performClick();
        // Tapping a free table names it in the tip and asks for the number of diners.
        assertEquals("当前桌台：包间8，请输入就餐人数",
                ((TextView) activity.findViewById(R.id.open_table_tip_tv)).getText().toString());
        View keyboard = activity.findViewById(R.id.open_table_keyboard_view);
        findText(keyboard, "1").performClick();
        findText(keyboard, "2").performClick();
        // Keys are appended, so 1 then 2 gives 12.
        assertEquals("12", ((TextView) activity.findViewById(R.id.keyboard_header_amount_tv)).getText().toString());
        findText(keyboard, "确定").performClick();

        waitUntil(() -> "开台成功".equals(ShadowToast.getTextOfLatestToast()));
        // The guest count may exceed capacity: 12 guests at a table for 10 shows 12/10.
        waitUntil(() -> shownTables(activity).contains("包间8 12/10"));
        // This is the only usage, so index 0 is the one just created.
        assertEquals(12, usages().getTableUsages().get(0).numOfCustomer);
    }

    @Test
    public void releasesTable() throws Exception {
        usages().lockTable(usage(hall1, 2));
        OpenTableActivity activity = open(Arrays.asList("大厅1 2/4", "大厅2 0/4", "包间8 0/10"));

        menuAction(activity, "大厅1", "撤台");

        waitUntil(() -> shownTables(activity).contains("大厅1 0/4"));
        // Releasing the table removes its usage record, not only its count.
        assertTrue(usages().getTableUsages().isEmpty());
    }

    @Test
    public void changesTableToAnother() throws Exception {
        usages().lockTable(usage(hall1, 2));
        OpenTableActivity activity = open(Arrays.asList("大厅1 2/4", "大厅2 0/4", "包间8 0/10"));

        menuAction(activity, "大厅1", "换台");
        // In change mode the grid lists only the free tables a guest can move to; the occupied 大厅1
        // is left out.
        waitUntil(() -> shownTables(activity).equals(Arrays.asList("大厅2 0/4", "包间8 0/10")));
        tableView(activity, "包间8").performClick();

        waitUntil(() -> "换台成功".equals(ShadowToast.getTextOfLatestToast()));
        // The usage moves with its 2 guests: 大厅1 is back to 0/4 and 包间8 shows 2/10.
        waitUntil(() -> shownTables(activity).equals(Arrays.asList("大厅1 0/4", "大厅2 0/4", "包间8 2/10")));
        // The stored tableName is the bare table name, without the region prefix shown on the
        // tile.
        assertEquals("8", usages().getTableUsages().get(0).tableName);
    }

    /**
     * Opens the screen that the given one started last
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        // getNextStartedActivity removes the intent from the queue; the class check makes the test
        // fail if a different screen was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // A condition that is already true idles the main looper once for 20 ms, running pending
        // work before returning.
        waitUntil(() -> true);
        return activity;
    }

    private static void tapRow(Activity activity, int listId, int position) throws InterruptedException {
        ListView list = activity.findViewById(listId);
        // populateItems creates the child views without a layout pass, so getChildAt works below.
        shadowOf(list).populateItems();
        // The adapter's item id is passed, so listeners that use the id receive the real one.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        waitUntil(() -> true);
    }

    @Test
    public void placesTheTableOrderAndPaysItLater() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created through Robolectric and its binder registered, so the app's
        // bindService for that component connects in-process.
        ManifestOperateService service = Robolectric.setupService(ManifestOperateService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ManifestOperateService.class),
                service.onBind(null));
        // Two dishes priced 28 and 2, which make the 30 checked at the end.
        addDish("宫保鸡丁", 28);
        addDish("米饭", 2);
        usages().lockTable(usage(hall1, 2));
        OpenTableActivity activity = open(Arrays.asList("大厅1 2/4", "大厅2 0/4", "包间8 0/10"));

        menuAction(activity, "大厅1", "点菜");
        tapRow(next(activity, ChooseProductActivity.class), R.id.simple_list_lv, 0);
        // The sale screen is read from the open-table screen's started activities, not from the
        // chooser's.
        SaleManifestActivity sale = next(activity, SaleManifestActivity.class);
        tapRow(sale, R.id.sale_product_lv, 1);
        sale.findViewById(R.id.sale_order_btn).performClick();
        // The sale screen finishes once the order button has been handled.
        waitUntil(sale::isFinishing);
        Manifest order = manifests().queryManifests(new ManifestCondition()).get(0);
        // Placing the order saves it unpaid under the pay method 下单 and records its id on the
        // table's usage, linking the table to the order.
        assertEquals("下单", order.getManifestPayMethod());
        assertFalse(order.hasManifestPayed);
        assertEquals(order.getId(), usages().getTableUsages().get(0).orderID);

        // reopened, the table shows its order, paid from there
        OpenTableActivity again = open(Arrays.asList("大厅1 2/4", "大厅2 0/4", "包间8 0/10"));
        // the screen loads the table orders in the background: 查看订单 opens once they are in
        waitUntil(() -> {
            // Each try opens the menu again and taps 查看订单; peekNextStartedActivity leaves the
            // intent on the queue for next() to take.
            menuAction(again, "大厅1", "查看订单");
            return shadowOf(again).peekNextStartedActivity() != null;
        });
        SaleManifestActivity view = next(again, SaleManifestActivity.class);
        ListView lines = view.findViewById(R.id.sale_line_lv);
        // The lines load in the background, so this waits until both ordered dishes are in.
        waitUntil(() -> lines.getCount() == 2);
        // Each line reads name, ×quantity and the price with two decimals.
        assertEquals(Arrays.asList("宫保鸡丁 ×1  ￥28.00", "米饭 ×1  ￥2.00"),
                Arrays.asList(lines.getAdapter().getItem(0), lines.getAdapter().getItem(1)));
        view.findViewById(R.id.sale_cash_btn).performClick();
        PayCashActivity pay = next(view, PayCashActivity.class);
        ((EditText) pay.findViewById(R.id.pay_cash_received_et)).setText("40");
        pay.findViewById(R.id.pay_cash_btn).performClick();
        waitUntil(pay::isFinishing);
        List<Manifest> saved = manifests().queryManifests(new ManifestCondition());
        // Still one manifest: the payment changes the saved order to 现金 rather than adding a
        // second one, and its final amount stays 30.
        assertEquals(1, saved.size());
        assertEquals("现金", saved.get(0).getManifestPayMethod());
        assertEquals(30, saved.get(0).calculateFinalAmount(), 0.001);
    }
}
