/*
 * Answers the debug question by returning ShopConfig.isDebug directly, and keeps no reference to
 * the view.
 */
package com.melvaren.app.presenter.impl.main;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.IAppPresenter;
import com.melvaren.app.view.AboutView;
import com.melvaren.useragent.config.ShopConfig;

/**
 * 描述：app的构建信息
 */
public class AppPresenter extends BasePresenter implements IAppPresenter {

    public AppPresenter(AboutView view) {
        super(view);
    }

    @Override
    public boolean isDebug() {
        return ShopConfig.isDebug();
    }
}
