/*
 * A single call binds the service; readiness is reported through the view callback.
 */
package com.melvaren.app.presenter;

/**
 * 描述：绑定录单服务, 绑定后回调 ManifestOpView.onManifestServiceReady
 */
public interface IServicePresenter extends IPresenter {

    void bindManifestOpService();
}
