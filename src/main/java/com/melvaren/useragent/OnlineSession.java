/*
 * Signed-in session built from stored user info. Its database name, ids, acting member and default
 * shop id all derive from that user.
 */
package com.melvaren.useragent;

import android.content.Context;

import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.UserInfo;

/**
 * 描述：登录后的会话, 使用账号的账本
 */
public class OnlineSession extends AppSession {

    private final UserInfo userInfo;
    private final String appKey;
    private String shopId;

    public OnlineSession(Context context, UserInfo userInfo, String appKey) {
        super(context);
        this.userInfo = userInfo;
        this.appKey = appKey;
    }

    @Override
    protected String getDatabaseName() {
        // Each book id has its own database file; for example, book id 42 uses book_42.db.
        // Switching accounts therefore switches books.
        return "book_" + userInfo.getBookId() + ".db";
    }

    @Override
    public UserInfo getUserInfo() {
        return userInfo;
    }

    public String getUserId() {
        return userInfo.getUserId();
    }

    public String getBookId() {
        return userInfo.getBookId();
    }

    /**
     * 当前操作的店员: 登录的用户
     */
    public BookMember getCurrentMember() {
        return new BookMember(userInfo.getUserId());
    }

    /**
     * 小麦铺的店铺id: 记录过的店铺id, 没有时为账本id
     */
    public String getShopId() {
        // The recorded shop id is held only in memory, so a new session falls back to the book id
        // until recordShopId is called again.
        return shopId == null ? userInfo.getBookId() : shopId;
    }

    public void recordShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getAppKey() {
        return appKey;
    }

    /**
     * 登录信息失效时回到离线会话
     */
    public void checkOnlineLogin() {
        if (!userInfo.isLogin()) {
            // refresh replaces the manager's current session. This object stays as it is for any
            // code still holding it.
            SessionManager.refresh();
        }
    }
}
