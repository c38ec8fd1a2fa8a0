/*
 * Drives the main activity's home tab with data written straight through the session's services.
 * One test saves a purchase and a sale of the same product and reads today's figures. The other
 * taps the purchase and sale buttons and follows the intent chain from the product chooser to the
 * order screen, building each screen by hand. It pays the purchase in cash and checks stock.
 * waitUntil and openTab are public and static, so other tests in this package reuse them.
 */
package com.melvaren.app.ui.main;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.adapter.FragmentTabAdapter;
import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.catering.R;
import com.melvaren.app.ui.manifest.SaleManifestActivity;
import com.melvaren.app.ui.pay.PayCashActivity;
import com.melvaren.app.ui.product.ChooseProductActivity;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Fee;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.useragent.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher's home tab (店长首页): today's figures, and a purchase or a sale started from it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Resolved when the test instance is created, before any activity is built, and shared by
     * addGoods and save.
     */
    private final ServiceManager services = SessionManager.getInstance(app).getCurrentSession().getServiceManager();

    /**
     * Advances the main looper 20 ms at a time and checks the condition after each step. Between
     * steps it sleeps 10 ms of real time so background threads can progress, and it fails after
     * 300 misses. With () -> true it returns after one 20 ms step, which callers use just to let
     * posted work run.
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    /**
     * Shows the main screen's tab of the given class
     */
    public static <T extends BaseFragment> T openTab(MainActivity main, Class<T> type) throws InterruptedException {
        // Picks the first adapter position whose tab is an instance of type, selects it and lets
        // the looper run once. It then reads the tab back from the pager's current item. An
        // AssertionError naming the class is thrown when no tab matches.
        ViewPager pager = main.findViewById(R.id.main_pager);
        FragmentTabAdapter adapter = (FragmentTabAdapter) pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (type.isInstance(adapter.getTab(i))) {
                pager.setCurrentItem(i);
                waitUntil(() -> true);
                return type.cast(adapter.getTab(pager.getCurrentItem()));
            }
        }
        throw new AssertionError("no tab " + type);
    }

    /**
     * Throws ClassCastException when the view with this id is not a TextView.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Every product gets sell price 5 with SKUs hidden. The returned string is passed to save as
     * the product UUID.
     */
    private String addGoods(int type, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("sellPrice", 5);
        values.put("isSKUHidden", true);
        return services.getProductService().addGoods(type, values);
    }

    private void save(int type, String uuid, double count, double price) {
        Manifest manifest = new Manifest();
        manifest.type = type;
        // Stamped with the current time in seconds, which puts the manifest within today's
        // figures.
        manifest.dateInSecond = System.currentTimeMillis() / 1000;
        Manifest.ManifestTransaction line = new Manifest.ManifestTransaction();
        line.setProductUUID(uuid);
        line.setProductName("面粉");
        line.setProductCount(count);
        line.setProductPrice(price);
        line.setProductDiscount(1);
        // A zero result is what the test accepts as a successful save. The remaining arguments
        // stay the same for every manifest saved here.
        assertEquals(0, services.getManifestService().saveManifest(manifest, new Manifest.ManifestTransaction[]{line},
                1, 0, null, null, new Fee[0]));
    }

    @Test
    public void homeShowsTodaysFigures() throws Exception {
        String flour = addGoods(1, "面粉");
        // Type 0 saves 10 units at 2 and type 1 saves 2 units at 5, which the assertions below
        // read as a purchase of 20.00 and a shipment of 10.00.
        save(0, flour, 10, 2);
        save(1, flour, 2, 5);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openTab(main, ShopManagerFragment.class);

        assertEquals("20.00", text(main, R.id.main_today_purchase_amount_tv));
        assertEquals("10.00", text(main, R.id.main_today_shipment_amount_tv));
        // this month's sales less their cost at the average purchase price: 10 - 2 x 2
        assertEquals("6.00", text(main, R.id.main_this_month_profit_tv));
    }

    /**
     * Taps a product in the chooser the home tab opened, and opens the order screen it lands in
     */
    private static SaleManifestActivity choose(Activity from, int position) throws InterruptedException {
        // Robolectric only records started activities, so each screen in the chain is built by
        // hand from the recorded intent after its class is checked.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(ChooseProductActivity.class.getName(), intent.getComponent().getClassName());
        ChooseProductActivity chooser = Robolectric.buildActivity(ChooseProductActivity.class, intent).setup().get();
        waitUntil(() -> true);
        ListView list = chooser.findViewById(R.id.simple_list_lv);
        list.performItemClick(null, position, position);
        intent = shadowOf(chooser).getNextStartedActivity();
        assertEquals(SaleManifestActivity.class.getName(), intent.getComponent().getClassName());
        SaleManifestActivity sale = Robolectric.buildActivity(SaleManifestActivity.class, intent).setup().get();
        waitUntil(() -> true);
        return sale;
    }

    private static String line(SaleManifestActivity sale) {
        // The first row's toString is its shown text, for example 红烧肉 ×1  ￥5.00, and the product
        // name is the part before the first space.
        return ((ListView) sale.findViewById(R.id.sale_line_lv)).getAdapter().getItem(0).toString();
    }

    @Test
    public void newPurchaseAndSaleStartedFromHomeLandInTheOrderScreen() throws Exception {
        // The test creates the service and registers its binder for that component. Screens that
        // bind to ManifestOperateService therefore get this instance, and getOperationType can be
        // read from it.
        ManifestOperateService service = Robolectric.setupService(ManifestOperateService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ManifestOperateService.class),
                service.onBind(null));
        addGoods(1, "面粉");
        addGoods(2, "红烧肉");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openTab(main, ShopManagerFragment.class);

        main.findViewById(R.id.main_purchase_btn).performClick();
        // Position 0 here is 面粉, while position 0 in the sale chooser below is 红烧肉, so the two
        // choosers list the two product types added above differently.
        SaleManifestActivity purchase = choose(main, 0);
        assertEquals("进货开单", text(purchase, R.id.common_title_content_tv));
        assertEquals(0, service.getOperationType());
        assertEquals(1, ((ListView) purchase.findViewById(R.id.sale_line_lv)).getCount());
        assertEquals("面粉", line(purchase).split(" ")[0]);
        // the purchase paid in cash and saved: stock up
        purchase.findViewById(R.id.sale_cash_btn).performClick();
        PayCashActivity pay = Robolectric.buildActivity(PayCashActivity.class,
                shadowOf(purchase).getNextStartedActivity()).setup().get();
        waitUntil(() -> true);
        // One unit at the sell price of 5 gives 5.00 to pay.
        assertEquals("应付 ￥5.00", text(pay, R.id.pay_cash_info_tv));
        ((EditText) pay.findViewById(R.id.pay_cash_received_et)).setText("5");
        pay.findViewById(R.id.pay_cash_btn).performClick();
        // Stock is read only after the order screen has finished.
        waitUntil(purchase::isFinishing);
        // Stock after the purchase equals the one unit bought, compared with a tolerance of 0.001.
        assertEquals(1, services.getInventoryService().getInventory(0).get(0).stockCount, 0.001);

        assertEquals("点菜", text(main, R.id.main_sale_btn));
        main.findViewById(R.id.main_sale_btn).performClick();
        SaleManifestActivity sale = choose(main, 0);
        assertEquals("出货开单", text(sale, R.id.common_title_content_tv));
        assertEquals(1, service.getOperationType());
        assertEquals("红烧肉 ×1  ￥5.00", line(sale));
    }
}
