/*
 * Models one specification value and carries both the uuid and the name of the type it belongs to
 * beside its own uuid and text. It travels between components as a Parcelable.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描述：商品规格属性(规格值), 如"红色"; skuType 为所属规格类型的名称
 */
public class SKUValue implements Parcelable {

    private String skuValueUUID;
    private String skuValue;
    private String skuTypeUUID;
    private String skuType;

    public SKUValue() {
    }

    /**
     * Reads the four strings in write order: value uuid, value text, type uuid, type name. Both
     * sides must change together.
     */
    protected SKUValue(Parcel in) {
        skuValueUUID = in.readString();
        skuValue = in.readString();
        skuTypeUUID = in.readString();
        skuType = in.readString();
    }

    /**
     * The value uuid is what CashierBase.containsSkuValue compares, and what buildTransactions
     * collects into a line's skuUUIDs.
     */
    public String getSkuValueUUID() {
        return skuValueUUID;
    }

    public void setSkuValueUUID(String skuValueUUID) {
        this.skuValueUUID = skuValueUUID;
    }

    public String getSkuValue() {
        return skuValue;
    }

    public void setSkuValue(String skuValue) {
        this.skuValue = skuValue;
    }

    public String getSkuTypeUUID() {
        return skuTypeUUID;
    }

    public void setSkuTypeUUID(String skuTypeUUID) {
        this.skuTypeUUID = skuTypeUUID;
    }

    public String getSkuType() {
        return skuType;
    }

    public void setSkuType(String skuType) {
        this.skuType = skuType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(skuValueUUID);
        dest.writeString(skuValue);
        dest.writeString(skuTypeUUID);
        dest.writeString(skuType);
    }

    public static final Creator<SKUValue> CREATOR = new Creator<SKUValue>() {
        @Override
        public SKUValue createFromParcel(Parcel in) {
            return new SKUValue(in);
        }

        @Override
        public SKUValue[] newArray(int size) {
            return new SKUValue[size];
        }
    };
}
