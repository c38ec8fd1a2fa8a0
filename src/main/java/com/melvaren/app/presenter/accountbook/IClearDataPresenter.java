package com.melvaren.app.presenter.accountbook;

import com.melvaren.app.presenter.IPresenter;

/**
 * 描述：清除数据
 */
public interface IClearDataPresenter extends IPresenter {

    /**
     * 库存盘点为0后删除商品
     */
    void forceDeleteProduct(String productUuid);
}
