package com.melvaren.lib.modcore.model;

/**
 * 描述：账本的成员(店员)
 */
public class BookMember {

    private final String userId;

    public BookMember(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
