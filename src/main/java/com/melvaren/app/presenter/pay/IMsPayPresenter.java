/*
 * Declares QR-code and scan-code payment calls, both keyed by tradeType, plus confirmation by
 * accountType and a call that stops the pay-result query.
 */
package com.melvaren.app.presenter.pay;

import com.melvaren.app.presenter.IPresenter;

/**
 * 描述：扫码收款(二维码、扫付款码)
 */
public interface IMsPayPresenter extends IPresenter {

    /**
     * 绑定录单服务
     */
    void init();

    void qrCodePay(int tradeType);

    void scanCodePay(int tradeType, String authNo);

    /**
     * 顾客已付款(收银员确认)
     */
    void payAlready(int accountType);

    void stopQueryPayResult(boolean queryResult);
}
