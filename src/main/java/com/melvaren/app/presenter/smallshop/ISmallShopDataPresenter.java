package com.melvaren.app.presenter.smallshop;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.Category;

/**
 * 描述：小店数据(类型)的修改, 先写小店服务器再写本地
 */
public interface ISmallShopDataPresenter extends IPresenter {

    void addCategory(Category category);

    void updateCategory(Category category);

    void deleteCategory(String categoryUuid);
}
