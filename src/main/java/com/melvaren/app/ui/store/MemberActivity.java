package com.melvaren.app.ui.store;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.melvaren.app.base.BaseListActivity;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.lib.modservice.util.CursorParser;
import com.melvaren.useragent.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 店铺成员的资料: 昵称、电话、角色、备注
 */
public class MemberActivity extends BaseListActivity {

    public static void start(Activity activity, String userId) {
        Intent intent = new Intent(activity, MemberActivity.class);
        intent.putExtra("extra.userId", userId);
        activity.startActivity(intent);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("成员资料");
    }

    @Override
    protected List<String> loadRows() {
        String userId = getIntent().getStringExtra("extra.userId");
        ServiceManager services = SessionManager.getInstance(this).getCurrentSession().getServiceManager();
        BookMember[] members;
        Role[] roles;
        try (Cursor cursor = services.getPermissionService().queryMembers()) {
            members = CursorParser.parseBookMembers(cursor);
        }
        try (Cursor cursor = services.getPermissionService().queryRoles()) {
            roles = CursorParser.parseRoles(cursor);
        }
        List<String> rows = new ArrayList<>();
        for (BookMember member : members) {
            if (TextUtils.equals(member.userId, userId)) {
                rows.add("昵称: " + nonNull(member.getNickname()));
                rows.add("电话: " + nonNull(member.getPhone()));
                String roleName = "";
                for (Role role : roles) {
                    if (role.roleUUID.equals(member.roleUUID)) {
                        roleName = role.roleName;
                    }
                }
                rows.add("角色: " + roleName);
                rows.add("备注: " + nonNull(member.getRemarks()));
            }
        }
        return rows;
    }

    private static String nonNull(String text) {
        return text == null ? "" : text;
    }

    @Override
    protected String getPageId() {
        return "MemberActivity";
    }
}
