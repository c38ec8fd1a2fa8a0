/*
 * Stores each order as a t_manifest header plus child rows in the transaction, counting, payment
 * and fee tables, all linked back by manifestID, and reads them back into Manifest objects. Every
 * write runs inside one database transaction and passes each inserted, updated or deleted row to
 * DatabaseService.logChange with the same handle. A failed step returns before
 * setTransactionSuccessful, so endTransaction rolls the whole order back. Returns, manufacture
 * orders, transfers and table orders are all built as Manifest objects and pass through
 * insertManifest. Reads go through load, which fills in details and attaches each order's returns
 * by originID.
 */
package com.melvaren.lib.modcore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.melvaren.lib.modcore.model.CountingTransaction;
import com.melvaren.lib.modcore.model.Fee;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestCondition;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modcore.utils.BusinessUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 描述：订单的保存、查询、删除和退单. 单头在t_manifest, 明细、收款、费用、盘点明细各一张表, 以manifestID关联.
 * 返回0为成功.
 */
public class ManifestService {

    /**
     * These child tables are cleared along with a header in deleteManifest; each must have
     * manifestID and uuid columns.
     */
    private static final String[] CHILD_TABLES = {"t_manifest_transaction", "t_counting_transaction", "t_payment", "t_fee"};

    private final DatabaseService databaseService;

    ManifestService(DatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    /**
     * 新单号: 类型 + 年月日时分秒毫秒
     */
    public String generateManifestId(int type) {
        // The type is prefixed as plain digits with no separator, so type 23 gives 23 followed by
        // the 17 timestamp digits. BusinessUtils.generateID() is treated as epoch milliseconds
        // here.
        return type + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date(BusinessUtils.generateID()));
    }

    /**
     * 找不到时返回null
     */
    public Manifest getManifest(String id) {
        // load also reads this order's details and its returns, so one lookup touches several
        // tables.
        List<Manifest> manifests = load("uuid = ?", new String[]{id}, null);
        return manifests.isEmpty() ? null : manifests.get(0);
    }

    /**
     * 按条件查询, 新单在前
     */
    public List<Manifest> queryManifests(ManifestCondition condition) {
        // Starting with the always-true "1" lets every filter below be appended as " AND ...".
        // With no filters, every order matches.
        StringBuilder where = new StringBuilder("1");
        List<String> args = new ArrayList<>();
        // Each 6 in paymentAccounts adds the unpaid 下单 filter and other values add nothing; a
        // repeated 6 only repeats the same clause.
        for (int account : condition.paymentAccounts) {
            if (account == 6) {
                where.append(" AND manifestPayMethod = ? AND hasManifestPayed = 0");
                args.add("下单");
            }
        }
        in(where, args, "thirdPartType", condition.thirdPartTypes);
        in(where, args, "type", condition.manifestTypes);
        in(where, args, "status", condition.orderStatuses);
        // This matches orders flagged as wholly returned and also any order that another row names
        // as its originID, so orders with only partial returns are included.
        if (condition.returnedOnly) {
            where.append(" AND (returned = 1 OR EXISTS (SELECT 1 FROM t_manifest r WHERE r.originID = t_manifest.uuid))");
        }
        // Zero or negative times mean no bound. Both bounds are inclusive here, unlike the
        // half-open ranges in sumAmount.
        if (condition.beginTime > 0) {
            where.append(" AND dateInSecond >= ?");
            args.add(String.valueOf(condition.beginTime));
        }
        if (condition.endTime > 0) {
            where.append(" AND dateInSecond <= ?");
            args.add(String.valueOf(condition.endTime));
        }
        // The amounts arrive as strings and are cast to REAL in SQL, so "100" compares as the
        // number 100 and not as text.
        if (!TextUtils.isEmpty(condition.minAmount)) {
            where.append(" AND amount >= CAST(? AS REAL)");
            args.add(condition.minAmount);
        }
        if (!TextUtils.isEmpty(condition.maxAmount)) {
            where.append(" AND amount <= CAST(? AS REAL)");
            args.add(condition.maxAmount);
        }
        // The leading 0 inside the parentheses lets each name be appended as " OR ...". For
        // example, two names give (0 OR p.paymentName LIKE ? OR p.paymentName LIKE ?).
        if (condition.payNames.length > 0) {
            where.append(" AND EXISTS (SELECT 1 FROM t_payment p WHERE p.manifestID = t_manifest.uuid AND (0");
            for (String name : condition.payNames) {
                where.append(" OR p.paymentName LIKE ?");
                args.add("%" + name + "%");
            }
            where.append("))");
        }
        // credit 2 keeps only the two listed pay methods, and credit 4 keeps all others, with
        // IFNULL letting a NULL method through. Any other value adds no filter.
        if (condition.credit == 2) {
            where.append(" AND manifestPayMethod IN ('赊销', '赊购')");
        } else if (condition.credit == 4) {
            where.append(" AND IFNULL(manifestPayMethod, '') NOT IN ('赊销', '赊购')");
        }
        if (!TextUtils.isEmpty(condition.keyword)) {
            // The same pattern is bound four times, once per ?. Any % or _ in the keyword acts as
            // a LIKE wildcard.
            String like = "%" + condition.keyword + "%";
            where.append(" AND (uuid LIKE ? OR manifestRemark LIKE ? OR operator LIKE ? OR EXISTS (SELECT 1 FROM t_manifest_transaction t"
                    + " WHERE t.manifestID = t_manifest.uuid AND t.productName LIKE ?))");
            for (int i = 0; i < 4; i++) {
                args.add(like);
            }
        }
        // A limit of 0 or less passes null, which adds no LIMIT clause.
        return load(where.toString(), args.toArray(new String[0]), condition.limit > 0 ? String.valueOf(condition.limit) : null);
    }

