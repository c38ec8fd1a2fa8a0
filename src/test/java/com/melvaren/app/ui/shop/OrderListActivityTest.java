/*
 * Drives the shop's order list against a local cloud run by ShopTestData, which gets a new
 * temporary folder and an opened shop before each test and is stopped after it. The test shelves
 * one dish and places four orders from the customer side through cloud calls: two on the first
 * table, one on the second and one to an address. It then waits for OrderListActivity and the main
 * screen's order tab to show them. It ships two orders through the delivery dialog and cancels
 * one, checking both the server's record and the local table usage.
 */
package com.melvaren.app.ui.shop;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melvaren.app.adapter.FragmentTabAdapter;
import com.melvaren.app.catering.R;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.ui.manifest.ManifestFragment;
import com.melvaren.app.ui.order.OrderListActivity;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.useragent.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Orders placed in the small shop by customers, taken in, shipped and cancelled in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderListActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ShopTestData shop;

    @Before
    public void setUp() throws Exception {
        shop = new ShopTestData(tmp.newFolder("cloud"), "13700000019");
        shop.openShop("街角小店");
    }

    @After
    public void tearDown() {
        shop.stop();
    }

    /** An order for a table ("desk") or, without one, to an address */
    private String place(String field, Object value, int payType) {
        // The table id or address is sent as a string, and the single entry uses skuId 1, the SKU
        // shelved in the test; the new order's id is read from the response data.
        return JSON.parseObject(shop.call("order/place", "shopId", shop.shopId, field, String.valueOf(value),
                "name", "张三", "phone", "13900000000", "payType", String.valueOf(payType),
                "entries", "[{\"skuId\":\"1\",\"count\":1}]").getData()).getString("id");
    }

    private JSONObject query(String id) {
        return JSON.parseObject(shop.call("order/query", "shopId", shop.shopId, "orderId", id).getData());
    }

    /**
     * Builds a new row view from the adapter, with no view to reuse, for the order whose
     * thirdPartOrderId matches; returns null when no row matches.
     */
    private static View row(ListView list, String orderId) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (orderId.equals(((Manifest) adapter.getItem(i)).thirdPartOrderId)) {
                return adapter.getView(i, null, list);
            }
        }
        return null;
    }

    @Test
    public void ordersTakenInShownShippedAndCancelledWithTheirTableOrWithout() throws Exception {
        String dish = shop.addDish("水煮鱼", "热菜", 28, 18);
        long first = shop.addTable("大厅", "1");
        long second = shop.addTable("大厅", "2");
        // A shelf price of 2800 shows in the rows as 28.00, for one entry of count 1.
        shop.call("shelf", "token", shop.token(), "skuList", "[{\"skuId\":\"1\",\"goodsId\":\"" + dish
                + "\",\"goods\":\"水煮鱼\",\"unit\":\"份\",\"price\":2800,\"onShelf\":1,\"inventory\":10}]");
        String shipped = place("desk", first, 0);
        String cancelled = place("desk", second, 0);
        String paid = place("desk", first, 11);
        String sent = place("address", "建国路2号", 0);

        OrderListActivity orders = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        orders.findViewById(R.id.common_title_function_tv).performClick();
        ListView list = orders.findViewById(R.id.simple_list_lv);
        // Waits for all four orders and for the cancelled order's cancel button to be visible,
        // testing for null first because row returns null until the order is listed.
        shop.waitUntil(() -> list.getAdapter().getCount() == 4 && row(list, cancelled) != null
                && row(list, cancelled).findViewById(R.id.item_shop_order_cancel_tv).getVisibility() == View.VISIBLE);
        assertEquals(paid + " 张三 28.00 已完成",
                ((TextView) row(list, paid).findViewById(R.id.item_shop_order_tv)).getText().toString());
        assertEquals(sent + " 张三 28.00 待发货",
                ((TextView) row(list, sent).findViewById(R.id.item_shop_order_tv)).getText().toString());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.main_pager);
        FragmentTabAdapter tabs = (FragmentTabAdapter) pager.getAdapter();
        for (int i = 0; i < tabs.getCount(); i++) {
            if (tabs.getTab(i) instanceof ManifestFragment) {
                pager.setCurrentItem(i);
                ((ViewPager) tabs.getTab(i).getView().findViewById(R.id.manifest_list_view_pager)).setCurrentItem(2);
            }
        }
        shop.waitUntil(() -> {
            // The inner page may not exist yet, so a missing list counts as not ready; only
            // Manifest items are counted, four for the four orders.
            ListView shopPage = main.findViewById(R.id.shop_manifest_vp).findViewById(R.id.manifest_list_lv);
            ListAdapter shopOrders = shopPage == null ? null : shopPage.getAdapter();
            return shopOrders != null && IntStream.range(0, shopOrders.getCount())
                    .filter(i -> shopOrders.getItem(i) instanceof Manifest).count() == 4;
        });

        for (String id : new String[]{shipped, sent}) {
            row(list, id).findViewById(R.id.item_shop_order_ship_tv).performClick();
            // The deliver button is fetched before the fields are filled, all from the same latest
            // dialog.
            View deliver = ShadowDialog.getLatestDialog().findViewById(R.id.deliver_order_tv);
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.deliver_company_et)).setText("顺丰");
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.deliver_order_et)).setText("SF" + id);
            deliver.performClick();
            // Polls the server until the order's status reaches 4, after which its delivery number
            // must echo what was typed.
            shop.waitUntil(() -> query(id).getIntValue("status") == 4);
            assertEquals("SF" + id, query(id).getString("deliveryNo"));
        }

        row(list, cancelled).findViewById(R.id.item_shop_order_cancel_tv).performClick();
        // The cancelled order leaves the list, which takes it from four rows to three.
        shop.waitUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("撤台", query(cancelled).getString("cancelled"));
        // No usage may remain for the second table, whose only order was cancelled.
        assertTrue(SessionManager.getInstance(shop.app).getCurrentSession().getServiceManager().getTableUsageService()
                .getTableUsages().stream().noneMatch(usage -> usage.tableID == second));
    }
}
