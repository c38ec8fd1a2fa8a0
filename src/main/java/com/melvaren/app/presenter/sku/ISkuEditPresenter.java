/*
 * loadSkuValue takes the SKUType whose values are edited. addSkuValue takes new text,
 * removeSkuValue takes an existing SKUValue, and save writes the result.
 */
package com.melvaren.app.presenter.sku;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;

/**
 * 描述：规格编辑: 载入、增删属性, 保存到本地
 */
public interface ISkuEditPresenter extends IPresenter {

    void loadSkuValue(SKUType skuType);

    void addSkuValue(String value);

    void removeSkuValue(SKUValue skuValue);

    void save();
}
