package com.melvaren.app.presenter.product;

import com.melvaren.app.presenter.IPresenter;

/**
 * 描述：商品列表: 类型、单位、规格类型和商品, 数据有变化时重新加载
 */
public interface IProductListPresenter extends IPresenter {

    /**
     * @param productType 1原料, 2菜品
     */
    void loadProductListInfo(int productType);
}
