package com.melvaren.app.presenter.sku;

import com.melvaren.app.presenter.IPresenter;

/**
 * 描述：商品的规格属性
 */
public interface IProductSkuPresenter extends IPresenter {

    /**
     * 读取一组规格(商品的skuUUID)含有的属性
     */
    void loadProductSku(String skuUuid);
}
