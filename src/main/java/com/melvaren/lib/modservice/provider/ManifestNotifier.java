/*
 * Builds every content URI of the app's own ContentProvider from a package name, grouped into one
 * nested class per kind of data. ManifestProvider registers most of these paths in its UriMatcher
 * and sets them as notification URIs on its cursors. Callers use them to query, write or observe,
 * and some paths (arap, stored value, inventory, labels, accounts, bookinfo) have no matcher entry
 * there, so they serve only for change notifications. The two static notify methods let code
 * outside the provider tell observers that orders or tables changed.
 */
package com.melvaren.lib.modservice.provider;

import android.net.Uri;

/**
 * 描述：本应用ContentProvider的各个URI, authority由包名得出
 */
public class ManifestNotifier {

    /**
     * The provider registers its matcher under this same authority, so the URIs built here only
     * reach it when packageName is the app's own package. For example, a.b gives a.b.provider.
     */
    public static String getAuthority(String packageName) {
        return packageName + ".provider";
    }

    private static Uri uri(String packageName, String path) {
        return Uri.parse("content://" + getAuthority(packageName) + "/" + path);
    }

    /**
     * 商品类型: getContentUri 列表(查询、新增、按values里的uuid修改), getItemBaseUri 后接uuid删除
     */
    public static class CategoryUris {

        public static Uri getContentUri(String packageName) {
            return uri(packageName, "categories");
        }

        public static Uri getItemBaseUri(String packageName) {
            return uri(packageName, "category");
        }
    }

    /**
     * 商品: productUri 原料, cuisineUri 菜品(查询、新增、按values里的uuid修改, 后接uuid查询一个或删除);
     * productItemsUri 后接商品uuid查询其单品; productSkuUri 后接skuUUID保存商品的规格属性
     */
    public static class Products {

        /**
         * Insert here returns products/<uuid>, and products/<uuid> fetches or deletes one product.
         */
        public static Uri productUri(String packageName) {
            return uri(packageName, "products");
        }

        /**
         * Same as productUri but for cuisines; the provider sends type 2 to ProductService here
         * and type 1 for products.
         */
        public static Uri cuisineUri(String packageName) {
            return uri(packageName, "cuisines");
        }

        public static String productItemsUri(String packageName) {
            return uri(packageName, "productItems") + "/";
        }

        /**
         * 后接商品的skuUUID, 新增即替换这组规格的属性(values: skuValueUUID, skuValueUUID1, ...)
         */
        public static String productSkuUri(String packageName) {
            // The trailing slash lets a skuUUID be appended; an insert on the result saves the
            // values and notifies the product list.
            return uri(packageName, "productSku") + "/";
        }
    }

    /**
     * 菜品用料: 新增即替换该菜品的用料
     */
    public static class Goods {

        /**
         * An insert here returns cuisines/<cuisineUUID> built from the values, and notifies the
         * cuisine list.
         */
        public static Uri getBomUri(String packageName) {
            return uri(packageName, "boms");
        }
    }

    /**
     * 单位: 查询、新增、按values里的uuid修改, 后接uuid删除
     */
    public static class UnitUri {

        public static Uri getUri(String packageName) {
            return uri(packageName, "units");
        }
    }

    /**
     * 规格类型: getContentUri 列表(查询、新增、按values里的skuTypeUUID修改), getItemBaseUri 后接uuid删除,
     * 被商品使用时删除返回-1003
     */
    public static class SkuTypeTable {

        /**
         * The provider matches this path for query, insert and update of SKU types.
         */
        public static Uri getContentUri(String packageName) {
            return uri(packageName, "skutypes");
        }

        /**
         * Delete works only on skutype/<uuid>, not on this bare base URI.
         */
        public static Uri getItemBaseUri(String packageName) {
            return uri(packageName, "skutype");
        }
    }

    /**
     * 规格属性的查询, 前缀后接uuid: valuesBySkuUri 接商品的skuUUID, valuesByTypeUri 接规格类型的uuid
     */
    public static class Skus {

        /**
         * Built by hand rather than with uri(), so it is a String with a trailing slash to which a
         * skuUUID is appended as text.
         */
        public static String valuesBySkuUri(String packageName) {
            return "content://" + getAuthority(packageName) + "/skuvalues/sku/";
        }

        /**
         * Same form as valuesBySkuUri, but the appended id is a SKU type uuid.
         */
        public static String valuesByTypeUri(String packageName) {
            return "content://" + getAuthority(packageName) + "/skuvalues/type/";
        }
    }

    /**
     * 桌台区域: 用法同CategoryUris, 行由values里的uuid(区域id)指定
     */
    public static class TableRegionUris {

        /**
         * The provider takes query, insert and update on this list path.
         */
        public static Uri getContentUri(String packageName) {
            return uri(packageName, "table_regions");
        }

        /**
         * The provider matches this base followed by /<uuid> for delete only.
         */
        public static Uri getItemBaseUri(String packageName) {
            return uri(packageName, "table_region");
        }
    }

    /**
     * 桌型: 用法同CategoryUris, 行由values里的uuid(桌型id)指定
     */
    public static class TableTypeUris {

        /**
         * Second entry of the provider's dining table list, after regions.
         */
        public static Uri getContentUri(String packageName) {
            return uri(packageName, "table_types");
        }

        /**
         * Base for table_type/<uuid>, used by delete and returned by insert.
         */
        public static Uri getItemBaseUri(String packageName) {
            return uri(packageName, "table_type");
        }
    }

