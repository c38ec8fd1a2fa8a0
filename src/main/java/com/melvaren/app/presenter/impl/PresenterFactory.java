package com.melvaren.app.presenter.impl;

import android.content.Context;

/**
 * 描述：创建presenter的工厂
 */
public class PresenterFactory {

    private final Context context;

    public PresenterFactory(Context context) {
        this.context = context;
    }
}
