/*
 * Loads one manifest into ManifestOperateService, either as an edit of the original or as a copy,
 * then opens the sale manifest screen. Both public methods funnel into open. It binds to the
 * service, calls the matching start method once connected, unbinds, and only then starts
 * SaleManifestActivity, so the screen opens after the service already holds the manifest.
 */
package com.melvaren.app.presenter.impl.manifest;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.ICopyEditManifestPresenter;
import com.melvaren.app.ui.manifest.SaleManifestActivity;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.service.ManifestOperateService;

/**
 * 描述：把一张单据放进录单服务(编辑原单或复制成新单), 再打开开单页
 */
public class CopyEditManifestPresenter extends BasePresenter implements ICopyEditManifestPresenter {

    private final Object owner;

    public CopyEditManifestPresenter(@NonNull Object view) {
        super(view);
        owner = view;
    }

    @Override
    public void checkAndEditManifest(Manifest manifest) {
        open(manifest, true);
    }

    @Override
    public void copyManifest(Manifest manifest) {
        open(manifest, false);
    }

    private void open(final Manifest manifest, final boolean edit) {
        // Uses the fragment's host activity when the owner is an attached fragment, otherwise the
        // presenter's own context; that same context binds, unbinds and launches the activity.
        final Context context = owner instanceof Fragment && ((Fragment) owner).getActivity() != null
                ? ((Fragment) owner).getActivity() : mContext;
        context.bindService(ManifestOperateService.createIntent(context), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ManifestOperateService service = ((ManifestOperateService.ManifestBinder) binder).getService();
                if (edit) {
                    service.startManifestEdit(manifest);
                } else {
                    service.startManifestCopy(manifest);
                }
                context.unbindService(this);
                // Type 1 is the shipment (sale) type used by ManifestOpPresenter, so a purchase
                // manifest opens the screen with false.
                SaleManifestActivity.startPrepared(context, manifest.getType() == 1);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
