/*
 * Declares loading of printers and templates, plus delete and save calls that each take one
 * PrinterInfo.
 */
package com.melvaren.app.presenter.printer;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.PrinterInfo;

/**
 * 描述：已添加的打印机
 */
public interface IPrinterPresenter extends IPresenter {

    void loadPrinters();

    void loadTemplates();

    void deletePrinter(PrinterInfo info);

    /**
     * 添加或修改(按mac)打印机
     */
    void savePrinter(PrinterInfo info);
}
