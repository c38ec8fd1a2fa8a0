/*
 * Serves the current session's book through a ContentProvider. onCreate maps each path from
 * ManifestNotifier to an int code, and query, insert, update and delete dispatch on code ranges,
 * in a fixed order, to helper groups for categories, goods, SKU types, orders, dining tables and
 * members. Each helper calls a service taken from the session active at that moment, reads a 0
 * result from category, dining table and SKU type writes as success, and notifies the matching
 * list URI. Cursors it returns carry that list URI, so loaders re-query after a write. Batch
 * updates pack several rows into one ContentValues, using numbered key suffixes.
 */
package com.melvaren.lib.modservice.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.melvaren.lib.modcore.DiningTableService;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.ProductService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.SKUService;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestCondition;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.useragent.AccountSession;
import com.melvaren.useragent.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 描述：本应用的ContentProvider, 读写当前会话的账本
 */
public class ManifestProvider extends ContentProvider {

    /**
     * Codes are compared as ranges, so their numbering keeps the dispatch apart: 1-2 categories,
     * 10-13 SKU, 30-32 and 40-42 dining, 101-109 goods, 200-201 orders, 300+ members and 500
     * contacts.
     */
    private static final int CATEGORIES = 1;
    private static final int CATEGORY_ITEM = 2;
    // 商品部分的编码从GOODS起
    private static final int GOODS = 100;
    private static final int PRODUCTS = 101;
    private static final int PRODUCT_ITEM = 102;
    private static final int CUISINES = 103;
    private static final int CUISINE_ITEM = 104;
    private static final int PRODUCT_ITEMS = 105;
    private static final int BOMS = 106;
    private static final int UNITS = 107;
    private static final int UNIT_ITEM = 108;
    private static final int PRODUCT_SKU = 109;
    // 订单: 按条件查询, 一张的查询和删除
    private static final int MANIFEST_CONDITION = 200;
    private static final int MANIFEST_ITEM = 201;
    // 规格: SKU_TYPES到SKU_VALUES_BY_TYPE都由sku*方法处理
    private static final int SKU_TYPES = 10;
    private static final int SKU_TYPE_ITEM = 11;
    private static final int SKU_VALUES_BY_SKU = 12;
    private static final int SKU_VALUES_BY_TYPE = 13;
    /**
     * 桌台区域、桌型、桌台的列表为DINING_LIST + i, 单行为DINING_ITEM + i, i为DINING_TABLES的下标
     */
    private static final int DINING_LIST = 30;
    /**
     * DINING_LIST plus an index must stay below DINING_ITEM, so there is room for at most 10
     * dining tables.
     */
    private static final int DINING_ITEM = 40;
    private static final String[] DINING_TABLES = {DiningTableService.TABLE_REGION, DiningTableService.TABLE_TYPE,
            DiningTableService.DINING_TABLE};
    /**
     * For each entry of DINING_TABLES, the columns update copies from the values; any other key is
     * dropped.
     */
    private static final String[][] DINING_COLUMNS = {{"uuid", "regionName", "sortIndex"}, {"uuid", "deskType", "sortIndex"},
            {"uuid", "tableName", "regionID", "typeID", "sortIndex"}};
    // 成员、角色、当前用户、成员头像, 由member*方法处理
    private static final int MEMBERS = 300;
    private static final int ROLES = 301;
    private static final int USER_INFO = 302;
    private static final int MEMBER_AVATARS = 303;
    // 往来单位: 查询
    private static final int CONTACTS = 500;

    /**
     * Filled in onCreate and read by every other method; UriMatcher.match returns -1 (NO_MATCH)
     * for unknown URIs.
     */
    private UriMatcher matcher;

