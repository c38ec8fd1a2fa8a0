/*
 * Callbacks for the scan-to-pay page: the debt shown, loading, the QR code result, the payment
 * result, the saved manifest, and closing the page.
 */
package com.melvaren.app.view.pay;

import com.melvaren.lib.modcore.model.Manifest;

/**
 * 描述：扫码收款页
 */
public interface MsPayView {

    void showDebtAmount(double debtAmount);

    void showLoading();

    /**
     * result 为 true 且 qrCode 为空时: 请稍等
     */
    void onQrCodeResult(boolean result, String qrCode, String resultDesc);

    void onPayResult(boolean result, String resultDesc);

    void onSaveManifestFinished(Manifest manifest);

    void finish();
}
