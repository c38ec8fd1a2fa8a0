package com.melvaren.lib.modservice.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.useragent.SessionManager;

/**
 * 描述：本应用的ContentProvider, 读写当前会话的账本
 */
public class ManifestProvider extends ContentProvider {

    private static final int CATEGORIES = 1;
    private static final int CATEGORY_ITEM = 2;

    private UriMatcher matcher;

    @Override
    public boolean onCreate() {
        String authority = ManifestNotifier.getAuthority(getContext().getPackageName());
        matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(authority, "categories", CATEGORIES);
        matcher.addURI(authority, "category/*", CATEGORY_ITEM);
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
}
