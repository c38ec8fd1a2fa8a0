package com.melvaren.app.application;

import android.app.Application;

/**
 * 描述：应用基类
 */
public class BaseApplication extends Application {
}
