/*
 * Deletes a product through the current session's product service. When the service reports 1, it
 * tells observers of the product and cuisine URIs to reload. Either way it passes success or
 * failure to the view.
 */
package com.melvaren.app.presenter.impl.accountbook;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.accountbook.IClearDataPresenter;
import com.melvaren.app.view.accountbook.IClearDataView;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.useragent.SessionManager;

/**
 * 描述：清除数据
 */
public class ClearDataPresenter extends BasePresenter implements IClearDataPresenter {

    private IClearDataView mView;

    public ClearDataPresenter(IClearDataView view) {
        super(view);
        mView = view;
    }

    @Override
    public void forceDeleteProduct(String productUuid) {
        int result = SessionManager.getInstance(mContext).getCurrentSession().getServiceManager()
                .getProductService().forceDeleteGoods(productUuid);
        // Only a result of exactly 1 counts as success; any other value skips both notifications
        // and reports false.
        if (result == 1) {
            String pkg = mContext.getPackageName();
            mContext.getContentResolver().notifyChange(ManifestNotifier.Products.productUri(pkg), null);
            mContext.getContentResolver().notifyChange(ManifestNotifier.Products.cuisineUri(pkg), null);
        }
        mView.onForceDeleteResult(result == 1);
    }
}
