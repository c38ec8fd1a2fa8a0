/*
 * Treats a device as an assistant cashier exactly when its role UUID equals the clerk role's UUID.
 */
package com.melvaren.lib.webserver;

import com.melvaren.lib.modcore.model.Role;

/**
 * 描述：收银机的角色. 店员用的设备是副收银机
 */
public class AccessChecker {

    public static boolean isAssistantCashier(String roleUUID) {
        return Role.CLERK_UUID.equals(roleUUID);
    }
}
