/*
 * Holds a merchant name and three status integers, one per payment channel, and passes them across
 * Android components as a Parcelable.
 */
package com.melvaren.useragent.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描述：线上收款方式的开通情况. name 为开通用的商户标识; 状态: 0 未开通, 1 已开通, 2 审核中
 */
public class MMRPayBindInfo implements Parcelable {

    public String name;
    /**
     * 民生收款账户(注册)
     */
    public int msStatus;
    public int wxStatus;
    public int aliStatus;

    public MMRPayBindInfo() {
    }

    protected MMRPayBindInfo(Parcel in) {
        // The fields must be read in the same order writeToParcel writes them: name, then
        // msStatus, wxStatus and aliStatus. Swapping any two ints would silently exchange their
        // values.
        name = in.readString();
        msStatus = in.readInt();
        wxStatus = in.readInt();
        aliStatus = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(msStatus);
        dest.writeInt(wxStatus);
        dest.writeInt(aliStatus);
    }

    public static final Creator<MMRPayBindInfo> CREATOR = new Creator<MMRPayBindInfo>() {
        @Override
        public MMRPayBindInfo createFromParcel(Parcel in) {
            return new MMRPayBindInfo(in);
        }

        @Override
        public MMRPayBindInfo[] newArray(int size) {
            return new MMRPayBindInfo[size];
        }
    };
}
