/*
 * Models a product specification type with uuid, display name and sort position. It passes between
 * Android components as a Parcelable whose read order matches its write order: uuid, name, then
 * sort index.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描述：商品规格类型, 如"颜色"
 */
public class SKUType implements Parcelable {

    private String skuTypeUUID;
    private String skuTypeName;
    private int skuSortIndex;

    public SKUType() {
    }

    /**
     * Sets only the name; the uuid stays null and the sort index 0.
     */
    public SKUType(String skuTypeName) {
        this.skuTypeName = skuTypeName;
    }

    /**
     * Must read in the same order as writeToParcel, so adding a field means adding it at the same
     * position in both.
     */
    protected SKUType(Parcel in) {
        skuTypeUUID = in.readString();
        skuTypeName = in.readString();
        skuSortIndex = in.readInt();
    }

    public String getSkuTypeUUID() {
        return skuTypeUUID;
    }

    public void setSkuTypeUUID(String skuTypeUUID) {
        this.skuTypeUUID = skuTypeUUID;
    }

    public String getSkuTypeName() {
        return skuTypeName;
    }

    public void setSkuTypeName(String skuTypeName) {
        this.skuTypeName = skuTypeName;
    }

    public int getSkuSortIndex() {
        return skuSortIndex;
    }

    public void setSkuSortIndex(int skuSortIndex) {
        this.skuSortIndex = skuSortIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(skuTypeUUID);
        dest.writeString(skuTypeName);
        dest.writeInt(skuSortIndex);
    }

    /**
     * Lets Android rebuild SKUType objects and arrays of them from a parcel.
     */
    public static final Creator<SKUType> CREATOR = new Creator<SKUType>() {
        @Override
        public SKUType createFromParcel(Parcel in) {
            return new SKUType(in);
        }

        @Override
        public SKUType[] newArray(int size) {
            return new SKUType[size];
        }
    };
}
