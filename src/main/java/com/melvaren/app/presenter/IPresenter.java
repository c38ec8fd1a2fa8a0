package com.melvaren.app.presenter;

/**
 * 描述：presenter接口
 */
public interface IPresenter {

    /**
     * 页面销毁时调用, 释放presenter持有的资源
     */
    void onDestroyView();
}
