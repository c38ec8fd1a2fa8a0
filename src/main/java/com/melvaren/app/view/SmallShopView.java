/*
 * Callbacks for opening the shop: area lists per level, open success or error message, and the
 * shop's open state with its name.
 */
package com.melvaren.app.view;

import com.melvaren.useragent.bean.AddressBean;

import java.util.List;

/**
 * 描述：开通小麦铺页面的回调
 */
public interface SmallShopView {

    /**
     * @param level 1000省 2000市 3000区 4000街道
     */
    void onAreaLoaded(int level, List<AddressBean> list);

    void onOpenSuccess();

    void onOpenError(String message);

    void onShopStatusChanged(boolean isOpen, String shopName);
}
