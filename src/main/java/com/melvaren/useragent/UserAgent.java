/*
 * Hands out a fresh UserApi client on every getService call.
 */
package com.melvaren.useragent;

import com.melvaren.useragent.api.UserApi;

/**
 * 描述：访问云端用户中心
 */
public class UserAgent {

    public UserApi getService() {
        return new UserApi();
    }
}
