/*
 * Page callbacks reporting success of clearing data and of forced deletion, and an import's
 * success with its result text.
 */
package com.melvaren.app.view.accountbook;

/**
 * 描述：IClearDataPresenter 的页面回调
 */
public interface IClearDataView {

    void onClearDataResult(boolean success);

    void onForceDeleteResult(boolean success);

    void onImportResult(boolean success, String result);
}
