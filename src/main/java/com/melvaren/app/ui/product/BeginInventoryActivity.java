/*
 * Builds a form of beginning-inventory rows and returns the filled counts to the caller. All three
 * startForResult overloads go through newIntent and differ only in what decides the row names:
 * flattened SKU values, a product's unit items, or nothing. initRows fills the names list and the
 * inputs list in the same order. onFinished relies on that index pairing to rebuild one
 * BeginningInventoryInfo per row.
 */
package com.melvaren.app.ui.product;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.melvaren.app.util.MoneyFormatter;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.SKUValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 期初库存: 多规格时每个规格组合一行, 主辅单位时每个单位一行, 否则一行. 带回 extra.beginInventoryInfo.
 */
public class BeginInventoryActivity extends ProductFormActivity {

    /**
     * Row names in display order, where an empty string marks the single unnamed row; inputs holds
     * the EditText for the name at the same index.
     */
    private final List<String> names = new ArrayList<>();
    private final List<EditText> inputs = new ArrayList<>();

    public static void startForResult(Activity activity, int requestCode, HashMap<String, List<SKUValue>> skuValueMap,
                                      ArrayList<BeginningInventoryInfo> infos, boolean isEditMode) {
        Intent intent = newIntent(activity, infos, isEditMode);
        intent.putParcelableArrayListExtra("extra.skuValues", SellPriceBarcodeActivity.flatten(skuValueMap));
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startForResult(Activity activity, int requestCode, Product product,
                                      ArrayList<BeginningInventoryInfo> infos, boolean isEditMode) {
        Intent intent = newIntent(activity, infos, isEditMode);
        intent.putExtra("extra.product", product);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startForResult(Activity activity, int requestCode, ArrayList<BeginningInventoryInfo> infos, boolean isEditMode) {
        activity.startActivityForResult(newIntent(activity, infos, isEditMode), requestCode);
    }

    private static Intent newIntent(Activity activity, ArrayList<BeginningInventoryInfo> infos, boolean isEditMode) {
        Intent intent = new Intent(activity, BeginInventoryActivity.class);
        intent.putParcelableArrayListExtra("extra.beginInventoryInfo", infos);
        intent.putExtra("extra.isEditMode", isEditMode);
        return intent;
    }

    @Override
    protected String getFormTitle() {
        return "期初库存";
    }

    @Override
    protected void initRows() {
        ArrayList<SKUValue> skuValues = getIntent().getParcelableArrayListExtra("extra.skuValues");
        Product product = getIntent().getParcelableExtra("extra.product");
        // SKU values take priority over a product when both extras are present. With neither, one
        // row with an empty name is used.
        if (skuValues != null) {
            names.addAll(SellPriceBarcodeActivity.comboNames(skuValues));
        } else if (product != null) {
            for (ProductItem item : product.productItems) {
                names.add(item.unitName);
            }
        } else {
            names.add("");
        }
        ArrayList<BeginningInventoryInfo> infos = getIntent().getParcelableArrayListExtra("extra.beginInventoryInfo");
        if (infos == null) {
            infos = new ArrayList<>();
        }
        for (String name : names) {
            String count = "";
            for (BeginningInventoryInfo info : infos) {
                // A null saved name matches the empty row name. Zero counts are skipped so the
                // field stays blank, and if several infos match, the last non-zero one wins.
                if (name.equals(info.name == null ? "" : info.name) && info.beginningCount != 0) {
                    count = MoneyFormatter.formatNumber(info.beginningCount);
                }
            }
            // The empty name is labelled 期初库存 on screen, but the name stored in names stays empty.
            inputs.add(addRow(name.isEmpty() ? "期初库存" : name, count, true));
        }
    }

    @Override
    protected void onFinished() {
        // Every row is returned, including blank ones, each carrying whatever numberOf reads from
        // its field.
        ArrayList<BeginningInventoryInfo> infos = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            BeginningInventoryInfo info = new BeginningInventoryInfo();
            info.name = names.get(i);
            info.beginningCount = numberOf(inputs.get(i));
            infos.add(info);
        }
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("extra.beginInventoryInfo", infos));
        finish();
    }
}
