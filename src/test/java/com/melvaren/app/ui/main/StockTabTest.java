/*
 * Drives the main screen's stock tab under Robolectric against the current session's own services.
 * Each test first stores products through the product service with an opening count, and may give
 * one a SKU through the content provider. It then opens the tab and reads the RecyclerView rows
 * back as "name stock" strings. Sorting, the SKU filter and the warehouse switch all go through
 * popup windows, which the helpers reach as the application's latest popup and search by text.
 * Loading is asynchronous, so every check polls with waitUntil, which also idles the main looper
 * so posted results reach the views.
 */
package com.melvaren.app.ui.main;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvaren.app.adapter.FragmentTabAdapter;
import com.melvaren.app.catering.R;
import com.melvaren.app.ui.product.ProductDetailActivity;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.useragent.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.melvaren.app.ui.main.MainTabsTest.openTab;
import static com.melvaren.app.ui.main.MainTabsTest.text;
import static com.melvaren.app.ui.main.MainTabsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stock tab (库存) on the main screen: stock per warehouse and product, sort, SKU filter, pull to
 * refresh and a product's detail.
 */
@RunWith(RobolectricTestRunner.class)
public class StockTabTest {

    /**
     * Shared by every helper, so whatever is written through it before the screen opens is what
     * the screen loads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceManager services = SessionManager.getInstance(app).getCurrentSession().getServiceManager();

    /**
     * Stores a product with its SKU hidden and one opening-inventory entry with an empty name, and
     * returns what addGoods returns. setSku uses that return as the product's uuid. The stock is
     * joined as a double, so 12 becomes {"beginningCount":12.0}, yet the tests still expect the
     * row to read "12".
     */
    private String addGoods(String name, double stock) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("isSKUHidden", true);
        values.put("beginningInventory", "[{\"name\":\"\",\"beginningCount\":" + stock + "}]");
        return services.getProductService().addGoods(1, values);
    }

    /**
     * Gives a material one SKU value of a new SKU type, as the product's SKU screen stores it
     */
    private void setSku(String goodsUuid, String type, String value) {
        // The value goes through saveSku before its UUID is read on the line that builds the
        // product-SKU row, so the row carries whatever UUID the value holds after saving.
        SKUValue skuValue = new SKUValue();
        skuValue.setSkuValue(value);
        services.getSKUService().saveSku(new SKUType(type), Collections.singletonList(skuValue));
        String pkg = app.getPackageName();
        ContentValues sku = new ContentValues();
        sku.put("skuValueUUID", skuValue.getSkuValueUUID());
        // The key is "sku-" plus the value, for example "sku-白". The product update below points
        // at the same key.
        app.getContentResolver().insert(Uri.parse(ManifestNotifier.Products.productSkuUri(pkg) + "sku-" + value), sku);
        ContentValues goods = new ContentValues();
        goods.put("uuid", goodsUuid);
        goods.put("skuUUID", "sku-" + value);
        goods.put("isSKUHidden", false);
        // No selection is passed. Only the uuid inside the values names the product, and
        // isSKUHidden is turned off so the SKU takes effect.
        app.getContentResolver().update(ManifestNotifier.Products.productUri(pkg), goods, null, null);
    }

    /**
     * "name stock" of each row shown
     */
    private static List<String> rows(MainActivity main) {
        // Counts laid-out children, not adapter items, so a row exists here only once the list has
        // been laid out. Callers therefore poll until the expected count appears.
        RecyclerView list = main.findViewById(R.id.inventory_product_lv);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.item_inventory_name_tv)).getText() + " "
                    + ((TextView) row.findViewById(R.id.item_inventory_stock_tv)).getText());
        }
        return rows;
    }

    private static PopupWindow popup() {
        // Each caller clicks the view that opens a popup right before calling this, and relies on
        // that popup being the newest one.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void pickListItem(String item) {
        // Items are compared with equals against the string, so the list must hold plain String
        // items. The click passes a null view and throws if no item matches.
        ListView list = popup().getContentView().findViewById(R.id.sort_list_popup_window_lv);
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    private static View find(View view, String text) {
        // Depth-first, it returns the first TextView whose whole text matches. A CheckBox is a
        // TextView, which is how the "白" box is found and checked.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void drag(View view, float dy) {
        // All events share the down time t. The finger goes down at y = 1, then makes ten moves 10
        // ms apart, each adding dy/10, and lifts at t + 120. For dy = 600 that gives y = 61, 121,
        // … 601.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 1 + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 1 + dy, 0));
    }

    private MainActivity openStock() throws InterruptedException {
        // setup() runs create, start and resume before openTab selects the stock tab.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openTab(main, InventoryFragment.class);
        return main;
    }

    @Test
    public void stockPerWarehouseSortedAndFilteredBySku() throws Exception {
        // Only "面粉" gets the SKU ("颜色" / "白"), so the filter further down must leave it alone on
        // screen.
        setSku(addGoods("面粉", 12), "颜色", "白");
        addGoods("白糖", 3);
        addGoods("大米", 30);
        // Adds the second warehouse. All three opening counts were stored before it existed.
        services.getWarehouseService().createShopWarehouse();
        MainActivity main = openStock();
        waitUntil(() -> rows(main).size() == 3);
        assertEquals("默认仓库", text(main, R.id.center_title_tv));

        main.findViewById(R.id.inventory_sort_ll).performClick();
        pickListItem("库存从高到低");
        // The expected order puts counts 30, 12 and 3 highest first.
        waitUntil(() -> rows(main).equals(Arrays.asList("大米 30", "面粉 12", "白糖 3")));

        main.findViewById(R.id.inventory_sku_ll).performClick();
        View skuPopup = popup().getContentView();
        ((CheckBox) find(skuPopup, "白")).setChecked(true);
        find(skuPopup, "确定").performClick();
        // With the "白" box checked, only the product that received that SKU value stays listed.
        waitUntil(() -> rows(main).equals(Collections.singletonList("面粉 12")));

        main.findViewById(R.id.title_ware_house_ll).performClick();
        find(popup().getContentView(), "网店仓库").performClick();
        // Stock was only ever entered for the first warehouse, so after the switch "大米" reads 0.
        waitUntil(() -> "网店仓库".equals(text(main, R.id.center_title_tv)) && rows(main).contains("大米 0"));
    }

    @Test
    public void warehouseTitleTappedBeforeTheWarehousesAnswer() throws Exception {
        addGoods("面粉", 12);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.main_pager);
        FragmentTabAdapter tabs = (FragmentTabAdapter) pager.getAdapter();
        // The tab is selected on the pager directly, without idling the looper, so the click below
        // lands before anything posted has run. The loop does not stop at the first match.
        for (int i = 0; i < tabs.getCount(); i++) {
            if (tabs.getTab(i) instanceof InventoryFragment) {
                pager.setCurrentItem(i);
            }
        }
        // the warehouse query answers on the main thread, which has not run yet
        main.findViewById(R.id.title_ware_house_ll).performClick();
        // Waits until the data has arrived. The second tap must then list "默认仓库", even though the
        // first tap came too early.
        waitUntil(() -> rows(main).size() == 1);
        main.findViewById(R.id.title_ware_house_ll).performClick();
        assertNotNull(find(popup().getContentView(), "默认仓库"));
    }

    @Test
    public void pullToRefreshAndAProductsDetail() throws Exception {
        addGoods("面粉", 12);
        MainActivity main = openStock();
        waitUntil(() -> rows(main).size() == 1);

        // A 600-pixel downward drag on the refresh layout is meant to count as a pull.
        drag(main.findViewById(R.id.inventory_refresh_layout), 600);
        // the spinner shows; the sync it starts ends in its end animation, which the test screen never draws
        assertTrue(((SwipeRefreshLayout) main.findViewById(R.id.inventory_refresh_layout)).isRefreshing());

        ((RecyclerView) main.findViewById(R.id.inventory_product_lv)).getChildAt(0).performClick();
        // The row click is expected to start exactly one activity. Its intent is then used to
        // build the detail screen.
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
        ProductDetailActivity screen = Robolectric.buildActivity(ProductDetailActivity.class, detail).setup().get();
        // The product name shows up once the detail screen has loaded the product from the intent
        // it was started with.
        waitUntil(() -> find(screen.getWindow().getDecorView(), "面粉") != null);
    }
}
