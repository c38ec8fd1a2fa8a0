/*
 * Callbacks for the cash page: payment info, the computed change, the saving tip, the saved
 * result, and closing.
 */
package com.melvaren.app.view.pay;

import com.melvaren.lib.modcore.model.Manifest;

/**
 * 描述：现金收款页
 */
public interface PayCashView {

    void showPayInfo(int operationType, double debtAmount);

    void showChange(double change);

    void showSavingTip();

    /**
     * @param manifest 保存的单据, 失败时为null
     */
    void onSaveManifestFinished(Manifest manifest, String resultDesc);

    void finish();
}
