/*
 * Represents one member of a book, gives a fallback display name, and passes members through a
 * Parcel. createFromParcel reads back the six strings in the order writeToParcel writes them. It
 * passes the first four to the four-argument constructor and then sets roleUUID and avatarUrl
 * directly on the result.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 描述：账本的成员(店员)
 */
public class BookMember implements Parcelable {

    public String userId;
    public String roleUUID;
    public String avatarUrl;
    private String nickname;
    private String phone;
    private String remarks;

    /**
     * Leaves nickname, phone and remarks null, so getDisplayName falls back to userId.
     */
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

    /**
     * 显示名: 昵称, 没有时为电话, 再没有时为userId
     */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(nickname)) {
            return nickname;
        }
        // TextUtils.isEmpty treats null and "" alike. Example: with nickname "" and phone "A" the
        // result is "A"; with nickname and phone both null the result is userId.
        return TextUtils.isEmpty(phone) ? userId : phone;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(nickname);
        dest.writeString(phone);
        dest.writeString(remarks);
        // roleUUID and avatarUrl come after the four constructor fields, so the creator can pass
        // its first four reads straight to the constructor.
        dest.writeString(roleUUID);
        dest.writeString(avatarUrl);
    }

    public static final Creator<BookMember> CREATOR = new Creator<BookMember>() {
        @Override
        public BookMember createFromParcel(Parcel in) {
            // Java evaluates arguments from left to right, so these four reads fill userId,
            // nickname, phone and remarks in the order they were written.
            BookMember member = new BookMember(in.readString(), in.readString(), in.readString(), in.readString());
            member.roleUUID = in.readString();
            member.avatarUrl = in.readString();
            return member;
        }

        @Override
        public BookMember[] newArray(int size) {
            return new BookMember[size];
        }
    };
}
