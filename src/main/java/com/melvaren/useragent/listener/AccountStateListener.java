package com.melvaren.useragent.listener;

/**
 * 描述：登录状态变化
 */
public interface AccountStateListener {

    void onLogin();

    void onLogout();
}
