/*
 * Extends Product with a special-property string and takeout settings. Both are appended after the
 * Product fields in the Parcel, so the super constructor and super.writeToParcel keep the shared
 * layout first.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;

/**
 * 描述：菜品
 */
public class Cuisine extends Product {

    /**
     * 特殊属性
     */
    public String cuisineProperty;
    /**
     * Starts non-null; readParcelable can replace it with null if null was written.
     */
    public TakeoutInfo takeout = new TakeoutInfo();

    public Cuisine() {
    }

    protected Cuisine(Parcel in) {
        // Product's fields have to be read first because super.writeToParcel writes them first.
        super(in);
        cuisineProperty = in.readString();
        // Passes TakeoutInfo's class loader so that the nested Parcelable class can be found while
        // unparcelling.
        takeout = in.readParcelable(TakeoutInfo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(cuisineProperty);
        dest.writeParcelable(takeout, flags);
    }

    public static final Creator<Cuisine> CREATOR = new Creator<Cuisine>() {
        @Override
        public Cuisine createFromParcel(Parcel in) {
            return new Cuisine(in);
        }

        @Override
        public Cuisine[] newArray(int size) {
            return new Cuisine[size];
        }
    };
}
