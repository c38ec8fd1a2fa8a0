/*
 * Builds one rate row for every unit from the unit content provider except the product's own main
 * unit, prefilled from the product's existing items. onFinished rebuilds productItems as the
 * main-unit item followed by each unit whose rate is above zero. It reuses existing items where
 * one matches and creates new ones tied to the productUuid extra. units and rateInputs are filled
 * together in initRows, and onFinished pairs them by index.
 */
package com.melvaren.app.ui.product;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modservice.provider.ManifestNotifier;

import java.util.ArrayList;
import java.util.List;

/**
 * 主辅单位: 每个辅单位填折合多少主单位, 留空的不用. 带回 extra.product, 其单品为主单位和所用的辅单位.
 */
public class MainAssistUnitActivity extends ProductFormActivity {

    private Product product;
    /**
     * Each entry is {unit uuid, unit name} for one row, and rateInputs holds that row's field at
     * the same index.
     */
    private final List<String[]> units = new ArrayList<>();
    private final List<EditText> rateInputs = new ArrayList<>();

    public static void startForResult(Activity activity, int requestCode, Product product, String productUuid) {
        Intent intent = new Intent(activity, MainAssistUnitActivity.class);
        intent.putExtra("extra.product", product);
        intent.putExtra("extra.productUuid", productUuid);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected String getFormTitle() {
        return "主辅单位";
    }

    @Override
    protected void initRows() {
        product = getIntent().getParcelableExtra("extra.product");
        try (Cursor cursor = getContentResolver().query(ManifestNotifier.UnitUri.getUri(getPackageName()), null, null, null, null)) {
            while (cursor.moveToNext()) {
                String uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                // The main unit is skipped, so it never gets a rate field.
                if (uuid.equals(product.unitUUID)) {
                    continue;
                }
                ProductItem item = findItem(uuid);
                units.add(new String[]{uuid, name});
                // A row reads, for example, 1箱等于多少瓶, and shows the stored rate when the product
                // already has that unit.
                rateInputs.add(addRow("1" + name + "等于多少" + product.unit, item == null ? "" : String.valueOf(item.unitRate), true));
            }
        }
    }

    private ProductItem findItem(String unitUuid) {
        if (product.productItems != null) {
            for (ProductItem item : product.productItems) {
                if (unitUuid.equals(item.unitUUID)) {
                    return item;
                }
            }
        }
        return null;
    }

    @Override
    protected void onFinished() {
        List<ProductItem> items = new ArrayList<>();
        // The main-unit item always goes first. An existing one is reused unchanged, and a new one
        // gets no rate set here.
        ProductItem main = findItem(product.unitUUID);
        if (main == null) {
            main = newItem(product.unitUUID, product.unit);
        }
        items.add(main);
        for (int i = 0; i < units.size(); i++) {
            double rate = numberOf(rateInputs.get(i));
            // A rate not above zero drops the unit, so an existing item left out this way is
            // missing from the returned product.
            if (rate > 0) {
                ProductItem item = findItem(units.get(i)[0]);
                if (item == null) {
                    item = newItem(units.get(i)[0], units.get(i)[1]);
                }
                item.unitRate = rate;
                items.add(item);
            }
        }
        product.productItems = items.toArray(new ProductItem[items.size()]);
        setResult(RESULT_OK, new Intent().putExtra("extra.product", product));
        finish();
    }

    private ProductItem newItem(String unitUuid, String unitName) {
        ProductItem item = new ProductItem();
        item.goodsUUID = getIntent().getStringExtra("extra.productUuid");
        item.unitUUID = unitUuid;
        item.unitName = unitName;
        return item;
    }
}
