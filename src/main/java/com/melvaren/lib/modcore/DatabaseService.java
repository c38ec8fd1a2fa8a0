/*
 * SQLiteOpenHelper for one book's database file, named by the caller. onCreate builds the full
 * schema at once, including columns added by ALTER TABLE, and seeds warehouse 0. The service
 * classes share one instance: they write through its databases and call logChange inside their own
 * transactions, so each change and its t_sync_log entry commit together.
 */
package com.melvaren.lib.modcore;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.fastjson.JSONObject;

/**
 * 描述：账本数据库, 每个账本一个文件. 本地的每次修改记入t_sync_log, 推送后标记为已推送.
 */
public class DatabaseService extends SQLiteOpenHelper {

    /**
     * Also reported by getMajorVersion; raising it makes SQLiteOpenHelper call onUpgrade on
     * existing files instead of onCreate.
     */
    private static final int DB_VERSION = 1;

    public DatabaseService(Context context, String dbName) {
        // A null factory uses the default cursor factory; the file is opened on the first
        // getReadableDatabase or getWritableDatabase call.
        super(context, dbName, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // sortIndex defaults to 0, which CategoryService.addCategory replaces with a spaced value.
        db.execSQL("CREATE TABLE t_category (uuid TEXT PRIMARY KEY, name TEXT NOT NULL, memo TEXT, property TEXT, sortIndex INTEGER NOT NULL DEFAULT 0)");
        // AUTOINCREMENT never reuses a seq, so it orders log entries even after deletions; pushed
        // starts at 0 for entries not yet pushed.
        db.execSQL("CREATE TABLE t_sync_log (seq INTEGER PRIMARY KEY AUTOINCREMENT, tableName TEXT NOT NULL, uuid TEXT NOT NULL, op TEXT NOT NULL, row TEXT, pushed INTEGER NOT NULL DEFAULT 0)");
        // Key-value settings; the primary key on key lets insertWithOnConflict with REPLACE act as
        // an upsert.
        db.execSQL("CREATE TABLE t_profile (key TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE t_unit (uuid TEXT PRIMARY KEY, name TEXT NOT NULL, sortIndex INTEGER NOT NULL DEFAULT 0)");
        // Goods refer to category, unit and sku by uuid text with no foreign keys, so deleting a
        // category leaves its goods' categoryUUID as it is.
        db.execSQL("CREATE TABLE t_goods (uuid TEXT PRIMARY KEY, goodsType INTEGER NOT NULL, name TEXT NOT NULL, categoryUUID TEXT, unitUUID TEXT, skuUUID TEXT, "
                + "isSKUHidden INTEGER NOT NULL DEFAULT 1, isMultiUnitEnable INTEGER NOT NULL DEFAULT 0, sellPrice REAL NOT NULL DEFAULT 0, productBarCode TEXT, "
                + "productMerchantCode TEXT, memo TEXT, isGoodsHidden INTEGER NOT NULL DEFAULT 0, forSale INTEGER NOT NULL DEFAULT 0, imageName TEXT, imageName2 TEXT, "
                + "imageName3 TEXT, imageName4 TEXT, imageName5 TEXT, cuisineProperty TEXT, sortIndex INTEGER NOT NULL DEFAULT 0)");
        // unitRate defaults to 1.
        db.execSQL("CREATE TABLE t_product_item (uuid TEXT PRIMARY KEY, goodsUUID TEXT NOT NULL, unitUUID TEXT, unitName TEXT, unitRate REAL NOT NULL DEFAULT 1, "
                + "skuName TEXT, itemPrice REAL NOT NULL DEFAULT 0, itemBarCode TEXT)");
        db.execSQL("CREATE TABLE t_beginning_inventory (uuid TEXT PRIMARY KEY, goodsUUID TEXT NOT NULL, name TEXT, beginningCount REAL NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE t_bom (uuid TEXT PRIMARY KEY, cuisineUUID TEXT NOT NULL, materialUUID TEXT NOT NULL, materialName TEXT, count REAL NOT NULL DEFAULT 0)");
        // 规格: 类型、属性, t_sku 是一组属性(商品的skuUUID)含有的属性
        db.execSQL("CREATE TABLE t_sku_type (skuTypeUUID TEXT PRIMARY KEY, skuTypeName TEXT NOT NULL, skuSortIndex INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE t_sku_value (skuValueUUID TEXT PRIMARY KEY, skuTypeUUID TEXT NOT NULL, skuValue TEXT NOT NULL)");
        // The composite key lets one skuUUID group hold many values, but each value only once.
        db.execSQL("CREATE TABLE t_sku (skuUUID TEXT NOT NULL, skuValueUUID TEXT NOT NULL, PRIMARY KEY (skuUUID, skuValueUUID))");
        // Table region, table type and dining table use integer keys, unlike the text uuids
        // elsewhere; t_dining_table points to them by regionID and typeID.
        db.execSQL("CREATE TABLE t_table_region (uuid INTEGER PRIMARY KEY, regionName TEXT NOT NULL, sortIndex INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE t_table_type (uuid INTEGER PRIMARY KEY, deskType TEXT NOT NULL, sortIndex INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE t_dining_table (uuid INTEGER PRIMARY KEY, tableName TEXT NOT NULL, regionID INTEGER NOT NULL, typeID INTEGER NOT NULL DEFAULT 0, sortIndex INTEGER NOT NULL DEFAULT 0)");
        // One usage row per table, keyed by tableID.
        db.execSQL("CREATE TABLE t_table_usage (tableID INTEGER PRIMARY KEY, orderID TEXT, operatorID INTEGER NOT NULL DEFAULT 0, numOfCustomer INTEGER NOT NULL DEFAULT 0)");
        // PermissionService adds its own tables within the same onCreate.
        PermissionService.createTables(db);
        // 订单: 单头及其明细、收款、费用、盘点明细; 退货单的originID为原单; 仓库0为默认仓库
        db.execSQL("CREATE TABLE t_manifest (uuid TEXT PRIMARY KEY, type INTEGER NOT NULL, dateInSecond INTEGER NOT NULL DEFAULT 0, "
                + "operateTime INTEGER NOT NULL DEFAULT 0, operatorID INTEGER NOT NULL DEFAULT 0, operator TEXT, status INTEGER NOT NULL DEFAULT 0, "
                + "thirdPartType INTEGER NOT NULL DEFAULT 0, thirdPartOrderId TEXT, manifestRemark TEXT, manifestPayMethod TEXT, "
                + "hasManifestPayed INTEGER NOT NULL DEFAULT 0, payAccountCode TEXT, discount REAL NOT NULL DEFAULT 1, eraseAmount REAL NOT NULL DEFAULT 0, "
                + "amount REAL NOT NULL DEFAULT 0, sourceWarehouseID INTEGER NOT NULL DEFAULT 0, targetWarehouseID INTEGER NOT NULL DEFAULT 0, "
                + "consigneeName TEXT, consigneePhone TEXT, consigneeAddress TEXT, expressCompany TEXT, expressNumber TEXT, plateNumber TEXT, "
                + "returned INTEGER NOT NULL DEFAULT 0, originID TEXT)");
        // Detail lines point to their order by manifestID.
        db.execSQL("CREATE TABLE t_manifest_transaction (uuid TEXT PRIMARY KEY, manifestID TEXT NOT NULL, sortIndex INTEGER NOT NULL DEFAULT 0, "
                + "productUUID TEXT, productName TEXT, productCategory TEXT, productCategoryUUID TEXT, productUnit TEXT, productUnitUUID TEXT, "
                + "productImageName TEXT, productSKUUUID TEXT, productCount REAL NOT NULL DEFAULT 0, productDiscount REAL NOT NULL DEFAULT 1, "
                + "productPrice REAL NOT NULL DEFAULT 0, unitDigits INTEGER NOT NULL DEFAULT 0, operatorID INTEGER NOT NULL DEFAULT 0, "
                + "warehouseID INTEGER NOT NULL DEFAULT 0, property TEXT, skuUUIDs TEXT, skuValues TEXT)");
        db.execSQL("CREATE TABLE t_counting_transaction (uuid TEXT PRIMARY KEY, manifestID TEXT NOT NULL, sortIndex INTEGER NOT NULL DEFAULT 0, "
                + "productUUID TEXT, productName TEXT, productImageName TEXT, inventoryCount REAL NOT NULL DEFAULT 0, productCount REAL NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE t_payment (uuid TEXT PRIMARY KEY, manifestID TEXT NOT NULL, paymentUUID TEXT, paymentCode TEXT, paymentName TEXT, amount REAL NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE t_fee (uuid TEXT PRIMARY KEY, manifestID TEXT NOT NULL, accountUUID TEXT, accountName TEXT, amount REAL NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE t_warehouse (uuid INTEGER PRIMARY KEY, warehouseName TEXT NOT NULL, warehouseStatus INTEGER NOT NULL DEFAULT 0)");
        // Seeds warehouse 0, the value every warehouse column here defaults to.
        db.execSQL("INSERT INTO t_warehouse (uuid, warehouseName) VALUES (0, '默认仓库')");
        db.execSQL("CREATE TABLE t_contacts (uuid TEXT PRIMARY KEY, name TEXT NOT NULL, phone TEXT)");
        // 会员储值: 充值(含赠送)为正, 退款为负; 会员的储值折扣
        db.execSQL("CREATE TABLE t_stored_value (uuid TEXT PRIMARY KEY, contactUUID TEXT NOT NULL, paymentUUID TEXT, businessID TEXT, "
                + "amount REAL NOT NULL DEFAULT 0, paidAmount REAL NOT NULL DEFAULT 0, dateInSecond INTEGER NOT NULL DEFAULT 0)");
        // Runs right after the CREATE, so new files get the column with default 1, meaning no
        // discount.
        db.execSQL("ALTER TABLE t_contacts ADD COLUMN discount REAL NOT NULL DEFAULT 1");
        // 往来关系, 如"客户,会员"
        db.execSQL("ALTER TABLE t_contacts ADD COLUMN relationships TEXT");
        // 沽清的菜品
        db.execSQL("CREATE TABLE t_sold_out (goodsUUID TEXT PRIMARY KEY)");
        // 菜品、单品在外卖平台的编号和上架状态(JSON)
        db.execSQL("ALTER TABLE t_goods ADD COLUMN takeout TEXT");
        // Holds JSON text, like the takeout column of t_goods.
        db.execSQL("ALTER TABLE t_product_item ADD COLUMN takeout TEXT");
        // 卡券(面额)、套餐(售价)
        db.execSQL("CREATE TABLE t_coupon (uuid TEXT PRIMARY KEY, name TEXT NOT NULL, amount REAL NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE t_package (uuid TEXT PRIMARY KEY, name TEXT NOT NULL, amount REAL NOT NULL DEFAULT 0)");
        // 账本(店铺)信息里同步给账本各设备的项, uuid为项名
        db.execSQL("CREATE TABLE t_book_info (uuid TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 数据库主版本, 推送时带给同步服务器
     */
    public int getMajorVersion() {
        return DB_VERSION;
    }

    /**
     * 导出自定义列的变化; 本账本没有自定义列, 返回3(无列更新)
     */
    public int exportColumns(String fileName) {
        // Ignores fileName and writes nothing.
        return 3;
    }

    /**
     * 记录一次本地修改: op 为 "upsert"(row为整行) 或 "delete"
     */
    void logChange(SQLiteDatabase db, String table, String uuid, String op, ContentValues row) {
        // Must be given the db whose transaction holds the change, so the log row commits or rolls
        // back with it.
        ContentValues log = new ContentValues();
        log.put("tableName", table);
        log.put("uuid", uuid);
        log.put("op", op);
        // Each value is put into a fastjson JSONObject and stored as JSON text, e.g. a row with
        // name Tea and sortIndex 1024 becomes an object holding those two keys; a delete passes
        // null, leaving row NULL.
        if (row != null) {
            JSONObject json = new JSONObject();
            for (String key : row.keySet()) {
                json.put(key, row.get(key));
            }
            log.put("row", json.toJSONString());
        }
        // pushed takes its default 0, marking the entry as not yet pushed.
        db.insert("t_sync_log", null, log);
    }
}
