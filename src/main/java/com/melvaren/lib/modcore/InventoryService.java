package com.melvaren.lib.modcore;

import android.database.Cursor;

import com.melvaren.lib.modcore.model.InventoryDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：存货: 每个商品(原料、菜品)的期初库存加上单据的进出
 */
public class InventoryService {

    private static final String GOODS_STOCK_QUERY = "SELECT g.uuid, g.name, g.goodsType, g.skuUUID, g.imageName, "
            + "c.name AS categoryName, u.name AS unit, "
            + "(SELECT IFNULL(SUM(b.beginningCount), 0) FROM t_beginning_inventory b WHERE b.goodsUUID = g.uuid) AS beginningCount "
            + "FROM t_goods g LEFT JOIN t_category c ON c.uuid = g.categoryUUID LEFT JOIN t_unit u ON u.uuid = g.unitUUID "
            + "ORDER BY g.goodsType, c.sortIndex, g.sortIndex, g.rowid";

    private final DatabaseService databaseService;

    InventoryService(DatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    /**
     * 一个仓库里各商品的存货
     */
    public List<InventoryDetail> getInventory(long warehouseId) {
        List<InventoryDetail> details = new ArrayList<>();
        try (Cursor cursor = databaseService.getReadableDatabase().rawQuery(GOODS_STOCK_QUERY, null)) {
            while (cursor.moveToNext()) {
                InventoryDetail detail = new InventoryDetail();
                detail.productUUID = cursor.getString(0);
                detail.productName = cursor.getString(1);
                detail.goodsType = cursor.getInt(2);
                detail.skuUUID = cursor.getString(3);
                detail.productImageName = cursor.getString(4);
                detail.categoryName = cursor.getString(5);
                detail.productUnit = cursor.getString(6);
                detail.stockCount = cursor.getDouble(7);
                details.add(detail);
            }
        }
        return details;
    }
}
