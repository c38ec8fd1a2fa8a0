/*
 * Holds one opening-stock quantity together with its name and passes it through a Parcel; the
 * protected constructor reads exactly what writeToParcel wrote, in the same order.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描述：期初库存, 商品整体(name为空)、一个规格组合或一个单位各一条
 */
public class BeginningInventoryInfo implements Parcelable {

    /**
     * Null or empty for the whole-product entry; writeString and readString carry a null through
     * unchanged.
     */
    public String name;
    public double beginningCount;

    public BeginningInventoryInfo() {
    }

    /**
     * Reads name before beginningCount, as writeToParcel writes them; changing one order without
     * the other misaligns every read.
     */
    protected BeginningInventoryInfo(Parcel in) {
        name = in.readString();
        beginningCount = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeDouble(beginningCount);
    }

    public static final Creator<BeginningInventoryInfo> CREATOR = new Creator<BeginningInventoryInfo>() {
        @Override
        public BeginningInventoryInfo createFromParcel(Parcel in) {
            return new BeginningInventoryInfo(in);
        }

        @Override
        public BeginningInventoryInfo[] newArray(int size) {
            return new BeginningInventoryInfo[size];
        }
    };
}
