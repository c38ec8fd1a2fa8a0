/*
 * Carries one dish-to-material usage line (which dish, which material, the material's name and how
 * much of it) and passes it through a Parcel by writing and reading its four fields in a fixed
 * order.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描述：菜品用料, 一道菜用多少某个原料(按原料的主单位)
 */
public class Bom implements Parcelable {

    public String cuisineUUID;
    public String materialUUID;
    public String materialName;
    /**
     * Quantity of the material used per dish, counted in the material's main unit.
     */
    public double count;

    public Bom() {
    }

    /**
     * Reads three strings and then a double, the same order writeToParcel uses; both methods must
     * change together.
     */
    protected Bom(Parcel in) {
        cuisineUUID = in.readString();
        materialUUID = in.readString();
        materialName = in.readString();
        count = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cuisineUUID);
        dest.writeString(materialUUID);
        dest.writeString(materialName);
        dest.writeDouble(count);
    }

    public static final Creator<Bom> CREATOR = new Creator<Bom>() {
        @Override
        public Bom createFromParcel(Parcel in) {
            return new Bom(in);
        }

        @Override
        public Bom[] newArray(int size) {
            return new Bom[size];
        }
    };
}