    @Override
    public boolean onCreate() {
        // Uses the same authority as ManifestNotifier, so URIs built there from this package
        // resolve here.
        String authority = ManifestNotifier.getAuthority(getContext().getPackageName());
        matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(authority, "categories", CATEGORIES);
        matcher.addURI(authority, "category/*", CATEGORY_ITEM);
        matcher.addURI(authority, "products", PRODUCTS);
        matcher.addURI(authority, "products/*", PRODUCT_ITEM);
        matcher.addURI(authority, "cuisines", CUISINES);
        matcher.addURI(authority, "cuisines/*", CUISINE_ITEM);
        matcher.addURI(authority, "productItems/*", PRODUCT_ITEMS);
        matcher.addURI(authority, "boms", BOMS);
        matcher.addURI(authority, "units", UNITS);
        matcher.addURI(authority, "units/*", UNIT_ITEM);
        matcher.addURI(authority, "productSku/*", PRODUCT_SKU);
        matcher.addURI(authority, "skutypes", SKU_TYPES);
        matcher.addURI(authority, "skutype/*", SKU_TYPE_ITEM);
        matcher.addURI(authority, "skuvalues/sku/*", SKU_VALUES_BY_SKU);
        matcher.addURI(authority, "skuvalues/type/*", SKU_VALUES_BY_TYPE);
        matcher.addURI(authority, "manifests/condition", MANIFEST_CONDITION);
        matcher.addURI(authority, "manifest/*", MANIFEST_ITEM);
        for (int i = 0; i < DINING_TABLES.length; i++) {
            matcher.addURI(authority, diningUris(i)[0].getPath().substring(1), DINING_LIST + i);
            matcher.addURI(authority, diningUris(i)[1].getPath().substring(1) + "/*", DINING_ITEM + i);
        }
        matcher.addURI(authority, "members", MEMBERS);
        matcher.addURI(authority, "roles", ROLES);
        matcher.addURI(authority, "userinfo", USER_INFO);
        matcher.addURI(authority, "member_avatars", MEMBER_AVATARS);
        matcher.addURI(authority, "contacts", CONTACTS);
        return true;
    }

    private ServiceManager services() {
        // Looked up again on every call, so each operation acts on whichever session is current at
        // that moment.
        return SessionManager.getInstance(getContext()).getCurrentSession().getServiceManager();
    }

