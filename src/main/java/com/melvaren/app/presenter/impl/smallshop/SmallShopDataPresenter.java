/*
 * Starts background jobs that write categories and SKU types to the small shop and then locally,
 * and turns their local broadcasts back into view callbacks. The view must be a SkuListView. If it
 * is also a SkuDataView, results of SKU add and update go to it so it can finish the save. When
 * isOnlineShop is false, SKU saves never start the service and the data view is told to save at
 * once.
 */
package com.melvaren.app.presenter.impl.smallshop;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.smallshop.ISmallShopDataPresenter;
import com.melvaren.app.view.smallshop.SkuDataView;
import com.melvaren.app.view.smallshop.SkuListView;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modcore.utils.BusinessUtils;
import com.melvaren.lib.modservice.service.SmallShopDataService;
import com.melvaren.useragent.AppSession;
import com.melvaren.useragent.OnlineSession;
import com.melvaren.useragent.SessionManager;
import com.melvaren.useragent.result.SmallShopResult;

import java.util.ArrayList;

/**
 * 描述：类型、规格先写小麦铺再写本地(SmallShopDataService); 没有开通小麦铺时规格直接保存本地
 */
public class SmallShopDataPresenter extends BasePresenter implements ISmallShopDataPresenter {

    private SkuListView mView;
    private SkuDataView dataView;

    public SmallShopDataPresenter(SkuListView view) {
        super(view);
        mView = view;
        dataView = view instanceof SkuDataView ? (SkuDataView) view : null;
    }

    /**
     * 已登录且开通了小麦铺(有小麦铺的仓库, id 1)
     */
    public static boolean isOnlineShop(Context context) {
        // Any session that is not an OnlineSession returns false before the warehouse lookup runs.
        AppSession session = SessionManager.getInstance(context).getCurrentSession();
        return session instanceof OnlineSession
                && session.getServiceManager().getWarehouseService().getWarehouse(1) != null;
    }

    @Override
    public String[] registerLocalReceivers() {
        // onLocalReceive tells these six broadcasts apart only by their action string.
        return new String[]{"action.addCategory", "action.updateCategory", "action.deleteCategory",
                "action.addSku", "action.updateSku", "action.deleteSku"};
    }

    @Override
    public void onLocalReceive(Intent intent) {
        if (mView == null) {
            return;
        }
        SmallShopResult result = (SmallShopResult) intent.getSerializableExtra("result");
        String action = intent.getAction();
        // Only SKU add and update take the data-view path; category actions and SKU delete always
        // report through mView.
        boolean skuSave = "action.addSku".equals(action) || "action.updateSku".equals(action);
        if (result == null || !result.success) {
            // A missing result extra is reported with the not-logged-in message, and a failed
            // result with the message the service put in it.
            String message = result == null ? "请先登录" : result.message;
            if (skuSave && dataView != null) {
                dataView.onSaveFailed(message);
            } else {
                mView.onError(message);
            }
        } else if (skuSave && dataView != null) {
            // A successful SKU save goes back through confirmSave, the same call the offline path
            // uses.
            dataView.confirmSave();
        } else {
            // The category name is sent when the broadcast carries one, and an empty string
            // otherwise.
            Category category = intent.getParcelableExtra("extra.category");
            mView.onSaveFinished(category == null ? "" : category.name);
        }
    }

    @Override
    public void addCategory(Category category) {
        SmallShopDataService.startAddCategory(mContext, category);
    }

    @Override
    public void updateCategory(Category category) {
        SmallShopDataService.startUpdateCategory(mContext, category);
    }

    @Override
    public void deleteCategory(String categoryUuid) {
        SmallShopDataService.startDeleteCategory(mContext, categoryUuid);
    }

    @Override
    public void addSku(SKUType skuType, ArrayList<SKUValue> skuValues) {
        // addSku and updateSku start the service only when bindValues returns true.
        if (bindValues(skuValues)) {
            SmallShopDataService.startAddSku(mContext, skuType, skuValues);
        }
    }

    @Override
    public void updateSku(SKUType skuType, ArrayList<SKUValue> skuValues) {
        if (bindValues(skuValues)) {
            SmallShopDataService.startUpdateSku(mContext, skuType, skuValues);
        }
    }

    /**
     * 新属性先定uuid, 小麦铺与本地用同一个; 没有小麦铺时直接保存本地, 返回false
     */
    private boolean bindValues(ArrayList<SKUValue> skuValues) {
        // Offline, the data view is confirmed at once and false stops the caller from starting the
        // service.
        if (!isOnlineShop(mContext)) {
            dataView.confirmSave();
            return false;
        }
        // New values get their uuid here, before the job starts, so the small shop and the local
        // store get the same one; values that already have a uuid keep it.
        for (SKUValue value : skuValues) {
            if (TextUtils.isEmpty(value.getSkuValueUUID())) {
                value.setSkuValueUUID(BusinessUtils.generateUUID());
            }
        }
        return true;
    }

    @Override
    public void deleteSku(String skuTypeUuid) {
        SmallShopDataService.startDeleteSku(mContext, skuTypeUuid);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
        dataView = null;
    }
}
