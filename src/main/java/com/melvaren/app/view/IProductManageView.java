/*
 * Page callbacks reporting whether a product update or save succeeded.
 */
package com.melvaren.app.view;

/**
 * 描述：商品管理的页面回调
 */
public interface IProductManageView {

    void onUpdateResult(boolean success);

    void onSaveResult(boolean success);
}
