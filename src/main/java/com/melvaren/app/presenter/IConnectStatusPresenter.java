package com.melvaren.app.presenter;

/**
 * Presenter for the main cash register connection; it adds only a status check to IPresenter.
 */
public interface IConnectStatusPresenter extends IPresenter {

  /**
   * 检测与主收银机的连接状态
   */
  void checkStatus();

}
