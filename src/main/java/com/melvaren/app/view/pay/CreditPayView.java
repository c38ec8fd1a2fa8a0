/*
 * Callbacks for the credit payment page. They cover the initial info with operation type, debt and
 * contact, later updates, tips, and the saved manifest.
 */
package com.melvaren.app.view.pay;

import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.Manifest;

/**
 * 描述：赊账页
 */
public interface CreditPayView {

    void showCreditInfo(int operationType, double debtAmount, Contacts contacts);

    void showDebtAmount(double debtAmount);

    void showContacts(Contacts contacts);

    void showSelectContactsTip();

    void showSavingTip();

    void onSaveManifestFinished(Manifest manifest);
}
