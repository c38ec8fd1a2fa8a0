/*
 * init receives the ManifestOperateService. searchContacts looks contacts up by phone and
 * relationship, and payCredit records the charge.
 */
package com.melvaren.app.presenter.pay;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modservice.service.ManifestOperateService;

/**
 * 描述：赊账: 按手机号找往来单位, 全额记为赊账
 */
public interface ICreditPayPresenter extends IPresenter {

    void init(ManifestOperateService service);

    void searchContacts(String phone, String relationship);

    void payCredit();
}
