package com.melvaren.app.presenter;

/**
 * 描述：app的构建信息
 */
public interface IAppPresenter extends IPresenter {

    /**
     * 调试构建
     */
    boolean isDebug();
}
