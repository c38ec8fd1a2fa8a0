/*
 * Reads and writes goods (raw materials and dishes share t_goods, told apart by goodsType), their
 * items, opening stock, dish ingredient lists, SKU links, units and the sold-out set. Every write
 * except the SKU and sold-out ones runs in a transaction and reports each inserted, updated or
 * deleted row to DatabaseService.logChange, mostly through insertRow and deleteRows. Batch methods
 * read keys with numeric suffixes ("uuid", "uuid1", "uuid2", …) from one ContentValues and stop at
 * the first missing suffix. Deleting a goods item that still has stock goes through countsOfStock,
 * which asks WarehouseService and InventoryService for current stock, and ManifestService, which
 * writes zeroing counts before the rows are removed.
 */
package com.melvaren.lib.modcore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melvaren.lib.modcore.model.CountingTransaction;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.Warehouse;
import com.melvaren.lib.modcore.utils.BusinessUtils;
import com.melvaren.lib.modservice.util.CursorParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 描述：商品(goodsType 1原料, 2菜品)、单品、期初库存、菜品用料和单位的读写.
 * 商品的单品和期初库存以JSON数组放在values的productItems、beginningInventory里, 保存时整体替换.
 */
public class ProductService {

    /**
     * 删除时商品还有库存记录
     */
    public static final int HAS_STOCK = -1003;

    /**
     * Only these keys are copied from caller values into a t_goods row; uuid and goodsType are set
     * separately, and the JSON keys productItems and beginningInventory go to saveParts instead.
     */
    private static final String[] GOODS_COLUMNS = {"name", "categoryUUID", "unitUUID", "skuUUID", "isSKUHidden",
            "isMultiUnitEnable", "sellPrice", "productBarCode", "productMerchantCode", "memo", "isGoodsHidden", "forSale",
            "imageName", "imageName2", "imageName3", "imageName4", "imageName5", "cuisineProperty", "sortIndex",
            "takeout"};
    /**
     * Columns copied from each productItems JSON object; goodsUUID is always forced to the owning
     * goods.
     */
    private static final String[] ITEM_COLUMNS = {"uuid", "unitUUID", "unitName", "unitRate", "skuName", "itemPrice", "itemBarCode", "takeout"};

    /**
     * LEFT JOINs keep goods whose category or unit is missing, with type and unit then NULL;
     * callers append a WHERE clause, which is why the string ends with a space.
     */
    private static final String GOODS_QUERY = "SELECT g.*, c.name AS type, u.name AS unit FROM t_goods g "
            + "LEFT JOIN t_category c ON c.uuid = g.categoryUUID LEFT JOIN t_unit u ON u.uuid = g.unitUUID ";

    private final DatabaseService databaseService;

