/*
 * Checks that a category and a SKU type created through the app's screens reach the opened shop's
 * menu. Each flow is driven by hand: the list's add menu starts an editor, the editor is built
 * from that intent, and its save is clicked. waitUntil then runs the services the save started
 * before the menu is fetched with menu(). The last check reads the local provider to see that the
 * SKU type is stored only once.
 */
package com.melvaren.app.ui.shop;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melvaren.app.catering.R;
import com.melvaren.app.ui.EditActivity;
import com.melvaren.app.ui.sku.SkuEditActivity;
import com.melvaren.app.ui.sku.SkuTypeListActivity;
import com.melvaren.app.ui.type.CategoryListActivity;
import com.melvaren.lib.modservice.provider.ManifestNotifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Categories and SKUs saved in the app go to the opened small shop first.
 */
@RunWith(RobolectricTestRunner.class)
public class SmallShopCatalogueTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ShopTestData shop;

    @Before
    public void setUp() throws Exception {
        shop = new ShopTestData(tmp.newFolder("cloud"), "13700000017");
        shop.openShop("街角小店");
    }

    @After
    public void tearDown() {
        shop.stop();
    }

    /**
     * The shop's whole menu as JSON, fetched fresh on each call.
     */
    private JSONObject menu() {
        return JSON.parseObject(shop.call("menu", "shopId", shop.shopId).getData());
    }

    @Test
    public void categoriesAndSkusSavedInTheAppArePushedToTheShop() throws Exception {
        CategoryListActivity categories = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
        shadowOf(categories).clickMenuItem(R.id.menu_item_add);
        // The editor is started for a result, so its intent is taken from the for-result queue.
        Intent editorIntent = shadowOf(categories).getNextStartedActivityForResult().intent;
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, editorIntent).setup().get();
        ((EditText) editor.findViewById(R.id.activity_edit_et)).setText("热菜");
        editor.findViewById(R.id.common_title_function_tv).performClick();
        // Robolectric does not return results by itself, so the editor's result intent is handed
        // back to the list as RESULT_OK.
        shadowOf(categories).receiveResult(editorIntent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        ListView list = categories.findViewById(R.id.sku_list_lv);
        // The list refills after the result, so the test waits for the single new entry.
        shop.waitUntil(() -> list.getAdapter().getCount() == 1);
        String uuid = ((com.melvaren.app.ui.sku.SkuBaseListActivity.SkuItem2) list.getAdapter().getItem(0)).getUuid();
        JSONObject category = menu().getJSONArray("category").getJSONObject(0);
        assertEquals("热菜", category.getString("name"));
        // The shop's category is bound to the local category by its uuid.
        assertEquals(uuid, category.getString("bindId"));

        SkuTypeListActivity types = Robolectric.buildActivity(SkuTypeListActivity.class).setup().get();
        shadowOf(types).clickMenuItem(R.id.menu_item_add);
        SkuEditActivity sku = Robolectric.buildActivity(SkuEditActivity.class, shadowOf(types).getNextStartedActivity())
                .setup().get();
        ((EditText) sku.findViewById(R.id.sku_edit_type_name_et)).setText("辣度");
        ListView values = sku.findViewById(R.id.sku_list_lv);
        for (String value : new String[]{"微辣", "特辣"}) {
            sku.findViewById(R.id.activity_sku_add_property).performClick();
            // Lets the list lay out the row the click added before that row is looked up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ((EditText) values.getChildAt(values.getAdapter().getCount() - 2).findViewById(R.id.item_sku_value_et))
                    .setText(value);
        }
        shadowOf(sku).clickMenuItem(R.id.menu_item_save);
        shop.waitUntil(sku::isFinishing);
        // The first SKU type in the menu, with its values in the order typed.
        JSONObject type = menu().getJSONArray("sku").getJSONObject(0);
        assertEquals("辣度", type.getString("name"));
        assertEquals("[\"微辣\",\"特辣\"]", JSON.toJSONString(type.getJSONArray("specificationValueDTOList")
                .stream().map(v -> ((JSONObject) v).getString("name")).toArray()));
        try (Cursor stored = shop.app.getContentResolver().query(
                ManifestNotifier.SkuTypeTable.getContentUri(shop.app.getPackageName()), null, null, null, null)) {
            int named = 0;
            // Counts rows named 辣度 in the local table; exactly one means the save did not also add
            // a second copy locally.
            while (stored.moveToNext()) {
                named += "辣度".equals(stored.getString(stored.getColumnIndexOrThrow("skuTypeName"))) ? 1 : 0;
            }
            assertEquals(1, named);
        }
    }
}
