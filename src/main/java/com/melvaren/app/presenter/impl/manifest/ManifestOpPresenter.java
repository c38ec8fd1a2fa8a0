/*
 * Starts or resumes manifest entry through a ManifestOperateService handed in by init. Every
 * operation is skipped while no service is set, so init must come before any start call; the
 * boolean-returning starts report false in that case. Only a view that implements ManifestOpView
 * receives state callbacks; any other view object gets none.
 */
package com.melvaren.app.presenter.impl.manifest;

import android.support.annotation.NonNull;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.IManifestOpPresenter;
import com.melvaren.app.view.ManifestOpView;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.modservice.service.ManifestOperateService;

/**
 * 描述：经录单服务开单. 进货单类型0, 出货(销售)单类型1
 */
public class ManifestOpPresenter extends BasePresenter implements IManifestOpPresenter {

    private ManifestOpView mView;
    private ManifestOperateService service;

    public ManifestOpPresenter(@NonNull Object view) {
        super(view);
        mView = view instanceof ManifestOpView ? (ManifestOpView) view : null;
    }

    @Override
    public void init(ManifestOperateService service) {
        this.service = service;
    }

    /**
     * Returns false without touching the service when init has not run or onDestroyView has
     * cleared it.
     */
    private boolean start(int type) {
        if (service == null) {
            return false;
        }
        service.startManifest(type);
        return true;
    }

    @Override
    public boolean startNewPurchase() {
        return start(0);
    }

    @Override
    public boolean startNewShipment() {
        return start(1);
    }

    @Override
    public void startNewShipment(TableUsage usage) {
        boolean started = start(1);
        if (started) {
            // The table label is the region name followed directly by the table name, e.g. region
            // "A" and table "3" give "A3".
            service.setDiningTable(usage.tableID, usage.regionName + usage.tableName);
        }
        // The view hears the outcome even when starting failed, as false.
        if (mView != null) {
            mView.onOperationStateChanged(started);
        }
    }

    @Override
    public void recoverManifest(Manifest manifest) {
        if (service != null) {
            service.startManifestEdit(manifest);
        }
    }

    @Override
    public void setDiningTable(long tableId, String tableName) {
        if (service != null) {
            service.setDiningTable(tableId, tableName);
        }
    }

    @Override
    public void setOldTransactions(Manifest.ManifestTransaction[] transactions) {
        if (service != null) {
            service.setOldTransactions(transactions);
        }
    }

    @Override
    public void onDestroyView() {
        mView = null;
        service = null;
        super.onDestroyView();
    }
}
