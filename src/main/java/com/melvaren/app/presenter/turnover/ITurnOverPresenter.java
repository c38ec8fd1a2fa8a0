/*
 * Presenter operations: query turnover info, and clear the cash box with an amount and remark.
 */
package com.melvaren.app.presenter.turnover;

import com.melvaren.app.presenter.IPresenter;

public interface ITurnOverPresenter extends IPresenter {

    void queryTurnOverInfo();

    void clearCashBox(double cash, String remark);

}
