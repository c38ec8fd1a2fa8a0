/*
 * Models a dining-table region with id, name and sort position, parcelled as long, string, int in
 * that order.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描述：桌台区域
 */
public class TableRegion implements Parcelable {

    public long regionID;
    public String regionName;
    public int sortIndex;

    public TableRegion() {
    }

    /**
     * Read order must match writeToParcel exactly, because a Parcel holds values by position and a
     * swapped read would misplace them.
     */
    protected TableRegion(Parcel in) {
        regionID = in.readLong();
        regionName = in.readString();
        sortIndex = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(regionID);
        dest.writeString(regionName);
        dest.writeInt(sortIndex);
    }

    /**
     * Lets Android rebuild regions and arrays of regions from a parcel.
     */
    public static final Creator<TableRegion> CREATOR = new Creator<TableRegion>() {
        @Override
        public TableRegion createFromParcel(Parcel in) {
            return new TableRegion(in);
        }

        @Override
        public TableRegion[] newArray(int size) {
            return new TableRegion[size];
        }
    };
}
