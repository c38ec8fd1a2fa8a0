/*
 * Category and SKU changes each come as add, update and delete calls. Adds and updates carry the
 * full object, with SKU types bringing their value list. Deletes take only the uuid string.
 */
package com.melvaren.app.presenter.smallshop;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;

import java.util.ArrayList;

/**
 * 描述：小店数据(类型、规格)的修改, 先写小店服务器再写本地
 */
public interface ISmallShopDataPresenter extends IPresenter {

    void addCategory(Category category);

    void updateCategory(Category category);

    void deleteCategory(String categoryUuid);

    void addSku(SKUType skuType, ArrayList<SKUValue> skuValues);

    void updateSku(SKUType skuType, ArrayList<SKUValue> skuValues);

    void deleteSku(String skuTypeUuid);
}
