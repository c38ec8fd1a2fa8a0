package com.melvaren.app.presenter.impl.smallshop;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.smallshop.ISmallShopPresenter;
import com.melvaren.app.view.SmallShopView;
import com.melvaren.app.view.smallshop.SkuDataView;
import com.melvaren.lib.modcore.model.DiningTable;
import com.melvaren.useragent.OnlineSession;
import com.melvaren.useragent.SessionManager;
import com.melvaren.useragent.bean.AddressBean;
import com.melvaren.useragent.bean.OpenSmallShopParamBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：小麦铺的信息. 小麦铺开在云端, 要登录; 本机还没有小麦铺的服务, 登录后也报读取失败.
 */
public class SmallShopPresenter extends BasePresenter implements ISmallShopPresenter {

    private SkuDataView mView;
    private SmallShopView shopView;

    public SmallShopPresenter(SkuDataView view) {
        super(view);
        mView = view;
    }

    public SmallShopPresenter(SmallShopView view) {
        super(view);
        shopView = view;
    }

    @Override
    public void getSmallShopInfo() {
        if (!(SessionManager.getInstance(mContext).getCurrentSession() instanceof OnlineSession)) {
            mView.onShopLoadFailed("请先登录示例账号");
        } else {
            mView.onShopLoadFailed("小麦铺信息读取失败");
        }
    }

    @Override
    public void syncData() {
        mView.onSyncSuccess();
    }

    @Override
    public boolean printTableQrCode(String qrContent, List<DiningTable> tables) {
        return false;
    }

    @Override
    public void getAreaInfo(int level, String parentId) {
        shopView.onAreaLoaded(level, new ArrayList<AddressBean>());
    }

    @Override
    public void openSmallShop(OpenSmallShopParamBean param) {
        shopView.onOpenError("小麦铺开通失败");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
        shopView = null;
    }
}
