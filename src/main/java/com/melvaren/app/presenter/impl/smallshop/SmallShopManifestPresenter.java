/*
 * Starts small shop order pulls and deliveries and relays their broadcasts to the manifest view,
 * which re-queries on success. The delivering flag separates a delivery this page started from one
 * started elsewhere, since both arrive under the same action.
 */
package com.melvaren.app.presenter.impl.smallshop;

import android.content.Intent;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.smallshop.ISmallShopManifestPresenter;
import com.melvaren.app.view.manifest.ManifestView;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.service.SmallShopService;
import com.melvaren.useragent.result.SmallShopResult;

/**
 * 描述：小麦铺订单的拉取和发货(SmallShopService); 结果给ManifestView.onOperationResult, 成功时页面重新查询
 */
public class SmallShopManifestPresenter extends BasePresenter implements ISmallShopManifestPresenter {

    private ManifestView mView;
    /**
     * Set by deliverManifest and cleared after any delivery broadcast, so it tracks one
     * outstanding delivery.
     */
    private boolean delivering;

    public SmallShopManifestPresenter(ManifestView view) {
        super(view);
        mView = view;
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{"action.deliveryOrder", "action.pullAndSaveOrders"};
    }

    @Override
    public void onLocalReceive(Intent intent) {
        if (mView == null) {
            return;
        }
        if ("action.pullAndSaveOrders".equals(intent.getAction())) {
            // A pull broadcast always reports success with an empty message, whatever it carries,
            // so the page re-queries.
            mView.onOperationResult(true, "");
            return;
        }
        SmallShopResult result = (SmallShopResult) intent.getSerializableExtra("result");
        boolean success = result != null && result.success;
        // 别的页面发的货只在成功时刷新
        if (success || delivering) {
            // A failure is shown only when this page started a delivery; for example, a failed
            // delivery from another page while delivering is false produces no callback.
            mView.onOperationResult(success, result == null ? "请先登录" : result.message);
        }
        // Cleared whether or not a callback was made.
        delivering = false;
    }

    @Override
    public void deliverManifest(Manifest manifest) {
        delivering = true;
        SmallShopService.startDeliveryOrder(mContext, manifest);
    }

    @Override
    public void pullOrders() {
        SmallShopService.startPullAndSaveOrders(mContext);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
    }
}
