/*
 * A single callback that fires true when an operation starts and false when it ends.
 */
package com.melvaren.app.listener;

/**
 * 一项操作开始和结束的回调
 */
public interface OperationListener {

    void onOperationStateChanged(boolean started);
}
