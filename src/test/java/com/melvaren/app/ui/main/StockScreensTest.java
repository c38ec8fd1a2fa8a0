/*
 * Seeds products with an opening stock through the product service and reads list screens back as
 * plain strings. One test moves a dish into and out of the sold-out list through the two modes of
 * CuisineSoldOutActivity. The other checks the default warehouse and a product's per-warehouse
 * stock on its detail screen.
 */
package com.melvaren.app.ui.main;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.ListView;

import com.melvaren.app.base.BaseListActivity;
import com.melvaren.app.catering.R;
import com.melvaren.app.ui.product.CuisineSoldOutActivity;
import com.melvaren.app.ui.product.ProductDetailActivity;
import com.melvaren.app.ui.warehouse.WarehouseListActivity;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Warehouse;
import com.melvaren.useragent.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StockScreensTest {

    /**
     * Resolved when the test instance is created, and both tests seed their data through it before
     * building any screen.
     */
    private final ServiceManager services = SessionManager.getInstance(RuntimeEnvironment.getApplication())
            .getCurrentSession().getServiceManager();

    /**
     * Each list item is cast to String, so the adapters of the screens read here must hold plain
     * strings.
     */
    private static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.simple_list_lv);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add((String) list.getItemAtPosition(i));
        }
        return rows;
    }

    private String addGoods(int type, String name, double stock) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("isSKUHidden", true);
        // Opening stock is written as a JSON array with one entry. Stock is a double, so 12 is
        // written as 12.0.
        values.put("beginningInventory", "[{\"name\":\"\",\"beginningCount\":" + stock + "}]");
        return services.getProductService().addGoods(type, values);
    }

    @Test
    public void dishSoldOutThenCancelled() {
        addGoods(2, "宫保鸡丁", 0);
        addGoods(2, "鱼香肉丝", 0);
        // With extra.soldOut true, clicking position 0 takes the first dish added out of this
        // list, leaving 鱼香肉丝.
        Activity soldOut = Robolectric.buildActivity(CuisineSoldOutActivity.class,
                new Intent().putExtra("extra.soldOut", true)).setup().get();
        ListView list = soldOut.findViewById(R.id.simple_list_lv);
        list.performItemClick(null, 0, 0);
        assertEquals(List.of("鱼香肉丝"), rows(soldOut));

        // With the flag false the same screen lists only the dish just marked, and clicking it
        // empties the list.
        Activity cancel = Robolectric.buildActivity(CuisineSoldOutActivity.class,
                new Intent().putExtra("extra.soldOut", false)).setup().get();
        assertEquals(List.of("宫保鸡丁"), rows(cancel));
        ((ListView) cancel.findViewById(R.id.simple_list_lv)).performItemClick(null, 0, 0);
        assertEquals(List.of(), rows(cancel));
    }

    @Test
    public void warehousesAndAProductsStockPerWarehouse() {
        String uuid = addGoods(1, "面粉", 12);
        assertEquals(List.of("默认仓库"), rows(Robolectric.buildActivity(WarehouseListActivity.class).setup().get()));

        InventoryDetail detail = null;
        // Scans the inventory for the new product's row. The last match is kept, and detail stays
        // null when nothing matches.
        for (InventoryDetail d : services.getInventoryService().getInventory(0)) {
            if (uuid.equals(d.productUUID)) {
                detail = d;
            }
        }
        // The warehouses are copied into an ArrayList to be put into the intent as an extra.
        ArrayList<Warehouse> warehouses = new ArrayList<>(services.getWarehouseService().getWarehouses());
        Intent intent = new Intent().putExtra("extra.detail", detail).putExtra("extra.warehouseId", 0L)
                .putExtra("extra.warehouses", warehouses);
        BaseListActivity screen = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
        assertEquals("面粉", screen.getTitle().toString());
        // The opening count of 12.0 is shown as 12 in the default warehouse's row.
        assertEquals(true, rows(screen).contains("● 默认仓库 库存: 12"));
    }
}
