package com.melvaren.app.print;

import com.melvaren.app.presenter.IPresenter;

/**
 * Presenter for printer screens; it adds only a status check to IPresenter.
 */
public interface PrinterPresenter extends IPresenter {

  /**
   * 检测打印机的状态
   */
  void checkStatus();

}
