/*
 * Page callbacks for the sync result and for list loading. The load hooks have empty defaults, so
 * a page overrides only the ones it uses.
 */
package com.melvaren.app.view;

/**
 * 描述：库存与单据列表页面
 */
public interface InventoryView {

    /**
     * 同步结束: 0 未登录, 1 没有网络, 2 同步失败(message为原因), 3 同步成功
     */
    void onSyncFinished(int resultCode, String message);

    /**
     * 单据列表的加载过程(IManifestPresenter)
     */
    default void onLoadStart() {
    }

    default void onLoadComplete() {
    }

    default void onLoadError() {
    }

    default void onLoadCancel() {
    }
}
