package com.melvaren.app.view;

/**
 * 描述：关于页面
 */
public interface AboutView {
}
