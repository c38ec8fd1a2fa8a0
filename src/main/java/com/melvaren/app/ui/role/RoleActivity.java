package com.melvaren.app.ui.role;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.melvaren.app.base.BaseListActivity;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.PermissionService;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.lib.modservice.util.CursorParser;
import com.melvaren.useragent.AccountSession;
import com.melvaren.useragent.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 角色与权限: 点一个角色勾选它的权限; 店主拥有全部权限, 不能修改
 */
public class RoleActivity extends BaseListActivity {

    /**
     * 权限码1-5与显示开关6-8, 与Role.hasPermission的编号一致
     */
    private static final String[] PERMISSION_NAMES = {"采购", "销售", "退单", "删除订单", "查看成本价", "查看本月进货", "查看库存金额", "查看本月出货"};

    private Role[] roles = new Role[0];

    public static void start(Context context) {
        context.startActivity(new Intent(context, RoleActivity.class));
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("角色");
    }

    private PermissionService permissionService() {
        return SessionManager.getInstance(this).getCurrentSession().getServiceManager().getPermissionService();
    }

    @Override
    protected List<String> loadRows() {
        try (Cursor cursor = permissionService().queryRoles()) {
            roles = CursorParser.parseRoles(cursor);
        }
        List<String> rows = new ArrayList<>();
        for (Role role : roles) {
            StringBuilder granted = new StringBuilder();
            for (int code = 1; code <= PERMISSION_NAMES.length; code++) {
                if (Role.OWNER_UUID.equals(role.roleUUID) || role.hasPermission(code)) {
                    granted.append(granted.length() == 0 ? "" : "、").append(PERMISSION_NAMES[code - 1]);
                }
            }
            rows.add(role.roleName + "\n" + granted);
        }
        return rows;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Role role = roles[position];
        if (Role.OWNER_UUID.equals(role.roleUUID)) {
            ToastUtils.show(this, "店主拥有全部权限");
            return;
        }
        final boolean[] checked = new boolean[PERMISSION_NAMES.length];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = role.hasPermission(i + 1);
        }
        new AlertDialog.Builder(this).setTitle(role.roleName)
                .setMultiChoiceItems(PERMISSION_NAMES, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveRole(role.roleUUID, checked);
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    private void saveRole(String roleUUID, boolean[] checked) {
        StringBuilder permissions = new StringBuilder();
        for (int code = 1; code <= 5; code++) {
            if (checked[code - 1]) {
                permissions.append(permissions.length() == 0 ? "" : ",").append(code);
            }
        }
        ContentValues values = new ContentValues();
        values.put("roleUUID", roleUUID);
        values.put("permissions", permissions.toString());
        values.put("displayThisMonthPurchase", checked[5] ? 1 : 0);
        values.put("displayInventory", checked[6] ? 1 : 0);
        values.put("displayThisMonthShipment", checked[7] ? 1 : 0);
        permissionService().updateRole(values);
        getContentResolver().notifyChange(ManifestNotifier.Role.getUri(getPackageName()), null);
        // 当前用户的角色随之重读, 各页面在onRoleChanged里刷新
        AccountSession.reloadRole(false);
        refresh();
    }

    @Override
    protected String getPageId() {
        return "RoleActivity";
    }
}