    ProductService(DatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    /**
     * 某类商品, 按类型的顺序再按商品的顺序; uuid不为null时只查这一个
     */
    public Cursor queryGoods(int goodsType, String uuid) {
        SQLiteDatabase db = databaseService.getReadableDatabase();
        if (uuid != null) {
            return db.rawQuery(GOODS_QUERY + "WHERE g.goodsType = ? AND g.uuid = ?", new String[]{String.valueOf(goodsType), uuid});
        }
        // Category sortIndex groups goods by category, categoryUUID keeps goods of categories with
        // equal sortIndex together, and rowid breaks ties within a category.
        return db.rawQuery(GOODS_QUERY + "WHERE g.goodsType = ? ORDER BY c.sortIndex, g.categoryUUID, g.sortIndex, g.rowid",
                new String[]{String.valueOf(goodsType)});
    }

    /**
     * 一个菜品及其单品; 找不到返回null
     */
    public Cuisine getCuisine(String uuid) {
        Cuisine cuisine;
        // goodsType 2 limits the lookup to dishes; the cast depends on parseProducts returning
        // Cuisine objects for this call.
        try (Cursor cursor = queryGoods(2, uuid)) {
            List<Product> cuisines = CursorParser.parseProducts(cursor, true);
            if (cuisines.isEmpty()) {
                return null;
            }
            cuisine = (Cuisine) cuisines.get(0);
        }
        try (Cursor cursor = queryItems(uuid)) {
            cuisine.productItems = CursorParser.parseProductItems(cursor).toArray(new ProductItem[0]);
        }
        return cuisine;
    }

    public Cursor queryItems(String goodsUuid) {
        // rowid is exposed as itemId next to the normal columns.
        return databaseService.getReadableDatabase().query("t_product_item", new String[]{"*", "rowid AS itemId"}, "goodsUUID = ?", new String[]{goodsUuid},
                null, null, "rowid");
    }

    public Cursor queryBeginningInventory(String goodsUuid) {
        return databaseService.getReadableDatabase().query("t_beginning_inventory", null, "goodsUUID = ?",
                new String[]{goodsUuid}, null, null, "rowid");
    }

    /**
     * 同名的商品和菜品数
     */
    public int countGoodsByName(String name) {
        // No goodsType filter, so one count covers raw materials and dishes together.
        try (Cursor cursor = databaseService.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM t_goods WHERE name = ?",
                new String[]{name})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /**
     * 新增商品, 没有uuid时生成一个, 没有排序号时排在最后. 返回uuid, 失败返回null.
     */
    public String addGoods(int goodsType, ContentValues values) {
        String uuid = values.getAsString("uuid");
        if (uuid == null || uuid.isEmpty()) {
            uuid = BusinessUtils.generateUUID();
        }
        // The empty suffix takes the unsuffixed keys.
        ContentValues row = goodsRow(values, "");
        row.put("uuid", uuid);
        row.put("goodsType", goodsType);
        SQLiteDatabase db = databaseService.getWritableDatabase();
        db.beginTransaction();
        try {
            // With no sortIndex given, the new goods goes one SORT_STEP past the largest sortIndex
            // of its type; MAX is NULL when the type has no goods yet, and whatever getInt reads
            // then is used as the base.
            if (!row.containsKey("sortIndex")) {
                try (Cursor cursor = db.rawQuery("SELECT MAX(sortIndex) FROM t_goods WHERE goodsType = ?",
                        new String[]{String.valueOf(goodsType)})) {
                    cursor.moveToFirst();
                    row.put("sortIndex", cursor.getInt(0) + CategoryService.SORT_STEP);
                }
            }
            // Returning here skips setTransactionSuccessful, so endTransaction rolls back
            // everything in this call.
            if (db.insert("t_goods", null, row) == -1) {
                return null;
            }
            databaseService.logChange(db, "t_goods", uuid, "upsert", row);
            // Items and opening stock are written only after the goods row, inside the same
            // transaction.
            saveParts(db, uuid, values, "");
            db.setTransactionSuccessful();
            return uuid;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 按values里的uuid修改, 只改values里有的列; 多行时第二行起的键带序号后缀. 返回修改的行数.
     */
    public int updateGoods(ContentValues values) {
        SQLiteDatabase db = databaseService.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            // Example: keys uuid, name, uuid1, productItems1 update the first goods' name, then
            // treat the second as a parts-only entry; the loop ends because uuid2 is missing.
            for (int i = 0; values.containsKey("uuid" + (i == 0 ? "" : i)); i++) {
                String suffix = i == 0 ? "" : String.valueOf(i);
                String uuid = values.getAsString("uuid" + suffix);
                ContentValues row = goodsRow(values, suffix);
                // An entry with no goods columns skips the UPDATE but is still logged, gets its
                // parts saved and is counted; an UPDATE touching anything but exactly one row
                // skips the entry.
                if (row.size() > 0 && db.update("t_goods", row, "uuid = ?", new String[]{uuid}) != 1) {
                    continue;
                }
                // The whole row is re-read so the log holds every column, not only the changed
                // ones.
                databaseService.logChange(db, "t_goods", uuid, "upsert", readRow(db, "t_goods", uuid));
                saveParts(db, uuid, values, suffix);
                count++;
            }
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 删除商品及其单品和用料; 在某个仓库有不为0的库存(期初库存加单据的进出)时不删, 返回HAS_STOCK. 删除了返回1, 找不到返回0.
     */
    public int deleteGoods(String uuid) {
        // Stock is checked outside any transaction; forceDeleteGoods works it out again inside its
        // own.
        return countsOfStock(uuid).isEmpty() ? forceDeleteGoods(uuid) : HAS_STOCK;
    }

    /**
     * 商品在各仓库不为0的库存, 各为一行盘点为0的盘点明细(盘点数0, 账面数为库存), 键为仓库
     */
    private Map<Long, CountingTransaction> countsOfStock(String uuid) {
        Map<Long, CountingTransaction> counts = new HashMap<>();
        for (Warehouse warehouse : new WarehouseService(databaseService).getWarehouses()) {
            for (InventoryDetail detail : new InventoryService(databaseService).getInventory(warehouse.warehouseID)) {
                // Values within 0.000001 of zero count as no stock, so floating-point leftovers
                // from summed movements do not block a delete.
                if (detail.productUUID.equals(uuid) && Math.abs(detail.stockCount) > 0.000001) {
                    CountingTransaction count = new CountingTransaction();
                    count.productUUID = uuid;
                    count.productName = detail.productName;
                    count.inventoryCount = detail.stockCount;
                    counts.put(warehouse.warehouseID, count);
                }
            }
        }
        return counts;
    }

    /**
     * 库存盘点为0(每个有库存的仓库一张盘点单)后删除商品. 删除了返回1, 找不到返回0.
     */
    public int forceDeleteGoods(String uuid) {
        SQLiteDatabase db = databaseService.getWritableDatabase();
        db.beginTransaction();
        try {
            // Each warehouse with stock gets its own manifest holding one counting line whose
            // counted quantity stays at the default and whose book quantity is the current stock.
            for (Map.Entry<Long, CountingTransaction> count : countsOfStock(uuid).entrySet()) {
                Manifest manifest = new Manifest();
                manifest.type = 8;
                manifest.sourceWarehouseID = count.getKey();
                manifest.countingTransactions = new CountingTransaction[]{count.getValue()};
                // A non-zero result from saveManifest ends the call with 0; since
                // setTransactionSuccessful has not run, the outer transaction is rolled back.
                if (new ManifestService(databaseService).saveManifest(manifest, null, 1d, 0d, null, null, null) != 0) {
                    return 0;
                }
            }
            // The goods row goes first; if it is missing, 0 is returned and the rollback also
            // discards any manifests written above.
            if (!deleteRows(db, "t_goods", "uuid", uuid)) {
                return 0;
            }
            deleteRows(db, "t_product_item", "goodsUUID", uuid);
            deleteRows(db, "t_beginning_inventory", "goodsUUID", uuid);
            // Ingredient rows key on cuisineUUID, so for a raw material this finds nothing to
            // delete.
            deleteRows(db, "t_bom", "cuisineUUID", uuid);
            db.setTransactionSuccessful();
            return 1;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 替换菜品的用料: values的cuisineUUID和boms(JSON数组). 返回写入的用料数.
     */
    public int saveBoms(ContentValues values) {
        String cuisineUuid = values.getAsString("cuisineUUID");
        // boms is a JSON array of objects with materialUUID, materialName and count.
        JSONArray boms = JSONArray.parseArray(values.getAsString("boms"));
        SQLiteDatabase db = databaseService.getWritableDatabase();
        db.beginTransaction();
        try {
            // Old ingredients are deleted first, so an empty array clears the dish's list.
            deleteRows(db, "t_bom", "cuisineUUID", cuisineUuid);
            for (int i = 0; i < boms.size(); i++) {
                JSONObject bom = boms.getJSONObject(i);
                ContentValues row = new ContentValues();
                row.put("uuid", BusinessUtils.generateUUID());
                row.put("cuisineUUID", cuisineUuid);
                row.put("materialUUID", bom.getString("materialUUID"));
                row.put("materialName", bom.getString("materialName"));
                // getDoubleValue gives 0 when count is absent.
                row.put("count", bom.getDoubleValue("count"));
                insertRow(db, "t_bom", row);
            }
            db.setTransactionSuccessful();
            // The result is the array length, counted whether or not each insertRow succeeded.
            return boms.size();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 替换一组规格(商品的skuUUID)含有的属性: values的skuValueUUID, skuValueUUID1, ...
     */
    public void saveProductSku(String skuUuid, ContentValues values) {
        SQLiteDatabase db = databaseService.getWritableDatabase();
        db.beginTransaction();
        try {
            // The links are replaced as a whole: old rows go, then one row per skuValueUUID key in
            // suffix order.
            db.delete("t_sku", "skuUUID = ?", new String[]{skuUuid});
            for (int i = 0; values.containsKey("skuValueUUID" + (i == 0 ? "" : i)); i++) {
                ContentValues row = new ContentValues();
                row.put("skuUUID", skuUuid);
                row.put("skuValueUUID", values.getAsString("skuValueUUID" + (i == 0 ? "" : i)));
                db.insert("t_sku", null, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public Cursor queryUnits() {
        return databaseService.getReadableDatabase().query("t_unit", null, null, null, null, null, "sortIndex, rowid");
    }

    /**
     * 新增单位, 排在最后. 返回uuid, 失败返回null.
     */
    public String addUnit(String name) {
        SQLiteDatabase db = databaseService.getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("uuid", BusinessUtils.generateUUID());
        row.put("name", name);
        db.beginTransaction();
        try {
            // Same placement as addGoods: one SORT_STEP past the current largest sortIndex, in the
            // same transaction as the insert.
            try (Cursor cursor = db.rawQuery("SELECT MAX(sortIndex) FROM t_unit", null)) {
                cursor.moveToFirst();
                row.put("sortIndex", cursor.getInt(0) + CategoryService.SORT_STEP);
            }
            if (!insertRow(db, "t_unit", row)) {
                return null;
            }
            db.setTransactionSuccessful();
            return row.getAsString("uuid");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 按uuid修改名称和排序号, 多行时键带序号后缀. 返回修改的行数.
     */
    public int updateUnits(ContentValues values) {
        SQLiteDatabase db = databaseService.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (int i = 0; values.containsKey("uuid" + (i == 0 ? "" : i)); i++) {
                String suffix = i == 0 ? "" : String.valueOf(i);
                String uuid = values.getAsString("uuid" + suffix);
                ContentValues row = new ContentValues();
                if (values.containsKey("name" + suffix)) {
                    row.put("name", values.getAsString("name" + suffix));
                }
                if (values.containsKey("sortIndex" + suffix)) {
                    row.put("sortIndex", values.getAsInteger("sortIndex" + suffix));
                }
                // Only an UPDATE that touches exactly one row is logged and counted; an entry with
                // neither name nor sortIndex is skipped.
                if (row.size() > 0 && db.update("t_unit", row, "uuid = ?", new String[]{uuid}) == 1) {
                    databaseService.logChange(db, "t_unit", uuid, "upsert", readRow(db, "t_unit", uuid));
                    count++;
                }
            }
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    public int deleteUnit(String uuid) {
        SQLiteDatabase db = databaseService.getWritableDatabase();
        db.beginTransaction();
        try {
            // Goes through deleteRows so the removal is logged like every other delete here.
            boolean deleted = deleteRows(db, "t_unit", "uuid", uuid);
            db.setTransactionSuccessful();
            return deleted ? 1 : 0;
        } finally {
            db.endTransaction();
        }
    }

    private static ContentValues goodsRow(ContentValues values, String suffix) {
        ContentValues row = new ContentValues();
        for (String column : GOODS_COLUMNS) {
            if (values.containsKey(column + suffix)) {
                Object value = values.get(column + suffix);
                // Booleans are stored as "1" or "0" and all other values as their toString; an
                // explicit null key is kept, so it writes NULL to the column.
                row.put(column, value == null ? null : value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString());
            }
        }
        return row;
    }

    /**
     * 写入values里带的单品和期初库存, 替换原有的
     */
    private void saveParts(SQLiteDatabase db, String goodsUuid, ContentValues values, String suffix) {
        // A missing key leaves existing items alone; a present key, even "[]", replaces them all.
        String items = values.getAsString("productItems" + suffix);
        if (items != null) {
            deleteRows(db, "t_product_item", "goodsUUID", goodsUuid);
            JSONArray array = JSONArray.parseArray(items);
            for (int i = 0; i < array.size(); i++) {
                JSONObject item = array.getJSONObject(i);
                ContentValues row = new ContentValues();
                for (String column : ITEM_COLUMNS) {
                    // Only non-null JSON fields are copied, each as a string.
                    if (item.get(column) != null) {
                        row.put(column, item.getString(column));
                    }
                }
                // A uuid given in the JSON is kept; otherwise a new one is generated.
                if (!row.containsKey("uuid")) {
                    row.put("uuid", BusinessUtils.generateUUID());
                }
                row.put("goodsUUID", goodsUuid);
                insertRow(db, "t_product_item", row);
            }
        }
        // Opening stock follows the same replace-all rule, but every row gets a fresh uuid and a
        // missing beginningCount becomes 0.
        String infos = values.getAsString("beginningInventory" + suffix);
        if (infos != null) {
            deleteRows(db, "t_beginning_inventory", "goodsUUID", goodsUuid);
            JSONArray array = JSONArray.parseArray(infos);
            for (int i = 0; i < array.size(); i++) {
                JSONObject info = array.getJSONObject(i);
                ContentValues row = new ContentValues();
                row.put("uuid", BusinessUtils.generateUUID());
                row.put("goodsUUID", goodsUuid);
                row.put("name", info.getString("name"));
                row.put("beginningCount", info.getDoubleValue("beginningCount"));
                insertRow(db, "t_beginning_inventory", row);
            }
        }
    }

    private boolean insertRow(SQLiteDatabase db, String table, ContentValues row) {
        // The change is logged only when the insert succeeds, keyed by the row's uuid, so the row
        // must already carry one.
        if (db.insert(table, null, row) == -1) {
            return false;
        }
        databaseService.logChange(db, table, row.getAsString("uuid"), "upsert", row);
        return true;
    }

    /**
     * 删除column等于value的行, 每行记一次删除. 删了至少一行时返回true.
     */
    private boolean deleteRows(SQLiteDatabase db, String table, String column, String value) {
        boolean deleted = false;
        // The uuids are read first and rows deleted one by one so each deletion is logged under
        // its own uuid; the table must have a uuid column.
        try (Cursor cursor = db.query(table, new String[]{"uuid"}, column + " = ?", new String[]{value}, null, null, null)) {
            while (cursor.moveToNext()) {
                String uuid = cursor.getString(0);
                db.delete(table, "uuid = ?", new String[]{uuid});
                databaseService.logChange(db, table, uuid, "delete", null);
                deleted = true;
            }
        }
        return deleted;
    }

    /**
     * 沽清的菜品的uuid
     */
    public Set<String> getSoldOutIds() {
        Set<String> ids = new HashSet<>();
        try (Cursor cursor = databaseService.getReadableDatabase().query("t_sold_out", new String[]{"goodsUUID"},
                null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        return ids;
    }

    /**
     * 菜品沽清或取消沽清
     */
    public void setSoldOut(String goodsUuid, boolean soldOut) {
        SQLiteDatabase db = databaseService.getWritableDatabase();
        if (soldOut) {
            ContentValues values = new ContentValues();
            values.put("goodsUUID", goodsUuid);
            // CONFLICT_IGNORE makes marking an already sold-out dish a no-op instead of an error.
            db.insertWithOnConflict("t_sold_out", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } else {
            db.delete("t_sold_out", "goodsUUID = ?", new String[]{goodsUuid});
        }
    }

    /**
     * Returns an empty ContentValues when no row has that uuid.
     */
    private static ContentValues readRow(SQLiteDatabase db, String table, String uuid) {
        ContentValues row = new ContentValues();
        try (Cursor cursor = db.query(table, null, "uuid = ?", new String[]{uuid}, null, null, null)) {
            if (cursor.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(cursor, row);
            }
        }
        return row;
    }
}