    /**
     * 桌台: 用法同CategoryUris, 行由values里的uuid(桌台id)指定; 查询带出区域名和桌型名
     */
    public static class DiningTableUris {

        /**
         * Also notified when regions or types change, because table rows carry their region and
         * type names.
         */
        public static Uri getContentUri(String packageName) {
            return uri(packageName, "dining_tables");
        }

        /**
         * Base for dining_table/<uuid>, used by delete and returned by insert.
         */
        public static Uri getItemBaseUri(String packageName) {
            return uri(packageName, "dining_table");
        }
    }

    /**
     * 订单: getConditionUri 按条件查询(selection "manifestCondition=?", 参数为ManifestCondition的JSON),
     * getItemBaseUri 后接单号查询一张, getDeleteUri 删除一张
     */
    public static class ManifestTable {

        /**
         * Only query is handled here; the JSON condition goes in selectionArgs[0] and the
         * selection string itself is ignored.
         */
        public static Uri getConditionUri(String packageName) {
            return uri(packageName, "manifests/condition");
        }

        /**
         * Followed by an order id, this URI queries or deletes one order.
         */
        public static Uri getItemBaseUri(String packageName) {
            return uri(packageName, "manifest");
        }

        public static Uri getDeleteUri(String packageName, String manifestId) {
            return Uri.withAppendedPath(getItemBaseUri(packageName), manifestId);
        }
    }

    /**
     * 订单有变化时通知的URI
     */
    public static class Manifests {

        /**
         * Every order cursor from the provider, whether listed by condition or fetched singly, is
         * registered on this URI.
         */
        public static Uri getUri(String packageName) {
            return uri(packageName, "manifests");
        }

        /**
         * Like the other manifests/... URIs below, this has no matcher entry in the provider and
         * is only used for notifications.
         */
        public static Uri getArapUri(String packageName) {
            return uri(packageName, "manifests/arap");
        }

        public static Uri getArapSummaryUri(String packageName) {
            return uri(packageName, "manifests/arap_summary");
        }

        public static Uri getStoredValueUri(String packageName) {
            return uri(packageName, "manifests/stored_value");
        }

        public static Uri getStoredValueRecordUri(String packageName) {
            return uri(packageName, "manifests/stored_value_record");
        }
    }

    /**
     * 账本成员: 查询、新增、按values里的userId修改
     */
    public static class Member {

        /**
         * Insert returns members/<userId>; both insert and update also reload the current user's
         * role.
         */
        public static Uri getUri(String packageName) {
            return uri(packageName, "members");
        }
    }

    /**
     * 角色: 查询
     */
    public static class Role {

        /**
         * Query only; an insert or update on this URI throws in the provider.
         */
        public static Uri getUri(String packageName) {
            return uri(packageName, "roles");
        }
    }

    /**
     * 当前会话的用户: 查询(离线时没有行)
     */
    public static class UserInfo {

        /**
         * The cursor has the columns userId, token, phone, bookId and avatarUrl, with zero or one
         * row.
         */
        public static Uri getUri(String packageName) {
            return uri(packageName, "userinfo");
        }
    }

    /**
     * 成员头像(userId, avatarUrl): 查询
     */
    public static class MemberAvatar {

        /**
         * Served from the same members cursor as Member, but it is notified on the Member URI, not
         * on this one.
         */
        public static Uri getUri(String packageName) {
            return uri(packageName, "member_avatars");
        }
    }

    /**
     * 库存有变化时通知的URI
     */
    public static class Inventory {

        /**
         * Not matched by the provider; observers register on it and writers notify it.
         */
        public static Uri getUri(String packageName) {
            return uri(packageName, "inventory");
        }
    }

    /**
     * 标签(价签)有变化时通知的URI
     */
    public static class Labels {

        /**
         * Not matched by the provider; it exists only for change notifications.
         */
        public static Uri getUri(String packageName) {
            return uri(packageName, "labels");
        }
    }

    /**
     * 账户及余额有变化时通知的URI
     */
    public static class Accounts {

        public static Uri getUri(String packageName) {
            return uri(packageName, "accounts");
        }

        /**
         * Child of the accounts URI, used to signal balance changes on their own.
         */
        public static Uri getBalanceUri(String packageName) {
            return uri(packageName, "accounts/balance");
        }
    }

    /**
     * 往来单位: 查询
     */
    public static class ContactsTable {

        /**
         * The returned cursor is registered on this URI, so its observers refresh when it is
         * notified.
         */
        public static Uri getContentUri(String packageName) {
            return uri(packageName, "contacts");
        }
    }

    /**
     * 账本信息(店铺模式)有变化时通知的URI
     */
    public static class BookInfoUri {

        /**
         * Not matched by the provider; it exists only for change notifications.
         */
        public static Uri getUri(String packageName) {
            return uri(packageName, "bookinfo");
        }
    }

    /**
     * Order cursors from the provider listen on the manifests URI, so the first call refreshes
     * them. The second call reaches observers registered directly on the condition URI.
     */
    public static void notifyManifestChanged(android.content.Context context) {
        context.getContentResolver().notifyChange(Manifests.getUri(context.getPackageName()), null);
        context.getContentResolver().notifyChange(ManifestTable.getConditionUri(context.getPackageName()), null);
    }

    /**
     * Only the table list is notified, not regions or types.
     */
    public static void notifyTableChanged(android.content.Context context) {
        context.getContentResolver().notifyChange(DiningTableUris.getContentUri(context.getPackageName()), null);
    }
}
