package com.melvaren.app.listener;

/**
 * 数字键盘的输入回调
 */
public interface NumberInputListener {

  /**
   * 按下数字键
   * @param digit 按下的数字
   */
  void onDigit(int digit);

  /** 按下删除键 */
  void onDelete();

  /** 超时(数字键盘不调用) */
  void onTimeout();

}
