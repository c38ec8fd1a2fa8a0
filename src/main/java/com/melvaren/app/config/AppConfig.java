/*
 * Build constants; APP_TYPE 3 is the same value as FeatureHelper.APP_TYPE_CATERING.
 */
package com.melvaren.app.config;

/**
 * 描述：app构建配置
 */
public class AppConfig {

    public static final Integer VERSION_CODE = 1;

    public static final Boolean DEBUG = false;

    /**
     * app类型: 1 零售, 2 批发, 3 餐饮
     */
    public static final Integer APP_TYPE = 3;
}
