/*
 * Builds and shows a short member strip for a book. buildMemberList turns book members, role
 * definitions and the current user into MemberItems. It orders them owner, then managers, then
 * staff, keeps at most four, and appends a "find member" entry. getView renders each item's
 * avatar, name and role badge, and reports avatar taps to OnMemberClickListener by position.
 */
package com.melvaren.app.ui.main.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.module.main.R;
import com.melvaren.app.util.ImageLoader;
import com.melvaren.app.widget.ButtonTouchListener;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.lib.modcore.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：成员Adapter
 */
public class MemberAdapter extends BaseAdapter {

    private Context context;
    /**
     * The caller's list is kept by reference rather than copied, so the caller's later edits show
     * up once the list view redraws.
     */
    private List<MemberItem> members;
    private OnMemberClickListener itemClickListener;

    public MemberAdapter(Context context, List<MemberItem> members) {
        this.context = context;
        this.members = members;
    }

    public void setOnMemberClickListener(OnMemberClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MemberViewHolder holder = new MemberViewHolder();
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.fragment_setting_member, parent, false);

            holder.avatarIv = (ImageView) convertView.findViewById(R.id.member_icon);
            holder.avatarIv.setClickable(true);
            holder.nameTv = (TextView) convertView.findViewById(R.id.member_name);
            holder.roleTv = (TextView) convertView.findViewById(R.id.member_role);
            convertView.setTag(holder);
        } else {
            holder = (MemberViewHolder) convertView.getTag();
        }

        holder.avatarIv.setImageResource(members.get(position).avatarRes);
        // Listeners are set again on every bind so that a reused row reports its current position,
        // not the one it was first created for.
        holder.avatarIv.setOnTouchListener(new ButtonTouchListener());
        holder.avatarIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onMemberIconClick(position);
                }
            }
        });

        holder.nameTv.setText(members.get(position).name);

        String role = members.get(position).role;
        // An empty or null role hides the badge entirely, as for the trailing "find member" entry.
        if (TextUtils.isEmpty(role)) {
            holder.roleTv.setVisibility(View.GONE);
        } else {
            holder.roleTv.setVisibility(View.VISIBLE);
            holder.roleTv.setText(role);
            // The owner gets the oval badge; every other role gets the shared background, which is
            // selected only for "长", the text findRoleName leaves after stripping "店" from "店长".
            if ("主".equals(role)) {
                holder.roleTv.setBackgroundResource(R.drawable.icon_boss_role_oval_shape);
            } else {
                holder.roleTv.setBackgroundResource(R.drawable.bg_member_role);
                holder.roleTv.setSelected("长".equals(role));
            }
        }
        return convertView;
    }

    public class MemberViewHolder {
        ImageView avatarIv;
        TextView nameTv;
        TextView roleTv;
    }

    public interface OnMemberClickListener {
        void onMemberIconClick(int position);
    }

    public static class MemberItem {

        public String name;
        public int avatarRes;
        public String role;
        public String userId;

        public MemberItem(String _name, int _avatarRes, String _role, String _userId) {
            name = _name;
            avatarRes = _avatarRes;
            role = _role;
            userId = _userId;
        }


        /**
         * Falls back to the default avatar when the URL is empty; otherwise the resource id comes
         * from ImageLoader.
         */
        private static int resolveAvatarRes(Context context, String avatarUrl) {
            int avatarRes = R.drawable.avatar_default;
            if (!TextUtils.isEmpty(avatarUrl)) {
                avatarRes = ImageLoader.getImageResId(context, avatarUrl);
            }
            return avatarRes;
        }

        /**
         * Returns the first role whose UUID matches, with every "店" removed; it returns null when
         * either input is null or nothing matches, which later hides the badge.
         */
        private static String findRoleName(Role[] roles, String roleUUID) {
            String roleName = null;
            if (roles != null && roleUUID != null) {
                for (Role role : roles) {
                    if (roleUUID.equals(role.roleUUID)) {
                        roleName = role.roleName.replace("店", "");
                        break;
                    }
                }
            }
            return roleName;
        }

        public static List<MemberItem> buildMemberList(Context context, BookMember[] memberList, Role[] roleArray, UserInfo userInfo) {
            List<MemberItem> items = new ArrayList<>();

            List<MemberItem> ownItems = new ArrayList<>();
            List<MemberItem> managerItems = new ArrayList<>();
            List<MemberItem> staffItems = new ArrayList<>();

            // If any of the three inputs is null, no members are added and the result holds only
            // the "find member" entry.
            if (memberList != null && roleArray != null && userInfo != null) {
                for (BookMember bookMember : memberList) {

                    // 依次取备注、昵称、手机号、用户ID作为显示名
                    String name = bookMember.getRemarks();
                    if (TextUtils.isEmpty(name)) {
                        name = bookMember.getNickname();
                        if (TextUtils.isEmpty(name)) {
                            name = bookMember.getPhone();
                        }
                        if (TextUtils.isEmpty(name)) {
                            name = bookMember.getUserId();
                        }
                    }
                    // The current user is always shown as the localised "me" string, whatever
                    // remark or nickname they have.
                    if (bookMember.getUserId().equals(userInfo.getUserId())) {
                        name = context.getString(R.string.me);
                    }

                    int avatarRes;

                    if (bookMember.getUserId().equals(userInfo.getUserId())) {
                        // For the current user, the avatar comes from userInfo rather than from
                        // the member record.
                        avatarRes = MemberItem.resolveAvatarRes(context, userInfo.getAvatarUrl());
                    } else {
                        avatarRes = MemberItem.resolveAvatarRes(context, bookMember.avatarUrl);
                    }

                    String role;

                    // The owner's badge text is fixed as "主" without looking it up in roleArray.
                    if (Role.OWNER_UUID.equals(bookMember.roleUUID)) {
                        //店主
                        role = "主";
                    } else {
                        role = MemberItem.findRoleName(roleArray, bookMember.roleUUID);
                    }

                    MemberItem member = new MemberItem(name, avatarRes, role, bookMember.userId);

                    // Within each group, the items keep the order of memberList.
                    if (Role.OWNER_UUID.equals(bookMember.roleUUID)) {
                        ownItems.add(member);
                    } else if (Role.MANAGER_UUID.equals(bookMember.roleUUID)) {
                        managerItems.add(member);
                    } else {
                        staffItems.add(member);
                    }
                }
            }

            if (ownItems.size() > 0) {
                items.addAll(ownItems);
            }

            if (managerItems.size() > 0) {
                items.addAll(managerItems);
            }

            if (staffItems.size() > 0) {
                items.addAll(staffItems);
            }

            //最多添加4位成员
            while (items.size() > 4) {
                // For example, with one owner, two managers and three staff, index 4 is removed
                // twice, leaving the owner, both managers and the first staff member, so staff are
                // always the first to be cut.
                items.remove(4);
            }

            //添加寻找更多成员
            String addMember = context.getString(R.string.find_member);
            // The add entry has a null role, so no badge is shown, and an empty userId; the
            // returned list therefore holds at most five items.
            MemberItem add = new MemberItem(addMember, R.drawable.btn_add_member, null, "");
            items.add(add);

            return items;
        }
    }

}
