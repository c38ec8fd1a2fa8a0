/*
 * All three hooks are no-ops by default: showing the printer list, reporting the delete result
 * code, and hiding the loading state.
 */
package com.melvaren.app.view.printer;

import com.melvaren.lib.modcore.model.PrinterInfo;

import java.util.List;

/**
 * 描述：打印机列表页面; 只保存打印机的页面不需要这些回调
 */
public interface PrinterView {

    default void showPrinters(List<PrinterInfo> printers) {
    }

    /**
     * @param result 0 成功
     */
    default void onDeleteResult(int result) {
    }

    default void hideLoading() {
    }
}