    /**
     * 保存订单及其明细、收款和费用; 没有单号时生成一个, 没有日期时用当前时间. 账本不分账户记账, 两个账户uuid不保存.
     */
    public int saveManifest(Manifest manifest, Manifest.ManifestTransaction[] transactions, double discount, double eraseAmount,
                            String saleAccountUUID, String payAccountUUID, Fee[] fees) {
        // Null arrays become empty so insertManifest can loop over them. The arguments are written
        // onto the caller's manifest, which keeps the generated id and times after the call.
        manifest.manifestTransactions = transactions == null ? new Manifest.ManifestTransaction[0] : transactions;
        manifest.discount = discount;
        manifest.eraseAmount = eraseAmount;
        manifest.fees = fees == null ? new Fee[0] : fees;
        if (TextUtils.isEmpty(manifest.id)) {
            manifest.id = generateManifestId(manifest.type);
        }
        // Times are in seconds; a nonzero date or operate time supplied by the caller is kept.
        long now = System.currentTimeMillis() / 1000;
        if (manifest.dateInSecond == 0) {
            manifest.dateInSecond = now;
        }
        if (manifest.operateTime == 0) {
            manifest.operateTime = now;
        }
        SQLiteDatabase db = databaseService.getWritableDatabase();
        db.beginTransaction();
        try {
            // insertManifest writes the header and every child row. Any failed insert returns -1
            // here and the whole order is rolled back.
            if (!insertManifest(db, manifest, null)) {
                return -1;
            }
            db.setTransactionSuccessful();
            return 0;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 已存在的订单可删除
     */
    public boolean canDeleteManifest(String id, int type) {
        // This only checks that a row with this id and type exists; no other rule is applied.
        try (Cursor cursor = databaseService.getReadableDatabase().rawQuery("SELECT 1 FROM t_manifest WHERE uuid = ? AND type = ?",
                new String[]{id, String.valueOf(type)})) {
            return cursor.moveToFirst();
        }
    }

    /**
     * 删除订单及其明细; 找不到时返回-1
     */
    public int deleteManifest(String id) {
        SQLiteDatabase db = databaseService.getWritableDatabase();
        db.beginTransaction();
        try {
            // The header is deleted first; if it is missing, nothing else is touched and -1 comes
            // back.
            if (!deleteRows(db, "t_manifest", "uuid = ?", id)) {
                return -1;
            }
            for (String table : CHILD_TABLES) {
                // Child results are ignored because an order may have no rows in some child
                // tables.
                deleteRows(db, table, "manifestID = ?", id);
            }
            db.setTransactionSuccessful();
            return 0;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * With a null transNo, newReturn generates a fresh return number.
     */
    public int returnManifest(int type, String id) {
        return returnManifest(type, id, null);
    }

    /**
     * 整单退单: 进货单(0)生成进货退单(2), 出货单(1)生成出货退单(3), 明细与收款同原单, 原单记为已退.
     * 找不到、已退或其它类型时返回-1
     */
    public int returnManifest(int type, String id, String transNo) {
        Manifest origin = getManifest(id);
        // Only an unreturned purchase (0) or shipment (1) of the stated type qualifies. A second
        // whole return of the same order fails because the first one sets returned.
        if (origin == null || origin.returned || origin.type != type || (type != 0 && type != 1)) {
            return -1;
        }
        Manifest manifest = newReturn(origin, transNo, System.currentTimeMillis() / 1000);
        manifest.operatorID = origin.operatorID;
        manifest.operator = origin.operator;
        manifest.discount = origin.discount;
        manifest.eraseAmount = origin.eraseAmount;
        // The return shares the origin order's line, payment and fee arrays by reference;
        // insertManifest still gives each stored child row a fresh uuid.
        manifest.manifestTransactions = origin.manifestTransactions;
        manifest.payments = origin.payments;
        manifest.fees = origin.fees;
        return saveReturn(manifest, id, true);
    }

    /**
     * 部分退货: 退货单带所退的明细, 退款额记为一笔收款(收款方式同原单). 原单已整单退或不是进货、出货单时返回-22
     */
    public int partReturnManifest(int type, String id, String transNo, long timeInSecond, Manifest.ManifestTransaction[] transactions,
                                  double returnAmount, int operator, String remark) {
        Manifest origin = getManifest(id);
        if (origin == null) {
            return -1;
        }
        // Partial returns leave the origin order's returned flag at 0, so several partial returns
        // and a later whole return can all be recorded against one order.
        if (origin.returned || origin.type != type || (type != 0 && type != 1)) {
            return -22;
        }
        Manifest manifest = newReturn(origin, transNo, timeInSecond);
        manifest.operatorID = operator;
        manifest.manifestRemark = remark;
        manifest.manifestTransactions = transactions;
        Payment payment = new Payment();
        // The refund goes through the origin order's first payment method; when it has no
        // payments, the listed default name and code are used.
        payment.paymentName = origin.payments.length > 0 ? origin.payments[0].paymentName : "现金";
        payment.paymentCode = origin.payments.length > 0 ? origin.payments[0].paymentCode : "1001";
        payment.amount = returnAmount;
        manifest.payments = new Payment[]{payment};
        return saveReturn(manifest, id, false);
    }

    private Manifest newReturn(Manifest origin, String transNo, long timeInSecond) {
        Manifest manifest = new Manifest();
        // Adding 2 maps purchase 0 to purchase return 2 and shipment 1 to shipment return 3; both
        // callers check that the origin type is 0 or 1.
        manifest.type = origin.type + 2;
        // A transNo supplied by the caller becomes the return's id as is; an empty one gets a
        // generated number prefixed with the return type, 2 or 3.
        manifest.id = TextUtils.isEmpty(transNo) ? generateManifestId(manifest.type) : transNo;
        manifest.dateInSecond = timeInSecond;
        manifest.operateTime = timeInSecond;
        manifest.sourceWarehouseID = origin.sourceWarehouseID;
        // Pay method and paid flag are copied, so the return falls under the same credit and
        // unpaid filters as its origin order.
        manifest.manifestPayMethod = origin.manifestPayMethod;
        manifest.hasManifestPayed = origin.hasManifestPayed;
        return manifest;
    }

    private int saveReturn(Manifest manifest, String originId, boolean whole) {
        SQLiteDatabase db = databaseService.getWritableDatabase();
        db.beginTransaction();
        try {
            // originId goes into the new header's originID column, which load uses to attach this
            // return under the origin order.
            if (!insertManifest(db, manifest, originId)) {
                return -1;
            }
            if (whole) {
                ContentValues values = new ContentValues();
                values.put("returned", 1);
                // For a whole return, the origin order is flagged and then re-read in full, so its
                // log entry carries the current row and not just the flag.
                db.update("t_manifest", values, "uuid = ?", new String[]{originId});
                databaseService.logChange(db, "t_manifest", originId, "upsert", readRow(db, "t_manifest", originId));
            }
            db.setTransactionSuccessful();
            return 0;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds an IN list with one placeholder per value; for example, {0, 1} for type gives " AND
     * type IN (?, ?)". An empty array adds no filter at all.
     */
    private static void in(StringBuilder where, List<String> args, String column, int[] values) {
        if (values.length == 0) {
            return;
        }
        where.append(" AND ").append(column).append(" IN (");
        for (int i = 0; i < values.length; i++) {
            where.append(i == 0 ? "?" : ", ?");
            args.add(String.valueOf(values[i]));
        }
        where.append(")");
    }

    private boolean insertManifest(SQLiteDatabase db, Manifest m, String originId) {
        ContentValues values = new ContentValues();
        values.put("uuid", m.id);
        values.put("type", m.type);
        values.put("dateInSecond", m.dateInSecond);
        values.put("operateTime", m.operateTime);
        values.put("operatorID", m.operatorID);
        values.put("operator", m.operator);
        values.put("status", m.status);
        values.put("thirdPartType", m.thirdPartType);
        values.put("thirdPartOrderId", m.thirdPartOrderId);
        values.put("manifestRemark", m.manifestRemark);
        values.put("manifestPayMethod", m.manifestPayMethod);
        // Booleans are stored as 1 or 0, and load treats any nonzero value as true.
        values.put("hasManifestPayed", m.hasManifestPayed ? 1 : 0);
        values.put("payAccountCode", m.payAccountCode);
        values.put("discount", m.discount);
        values.put("eraseAmount", m.eraseAmount);
        // amount is computed once at save time by calculateFinalAmount and stored. load does not
        // read it back, but queryManifests and sumAmount filter and total on this column.
        values.put("amount", m.calculateFinalAmount());
        values.put("sourceWarehouseID", m.sourceWarehouseID);
        values.put("targetWarehouseID", m.targetWarehouseID);
        values.put("consigneeName", m.consigneeName);
        values.put("consigneePhone", m.consigneePhone);
        values.put("consigneeAddress", m.consigneeAddress);
        values.put("expressCompany", m.expressCompany);
        values.put("expressNumber", m.expressNumber);
        values.put("plateNumber", m.plateNumber);
        values.put("returned", m.returned ? 1 : 0);
        // originID is null for ordinary orders and holds the origin order's id for returns.
        values.put("originID", originId);
        if (!insertRow(db, "t_manifest", values)) {
            return false;
        }
        int index = 0;
        // Lines and counting rows get sortIndex 0, 1, 2, ... in array order, so loadDetails can
        // restore that order.
        for (Manifest.ManifestTransaction t : m.manifestTransactions) {
            ContentValues row = child(m.id, index++);
            row.put("productUUID", t.getProductUUID());
            row.put("productName", t.getProductName());
            row.put("productCategory", t.getProductCategory());
            row.put("productCategoryUUID", t.getProductCategoryUUID());
            row.put("productUnit", t.getProductUnit());
            row.put("productUnitUUID", t.getProductUnitUUID());
            row.put("productImageName", t.getProductImageName());
            row.put("productSKUUUID", t.getProductSKUUUID());
            row.put("productCount", t.getProductCount());
            row.put("productDiscount", t.getProductDiscount());
            row.put("productPrice", t.getProductPrice());
            row.put("unitDigits", t.getUnitDigits());
            row.put("operatorID", t.getOperatorID());
            row.put("warehouseID", t.warehouseID);
            row.put("property", t.property);
            // SKU arrays are stored as JSON text and parsed back with the same library in
            // loadDetails; null stays NULL.
            row.put("skuUUIDs", t.getSkuUUIDs() == null ? null : JSON.toJSONString(t.getSkuUUIDs()));
            row.put("skuValues", t.getSkuValues() == null ? null : JSON.toJSONString(t.getSkuValues()));
            if (!insertRow(db, "t_manifest_transaction", row)) {
                return false;
            }
        }
        index = 0;
        for (CountingTransaction t : m.countingTransactions) {
            ContentValues row = child(m.id, index++);
            row.put("productUUID", t.productUUID);
            row.put("productName", t.productName);
            row.put("productImageName", t.productImageName);
            row.put("inventoryCount", t.inventoryCount);
            row.put("productCount", t.productCount);
            if (!insertRow(db, "t_counting_transaction", row)) {
                return false;
            }
        }
        // Payments and fees carry no sortIndex; loadDetails reads them back in rowid order.
        for (Payment payment : m.payments) {
            ContentValues row = child(m.id, -1);
            row.put("paymentUUID", payment.paymentUUID);
            row.put("paymentCode", payment.paymentCode);
            row.put("paymentName", payment.paymentName);
            row.put("amount", payment.amount);
            if (!insertRow(db, "t_payment", row)) {
                return false;
            }
        }
        for (Fee fee : m.fees) {
            ContentValues row = child(m.id, -1);
            row.put("accountUUID", fee.accountUUID);
            row.put("accountName", fee.accountName);
            row.put("amount", fee.amount);
            if (!insertRow(db, "t_fee", row)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 明细行的公共列; sortIndex小于0时不带
     */
    private static ContentValues child(String manifestId, int sortIndex) {
        ContentValues row = new ContentValues();
        // Every child row gets its own fresh uuid, which is the key that logChange and deleteRows
        // use.
        row.put("uuid", BusinessUtils.generateUUID());
        row.put("manifestID", manifestId);
        if (sortIndex >= 0) {
            row.put("sortIndex", sortIndex);
        }
        return row;
    }

    private boolean insertRow(SQLiteDatabase db, String table, ContentValues values) {
        if (db.insert(table, null, values) == -1) {
            return false;
        }
        // The logged values are exactly what was inserted, including the generated uuid.
        databaseService.logChange(db, table, values.getAsString("uuid"), "upsert", values);
        return true;
    }

    /**
     * 删除符合条件的行并逐行记录; 没有删到时返回false
     */
    private boolean deleteRows(SQLiteDatabase db, String table, String selection, String arg) {
        // The uuids are collected first and the cursor is closed before deleting, so no row is
        // removed while the query is still being read. Each deletion then gets its own log entry.
        List<String> uuids = new ArrayList<>();
        try (Cursor cursor = db.query(table, new String[]{"uuid"}, selection, new String[]{arg}, null, null, null)) {
            while (cursor.moveToNext()) {
                uuids.add(cursor.getString(0));
            }
        }
        for (String uuid : uuids) {
            db.delete(table, "uuid = ?", new String[]{uuid});
            databaseService.logChange(db, table, uuid, "delete", null);
        }
        return !uuids.isEmpty();
    }

    private static ContentValues readRow(SQLiteDatabase db, String table, String uuid) {
        ContentValues row = new ContentValues();
        try (Cursor cursor = db.query(table, null, "uuid = ?", new String[]{uuid}, null, null, null)) {
            // A missing row gives an empty ContentValues, which the callers still pass to
            // logChange.
            if (cursor.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(cursor, row);
            }
        }
        return row;
    }

    /**
     * 读出订单及其明细; 退货单挂在原单的returnManifests下
     */
    private List<Manifest> load(String selection, String[] args, String limit) {
        SQLiteDatabase db = databaseService.getReadableDatabase();
        List<Manifest> manifests = new ArrayList<>();
        // Orders come newest first by date, then by rowid, so orders saved in the same second are
        // in reverse insertion order. limit applies only to this top-level query.
        try (Cursor c = db.query("t_manifest", null, selection, args, null, null, "dateInSecond DESC, rowid DESC", limit)) {
            while (c.moveToNext()) {
                Manifest m = new Manifest();
                m.id = c.getString(c.getColumnIndexOrThrow("uuid"));
                m.type = getInt(c, "type");
                m.dateInSecond = c.getLong(c.getColumnIndexOrThrow("dateInSecond"));
                m.operateTime = c.getLong(c.getColumnIndexOrThrow("operateTime"));
                m.operatorID = getInt(c, "operatorID");
                m.operator = getString(c, "operator");
                m.status = getInt(c, "status");
                m.thirdPartType = getInt(c, "thirdPartType");
                m.thirdPartOrderId = getString(c, "thirdPartOrderId");
                m.manifestRemark = getString(c, "manifestRemark");
                m.manifestPayMethod = getString(c, "manifestPayMethod");
                m.hasManifestPayed = getInt(c, "hasManifestPayed") != 0;
                m.payAccountCode = getString(c, "payAccountCode");
                m.discount = c.getDouble(c.getColumnIndexOrThrow("discount"));
                m.eraseAmount = c.getDouble(c.getColumnIndexOrThrow("eraseAmount"));
                // A NULL warehouse id reads as 0 here.
                m.sourceWarehouseID = c.getLong(c.getColumnIndexOrThrow("sourceWarehouseID"));
                m.targetWarehouseID = c.getLong(c.getColumnIndexOrThrow("targetWarehouseID"));
                m.consigneeName = getString(c, "consigneeName");
                m.consigneePhone = getString(c, "consigneePhone");
                m.consigneeAddress = getString(c, "consigneeAddress");
                m.expressCompany = getString(c, "expressCompany");
                m.expressNumber = getString(c, "expressNumber");
                m.plateNumber = getString(c, "plateNumber");
                m.returned = getInt(c, "returned") != 0;
                manifests.add(m);
            }
        }
        for (Manifest m : manifests) {
            loadDetails(db, m);
            // This recursion runs load again for each order, so returns get their own details and
            // their own returns. Each level issues one query per child table.
            List<Manifest> returns = load("originID = ?", new String[]{m.id}, null);
            m.returnManifests = returns.toArray(new Manifest[0]);
        }
        return manifests;
    }

    private static void loadDetails(SQLiteDatabase db, Manifest m) {
        String[] id = {m.id};
        List<Manifest.ManifestTransaction> transactions = new ArrayList<>();
        // Rows are ordered by the sortIndex written in insertManifest, which restores the line
        // order of the saved order.
        try (Cursor c = db.query("t_manifest_transaction", null, "manifestID = ?", id, null, null, "sortIndex")) {
            while (c.moveToNext()) {
                Manifest.ManifestTransaction t = new Manifest.ManifestTransaction();
                t.setProductUUID(getString(c, "productUUID"));
                t.setProductName(getString(c, "productName"));
                t.setProductCategory(getString(c, "productCategory"));
                t.setProductCategoryUUID(getString(c, "productCategoryUUID"));
                t.setProductUnit(getString(c, "productUnit"));
                t.setProductUnitUUID(getString(c, "productUnitUUID"));
                t.productImageName = getString(c, "productImageName");
                t.setProductSKUUUID(getString(c, "productSKUUUID"));
                t.setProductCount(c.getDouble(c.getColumnIndexOrThrow("productCount")));
                t.setProductDiscount(c.getDouble(c.getColumnIndexOrThrow("productDiscount")));
                t.setProductPrice(c.getDouble(c.getColumnIndexOrThrow("productPrice")));
                t.setUnitDigits(getInt(c, "unitDigits"));
                t.setOperatorID(getInt(c, "operatorID"));
                t.warehouseID = c.getLong(c.getColumnIndexOrThrow("warehouseID"));
                t.property = getString(c, "property");
                String skuUUIDs = getString(c, "skuUUIDs");
                if (skuUUIDs != null) {
                    // parseArray gives a list, which is converted to the array type the setter
                    // expects.
                    t.setSkuUUIDs(JSON.parseArray(skuUUIDs, String.class).toArray(new String[0]));
                }
                String skuValues = getString(c, "skuValues");
                if (skuValues != null) {
                    t.setSkuValues(JSON.parseArray(skuValues, SKUValue.class).toArray(new SKUValue[0]));
                }
                transactions.add(t);
            }
        }
        m.manifestTransactions = transactions.toArray(new Manifest.ManifestTransaction[0]);
        List<CountingTransaction> countings = new ArrayList<>();
        try (Cursor c = db.query("t_counting_transaction", null, "manifestID = ?", id, null, null, "sortIndex")) {
            while (c.moveToNext()) {
                CountingTransaction t = new CountingTransaction();
                t.productUUID = getString(c, "productUUID");
                t.productName = getString(c, "productName");
                t.productImageName = getString(c, "productImageName");
                t.inventoryCount = c.getDouble(c.getColumnIndexOrThrow("inventoryCount"));
                t.productCount = c.getDouble(c.getColumnIndexOrThrow("productCount"));
                countings.add(t);
            }
        }
        m.countingTransactions = countings.toArray(new CountingTransaction[0]);
        List<Payment> payments = new ArrayList<>();
        try (Cursor c = db.query("t_payment", null, "manifestID = ?", id, null, null, "rowid")) {
            while (c.moveToNext()) {
                Payment p = new Payment();
                p.paymentUUID = getString(c, "paymentUUID");
                p.paymentCode = getString(c, "paymentCode");
                p.paymentName = getString(c, "paymentName");
                p.amount = c.getDouble(c.getColumnIndexOrThrow("amount"));
                payments.add(p);
            }
        }
        m.payments = payments.toArray(new Payment[0]);
        List<Fee> fees = new ArrayList<>();
        try (Cursor c = db.query("t_fee", null, "manifestID = ?", id, null, null, "rowid")) {
            while (c.moveToNext()) {
                Fee f = new Fee();
                f.accountUUID = getString(c, "accountUUID");
                f.accountName = getString(c, "accountName");
                f.amount = c.getDouble(c.getColumnIndexOrThrow("amount"));
                fees.add(f);
            }
        }
        m.fees = fees.toArray(new Fee[0]);
    }

    /**
     * 某类订单在[fromSecond, toSecond)的金额合计; 未结账的预点单(下单)不算
     */
    public double sumAmount(int type, long fromSecond, long toSecond) {
        // The range is half-open, so adjacent periods such as [0, 86400) and [86400, 172800) never
        // count an order twice.
        return sum("SELECT IFNULL(SUM(amount), 0) FROM t_manifest WHERE type = ? AND dateInSecond >= ? AND dateInSecond < ? "
                + "AND IFNULL(manifestPayMethod, '') != '下单'", type, fromSecond, toSecond);
    }

    /**
     * 某类订单在[fromSecond, toSecond)的收款合计
     */
    public double sumPayments(int type, long fromSecond, long toSecond) {
        // This totals payment rows, not header amounts, so for a return type it includes the
        // single refund payment written by partReturnManifest.
        return sum("SELECT IFNULL(SUM(p.amount), 0) FROM t_payment p JOIN t_manifest m ON m.uuid = p.manifestID "
                + "WHERE m.type = ? AND m.dateInSecond >= ? AND m.dateInSecond < ? AND IFNULL(m.manifestPayMethod, '') != '下单'",
                type, fromSecond, toSecond);
    }

    /**
     * 各商品在[fromSecond, toSecond)的出货数量
     */
    public Map<String, Double> getShipmentCounts(long fromSecond, long toSecond) {
        Map<String, Double> counts = new HashMap<>();
        // Only shipment orders (type 1) count; shipment returns are not subtracted.
        try (Cursor c = databaseService.getReadableDatabase().rawQuery("SELECT t.productUUID, SUM(t.productCount) "
                + "FROM t_manifest_transaction t JOIN t_manifest m ON m.uuid = t.manifestID WHERE m.type = 1 "
                + "AND m.dateInSecond >= ? AND m.dateInSecond < ? AND IFNULL(m.manifestPayMethod, '') != '下单' GROUP BY t.productUUID",
                new String[]{String.valueOf(fromSecond), String.valueOf(toSecond)})) {
            while (c.moveToNext()) {
                counts.put(c.getString(0), c.getDouble(1));
            }
        }
        return counts;
    }

    private double sum(String sql, int type, long fromSecond, long toSecond) {
        // type, fromSecond and toSecond are bound in that order, matching the three ? in both sum
        // queries. No row gives 0.
        try (Cursor c = databaseService.getReadableDatabase().rawQuery(sql,
                new String[]{String.valueOf(type), String.valueOf(fromSecond), String.valueOf(toSecond)})) {
            return c.moveToFirst() ? c.getDouble(0) : 0;
        }
    }

    private static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * 业务流水号: 年月日时分秒毫秒
     */
    public String generateTransNo() {
        // Same timestamp format as generateManifestId, but without the type prefix.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date(BusinessUtils.generateID()));
    }

    public String generateTransNo(int type) {
        return generateManifestId(type);
    }

    /**
     * 退单前要先退款: 单据经线上收款(付款账户1002001民生、1002002新大陆)付过款
     */
    public boolean requiresRefund(String id, int type) {
        Manifest manifest = getManifest(id);
        // payAccountCode is matched by prefix, so any longer code that starts with either value
        // also counts.
        return manifest != null && manifest.type == type && manifest.hasManifestPayed && manifest.payAccountCode != null
                && (manifest.payAccountCode.startsWith("1002001") || manifest.payAccountCode.startsWith("1002002"));
    }

    /**
     * 生产(组装): 按商品的零件(t_bom)从仓库扣零件, 成品入库; 存为生产单(23), 零件行的数量为负.
     * 商品没有零件返回-14, 零件库存不足返回-15
     */
    public int manufactureProduct(String transNo, long timeInSecond, int operator, Manifest.ManifestTransaction[] transactions,
                                  String remark, double cost, String property) {
        if (transactions == null || transactions.length == 0) {
            return -1;
        }
        // All component lines use the first line's warehouse; each finished line keeps its own
        // warehouseID.
        long warehouseId = transactions[0].warehouseID;
        SQLiteDatabase db = databaseService.getWritableDatabase();
        Map<String, Manifest.ManifestTransaction> parts = new LinkedHashMap<>();
        for (Manifest.ManifestTransaction t : transactions) {
            try (Cursor c = db.rawQuery("SELECT materialUUID, materialName, count FROM t_bom WHERE cuisineUUID = ?",
                    new String[]{t.getProductUUID()})) {
                // Returning here closes the cursor through try-with-resources; nothing has been
                // written yet.
                if (c.getCount() == 0) {
                    return -14;
                }
                while (c.moveToNext()) {
                    // A component shared by several finished items is merged into one line, and
                    // LinkedHashMap keeps the order in which components were first seen.
                    Manifest.ManifestTransaction part = parts.get(c.getString(0));
                    if (part == null) {
                        part = new Manifest.ManifestTransaction();
                        part.setProductUUID(c.getString(0));
                        part.setProductName(c.getString(1));
                        part.warehouseID = warehouseId;
                        part.setOperatorID(operator);
                        parts.put(c.getString(0), part);
                    }
                    // Each component line goes down by its bom count times the finished count; 0.5
                    // per item for 2 items gives -1.0. MOVEMENT_QUERY adds these negative counts
                    // for type 23, so stock drops.
                    part.setProductCount(part.getProductCount() - c.getDouble(2) * t.getProductCount());
                }
            }
        }
        Map<String, Double> stock = new HashMap<>();
        // Stock is read through a new InventoryService on the same DatabaseService before the
        // write transaction begins.
        for (InventoryDetail detail : new InventoryService(databaseService).getInventory(warehouseId)) {
            stock.put(detail.productUUID, detail.stockCount);
        }
        for (Manifest.ManifestTransaction part : parts.values()) {
            Double count = stock.get(part.getProductUUID());
            // A component unknown to t_goods, or one whose stock would fall below zero by more
            // than the 0.000001 tolerance, gives -15. For example, stock 0.8 with a -1.0 line
            // leaves -0.2.
            if (count == null || count + part.getProductCount() < -0.000001) {
                return -15;
            }
        }
        Manifest manifest = new Manifest();
        manifest.type = 23;
        // An empty transNo gets a generated number prefixed with 23.
        manifest.id = TextUtils.isEmpty(transNo) ? generateManifestId(23) : transNo;
        manifest.dateInSecond = timeInSecond;
        manifest.operateTime = timeInSecond;
        manifest.operatorID = operator;
        manifest.manifestRemark = remark;
        manifest.sourceWarehouseID = warehouseId;
        // The finished lines come first, followed by the negative component lines.
        List<Manifest.ManifestTransaction> lines = new ArrayList<>(Arrays.asList(transactions));
        lines.addAll(parts.values());
        manifest.manifestTransactions = lines.toArray(new Manifest.ManifestTransaction[0]);
        db.beginTransaction();
        try {
            if (!insertManifest(db, manifest, null)) {
                return -1;
            }
            db.setTransactionSuccessful();
            return 0;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 会员储值充值: 卡上记入amount(含赠送), 实收paidAmount
     */
    public int rechargeMember(String contactUuid, String paymentUuid, double amount, double paidAmount) {
        // Recharging 110 with 100 paid adds a row with amount 110 and paidAmount 100, so the
        // balance rises by 110.
        return storedValue(contactUuid, paymentUuid, null, amount, paidAmount);
    }

    /**
     * 储值退款: 从卡上扣除refundMoney; 余额不足返回-1
     */
    public int refundStoredValue(String contactUuid, String businessId, double refundMoney) {
        // The 0.000001 tolerance lets a refund equal to the balance pass despite rounding. The
        // balance is read before the insert's transaction starts.
        if (getStoredValueBalance(contactUuid) + 0.000001 < refundMoney) {
            return -1;
        }
        // The refund is stored as a row with negative amount and paidAmount, which lowers the sum
        // in getStoredValueBalance.
        return storedValue(contactUuid, null, businessId, -refundMoney, -refundMoney);
    }

    public double getStoredValueBalance(String contactUuid) {
        // The balance is the plain sum of all stored-value rows for the contact; with no rows it
        // is 0.
        try (Cursor cursor = databaseService.getReadableDatabase().rawQuery(
                "SELECT IFNULL(SUM(amount), 0) FROM t_stored_value WHERE contactUUID = ?", new String[]{contactUuid})) {
            return cursor.moveToFirst() ? cursor.getDouble(0) : 0;
        }
    }

    private int storedValue(String contactUuid, String paymentUuid, String businessId, double amount, double paidAmount) {
        // An empty contact uuid gives -1 before anything is written.
        if (TextUtils.isEmpty(contactUuid)) {
            return -1;
        }
        ContentValues row = new ContentValues();
        row.put("uuid", BusinessUtils.generateUUID());
        row.put("contactUUID", contactUuid);
        row.put("paymentUUID", paymentUuid);
        row.put("businessID", businessId);
        row.put("amount", amount);
        row.put("paidAmount", paidAmount);
        row.put("dateInSecond", System.currentTimeMillis() / 1000);
        SQLiteDatabase db = databaseService.getWritableDatabase();
        db.beginTransaction();
        try {
            if (!insertRow(db, "t_stored_value", row)) {
                return -1;
            }
            db.setTransactionSuccessful();
            return 0;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 现金、销售账户: 账本不分账户记账, 为空串; 微信、支付宝账户为AccountService建的账户, 没有时为空串
     */
    public String getCashAccountUUID() {
        return "";
    }

    public String getSaleAccountUUID() {
        return "";
    }

    public String getWeChatAccountUUID() {
        return AccountService.getAccountUUID(databaseService, AccountService.WECHAT);
    }

    public String getAlipayAccountUUID() {
        return AccountService.getAccountUUID(databaseService, AccountService.ALIPAY);
    }

    /**
     * 改订单状态(4 已发货, 3 待发货)及快递信息; 找不到时返回-1
     */
    public int updateManifestStatus(String id, int status, String expressCompany, String expressNumber) {
        SQLiteDatabase db = databaseService.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Null express fields are written as NULL, which clears any earlier value.
        values.put("expressCompany", expressCompany);
        values.put("expressNumber", expressNumber);
        db.beginTransaction();
        try {
            if (db.update("t_manifest", values, "uuid = ?", new String[]{id}) != 1) {
                return -1;
            }
            // The whole row is re-read so the log carries all columns, not only the three changed
            // ones.
            databaseService.logChange(db, "t_manifest", id, "upsert", readRow(db, "t_manifest", id));
            db.setTransactionSuccessful();
            return 0;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 移库单(类型6): 明细从仓库fromWarehouse移到toWarehouse
     */
    public int createTransferManifest(long timeInSecond, String id, long fromWarehouse, long toWarehouse,
                                      Manifest.ManifestTransaction[] transactions, String remark) {
        Manifest manifest = new Manifest();
        manifest.type = 6;
        manifest.id = id;
        manifest.dateInSecond = timeInSecond;
        manifest.sourceWarehouseID = fromWarehouse;
        manifest.targetWarehouseID = toWarehouse;
        manifest.manifestRemark = remark;
        // An empty id is replaced in saveManifest by a generated number with prefix 6. operateTime
        // is not set here, so saveManifest fills it in while it is 0.
        return saveManifest(manifest, transactions, 1d, 0d, null, null, null);
    }

    /**
     * 保存桌台的订单并记到该台的占用上; 该台没有开时返回-1
     */
    public int saveTableManifest(Manifest manifest, Manifest.ManifestTransaction[] transactions, double discount,
                                 double eraseAmount, String saleAccountUUID, String payAccountUUID, long tableID, Fee[] fees) {
        // The order is committed in saveManifest's own transaction before the usage row is
        // touched, so a -1 from the update below comes after the order is already stored.
        int result = saveManifest(manifest, transactions, discount, eraseAmount, saleAccountUUID, payAccountUUID, fees);
        if (result != 0) {
            return result;
        }
        ContentValues values = new ContentValues();
        values.put("orderID", manifest.id);
        // Exactly one t_table_usage row for this table must match; zero matches gives -1.
        return databaseService.getWritableDatabase().update("t_table_usage", values, "tableID = ?",
                new String[]{String.valueOf(tableID)}) == 1 ? 0 : -1;
    }
}
