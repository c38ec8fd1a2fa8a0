/*
 * Queries a product's beginning inventory through the current session's product service and hands
 * the parsed result to the view, all on the calling thread. The cursor is closed by
 * try-with-resources once parsing is done.
 */
package com.melvaren.app.presenter.impl.product;

import android.database.Cursor;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.product.IBeginningInventoryPresenter;
import com.melvaren.app.view.product.IBeginningInventoryView;
import com.melvaren.lib.modservice.util.CursorParser;
import com.melvaren.useragent.SessionManager;

/**
 * 描述：读取商品的期初库存
 */
public class BeginningInventoryPresenter extends BasePresenter implements IBeginningInventoryPresenter {

    private IBeginningInventoryView mView;

    public BeginningInventoryPresenter(IBeginningInventoryView view) {
        super(view);
        mView = view;
    }

    @Override
    public void loadBeginningInventory(String productUuid) {
        try (Cursor cursor = SessionManager.getInstance(mContext).getCurrentSession().getServiceManager()
                .getProductService().queryBeginningInventory(productUuid)) {
            mView.onBeginningInventoryLoaded(CursorParser.parseBeginningInventory(cursor));
        }
    }
}
