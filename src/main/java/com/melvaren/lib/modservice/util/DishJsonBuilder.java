/*
 * Builds the JSON array of dishes to publish to a takeout platform. Each Cuisine becomes an object
 * with its bound dish id for the given resource, its name and its sell price. Its skus array is
 * filled from the product items whose bound id matches, ignoring case, the skuId of one of the
 * passed SkuItem entries.
 */
package com.melvaren.lib.modservice.util;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.useragent.bean.takeout.SkuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：上架到外卖平台的菜品JSON: [{dishId, name, price, skus:[{skuId, name, price}]}], 规格只含选中的
 */
public class DishJsonBuilder {

    public static String build(Context context, int resource, List<Cuisine> cuisines, ArrayList<SkuItem> skus) {
        JSONArray dishes = new JSONArray();
        for (Cuisine cuisine : cuisines) {
            JSONObject dish = new JSONObject();
            dish.put("dishId", cuisine.takeout.getBindID(resource));
            dish.put("name", cuisine.name);
            dish.put("price", cuisine.sellPrice);
            JSONArray dishSkus = new JSONArray();
            // When the SKUs are hidden, an empty array is used, so the dish goes out with an empty
            // skus list.
            for (ProductItem item : cuisine.isSKUHidden ? new ProductItem[0] : cuisine.productItems) {
                for (SkuItem sku : skus) {
                    // Each matching SkuItem adds one entry. The entry takes its skuId from the
                    // platform list, but its name and price from the local product item.
                    if (sku.skuId.equalsIgnoreCase(item.takeout.getBindID(resource))) {
                        JSONObject dishSku = new JSONObject();
                        dishSku.put("skuId", sku.skuId);
                        dishSku.put("name", item.skuName);
                        dishSku.put("price", item.itemPrice);
                        dishSkus.add(dishSku);
                    }
                }
            }
            dish.put("skus", dishSkus);
            dishes.add(dish);
        }
        return dishes.toJSONString();
    }
}
