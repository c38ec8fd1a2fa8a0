/*
 * A region entry, made of an id and a name, that is decoded from the "areas" array in
 * SmallShopApi.getAreaInfo and can be passed between Android components as a Parcelable.
 */
package com.melvaren.useragent.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描述：小麦铺的地区(省、市、区、街道)
 */
public class AddressBean implements Parcelable {

    public String id;
    public String name;

    public AddressBean() {
    }

    protected AddressBean(Parcel in) {
        // The read order must match writeToParcel: id first, then name.
        id = in.readString();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AddressBean> CREATOR = new Creator<AddressBean>() {
        @Override
        public AddressBean createFromParcel(Parcel in) {
            return new AddressBean(in);
        }

        @Override
        public AddressBean[] newArray(int size) {
            return new AddressBean[size];
        }
    };
}
