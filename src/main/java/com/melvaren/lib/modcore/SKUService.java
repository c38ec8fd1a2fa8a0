package com.melvaren.lib.modcore;

import com.melvaren.lib.modcore.model.SKU;

/**
 * 描述：商品规格的读取. 账本还没有保存商品规格(随商品规格加入), 所以按uuid找不到, 返回null.
 */
public class SKUService {

    SKUService() {
    }

    public SKU getSKU(String skuUuid) {
        return null;
    }
}
