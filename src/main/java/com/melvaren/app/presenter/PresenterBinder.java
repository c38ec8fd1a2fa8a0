package com.melvaren.app.presenter;

import com.melvaren.app.presenter.impl.PresenterFactory;

/**
 * 描述：页面与presenter的绑定器
 */
public class PresenterBinder {

    private static PresenterFactory factory;

    public static void setFactory(PresenterFactory presenterFactory) {
        factory = presenterFactory;
    }

    public static PresenterFactory getFactory() {
        return factory;
    }
}
