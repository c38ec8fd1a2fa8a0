/*
 * Callbacks a page implements to hear about saves, errors and messages; each one does nothing
 * unless overridden.
 */
package com.melvaren.app.view.smallshop;

/**
 * 描述：ISmallShopDataPresenter 的页面回调
 */
public interface SkuListView {

    /**
     * 保存完成
     */
    default void onSaveFinished(String name) {
    }

    default void onError(String error) {
    }

    default void onMessage(String msg) {
    }
}
