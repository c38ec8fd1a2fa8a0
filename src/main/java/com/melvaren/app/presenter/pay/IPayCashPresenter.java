/*
 * init supplies the ManifestOperateService. setArApRealAmount sets the amount, payCash settles it,
 * and calculateChange takes the cash handed over.
 */
package com.melvaren.app.presenter.pay;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modservice.service.ManifestOperateService;

/**
 * 描述：现金收款
 */
public interface IPayCashPresenter extends IPresenter {

    void init(ManifestOperateService operateService);

    void setArApRealAmount(double totalAmount);

    void payCash();

    /**
     * 找零经 PayCashView.showChange 送回, 不足时为负
     */
    void calculateChange(double cashReceived);
}
