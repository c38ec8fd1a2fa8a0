/*
 * Two lookups by uuid, one for products and one for cuisines, plus a name check that answers
 * directly as a boolean.
 */
package com.melvaren.app.presenter.product;

import com.melvaren.app.presenter.IPresenter;

/**
 * 描述：读取一个商品或菜品(含单品)
 */
public interface IProductPresenter extends IPresenter {

    void queryOneProduct(String uuid);

    void queryOneCuisine(String uuid);

    /**
     * 商品和菜品里有不止一个叫这个名字
     */
    boolean isProductNameDuplicate(String name);
}
