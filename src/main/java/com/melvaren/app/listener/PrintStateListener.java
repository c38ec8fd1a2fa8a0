package com.melvaren.app.listener;

/**
 * 打印机打印状态回调
 */
public interface PrintStateListener {

  /**
   * 打印进度
   * @param current 当前打印进度
   */
  void onProgress(int current);

  /** 打印完成 */
  void onFinished();

  /** 打印超时 */
  void onTimeout();

}
