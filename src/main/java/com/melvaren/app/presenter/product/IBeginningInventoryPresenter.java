/*
 * A single call taking the uuid of the product whose opening stock is read.
 */
package com.melvaren.app.presenter.product;

import com.melvaren.app.presenter.IPresenter;

/**
 * 描述：读取商品的期初库存
 */
public interface IBeginningInventoryPresenter extends IPresenter {

    void loadBeginningInventory(String productUuid);
}
