/*
 * Loads categories, units, SKU types and products from the local content provider and pushes each
 * to the view in that order. loadProductListInfo records the product type, registers one
 * ContentObserver on all four URIs the first time, and loads at once; any later change reruns load
 * on the main looper. onDestroyView unregisters the observer, and load does nothing once the view
 * is gone.
 */
package com.melvaren.app.presenter.impl.product;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.product.IProductListPresenter;
import com.melvaren.app.view.product.IProductListView;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modservice.dao.ICategoryDaoImpl;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.lib.modservice.util.CursorParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述：从本地ContentProvider读取商品列表所需的数据; 商品、类型、单位或规格有变化时重新送达
 */
public class ProductListPresenter extends BasePresenter implements IProductListPresenter {

    private IProductListView mView;
    private int productType;
    private ContentObserver observer;

    public ProductListPresenter(IProductListView view) {
        super(view);
        mView = view;
    }

    @Override
    public void loadProductListInfo(int productType) {
        this.productType = productType;
        // The observer is registered only once, so repeated loads don't stack observers; the goods
        // URI watched is the one for the product type of that first call.
        if (observer == null) {
            observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    load();
                }
            };
            ContentResolver resolver = mContext.getContentResolver();
            String pkg = mContext.getPackageName();
            // true also notifies for changes under descendant URIs.
            resolver.registerContentObserver(goodsUri(), true, observer);
            resolver.registerContentObserver(ManifestNotifier.CategoryUris.getContentUri(pkg), true, observer);
            resolver.registerContentObserver(ManifestNotifier.UnitUri.getUri(pkg), true, observer);
            resolver.registerContentObserver(ManifestNotifier.SkuTypeTable.getContentUri(pkg), true, observer);
        }
        load();
    }

    private Uri goodsUri() {
        String pkg = mContext.getPackageName();
        return productType == 2 ? ManifestNotifier.Products.cuisineUri(pkg) : ManifestNotifier.Products.productUri(pkg);
    }

    /**
     * load runs the queries on the thread that called loadProductListInfo or, for change
     * notifications, on the main thread.
     */
    private void load() {
        if (mView == null) {
            return;
        }
        ContentResolver resolver = mContext.getContentResolver();
        String pkg = mContext.getPackageName();

        // LinkedHashMap keeps the provider's row order, so categories and SKU types reach the view
        // in cursor order; a repeated key keeps its first position with the last value.
        LinkedHashMap<String, String> categoryNames = new LinkedHashMap<>();
        try (Cursor cursor = resolver.query(ManifestNotifier.CategoryUris.getContentUri(pkg), null, null, null, null)) {
            for (Category category : ICategoryDaoImpl.parseCategories(cursor)) {
                categoryNames.put(category.uuid, category.name);
            }
        }
        mView.onCategoriesLoaded(categoryNames);

        List<String> unitNames = new ArrayList<>();
        try (Cursor cursor = resolver.query(ManifestNotifier.UnitUri.getUri(pkg), null, null, null, null)) {
            while (cursor.moveToNext()) {
                // getColumnIndexOrThrow throws if the column is missing rather than reading a
                // wrong one.
                unitNames.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
        }
        mView.onUnitsLoaded(unitNames);

        Map<String, String> skuTypes = new LinkedHashMap<>();
        try (Cursor cursor = resolver.query(ManifestNotifier.SkuTypeTable.getContentUri(pkg), null, null, null, null)) {
            while (cursor.moveToNext()) {
                skuTypes.put(cursor.getString(cursor.getColumnIndexOrThrow("skuTypeUUID")),
                        cursor.getString(cursor.getColumnIndexOrThrow("skuTypeName")));
            }
        }
        mView.onSkuTypesLoaded(skuTypes);

        // Product type 2 selects the cuisine URI and passes true as the parser flag; every other
        // type uses the product URI.
        try (Cursor cursor = resolver.query(goodsUri(), null, null, null, null)) {
            mView.onProductListLoaded(CursorParser.parseProducts(cursor, productType == 2));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (observer != null) {
            mContext.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        mView = null;
    }
}
