/*
 * Models a measuring unit with uuid, name and the number of decimal places allowed for quantities.
 * Callers can only read it, and it is parcelled as string, string, int.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描述：计量单位; decimalDigits为数量的小数位数
 */
public class Unit implements Parcelable {

    private String uuid;
    private String name;
    private int decimalDigits;

    public Unit() {
    }

    /**
     * The parcel constructor is the only code here that assigns the fields; the no-arg constructor
     * leaves uuid and name null and decimalDigits 0.
     */
    protected Unit(Parcel in) {
        uuid = in.readString();
        name = in.readString();
        decimalDigits = in.readInt();
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public int getDecimalDigits() {
        return decimalDigits;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeInt(decimalDigits);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Unit> CREATOR = new Creator<Unit>() {
        @Override
        public Unit createFromParcel(Parcel in) {
            return new Unit(in);
        }

        @Override
        public Unit[] newArray(int size) {
            return new Unit[size];
        }
    };
}
