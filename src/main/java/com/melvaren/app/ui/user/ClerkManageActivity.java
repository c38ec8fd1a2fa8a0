package com.melvaren.app.ui.user;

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
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.lib.modservice.util.CursorParser;
import com.melvaren.useragent.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 店员管理: 店铺成员与其角色, 点一个成员改角色; 店主的角色不能改
 */
public class ClerkManageActivity extends BaseListActivity {

    private BookMember[] members = new BookMember[0];
    private Role[] roles = new Role[0];

    public static void start(Context context) {
        context.startActivity(new Intent(context, ClerkManageActivity.class));
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("店铺成员");
    }

    @Override
    protected List<String> loadRows() {
        PermissionService service = SessionManager.getInstance(this).getCurrentSession().getServiceManager().getPermissionService();
        try (Cursor cursor = service.queryMembers()) {
            members = CursorParser.parseBookMembers(cursor);
        }
        try (Cursor cursor = service.queryRoles()) {
            roles = CursorParser.parseRoles(cursor);
        }
        List<String> rows = new ArrayList<>();
        for (BookMember member : members) {
            rows.add(member.getDisplayName() + "  " + roleName(member.roleUUID));
        }
        return rows;
    }

    private String roleName(String roleUUID) {
        for (Role role : roles) {
            if (role.roleUUID.equals(roleUUID)) {
                return role.roleName;
            }
        }
        return "";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final BookMember member = members[position];
        if (Role.OWNER_UUID.equals(member.roleUUID)) {
            ToastUtils.show(this, "店主的角色不能修改");
            return;
        }
        // 店主不在可选之列
        final List<Role> choices = new ArrayList<>();
        List<String> names = new ArrayList<>();
        int checked = -1;
        for (Role role : roles) {
            if (!Role.OWNER_UUID.equals(role.roleUUID)) {
                if (role.roleUUID.equals(member.roleUUID)) {
                    checked = choices.size();
                }
                choices.add(role);
                names.add(role.roleName);
            }
        }
        new AlertDialog.Builder(this).setTitle(member.getDisplayName())
                .setSingleChoiceItems(names.toArray(new String[0]), checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ContentValues values = new ContentValues();
                        values.put("userId", member.userId);
                        values.put("roleUUID", choices.get(which).roleUUID);
                        getContentResolver().update(ManifestNotifier.Member.getUri(getPackageName()), values, null, null);
                        refresh();
                    }
                }).show();
    }

    @Override
    protected String getPageId() {
        return "ClerkManageActivity";
    }
}
