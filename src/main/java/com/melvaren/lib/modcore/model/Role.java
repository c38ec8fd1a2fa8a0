/*
 * Describes a ledger role and answers permission checks from its three display flags and its
 * comma-separated permission codes.
 */
package com.melvaren.lib.modcore.model;

/**
 * 描述：账本的角色. 店主、店长看到全部; 其他角色按各项开关和权限码
 */
public class Role {

    public static final String OWNER_UUID = "10A2AC84-F430-11E6-A00D-33E1647AF413";
    public static final String MANAGER_UUID = "05A7D86A-99B7-11E5-A26A-6D60D60F6875";
    public static final String CLERK_UUID = "12B5A270-82EE-4CC1-902A-39DE86B08AA7";

    public String roleUUID;
    public String roleName;
    public boolean displayInventory;
    public boolean displayThisMonthPurchase;
    public boolean displayThisMonthShipment;
    /**
     * 授予的权限码, 逗号分隔: 1 采购, 2 销售, 3、4 单据操作, 5 成本价
     */
    public String permissions;

    /**
     * 6 本月进货、7 库存金额、8 本月出货 由显示开关决定, 其余看权限码
     */
    public boolean hasPermission(int code) {
        if (code == 6) {
            return displayThisMonthPurchase;
        } else if (code == 7) {
            return displayInventory;
        } else if (code == 8) {
            return displayThisMonthShipment;
        }
        // Padding both sides with commas matches whole entries only: with permissions "1,12", code
        // 2 tests ",1,12," for ",2," and fails. Entries must match exactly, and null permissions
        // deny every code.
        return permissions != null && ("," + permissions + ",").contains("," + code + ",");
    }
}
