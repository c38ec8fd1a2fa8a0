/*
 * Edits either the sell prices or the barcodes of a product's items in one form. When SKU values
 * are passed, there is one row per combination of values across types, plus a unified price row in
 * price mode. Each row reuses the existing item with the same skuName or creates one on the
 * product's unit. Without SKU values, there is one row per existing product item. onFinished
 * writes the inputs back into the items, updates product.sellPrice, and returns the product with
 * its items replaced by this list.
 */
package com.melvaren.app.ui.product;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.melvaren.app.util.MoneyFormatter;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.SKUValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 售价或条码: 多规格时每个规格组合一行(售价另有"统一售价"), 主辅单位时每个单位一行.
 * 带回 extra.product, 其单品带上填的售价或条码; 主辅单位的主单位售价也是商品的售价.
 */
public class SellPriceBarcodeActivity extends ProductFormActivity {

    private static final String EXTRA_SKU_VALUES = "extra.skuValues";
    private static final String EXTRA_BAR_CODE = "extra.barCode";

    private Product product;
    private boolean barCode;
    private EditText unifiedPriceEt;
    private final List<ProductItem> items = new ArrayList<>();
    private final List<EditText> inputs = new ArrayList<>();

    public static void startForSellPrice(Activity activity, int requestCode, Product product, HashMap<String, List<SKUValue>> skuValueMap) {
        start(activity, requestCode, product, skuValueMap, false);
    }

    public static void startForSellPrice(Activity activity, int requestCode, Product product) {
        start(activity, requestCode, product, null, false);
    }

    public static void startForBarCode(Activity activity, int requestCode, Product product, HashMap<String, List<SKUValue>> skuValueMap) {
        start(activity, requestCode, product, skuValueMap, true);
    }

    public static void startForBarCode(Activity activity, int requestCode, Product product) {
        start(activity, requestCode, product, null, true);
    }

    private static void start(Activity activity, int requestCode, Product product, Map<String, List<SKUValue>> skuValueMap, boolean barCode) {
        Intent intent = new Intent(activity, SellPriceBarcodeActivity.class);
        intent.putExtra("extra.product", product);
        intent.putExtra(EXTRA_BAR_CODE, barCode);
        if (skuValueMap != null) {
            // The map is flattened into one parcelable list; comboNames regroups the values by
            // their type.
            intent.putParcelableArrayListExtra(EXTRA_SKU_VALUES, flatten(skuValueMap));
        }
        activity.startActivityForResult(intent, requestCode);
    }

    static ArrayList<SKUValue> flatten(Map<String, List<SKUValue>> skuValueMap) {
        ArrayList<SKUValue> values = new ArrayList<>();
        // A HashMap gives no fixed order here; comboNames sorts the type names so the combinations
        // don't depend on it.
        for (List<SKUValue> typeValues : skuValueMap.values()) {
            values.addAll(typeValues);
        }
        return values;
    }

    /**
     * 各规格类型(按类型名排序)各取一个属性的所有组合, 如"大/红"
     */
    static List<String> comboNames(List<SKUValue> values) {
        // Values keep their encounter order within a type; only the order of types is sorted.
        Map<String, List<String>> byType = new LinkedHashMap<>();
        List<String> typeNames = new ArrayList<>();
        for (SKUValue value : values) {
            if (!byType.containsKey(value.getSkuType())) {
                byType.put(value.getSkuType(), new ArrayList<String>());
                typeNames.add(value.getSkuType());
            }
            byType.get(value.getSkuType()).add(value.getSkuValue());
        }
        Collections.sort(typeNames);
        List<String> combos = new ArrayList<>();
        // Starts from one empty combination so the first type's values stand alone, with no
        // leading "/".
        combos.add("");
        for (String typeName : typeNames) {
            List<String> next = new ArrayList<>();
            for (String combo : combos) {
                // Builds the cross product. Types Color {red, green} and Size {L} sort as Color,
                // Size and give "red/L" and "green/L".
                for (String valueName : byType.get(typeName)) {
                    next.add(combo.isEmpty() ? valueName : combo + "/" + valueName);
                }
            }
            combos = next;
        }
        // With no values only the empty seed remains, so an empty list is returned instead.
        return combos.size() == 1 && combos.get(0).isEmpty() ? new ArrayList<String>() : combos;
    }

    @Override
    protected String getFormTitle() {
        return barCode ? "条码" : "售价";
    }

    @Override
    protected void initRows() {
        product = getIntent().getParcelableExtra("extra.product");
        if (product == null) {
            product = new Product();
        }
        barCode = getIntent().getBooleanExtra(EXTRA_BAR_CODE, false);
        // The title is set again here because initWidget already set it from getFormTitle while
        // barCode was still false.
        mTitleTv.setText(getFormTitle());
        ArrayList<SKUValue> skuValues = getIntent().getParcelableArrayListExtra(EXTRA_SKU_VALUES);
        if (skuValues != null) {
            if (!barCode) {
                // A zero price shows as an empty input rather than "0".
                unifiedPriceEt = addRow("统一售价", product.sellPrice == 0 ? "" : MoneyFormatter.formatNumber(product.sellPrice), true);
            }
            for (String combo : comboNames(skuValues)) {
                ProductItem item = findItem(combo);
                if (item == null) {
                    item = new ProductItem();
                    // A combination with no existing item gets a new item whose price and barcode
                    // start empty.
                    item.skuName = combo;
                    item.unitUUID = product.unitUUID;
                    item.unitName = product.unit;
                }
                items.add(item);
            }
        } else if (product.productItems != null) {
            Collections.addAll(items, product.productItems);
        }
        for (ProductItem item : items) {
            // Combination rows are labelled by skuName; unit rows, where skuName is null, are
            // labelled by unit name.
            String label = item.skuName != null ? item.skuName : item.unitName;
            String value = barCode ? item.itemBarCode : item.itemPrice == 0 ? "" : MoneyFormatter.formatNumber(item.itemPrice);
            // Price rows get numeric input; barcode rows accept any text.
            inputs.add(addRow(label, value, !barCode));
        }
    }

    private ProductItem findItem(String skuName) {
        if (product.productItems != null) {
            for (ProductItem item : product.productItems) {
                // Items are matched by exact skuName, e.g. "red/L"; the same values joined in
                // another order would not match.
                if (skuName.equals(item.skuName)) {
                    return item;
                }
            }
        }
        return null;
    }

    @Override
    protected void onFinished() {
        for (int i = 0; i < items.size(); i++) {
            ProductItem item = items.get(i);
            if (barCode) {
                item.itemBarCode = inputs.get(i).getText().toString().trim();
            } else {
                item.itemPrice = numberOf(inputs.get(i));
                // Without a unified price row, the item on the product's main unit sets the
                // product price. For example, a main-unit item at 8 gives sellPrice 8.
                if (unifiedPriceEt == null && item.unitUUID != null && item.unitUUID.equals(product.unitUUID)) {
                    product.sellPrice = item.itemPrice;
                }
            }
        }
        if (unifiedPriceEt != null) {
            // The unified price takes precedence, and a blank input becomes 0 through numberOf.
            product.sellPrice = numberOf(unifiedPriceEt);
        }
        // Only the listed items are kept, so existing items that match no current combination are
        // dropped.
        product.productItems = items.toArray(new ProductItem[items.size()]);
        setResult(RESULT_OK, new Intent().putExtra("extra.product", product));
        finish();
    }
}
