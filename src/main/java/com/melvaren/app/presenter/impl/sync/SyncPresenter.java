/*
 * Starts a background account data sync and reports the outcome to the inventory view as a status
 * code with a description. Codes 0 (not logged in) and 1 (no network) are chosen here without
 * starting the sync. Codes 2 (failed) and 3 (succeeded) come from the result broadcast.
 */
package com.melvaren.app.presenter.impl.sync;

import android.content.Intent;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.ISyncPresenter;
import com.melvaren.app.view.InventoryView;
import com.melvaren.lib.common.util.NetworkUtils;
import com.melvaren.lib.modservice.service.MMRDataService;
import com.melvaren.useragent.AccountSession;

/**
 * 描述：下拉刷新时在后台同步账本, 结果经 "action.pushAllAccountBooks" 返回页面
 */
public class SyncPresenter extends BasePresenter implements ISyncPresenter {

    private InventoryView mView;

    public SyncPresenter(InventoryView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{"action.pushAllAccountBooks"};
    }

    @Override
    public void onLocalReceive(Intent intent) {
        // 同一广播不带结果时是同步请求(如推送触发), 不是结果
        if (mView != null && intent.hasExtra("extra.result")) {
            boolean result = intent.getBooleanExtra("extra.result", false);
            // A true result extra maps to 3 and false to 2; the description is null when the
            // broadcast has none.
            mView.onSyncFinished(result ? 3 : 2, intent.getStringExtra("extra.resultDescription"));
        }
    }

    @Override
    public void startSync() {
        // Login is checked before the network, so a logged-out user offline gets code 0.
        if (!AccountSession.isLoggedIn()) {
            mView.onSyncFinished(0, "");
        } else if (!NetworkUtils.isNetworkAvailable(mContext)) {
            mView.onSyncFinished(1, "");
        } else {
            // No callback here; the view hears back only through the result broadcast.
            MMRDataService.startDataSync(mContext);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
    }
}