    private void notifyCategories() {
        getContext().getContentResolver().notifyChange(ManifestNotifier.CategoryUris.getContentUri(getContext().getPackageName()), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = matcher.match(uri);
        // Must be tested before the code >= MEMBERS branch, since 500 also falls in that range.
        if (code == CONTACTS) {
            Cursor cursor = services().getContactsService().queryContacts();
            cursor.setNotificationUri(getContext().getContentResolver(),
                    ManifestNotifier.ContactsTable.getContentUri(getContext().getPackageName()));
            return cursor;
        }
        if (code >= MEMBERS) {
            return memberQuery(code);
        }
        // Must precede the code > GOODS test, since 200 and 201 are also greater than 100.
        if (code == MANIFEST_CONDITION || code == MANIFEST_ITEM) {
            return queryManifests(code, uri, selectionArgs);
        }
        if (code > GOODS) {
            return queryGoods(uri);
        }
        if (code >= SKU_TYPES && code <= SKU_VALUES_BY_TYPE) {
            return skuQuery(uri);
        }
        // Only list codes 30-32 are queried. Single-row codes 40-42 and NO_MATCH fall through to
        // the exception.
        if (code >= DINING_LIST && code < DINING_ITEM) {
            DiningTableService service = services().getDiningTableService();
            int i = code - DINING_LIST;
            // The index order follows DINING_TABLES: 0 regions, 1 types, 2 tables.
            Cursor cursor = i == 0 ? service.queryRegions() : i == 1 ? service.queryTypes() : service.queryTables();
            cursor.setNotificationUri(getContext().getContentResolver(), diningUris(i)[0]);
            return cursor;
        }
        if (code != CATEGORIES) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        Cursor cursor = services().getCategoryService().queryCategories();
        cursor.setNotificationUri(getContext().getContentResolver(), ManifestNotifier.CategoryUris.getContentUri(getContext().getPackageName()));
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = matcher.match(uri);
        if (code >= MEMBERS) {
            // Returns the URI with the userId from values appended when saveMember succeeds, and
            // null otherwise. CONTACTS (500) also lands here and makes memberWrite throw.
            return memberWrite(code, values, true) > 0 ? Uri.withAppendedPath(uri, values.getAsString("userId")) : null;
        }
        // MANIFEST_CONDITION and MANIFEST_ITEM also pass this test and are refused by insertGoods
        // with an exception.
        if (code > GOODS) {
            return insertGoods(uri, values);
        }
        if (code >= SKU_TYPES && code <= SKU_VALUES_BY_TYPE) {
            return skuInsert(uri, values);
        }
        if (code >= DINING_LIST && code < DINING_ITEM) {
            // A nonzero result means failure: null is returned and nothing is notified.
            if (services().getDiningTableService().insert(DINING_TABLES[code - DINING_LIST], values) != 0) {
                return null;
            }
            notifyDining(code - DINING_LIST);
            // The returned URI is the table's item base with the uuid from values appended.
            return Uri.withAppendedPath(diningUris(code - DINING_LIST)[1], values.getAsString("uuid"));
        }
        if (code != CATEGORIES) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // The new category's uuid is read back from category.uuid after addCategory, not from the
        // values.
        Category category = toCategory(values, "");
        if (services().getCategoryService().addCategory(category) != 0) {
            return null;
        }
        notifyCategories();
        return Uri.withAppendedPath(ManifestNotifier.CategoryUris.getItemBaseUri(getContext().getPackageName()), category.uuid);
    }

    /**
     * 被修改的行由values里的uuid指定; 多行时第二行起的键带序号后缀: uuid1, name1, ...
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = matcher.match(uri);
        if (code >= MEMBERS) {
            return memberWrite(code, values, false);
        }
        if (code > GOODS) {
            return updateGoods(uri, values);
        }
        if (code >= SKU_TYPES && code <= SKU_VALUES_BY_TYPE) {
            return skuUpdate(uri, values);
        }
        if (code >= DINING_LIST && code < DINING_ITEM) {
            int i = code - DINING_LIST;
            int count = 0;
            // Rows are read for n = 0, 1, 2, ... until a uuid key is missing, so a gap stops the
            // batch. With uuid, uuid1 and uuid3, only two rows are updated.
            for (int n = 0; values.containsKey("uuid" + (n == 0 ? "" : n)); n++) {
                ContentValues row = new ContentValues();
                for (String column : DINING_COLUMNS[i]) {
                    // Strips the suffix. With n=1, the key tableName1 is stored as tableName in
                    // the row passed to the service.
                    String key = column + (n == 0 ? "" : n);
                    if (values.containsKey(key)) {
                        row.put(column, values.getAsString(key));
                    }
                }
                // Only rows where the service returns 0 count, so the result is the number of rows
                // that succeeded, not the number submitted.
                if (services().getDiningTableService().update(DINING_TABLES[i], row) == 0) {
                    count++;
                }
            }
            if (count > 0) {
                notifyDining(i);
            }
            return count;
        }
        if (code != CATEGORIES) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        int count = 0;
        // Same suffix scheme as the dining loop. Each row becomes a full Category, with absent
        // strings null and sortIndex 0.
        for (int i = 0; values.containsKey("uuid" + (i == 0 ? "" : i)); i++) {
            Category category = toCategory(values, i == 0 ? "" : String.valueOf(i));
            if (services().getCategoryService().updateCategory(category) == 0) {
                count++;
            }
        }
        if (count > 0) {
            notifyCategories();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = matcher.match(uri);
        // Members, roles, user info, avatars and contacts have no delete.
        if (code >= MEMBERS) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        if (code == MANIFEST_ITEM) {
            // A nonzero service result gives 0. On success only the manifests URI is notified,
            // which order cursors from this provider are registered on.
            if (services().getManifestService().deleteManifest(uri.getLastPathSegment()) != 0) {
                return 0;
            }
            getContext().getContentResolver().notifyChange(ManifestNotifier.Manifests.getUri(getContext().getPackageName()), null);
            return 1;
        }
        if (code > GOODS) {
            return deleteGoods(uri);
        }
        if (code >= SKU_TYPES && code <= SKU_VALUES_BY_TYPE) {
            return skuDelete(uri);
        }
        // Earlier branches have already taken the codes above 100 and 10-13, so only 40-42 get
        // here. Code 40 maps to DINING_TABLES[0].
        if (code >= DINING_ITEM) {
            if (services().getDiningTableService().delete(DINING_TABLES[code - DINING_ITEM], uri.getLastPathSegment()) != 0) {
                return 0;
            }
            notifyDining(code - DINING_ITEM);
            return 1;
        }
        // Deleting needs category/<uuid>; the bare categories URI throws.
        if (code != CATEGORY_ITEM) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // The last path segment is the category uuid, and a nonzero result gives 0 with no
        // notification.
        if (services().getCategoryService().deleteCategory(uri.getLastPathSegment()) != 0) {
            return 0;
        }
        notifyCategories();
        return 1;
    }

    /**
     * 第i张桌台表的列表URI和单行URI的前缀
     */
    private Uri[] diningUris(int i) {
        // Any index other than 0 or 1 gives the dining table URIs.
        String pkg = getContext().getPackageName();
        switch (i) {
            case 0:
                return new Uri[]{ManifestNotifier.TableRegionUris.getContentUri(pkg), ManifestNotifier.TableRegionUris.getItemBaseUri(pkg)};
            case 1:
                return new Uri[]{ManifestNotifier.TableTypeUris.getContentUri(pkg), ManifestNotifier.TableTypeUris.getItemBaseUri(pkg)};
            default:
                return new Uri[]{ManifestNotifier.DiningTableUris.getContentUri(pkg), ManifestNotifier.DiningTableUris.getItemBaseUri(pkg)};
        }
    }

    /**
     * 桌台的查询带出区域名和桌型名, 所以区域和桌型改动时也通知桌台
     */
    private void notifyDining(int i) {
        getContext().getContentResolver().notifyChange(diningUris(i)[0], null);
        // With i == 2 the table list was just notified, so it is not notified again.
        if (i != 2) {
            getContext().getContentResolver().notifyChange(diningUris(2)[0], null);
        }
    }

    /**
     * suffix is "" for the first row and "1", "2", ... for later ones. Missing text keys become
     * null and a missing sortIndex becomes 0.
     */
    private static Category toCategory(ContentValues values, String suffix) {
        Category category = new Category();
        category.uuid = values.getAsString("uuid" + suffix);
        category.name = values.getAsString("name" + suffix);
        category.memo = values.getAsString("memo" + suffix);
        category.property = values.getAsString("property" + suffix);
        Integer sortIndex = values.getAsInteger("sortIndex" + suffix);
        category.sortIndex = sortIndex == null ? 0 : sortIndex;
        return category;
    }

    /**
     * 通知商品、菜品或单位的列表有变化
     */
    private Uri notifyGoods(int match) {
        String pkg = getContext().getPackageName();
        Uri changed = match == UNITS || match == UNIT_ITEM ? ManifestNotifier.UnitUri.getUri(pkg)
                : match == CUISINES || match == CUISINE_ITEM ? ManifestNotifier.Products.cuisineUri(pkg)
                : ManifestNotifier.Products.productUri(pkg);
        getContext().getContentResolver().notifyChange(changed, null);
        return changed;
    }

    private Cursor queryGoods(Uri uri) {
        ProductService service = services().getProductService();
        // Matches the URI again instead of receiving the code from query.
        int match = matcher.match(uri);
        Cursor cursor;
        switch (match) {
            case PRODUCTS:
            case CUISINES:
                // ProductService is given 1 for products and 2 for cuisines, with a null uuid for
                // the whole list.
                cursor = service.queryGoods(match == PRODUCTS ? 1 : 2, null);
                break;
            case PRODUCT_ITEM:
            case CUISINE_ITEM:
                cursor = service.queryGoods(match == PRODUCT_ITEM ? 1 : 2, uri.getLastPathSegment());
                break;
            case PRODUCT_ITEMS:
                // Returns at once, so the product-items cursor gets no notification URI.
                return service.queryItems(uri.getLastPathSegment());
            case UNITS:
                cursor = service.queryUnits();
                break;
            default:
                // UNIT_ITEM, BOMS and PRODUCT_SKU have no query and end here.
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        String pkg = getContext().getPackageName();
        // Single-item cursors watch the same list URI as their list, so any product or cuisine
        // change refreshes them.
        cursor.setNotificationUri(getContext().getContentResolver(), match == UNITS ? ManifestNotifier.UnitUri.getUri(pkg)
                : match == PRODUCTS || match == PRODUCT_ITEM ? ManifestNotifier.Products.productUri(pkg)
                : ManifestNotifier.Products.cuisineUri(pkg));
        return cursor;
    }

    private Uri insertGoods(Uri uri, ContentValues values) {
        ProductService service = services().getProductService();
        int match = matcher.match(uri);
        String uuid;
        switch (match) {
            case PRODUCTS:
            case CUISINES:
                uuid = service.addGoods(match == PRODUCTS ? 1 : 2, values);
                break;
            case UNITS:
                uuid = service.addUnit(values.getAsString("name"));
                break;
            case PRODUCT_SKU:
                // The result of saveProductSku is not checked. The SKU uuid from the path is
                // returned under the product URI, and products are notified.
                service.saveProductSku(uri.getLastPathSegment(), values);
                uuid = uri.getLastPathSegment();
                match = PRODUCTS;
                break;
            case BOMS:
                service.saveBoms(values);
                // The returned id is the cuisineUUID in values; if it is absent, null is returned
                // and nothing is notified.
                uuid = values.getAsString("cuisineUUID");
                match = CUISINES;
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // A null uuid from addGoods or addUnit is read as failure, so no notification is sent.
        if (uuid == null) {
            return null;
        }
        return Uri.withAppendedPath(notifyGoods(match), uuid);
    }

    private int updateGoods(Uri uri, ContentValues values) {
        ProductService service = services().getProductService();
        int match = matcher.match(uri);
        int count;
        if (match == PRODUCTS || match == CUISINES) {
            // Products and cuisines share one service call; match only picks which list is
            // notified.
            count = service.updateGoods(values);
        } else if (match == UNITS) {
            count = service.updateUnits(values);
        } else {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // Observers are notified only when the service reports at least one changed row.
        if (count > 0) {
            notifyGoods(match);
        }
        return count;
    }

    private int deleteGoods(Uri uri) {
        ProductService service = services().getProductService();
        int match = matcher.match(uri);
        int count;
        // Here the count comes straight from the service, not from a 0-means-success code as for
        // categories and SKU types.
        if (match == PRODUCT_ITEM || match == CUISINE_ITEM) {
            count = service.deleteGoods(uri.getLastPathSegment());
        } else if (match == UNIT_ITEM) {
            count = service.deleteUnit(uri.getLastPathSegment());
        } else {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        if (count > 0) {
            notifyGoods(match);
        }
        return count;
    }

    /**
     * Every SKU cursor, values included, is registered on this URI, so any SKU type write
     * refreshes them all.
     */
    private Uri skuTypesUri() {
        return ManifestNotifier.SkuTypeTable.getContentUri(getContext().getPackageName());
    }

    private Cursor skuQuery(Uri uri) {
        SKUService service = services().getSKUService();
        Cursor cursor;
        // SKU_TYPE_ITEM has no query and ends in the default branch.
        switch (matcher.match(uri)) {
            case SKU_TYPES:
                cursor = service.querySkuTypes();
                break;
            case SKU_VALUES_BY_SKU:
                cursor = service.querySkuValuesBySku(uri.getLastPathSegment());
                break;
            case SKU_VALUES_BY_TYPE:
                cursor = service.querySkuValuesByType(uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), skuTypesUri());
        return cursor;
    }

    private Uri skuInsert(Uri uri, ContentValues values) {
        if (matcher.match(uri) != SKU_TYPES) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        SKUType skuType = toSkuType(values, "");
        // A nonzero result gives null. On success the returned URI uses the skuTypeUUID held by
        // skuType after the add.
        if (services().getSKUService().addSkuType(skuType) != 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(skuTypesUri(), null);
        return Uri.withAppendedPath(ManifestNotifier.SkuTypeTable.getItemBaseUri(getContext().getPackageName()), skuType.getSkuTypeUUID());
    }

    /**
     * 被修改的行由values里的skuTypeUUID指定; 多行时第二行起的键带序号后缀: skuTypeUUID1, skuSortIndex1, ...
     */
    private int skuUpdate(Uri uri, ContentValues values) {
        if (matcher.match(uri) != SKU_TYPES) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        int count = 0;
        // The loop stops at the first missing skuTypeUUID<n>, and only rows where the service
        // returns 0 are counted.
        for (int i = 0; values.containsKey("skuTypeUUID" + (i == 0 ? "" : i)); i++) {
            if (services().getSKUService().updateSkuType(toSkuType(values, i == 0 ? "" : String.valueOf(i))) == 0) {
                count++;
            }
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(skuTypesUri(), null);
        }
        return count;
    }

    /**
     * 删除成功返回1; 被商品使用时返回-1003
     */
    private int skuDelete(Uri uri) {
        if (matcher.match(uri) != SKU_TYPE_ITEM) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        int result = services().getSKUService().deleteSkuType(uri.getLastPathSegment());
        // The in-use result goes to the caller unchanged and nothing is notified. Any other
        // nonzero result becomes 0.
        if (result == SKUService.IN_USE) {
            return result;
        }
        if (result != 0) {
            return 0;
        }
        getContext().getContentResolver().notifyChange(skuTypesUri(), null);
        return 1;
    }

    private static SKUType toSkuType(ContentValues values, String suffix) {
        // The name is passed to the constructor, and a missing skuSortIndex becomes 0.
        SKUType skuType = new SKUType(values.getAsString("skuTypeName" + suffix));
        skuType.setSkuTypeUUID(values.getAsString("skuTypeUUID" + suffix));
        Integer sortIndex = values.getAsInteger("skuSortIndex" + suffix);
        skuType.setSkuSortIndex(sortIndex == null ? 0 : sortIndex);
        return skuType;
    }

    /**
     * 订单的游标每行一张订单: uuid 和整单的JSON(manifest列), 由CursorParser.parseManifestList读出
     */
    private Cursor queryManifests(int code, Uri uri, String[] selectionArgs) {
        ManifestService service = services().getManifestService();
        List<Manifest> manifests;
        if (code == MANIFEST_ITEM) {
            Manifest manifest = service.getManifest(uri.getLastPathSegment());
            // A missing order gives an empty cursor rather than null.
            manifests = manifest == null ? new ArrayList<Manifest>() : Collections.singletonList(manifest);
        } else {
            // With no selectionArgs, a default ManifestCondition is used; otherwise only the first
            // argument is parsed as JSON.
            ManifestCondition condition = selectionArgs == null || selectionArgs.length == 0 ? new ManifestCondition()
                    : JSON.parseObject(selectionArgs[0], ManifestCondition.class);
            manifests = service.queryManifests(condition);
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{"uuid", "manifest"});
        for (Manifest manifest : manifests) {
            // The uuid column holds manifest.id, and the manifest column holds the whole order
            // serialized with fastjson.
            cursor.addRow(new Object[]{manifest.id, JSON.toJSONString(manifest)});
        }
        cursor.setNotificationUri(getContext().getContentResolver(), ManifestNotifier.Manifests.getUri(getContext().getPackageName()));
        return cursor;
    }

    private Cursor memberQuery(int code) {
        String pkg = getContext().getPackageName();
        Cursor cursor;
        Uri notifyUri;
        if (code == MEMBERS || code == MEMBER_AVATARS) {
            // Avatars are served from the same members cursor, and both are notified on the Member
            // URI.
            cursor = services().getPermissionService().queryMembers();
            notifyUri = ManifestNotifier.Member.getUri(pkg);
        } else if (code == ROLES) {
            cursor = services().getPermissionService().queryRoles();
            notifyUri = ManifestNotifier.Role.getUri(pkg);
        } else {
            // 当前会话的用户, 离线时没有行
            UserInfo userInfo = SessionManager.getInstance(getContext()).getUserInfo();
            MatrixCursor userCursor = new MatrixCursor(new String[]{"userId", "token", "phone", "bookId", "avatarUrl"});
            if (userInfo != null) {
                userCursor.addRow(new Object[]{userInfo.getUserId(), userInfo.getToken(), userInfo.getPhone(),
                        userInfo.getBookId(), userInfo.getAvatarUrl()});
            }
            cursor = userCursor;
            notifyUri = ManifestNotifier.UserInfo.getUri(pkg);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), notifyUri);
        return cursor;
    }

    /**
     * 新增或按values里的userId修改一个成员; 当前用户的角色随之重读
     */
    private int memberWrite(int code, ContentValues values, boolean insert) {
        if (code != MEMBERS) {
            // Only MEMBERS is writable. Roles, user info, avatars and contacts all throw here.
            throw new IllegalArgumentException("Unknown uri code " + code);
        }
        // On insert, any saveMember result other than -1 counts as one row. On update, the count
        // comes from updateMember.
        int count = insert ? (services().getPermissionService().saveMember(values) != -1 ? 1 : 0)
                : services().getPermissionService().updateMember(values);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(ManifestNotifier.Member.getUri(getContext().getPackageName()), null);
            // Runs only after a successful write, so the current user's role is reloaded after a
            // member change.
            AccountSession.reloadRole(false);
        }
        return count;
    }
}
