/*
 * Holds the signed-in user's id, token, phone, ledger id and avatar, and passes them between
 * Android components as a Parcelable. isLogin decides from the id and token alone.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 描述：登录用户信息
 */
public class UserInfo implements Parcelable {

    private String userId;
    private String token;
    private String phone;
    private String bookId;
    private String avatarUrl;

    public UserInfo() {
    }

    /**
     * Reads the four strings in write order. avatarUrl is not in the parcel, so a copy rebuilt
     * from it has a null avatarUrl.
     */
    protected UserInfo(Parcel in) {
        userId = in.readString();
        token = in.readString();
        phone = in.readString();
        bookId = in.readString();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    /**
     * 有用户和令牌即为已登录
     */
    public boolean isLogin() {
        // TextUtils.isEmpty treats null and "" alike, so a user with an id but a null or empty
        // token counts as logged out; phone and bookId play no part.
        return !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(token);
        dest.writeString(phone);
        dest.writeString(bookId);
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
