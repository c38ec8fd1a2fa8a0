/*
 * Turns a category cursor into a list of Category objects, one per row, reading the columns uuid,
 * name, memo, property and sortIndex.
 */
package com.melvaren.lib.modservice.dao;

import android.database.Cursor;

import com.melvaren.lib.modcore.model.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：商品类型的游标解析
 */
public class ICategoryDaoImpl {

    /**
     * 游标由调用者关闭; 游标为null时返回空列表
     */
    public static List<Category> parseCategories(Cursor cursor) {
        List<Category> categories = new ArrayList<>();
        if (cursor == null) {
            return categories;
        }
        // Rewinds to before the first row, so all rows are read even if the caller already moved
        // the cursor.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Category category = new Category();
            // getColumnIndexOrThrow fails with IllegalArgumentException if the cursor lacks any of
            // these five columns.
            category.uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
            category.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            category.memo = cursor.getString(cursor.getColumnIndexOrThrow("memo"));
            category.property = cursor.getString(cursor.getColumnIndexOrThrow("property"));
            category.sortIndex = cursor.getInt(cursor.getColumnIndexOrThrow("sortIndex"));
            categories.add(category);
        }
        return categories;
    }
}
