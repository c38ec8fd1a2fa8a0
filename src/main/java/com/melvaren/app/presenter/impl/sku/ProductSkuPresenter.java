/*
 * Reads the values of one sku from the local provider and always calls the view back with a list,
 * which is empty when the sku uuid is null or empty.
 */
package com.melvaren.app.presenter.impl.sku;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.sku.IProductSkuPresenter;
import com.melvaren.app.view.sku.IProductSkuView;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.lib.modservice.util.CursorParser;

import java.util.ArrayList;

/**
 * 描述：从本地ContentProvider读取商品的规格属性
 */
public class ProductSkuPresenter extends BasePresenter implements IProductSkuPresenter {

    private IProductSkuView mView;

    public ProductSkuPresenter(IProductSkuView view) {
        super(view);
        mView = view;
    }

    @Override
    public void loadProductSku(String skuUuid) {
        ArrayList<SKUValue> values = new ArrayList<>();
        // An empty uuid skips the query but the view still gets its callback, with the empty list.
        if (!TextUtils.isEmpty(skuUuid)) {
            Uri uri = Uri.parse(ManifestNotifier.Skus.valuesBySkuUri(mContext.getPackageName()) + skuUuid);
            // The cursor is closed by try-with-resources once its rows are parsed into the list.
            try (Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null)) {
                values.addAll(CursorParser.parseSkuValues(cursor));
            }
        }
        mView.onProductSkuLoaded(values);
    }
}
