/*
 * Turns query cursors into model objects. Each list parser walks every row from the first and
 * reads columns by name through the private getString and getInt helpers, while doubles and the
 * optional itemId are read directly. Integer flags become booleans by != 0, JSON columns are
 * parsed with fastjson, and only the member, role and user parsers accept a null cursor.
 */
package com.melvaren.lib.modservice.util;

import android.database.Cursor;

import com.alibaba.fastjson.JSON;
import com.melvaren.lib.modcore.model.BeginningInventoryInfo;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modcore.model.TakeoutInfo;
import com.melvaren.lib.modcore.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：游标转为数据对象; 游标由调用者关闭
 */
public class CursorParser {

    /**
     * 商品列表; cuisine为true时每行是菜品
     */
    public static List<Product> parseProducts(Cursor cursor, boolean cuisine) {
        List<Product> products = new ArrayList<>();
        // Rewinding to -1 makes moveToNext land on row 0 even if the cursor was already read, so
        // rows before the caller's position are not skipped and the same cursor can be parsed
        // twice.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            // With cuisine true every row becomes a Cuisine, which is why the casts below cannot
            // fail; the query must then also include cuisineProperty.
            Product product = cuisine ? new Cuisine() : new Product();
            product.uuid = getString(cursor, "uuid");
            product.name = getString(cursor, "name");
            product.type = getString(cursor, "type");
            product.categoryUUID = getString(cursor, "categoryUUID");
            product.unit = getString(cursor, "unit");
            product.unitUUID = getString(cursor, "unitUUID");
            product.skuUUID = getString(cursor, "skuUUID");
            // 0 maps to false and any other integer, such as 2, to true.
            product.isSKUHidden = getInt(cursor, "isSKUHidden") != 0;
            product.isMultiUnitEnable = getInt(cursor, "isMultiUnitEnable") != 0;
            product.sellPrice = cursor.getDouble(cursor.getColumnIndexOrThrow("sellPrice"));
            product.productBarCode = getString(cursor, "productBarCode");
            product.productMerchantCode = getString(cursor, "productMerchantCode");
            product.memo = getString(cursor, "memo");
            product.isGoodsHidden = getInt(cursor, "isGoodsHidden") != 0;
            product.forSale = getInt(cursor, "forSale") != 0;
            product.imageName = getString(cursor, "imageName");
            product.imageName2 = getString(cursor, "imageName2");
            product.imageName3 = getString(cursor, "imageName3");
            product.imageName4 = getString(cursor, "imageName4");
            product.imageName5 = getString(cursor, "imageName5");
            product.sortIndex = getInt(cursor, "sortIndex");
            if (cuisine) {
                ((Cuisine) product).cuisineProperty = getString(cursor, "cuisineProperty");
                ((Cuisine) product).takeout = parseTakeout(cursor);
            }
            products.add(product);
        }
        return products;
    }

    public static List<ProductItem> parseProductItems(Cursor cursor) {
        List<ProductItem> items = new ArrayList<>();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            ProductItem item = new ProductItem();
            item.uuid = getString(cursor, "uuid");
            item.goodsUUID = getString(cursor, "goodsUUID");
            item.unitUUID = getString(cursor, "unitUUID");
            item.unitName = getString(cursor, "unitName");
            item.unitRate = cursor.getDouble(cursor.getColumnIndexOrThrow("unitRate"));
            item.skuName = getString(cursor, "skuName");
            item.itemPrice = cursor.getDouble(cursor.getColumnIndexOrThrow("itemPrice"));
            item.itemBarCode = getString(cursor, "itemBarCode");
            // Items read takeout the same way as cuisines, so an item query without a takeout
            // column still yields an empty TakeoutInfo.
            item.takeout = parseTakeout(cursor);
            // itemId is optional: getColumnIndex gives -1 when the column is absent, and itemId
            // then keeps the value a new ProductItem starts with.
            if (cursor.getColumnIndex("itemId") >= 0) {
                item.itemId = cursor.getLong(cursor.getColumnIndex("itemId"));
            }
            items.add(item);
        }
        return items;
    }

    /**
     * 外卖平台的编号和状态(JSON列takeout), 没有时为空的
     */
    private static TakeoutInfo parseTakeout(Cursor cursor) {
        // A missing takeout column and a null value both lead to a new empty TakeoutInfo rather
        // than null, so callers can read it without a null check.
        String json = cursor.getColumnIndex("takeout") < 0 ? null : getString(cursor, "takeout");
        return json == null ? new TakeoutInfo() : JSON.parseObject(json, TakeoutInfo.class);
    }

    public static List<BeginningInventoryInfo> parseBeginningInventory(Cursor cursor) {
        List<BeginningInventoryInfo> infos = new ArrayList<>();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            BeginningInventoryInfo info = new BeginningInventoryInfo();
            info.name = getString(cursor, "name");
            info.beginningCount = cursor.getDouble(cursor.getColumnIndexOrThrow("beginningCount"));
            infos.add(info);
        }
        return infos;
    }

    /**
     * 规格属性(ManifestNotifier.Skus 的查询), 返回可修改的ArrayList
     */
    public static List<SKUValue> parseSkuValues(Cursor cursor) {
        List<SKUValue> values = new ArrayList<>();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            SKUValue value = new SKUValue();
            // The skuTypeName column fills the SKU type; the other three columns map to setters
            // with matching names.
            value.setSkuValueUUID(getString(cursor, "skuValueUUID"));
            value.setSkuValue(getString(cursor, "skuValue"));
            value.setSkuTypeUUID(getString(cursor, "skuTypeUUID"));
            value.setSkuType(getString(cursor, "skuTypeName"));
            values.add(value);
        }
        return values;
    }

    /**
     * 账本成员; 游标为null时返回null
     */
    public static BookMember[] parseBookMembers(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        // A null cursor gives null, while a cursor with no rows gives an empty array, so the two
        // cases stay distinct for callers.
        List<BookMember> members = new ArrayList<>();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            BookMember member = new BookMember(getString(cursor, "userId"), getString(cursor, "nickname"),
                    getString(cursor, "phone"), getString(cursor, "remarks"));
            member.roleUUID = getString(cursor, "roleUUID");
            member.avatarUrl = getString(cursor, "avatarUrl");
            members.add(member);
        }
        // toArray with a zero-length array allocates one of exactly the right size, e.g. three
        // rows give a BookMember[3].
        return members.toArray(new BookMember[0]);
    }

    /**
     * 角色; 游标为null时返回null
     */
    public static Role[] parseRoles(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        List<Role> roles = new ArrayList<>();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Role role = new Role();
            role.roleUUID = getString(cursor, "roleUUID");
            role.roleName = getString(cursor, "roleName");
            // The three display flags are integer columns turned into booleans; permissions stays
            // the raw string.
            role.displayInventory = getInt(cursor, "displayInventory") != 0;
            role.displayThisMonthPurchase = getInt(cursor, "displayThisMonthPurchase") != 0;
            role.displayThisMonthShipment = getInt(cursor, "displayThisMonthShipment") != 0;
            role.permissions = getString(cursor, "permissions");
            roles.add(role);
        }
        return roles.toArray(new Role[0]);
    }

    /**
     * 当前用户; 没有行(离线)时为未登录的空用户, 游标为null时返回null
     */
    public static UserInfo parseUserInfo(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        UserInfo userInfo = new UserInfo();
        // Only the first row is read; any further rows are ignored.
        if (cursor.moveToFirst()) {
            userInfo.setUserId(getString(cursor, "userId"));
            userInfo.setToken(getString(cursor, "token"));
            userInfo.setPhone(getString(cursor, "phone"));
            userInfo.setBookId(getString(cursor, "bookId"));
            userInfo.setAvatarUrl(getString(cursor, "avatarUrl"));
        }
        return userInfo;
    }

    /**
     * 订单(ManifestNotifier.ManifestTable 的查询): 每行的manifest列是整单的JSON
     */
    public static List<Manifest> parseManifestList(Cursor cursor) {
        List<Manifest> manifests = new ArrayList<>();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            // Each row's JSON becomes a Manifest through Manifest.fromJson; no other column is
            // read.
            manifests.add(Manifest.fromJson(getString(cursor, "manifest")));
        }
        return manifests;
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so every column
     * named through these helpers must be in the query's projection.
     */
    private static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * 往来单位; relationships 列以逗号分隔
     */
    public static List<Contacts> parseContactsList(Cursor cursor) {
        List<Contacts> list = new ArrayList<>();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Contacts contacts = new Contacts();
            contacts.uuid = getString(cursor, "uuid");
            contacts.name = getString(cursor, "name");
            contacts.phone = getString(cursor, "phone");
            contacts.discount = cursor.getDouble(cursor.getColumnIndexOrThrow("discount"));
            String relationships = getString(cursor, "relationships");
            // A null column gives an empty array; otherwise split drops trailing empty parts, e.g.
            // "a,b," gives ["a","b"], while "" gives one empty string, [""].
            contacts.relationships = relationships == null ? new String[0] : relationships.split(",");
            list.add(contacts);
        }
        return list;
    }
}
