package com.melvaren.lib.modservice.util;

import android.database.Cursor;

import com.melvaren.lib.modcore.model.SKUValue;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：游标解析成数据对象; 游标由调用者关闭
 */
public class CursorParser {

    /**
     * 规格属性(ManifestNotifier.Skus 的查询), 返回可修改的ArrayList
     */
    public static List<SKUValue> parseSkuValues(Cursor cursor) {
        List<SKUValue> values = new ArrayList<>();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            SKUValue value = new SKUValue();
            value.setSkuValueUUID(cursor.getString(cursor.getColumnIndexOrThrow("skuValueUUID")));
            value.setSkuValue(cursor.getString(cursor.getColumnIndexOrThrow("skuValue")));
            value.setSkuTypeUUID(cursor.getString(cursor.getColumnIndexOrThrow("skuTypeUUID")));
            value.setSkuType(cursor.getString(cursor.getColumnIndexOrThrow("skuTypeName")));
            values.add(value);
        }
        return values;
    }
}
