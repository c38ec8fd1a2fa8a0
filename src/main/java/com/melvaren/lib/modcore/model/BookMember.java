package com.melvaren.lib.modcore.model;

/**
 * 描述：账本的成员(店员)
 */
public class BookMember {

    public String userId;
    public String roleUUID;
    public String avatarUrl;
    private String nickname;
    private String phone;
    private String remarks;

    public BookMember(String userId) {
        this.userId = userId;
    }

    public BookMember(String userId, String nickname, String phone, String remarks) {
        this.userId = userId;
        this.nickname = nickname;
        this.phone = phone;
        this.remarks = remarks;
    }

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPhone() {
        return phone;
    }

    public String getRemarks() {
        return remarks;
    }
}
