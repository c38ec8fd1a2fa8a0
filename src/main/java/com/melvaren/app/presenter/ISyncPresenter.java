/*
 * A single trigger starts a sync; nothing is returned.
 */
package com.melvaren.app.presenter;

/**
 * 描述：下拉刷新时同步账本
 */
public interface ISyncPresenter extends IPresenter {

    void startSync();
}
