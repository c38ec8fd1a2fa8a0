/*
 * Loads one product or one cuisine from the local content provider and hands it to the view, or
 * shows an error when no row exists. Both public queries go through queryOne. It reads the main
 * row first and only then fills that row's items from a second query keyed by the same uuid. The
 * duplicate-name check does not use the provider; it asks the current session's product service.
 */
package com.melvaren.app.presenter.impl.product;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.product.IProductPresenter;
import com.melvaren.app.view.product.IProductView;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.lib.modservice.util.CursorParser;
import com.melvaren.useragent.SessionManager;

import java.util.List;

/**
 * 描述：从本地ContentProvider读取一个商品或菜品及其单品
 */
public class ProductPresenter extends BasePresenter implements IProductPresenter {

    private IProductView mView;

    public ProductPresenter(IProductView view) {
        super(view);
        mView = view;
    }

    @Override
    public void queryOneProduct(String uuid) {
        // Passing false tells the parser to build plain products from the product URI.
        Product product = queryOne(ManifestNotifier.Products.productUri(mContext.getPackageName()), uuid, false);
        if (product == null) {
            mView.showError("原料不存在");
        } else {
            mView.onProductLoaded(product);
        }
    }

    @Override
    public void queryOneCuisine(String uuid) {
        // Passing true selects cuisine parsing, and the cast to Cuisine below relies on the parser
        // returning a Cuisine for this flag.
        Product cuisine = queryOne(ManifestNotifier.Products.cuisineUri(mContext.getPackageName()), uuid, true);
        if (cuisine == null) {
            mView.showError("菜品不存在");
        } else {
            mView.onCuisineLoaded((Cuisine) cuisine);
        }
    }

    /**
     * Returns null only when the first query yields no rows. Otherwise only the first row is used,
     * and its productItems array is replaced by whatever the item query returns, including an
     * empty array. Each cursor is closed by try-with-resources before the next step.
     */
    private Product queryOne(Uri goodsUri, String uuid, boolean cuisine) {
        ContentResolver resolver = mContext.getContentResolver();
        Product product;
        try (Cursor cursor = resolver.query(Uri.withAppendedPath(goodsUri, uuid), null, null, null, null)) {
            List<Product> products = CursorParser.parseProducts(cursor, cuisine);
            if (products.isEmpty()) {
                return null;
            }
            product = products.get(0);
        }
        // This query runs only after a product was found, and it looks up items by the same uuid
        // appended to the items URI.
        try (Cursor cursor = resolver.query(Uri.parse(ManifestNotifier.Products.productItemsUri(mContext.getPackageName()) + uuid),
                null, null, null, null)) {
            List<ProductItem> items = CursorParser.parseProductItems(cursor);
            product.productItems = items.toArray(new ProductItem[items.size()]);
        }
        return product;
    }

    @Override
    public boolean isProductNameDuplicate(String name) {
        // A count of 1 returns false and 2 or more returns true, so a single existing record with
        // this name is not reported as a duplicate.
        return SessionManager.getInstance(mContext).getCurrentSession().getServiceManager().getProductService()
                .countGoodsByName(name) > 1;
    }
}
