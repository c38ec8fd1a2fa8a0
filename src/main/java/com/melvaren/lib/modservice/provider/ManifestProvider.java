package com.melvaren.lib.modservice.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.melvaren.lib.modcore.ProductService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.useragent.SessionManager;

/**
 * 描述：本应用的ContentProvider, 读写当前会话的账本
 */
public class ManifestProvider extends ContentProvider {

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

    private UriMatcher matcher;

    @Override
    public boolean onCreate() {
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
        return true;
    }

    private ServiceManager services() {
        return SessionManager.getInstance(getContext()).getCurrentSession().getServiceManager();
    }

    private void notifyCategories() {
        getContext().getContentResolver().notifyChange(ManifestNotifier.CategoryUris.getContentUri(getContext().getPackageName()), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (matcher.match(uri) > GOODS) {
            return queryGoods(uri);
        }
        if (matcher.match(uri) != CATEGORIES) {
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
        if (matcher.match(uri) > GOODS) {
            return insertGoods(uri, values);
        }
        if (matcher.match(uri) != CATEGORIES) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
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
        if (matcher.match(uri) > GOODS) {
            return updateGoods(uri, values);
        }
        if (matcher.match(uri) != CATEGORIES) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        int count = 0;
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
        if (matcher.match(uri) > GOODS) {
            return deleteGoods(uri);
        }
        if (matcher.match(uri) != CATEGORY_ITEM) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        if (services().getCategoryService().deleteCategory(uri.getLastPathSegment()) != 0) {
            return 0;
        }
        notifyCategories();
        return 1;
    }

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
        int match = matcher.match(uri);
        Cursor cursor;
        switch (match) {
            case PRODUCTS:
            case CUISINES:
                cursor = service.queryGoods(match == PRODUCTS ? 1 : 2, null);
                break;
            case PRODUCT_ITEM:
            case CUISINE_ITEM:
                cursor = service.queryGoods(match == PRODUCT_ITEM ? 1 : 2, uri.getLastPathSegment());
                break;
            case PRODUCT_ITEMS:
                return service.queryItems(uri.getLastPathSegment());
            case UNITS:
                cursor = service.queryUnits();
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        String pkg = getContext().getPackageName();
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
                service.saveProductSku(uri.getLastPathSegment(), values);
                uuid = uri.getLastPathSegment();
                match = PRODUCTS;
                break;
            case BOMS:
                service.saveBoms(values);
                uuid = values.getAsString("cuisineUUID");
                match = CUISINES;
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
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
            count = service.updateGoods(values);
        } else if (match == UNITS) {
            count = service.updateUnits(values);
        } else {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        if (count > 0) {
            notifyGoods(match);
        }
        return count;
    }

    private int deleteGoods(Uri uri) {
        ProductService service = services().getProductService();
        int match = matcher.match(uri);
        int count;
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
}
