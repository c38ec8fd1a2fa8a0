package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描述：规格值
 */
public class SKUValue implements Parcelable {

    public SKUValue() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<SKUValue> CREATOR = new Creator<SKUValue>() {
        @Override
        public SKUValue createFromParcel(Parcel in) {
            return new SKUValue();
        }

        @Override
        public SKUValue[] newArray(int size) {
            return new SKUValue[size];
        }
    };
}
