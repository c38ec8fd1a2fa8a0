/*
 * Inserts categories, units, goods and SKU data through the app's own content provider under
 * Robolectric, and reads goods names back, so screen tests start from stored rows. Each insert
 * returns the last path segment of the URI it got back, which callers treat as the new row's uuid
 * and pass on: addGoods takes the category and unit from addCategory and addUnit, and setSku takes
 * its values from addSkuType. waitUntil pumps the main looper while it polls, for UI work that
 * completes later.
 */
package com.melvaren.app.ui.product;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.useragent.SessionManager;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Seeds the book through the app's own provider and reads it back, for the product screen tests.
 */
public class ProductTestData {

    /**
     * Both fields come from the Robolectric application, and every URI below is built from pkg.
     */
    final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    final String pkg = RuntimeEnvironment.getApplication().getPackageName();

    String addCategory(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        return resolver.insert(ManifestNotifier.CategoryUris.getContentUri(pkg), values).getLastPathSegment();
    }

    public String addUnit(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        return resolver.insert(ManifestNotifier.UnitUri.getUri(pkg), values).getLastPathSegment();
    }

    /**
     * A goods row (type 1 material, 2 dish) without SKU; stock above 0 gives it an opening stock record.
     */
    public String addGoods(int type, String name, String categoryUuid, String unitUuid, double price, double stock) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("categoryUUID", categoryUuid);
        values.put("unitUUID", unitUuid);
        values.put("sellPrice", price);
        // The SKU stays hidden until setSku stores one and clears this flag.
        values.put("isSKUHidden", true);
        // A stock of 0 or less writes no opening record; with stock 5 the value becomes
        // [{"name":"","beginningCount":5.0}], since a double concatenates with its decimal part.
        if (stock > 0) {
            values.put("beginningInventory", "[{\"name\":\"\",\"beginningCount\":" + stock + "}]");
        }
        return resolver.insert(goodsUri(type), values).getLastPathSegment();
    }

    Uri goodsUri(int type) {
        // Only type 2 selects the dish URI; any other number goes to materials.
        return type == 2 ? ManifestNotifier.Products.cuisineUri(pkg) : ManifestNotifier.Products.productUri(pkg);
    }

    /**
     * A SKU type with its values, through the SKU service; returns the values with their uuids.
     */
    List<SKUValue> addSkuType(String typeName, String... valueNames) {
        List<SKUValue> values = new ArrayList<>();
        for (String valueName : valueNames) {
            SKUValue value = new SKUValue();
            value.setSkuValue(valueName);
            values.add(value);
        }
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).getCurrentSession().getServiceManager()
                .getSKUService().saveSku(new SKUType(typeName), values);
        // The same objects handed to saveSku are returned, so setSku reads their uuids from them.
        return values;
    }

    /**
     * Gives a material the SKU values, as the product's SKU screen stores them.
     */
    void setSku(String goodsUuid, String skuUuid, SKUValue... values) {
        ContentValues sku = new ContentValues();
        for (int i = 0; i < values.length; i++) {
            // The first value goes under skuValueUUID and later ones get their index appended, so
            // three values give skuValueUUID, skuValueUUID1 and skuValueUUID2.
            sku.put("skuValueUUID" + (i == 0 ? "" : i), values[i].getSkuValueUUID());
        }
        // The SKU uuid is appended straight onto the SKU URI string.
        resolver.insert(Uri.parse(ManifestNotifier.Products.productSkuUri(pkg) + skuUuid), sku);
        ContentValues goods = new ContentValues();
        goods.put("uuid", goodsUuid);
        goods.put("skuUUID", skuUuid);
        goods.put("isSKUHidden", false);
        // No selection is passed, since the goods uuid travels in the values; the material URI is
        // always used, so this suits type 1 goods.
        resolver.update(goodsUri(1), goods, null, null);
    }

    List<String> storedNames(int type) {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = resolver.query(goodsUri(type), null, null, null, null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        }
        return names;
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Each of up to 1500 rounds advances the main looper by 20 ms of simulated time, then
        // sleeps 10 ms of real time, so a condition never met fails after 30 s simulated and at
        // least 15 s real.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not reached");
    }
}
