/*
 * Checks that putting a dish's SKUs on the shelf sends only the SKUs given a count to the opened
 * shop. ShopTestData opens the shop and adds a two-SKU dish locally. The activity is opened with
 * the dish uuid, one count is filled and submitted, and the shop's menu is read back over HTTP to
 * see what it holds.
 */
package com.melvaren.app.ui.shop;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melvaren.app.catering.R;
import com.melvaren.app.ui.product.ProductShelfOnActivity;
import com.melvaren.lib.modservice.provider.ManifestNotifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A dish's SKUs put on the opened small shop's shelf.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductShelfOnActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ShopTestData shop;

    @Before
    public void setUp() throws Exception {
        shop = new ShopTestData(tmp.newFolder("cloud"), "13700000018");
        shop.openShop("街角小店");
    }

    @After
    public void tearDown() {
        shop.stop();
    }

    @Test
    public void putsTheFilledSkusOnTheShelf() throws Exception {
        String dish = shop.addDish("水煮鱼", "热菜", 28, 18);
        Intent intent = new Intent(shop.app, ProductShelfOnActivity.class).putExtra("extra.cuisineUuid", dish);
        ProductShelfOnActivity shelf = Robolectric.buildActivity(ProductShelfOnActivity.class, intent).setup().get();
        LinearLayout rows = shelf.findViewById(R.id.shelf_sku_ly);
        // One row per SKU of the dish, 大份 and 小份, as addDish makes them.
        assertEquals(2, rows.getChildCount());
        ((EditText) rows.getChildAt(0).findViewById(R.id.item_shelf_sku_count_et)).setText("5");
        shelf.findViewById(R.id.shelf_on_tv).performClick();
        // waitUntil runs the services the click started and returns once the screen has finished.
        shop.waitUntil(shelf::isFinishing);

        JSONArray onShelf = JSON.parseObject(shop.call("menu", "shopId", shop.shopId).getData()).getJSONArray("shelf");
        assertEquals(1, onShelf.size());
        JSONObject sku = onShelf.getJSONObject(0);
        assertEquals("水煮鱼", sku.getString("goods"));
        assertEquals("热菜", sku.getString("category"));
        assertEquals("大份", sku.getString("skuValueNames"));
        // addDish sent itemPrice 28.0 in yuan, and the shop reports 2800, the same price times
        // 100.
        assertEquals(2800, sku.getIntValue("price"));
        assertEquals(5, sku.getIntValue("inventory"));
        assertEquals(1, sku.getIntValue("onShelf"));
    }
}
