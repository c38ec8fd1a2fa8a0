/*
 * An optional callback receiving a loaded role; a no-op by default.
 */
package com.melvaren.app.view.role;

import com.melvaren.lib.modcore.model.Role;

/**
 * 描述：角色的查询结果
 */
public interface RoleView {

    default void onRoleLoaded(Role role) {
    }
}
