/*
 * Callback for role changes; login and logout hooks default to doing nothing.
 */
package com.melvaren.useragent.listener;

import com.melvaren.lib.modcore.model.Role;

/**
 * 描述：登录状态与当前用户角色的变化
 */
public interface AccountStateListener {

    void onRoleChanged(Role role);

    default void onLogin() {
    }

    default void onLogout() {
    }
}
