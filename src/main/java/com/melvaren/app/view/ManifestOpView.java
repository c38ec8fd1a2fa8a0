/*
 * Callbacks for pages that use the manifest operation service. Only onManifestServiceReady must be
 * implemented; the result and state hooks default to no-ops.
 */
package com.melvaren.app.view;

import android.support.annotation.NonNull;

import com.melvaren.lib.modservice.service.ManifestOperateService;

/**
 * 描述：录单服务(ManifestOperateService)已绑定, 及开单的结果; 页面只实现用到的
 */
public interface ManifestOpView {

    /**
     * IServicePresenter.bindManifestOpService 绑定成功
     */
    void onManifestServiceReady(@NonNull ManifestOperateService service);

    default void onOperationResult(boolean success, String errorMsg) {
    }

    /**
     * IManifestOpPresenter 开始(或没能开始)一张新单
     */
    default void onOperationStateChanged(boolean started) {
    }
}
