/*
 * Flattens goods into ContentValues: goodsValues writes the fields shared by products and
 * cuisines, fromProduct and fromCuisine add their own columns, and nested lists and objects go in
 * as fastjson strings.
 */
package com.melvaren.lib.modservice.util;

import android.content.ContentValues;

import com.alibaba.fastjson.JSON;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.Bom;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.Product;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：商品、菜品和用料转为提交给ContentProvider的ContentValues; 单品、期初库存和用料为JSON数组
 */
public class CuisineValues {

    /**
     * The inventory list is serialised even when it is empty; an empty list becomes "[]".
     */
    public static ContentValues fromProduct(Product product, List<BeginningInventoryInfo> beginningInventoryInfos) {
        ContentValues values = goodsValues(product);
        values.put("beginningInventory", JSON.toJSONString(beginningInventoryInfos));
        return values;
    }

    public static ContentValues fromCuisine(Cuisine cuisine) {
        ContentValues values = goodsValues(cuisine);
        // cuisineProperty is stored as it is, while takeout is serialised to a JSON string.
        values.put("cuisineProperty", cuisine.cuisineProperty);
        values.put("takeout", JSON.toJSONString(cuisine.takeout));
        return values;
    }

    public static ContentValues fromBomList(ArrayList<Bom> bomList) {
        ContentValues values = new ContentValues();
        // Only the first BOM's cuisineUUID is stored, so the list should hold the BOMs of one
        // cuisine; an empty list throws IndexOutOfBoundsException at get(0).
        values.put("cuisineUUID", bomList.get(0).cuisineUUID);
        values.put("boms", JSON.toJSONString(bomList));
        return values;
    }

    /**
     * Takes a Product so fromCuisine can pass a Cuisine too; the boolean flags are put as Boolean
     * values and productItems becomes one JSON string.
     */
    private static ContentValues goodsValues(Product product) {
        ContentValues values = new ContentValues();
        values.put("uuid", product.uuid);
        values.put("name", product.name);
        values.put("categoryUUID", product.categoryUUID);
        values.put("unitUUID", product.unitUUID);
        values.put("skuUUID", product.skuUUID);
        values.put("isSKUHidden", product.isSKUHidden);
        values.put("isMultiUnitEnable", product.isMultiUnitEnable);
        values.put("sellPrice", product.sellPrice);
        values.put("productBarCode", product.productBarCode);
        values.put("productMerchantCode", product.productMerchantCode);
        values.put("memo", product.memo);
        values.put("isGoodsHidden", product.isGoodsHidden);
        values.put("forSale", product.forSale);
        values.put("imageName", product.imageName);
        values.put("imageName2", product.imageName2);
        values.put("imageName3", product.imageName3);
        values.put("imageName4", product.imageName4);
        values.put("imageName5", product.imageName5);
        values.put("productItems", JSON.toJSONString(product.productItems));
        return values;
    }
}
