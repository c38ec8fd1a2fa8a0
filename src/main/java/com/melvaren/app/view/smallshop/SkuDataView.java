package com.melvaren.app.view.smallshop;

/**
 * 描述：规格经 ISmallShopDataPresenter 保存的页面回调
 */
public interface SkuDataView {

    /**
     * 小店已保存, 接着保存本地
     */
    void confirmSave();

    void onSaveFailed(String msg);
}
