/*
 * Works out per-warehouse stock for every goods row by combining three reads: movement totals per
 * product from manifest lines, adjustments from stock-count lines, and the goods list with its
 * beginning quantities. The first two are merged into one map keyed by product uuid, and each
 * goods row then takes its entry from that map. Only goods present in t_goods appear in the
 * result; movements for other product uuids are read but dropped.
 */
package com.melvaren.lib.modcore;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvaren.lib.modcore.model.InventoryDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述：存货: 每个商品(原料、菜品)的期初库存加上单据的进出
 */
public class InventoryService {

    private static final String GOODS_STOCK_QUERY = "SELECT g.uuid, g.name, g.goodsType, g.skuUUID, g.imageName, "
            + "c.name AS categoryName, u.name AS unit, "
            + "(SELECT IFNULL(SUM(b.beginningCount), 0) FROM t_beginning_inventory b WHERE b.goodsUUID = g.uuid) AS beginningCount "
            + "FROM t_goods g LEFT JOIN t_category c ON c.uuid = g.categoryUUID LEFT JOIN t_unit u ON u.uuid = g.unitUUID "
            + "ORDER BY g.goodsType, c.sortIndex, g.sortIndex, g.rowid";

    /**
     * 各商品在仓库的进出: 进货、出货退单入库, 出货、进货退单出库, 移库从源仓到目标仓, 生产单成品入库、零件(负数行)出库; 未结账的预点单(下单)不算.
     * 另给出进货量、进货金额(算平均成本价)和出货量
     */
    private static final String MOVEMENT_QUERY = "SELECT t.productUUID, "
            + "SUM(CASE WHEN m.type IN (0, 3) AND t.warehouseID = ? THEN t.productCount "
            + "WHEN m.type IN (1, 2) AND t.warehouseID = ? THEN -t.productCount "
            + "WHEN m.type = 6 AND m.targetWarehouseID = ? THEN t.productCount "
            + "WHEN m.type = 6 AND m.sourceWarehouseID = ? THEN -t.productCount "
            + "WHEN m.type = 23 AND t.warehouseID = ? THEN t.productCount ELSE 0 END), "
            + "SUM(CASE WHEN m.type = 0 THEN t.productCount ELSE 0 END), "
            + "SUM(CASE WHEN m.type = 0 THEN t.productCount * t.productPrice * t.productDiscount ELSE 0 END), "
            + "SUM(CASE WHEN m.type = 1 THEN t.productCount ELSE 0 END) "
            + "FROM t_manifest_transaction t JOIN t_manifest m ON m.uuid = t.manifestID "
            + "WHERE IFNULL(m.manifestPayMethod, '') != '下单' GROUP BY t.productUUID";

    /**
     * 盘点单按盘点数与账面数之差调整
     */
    private static final String COUNTING_QUERY = "SELECT c.productUUID, SUM(c.productCount - c.inventoryCount) "
            + "FROM t_counting_transaction c JOIN t_manifest m ON m.uuid = c.manifestID WHERE m.sourceWarehouseID = ? "
            + "GROUP BY c.productUUID";

    private final DatabaseService databaseService;

    InventoryService(DatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    /**
     * 一个仓库里各商品的存货
     */
    public List<InventoryDetail> getInventory(long warehouseId) {
        SQLiteDatabase db = databaseService.getReadableDatabase();
        String id = String.valueOf(warehouseId);
        // Each entry holds [net quantity change, purchase count, purchase value, shipment count],
        // in the order of the four query columns.
        Map<String, double[]> movements = new HashMap<>();
        try (Cursor cursor = db.rawQuery(MOVEMENT_QUERY, new String[]{id, id, id, id, id})) {
            while (cursor.moveToNext()) {
                movements.put(cursor.getString(0), new double[]{cursor.getDouble(1), cursor.getDouble(2),
                        cursor.getDouble(3), cursor.getDouble(4)});
            }
        }
        try (Cursor cursor = db.rawQuery(COUNTING_QUERY, new String[]{id})) {
            while (cursor.moveToNext()) {
                // A product that was counted but never moved gets a zero array, so its count
                // adjustment still lands in slot 0.
                double[] movement = movements.get(cursor.getString(0));
                if (movement == null) {
                    movement = new double[4];
                    movements.put(cursor.getString(0), movement);
                }
                movement[0] += cursor.getDouble(1);
            }
        }
        List<InventoryDetail> details = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(GOODS_STOCK_QUERY, null)) {
            while (cursor.moveToNext()) {
                InventoryDetail detail = new InventoryDetail();
                detail.productUUID = cursor.getString(0);
                detail.productName = cursor.getString(1);
                detail.goodsType = cursor.getInt(2);
                detail.skuUUID = cursor.getString(3);
                detail.productImageName = cursor.getString(4);
                detail.categoryName = cursor.getString(5);
                detail.productUnit = cursor.getString(6);
                // 期初库存在默认仓库(0)
                detail.stockCount = warehouseId == 0 ? cursor.getDouble(7) : 0;
                double[] movement = movements.get(detail.productUUID);
                if (movement != null) {
                    // Net stock is the beginning quantity (warehouse 0 only) plus movements plus
                    // count adjustments, for example 100 + 20 - 2 = 118.
                    detail.stockCount += movement[0];
                    detail.purchaseCount = movement[1];
                    // Average cost is purchase value divided by purchase count, with a zero count
                    // giving 0. For example, 10 at 5 plus 10 at 7 (discount 1) gives 120 / 20 = 6.
                    detail.averageCostPrice = movement[1] == 0 ? 0 : movement[2] / movement[1];
                    detail.shipmentCount = movement[3];
                }
                details.add(detail);
            }
        }
        return details;
    }
}
