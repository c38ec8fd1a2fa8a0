/*
 * Binds to the manifest operate service and passes the service taken from its binder to the view;
 * when the view is destroyed it unbinds and drops the view. The bound flag stops a second bind
 * while one is active and stops an unbind of a connection that was never bound.
 */
package com.melvaren.app.presenter.impl.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.IServicePresenter;
import com.melvaren.app.view.ManifestOpView;
import com.melvaren.lib.modservice.service.ManifestOperateService;

/**
 * 描述：绑定录单服务; 页面销毁时解绑
 */
public class ServicePresenter extends BasePresenter implements IServicePresenter {

    private ManifestOpView mView;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // mView is null when the view was not a ManifestOpView or the page is gone. The binder
            // type check keeps the cast from failing on any other binder.
            if (mView != null && service instanceof ManifestOperateService.ManifestBinder) {
                mView.onManifestServiceReady(((ManifestOperateService.ManifestBinder) service).getService());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public ServicePresenter(@NonNull Object view) {
        super(view);
        // Any other view type leaves mView null, so the connection callback then delivers nothing.
        mView = view instanceof ManifestOpView ? (ManifestOpView) view : null;
    }

    @Override
    public void bindManifestOpService() {
        if (!bound) {
            // bound takes bindService's return value, so a failed bind leaves it false and a later
            // call tries again.
            bound = mContext.bindService(ManifestOperateService.createIntent(mContext), connection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onDestroyView() {
        if (bound) {
            // Unbinding runs before mView is cleared and before the base class tears down its own
            // state.
            mContext.unbindService(connection);
            bound = false;
        }
        mView = null;
        super.onDestroyView();
    }
}
