/*
 * Answers who the signed-in user is and what they may do, and sends account events to registered
 * listeners. The role comes from the current session's permission service and is cached together
 * with the session it came from. getRole reloads whenever SessionManager reports a different
 * session, so login, logout and refresh all invalidate the cache. reloadRole forces a reload and
 * posts onRoleChanged to the main thread. notifyLogin and notifyLogout run listeners on the
 * caller's thread.
 */
package com.melvaren.useragent;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melvaren.lib.modcore.model.Role;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.useragent.listener.AccountStateListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 描述：当前账号的状态与登录状态的监听; 当前用户的角色取自账本的成员表, 不是成员时为店主
 */
public class AccountSession {

    /**
     * A copy-on-write list lets listeners add or remove themselves while a notification loop is
     * iterating.
     */
    private static final List<AccountStateListener> LISTENERS = new CopyOnWriteArrayList<>();

    private static Role currentRole;
    /**
     * currentRole所属的会话; 会话换了(登录、退出、重启)就重读
     */
    private static AppSession roleSession;

    public static boolean isLoggedIn() {
        // peek never creates the manager, so before it exists this reports logged out.
        SessionManager manager = SessionManager.peek();
        UserInfo userInfo = manager == null ? null : manager.getUserInfo();
        return userInfo != null && userInfo.isLogin();
    }

    /**
     * 本机注册并登录过账号(会话里有手机号)
     */
    public static boolean isRegistered() {
        SessionManager manager = SessionManager.peek();
        UserInfo userInfo = manager == null ? null : manager.getUserInfo();
        return userInfo != null && !TextUtils.isEmpty(userInfo.getPhone());
    }

    public static synchronized Role getRole() {
        SessionManager manager = SessionManager.peek();
        // Reloads when nothing is cached or the session object has changed. With no manager, the
        // cached value is returned, and it may be null.
        if (manager != null && (currentRole == null || roleSession != manager.getCurrentSession())) {
            loadRole(manager);
        }
        return currentRole;
    }

    private static void loadRole(SessionManager manager) {
        UserInfo userInfo = manager.getUserInfo();
        roleSession = manager.getCurrentSession();
        // While offline there is no user, so a null user id is passed to getRoleOfUser.
        currentRole = roleSession.getServiceManager().getPermissionService()
                .getRoleOfUser(userInfo == null ? null : userInfo.getUserId());
    }

    public static boolean isShopOwner() {
        Role role = getRole();
        return role != null && Role.OWNER_UUID.equals(role.roleUUID);
    }

    public static boolean isManager() {
        Role role = getRole();
        return role != null && Role.MANAGER_UUID.equals(role.roleUUID);
    }

    public static boolean isClerk() {
        // Anything that is neither owner nor manager counts as a clerk, including a null role.
        return !isShopOwner() && !isManager();
    }

    /**
     * 当前角色是否有权限码code
     */
    public static boolean hasPermission(int code) {
        Role role = getRole();
        return role != null && role.hasPermission(code);
    }

    public static void addListener(AccountStateListener listener) {
        // The contains check keeps a listener from being registered twice and then called twice
        // per event.
        if (!LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    public static void removeListener(AccountStateListener listener) {
        LISTENERS.remove(listener);
    }

    /**
     * 账本的成员或角色变了: 重读当前用户的角色, 在主线程通知; onlyIfChanged时(同步之后)只在角色的uuid或任一权限变了才通知
     */
    public static void reloadRole(boolean onlyIfChanged) {
        final Role role;
        synchronized (AccountSession.class) {
            SessionManager manager = SessionManager.peek();
            if (manager == null) {
                return;
            }
            // The previous role is kept for comparison after the reload. Holding the class lock
            // makes the replace-and-compare atomic with respect to getRole.
            Role held = currentRole;
            loadRole(manager);
            role = currentRole;
            // Listeners are skipped only when onlyIfChanged is set, both roles exist, and they
            // match on uuid, permissions and all three display flags. A first load or a role that
            // becomes null always notifies.
            if (onlyIfChanged && held != null && role != null && TextUtils.equals(held.roleUUID, role.roleUUID)
                    && TextUtils.equals(held.permissions, role.permissions) && held.displayInventory == role.displayInventory
                    && held.displayThisMonthPurchase == role.displayThisMonthPurchase
                    && held.displayThisMonthShipment == role.displayThisMonthShipment) {
                return;
            }
        }
        // Posting happens outside the lock, so listener code never runs while holding the class
        // monitor. Listeners receive the role read under the lock.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AccountStateListener listener : LISTENERS) {
                    listener.onRoleChanged(role);
                }
            }
        });
    }

    /**
     * Runs listeners synchronously on the calling thread, which inside signIn is a background
     * thread.
     */
    static void notifyLogin() {
        for (AccountStateListener listener : LISTENERS) {
            listener.onLogin();
        }
    }

    static void notifyLogout() {
        for (AccountStateListener listener : LISTENERS) {
            listener.onLogout();
        }
    }
}
