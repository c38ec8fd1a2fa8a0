/*
 * pullOrders takes no arguments, while deliverManifest acts on one Manifest the caller already
 * holds.
 */
package com.melvaren.app.presenter.smallshop;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.Manifest;

/**
 * 描述：小麦铺订单的拉取(接单)和发货
 */
public interface ISmallShopManifestPresenter extends IPresenter {

    void deliverManifest(Manifest manifest);

    void pullOrders();
}
