/*
 * Edits which SKU values a product uses, with one checkbox per value grouped under a heading for
 * each SKU type. initRows reads the values passed in as already selected, loads every type and its
 * values from the content provider, and pre-checks the selected ones. The values and checkBoxes
 * lists stay index-aligned. onFinished stores the checked value uuids under the product's skuUUID
 * with one insert, then returns the product and a flag saying whether the selection changed.
 */
package com.melvaren.app.ui.product;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.lib.modservice.util.CursorParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 商品规格: 勾选各规格类型的属性, 存为商品skuUUID下的属性. 带回 extra_key_product,
 * 所选属性有变化时 extra.clearProductData 为true.
 */
public class ProductSkuActivity extends ProductFormActivity {

    private Product product;
    /**
     * Uuids that were selected when the page opened; onFinished compares the final choice against
     * them to set extra.clearProductData.
     */
    private final Set<String> originalUuids = new HashSet<>();
    private final List<SKUValue> values = new ArrayList<>();
    private final List<CheckBox> checkBoxes = new ArrayList<>();

    public static void startForResult(Activity activity, int requestCode, Product product, ArrayList<SKUValue> skuValues) {
        Intent intent = new Intent(activity, ProductSkuActivity.class);
        intent.putExtra("extra.product", product);
        intent.putParcelableArrayListExtra("extra.skuValues", skuValues);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected String getFormTitle() {
        return "规格";
    }

    @Override
    protected void initRows() {
        product = getIntent().getParcelableExtra("extra.product");
        ArrayList<SKUValue> selected = getIntent().getParcelableArrayListExtra("extra.skuValues");
        if (selected != null) {
            for (SKUValue value : selected) {
                originalUuids.add(value.getSkuValueUUID());
            }
        }
        String pkg = getPackageName();
        // Types are collected first so this cursor is closed before the nested per-type value
        // queries run.
        List<String[]> types = new ArrayList<>();
        try (Cursor cursor = getContentResolver().query(ManifestNotifier.SkuTypeTable.getContentUri(pkg), null, null, null, null)) {
            while (cursor.moveToNext()) {
                types.add(new String[]{cursor.getString(cursor.getColumnIndexOrThrow("skuTypeUUID")),
                        cursor.getString(cursor.getColumnIndexOrThrow("skuTypeName"))});
            }
        }
        for (String[] type : types) {
            TextView typeTv = new TextView(this);
            typeTv.setText(type[1]);
            // Converts 12dp to pixels, e.g. 24px at density 2.0. The bottom padding is 0 so the
            // checkboxes sit directly under the type name.
            int padding = (int) (12 * getResources().getDisplayMetrics().density);
            typeTv.setPadding(padding, padding, padding, 0);
            formLayout.addView(typeTv);
            // The values query uri is the values-by-type base with the type uuid appended.
            try (Cursor cursor = getContentResolver().query(Uri.parse(ManifestNotifier.Skus.valuesByTypeUri(pkg) + type[0]),
                    null, null, null, null)) {
                for (SKUValue value : CursorParser.parseSkuValues(cursor)) {
                    values.add(value);
                    checkBoxes.add(addCheckRow(value.getSkuValue(), originalUuids.contains(value.getSkuValueUUID())));
                }
            }
        }
    }

    @Override
    protected void onFinished() {
        ContentValues contentValues = new ContentValues();
        Set<String> chosen = new HashSet<>();
        for (int i = 0; i < values.size(); i++) {
            if (checkBoxes.get(i).isChecked()) {
                String uuid = values.get(i).getSkuValueUUID();
                // The first checked uuid goes under "skuValueUUID", later ones get the count so
                // far as a suffix. Three checked values produce "skuValueUUID", "skuValueUUID1"
                // and "skuValueUUID2".
                contentValues.put("skuValueUUID" + (chosen.isEmpty() ? "" : chosen.size()), uuid);
                chosen.add(uuid);
            }
        }
        // The insert runs even when nothing is checked, in which case contentValues is empty.
        getContentResolver().insert(Uri.parse(ManifestNotifier.Products.productSkuUri(getPackageName()) + product.getSkuUUID()),
                contentValues);
        Intent data = new Intent();
        // Set equality ignores order, so only added or removed values raise the flag: {a,b} before
        // and {b,a} after gives false.
        data.putExtra("extra.clearProductData", !chosen.equals(originalUuids));
        data.putExtra("extra_key_product", product);
        setResult(RESULT_OK, data);
        finish();
    }
}
