/*
 * getMsBindInfo returns nothing itself, while getBindUrl returns a URL string built from its three
 * arguments.
 */
package com.melvaren.app.presenter.pay;

import com.melvaren.app.presenter.IPresenter;

/**
 * 描述：线上收款方式的开通(绑定)
 */
public interface IOnlinePayWayPresenter extends IPresenter {

    void getMsBindInfo();

    String getBindUrl(int accountType, String name, int bindStatus);
}
