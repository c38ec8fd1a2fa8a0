/*
 * Optional no-op callbacks for saving SKU data and for loading shop info. They confirm or fail the
 * save, report a load failure or an unopened shop, deliver the QR content with the shop name, and
 * signal sync success.
 */
package com.melvaren.app.view.smallshop;

/**
 * 描述：规格经 ISmallShopDataPresenter 保存的页面回调, 及小麦铺信息(ISmallShopPresenter)的回调
 */
public interface SkuDataView {

    /**
     * 小店已保存, 接着保存本地
     */
    default void confirmSave() {
    }

    default void onSaveFailed(String msg) {
    }

    /**
     * 小麦铺信息(SmallShopQrActivity): 读取失败
     */
    default void onShopLoadFailed(String error) {
    }

    /**
     * 小麦铺未开通
     */
    default void onShopNotOpened(String message) {
    }

    /**
     * @param qrCode   小麦铺的二维码内容
     * @param shopName 店名
     */
    default void onShopLoaded(String qrCode, String shopName) {
    }

    default void onSyncSuccess() {
    }
}
