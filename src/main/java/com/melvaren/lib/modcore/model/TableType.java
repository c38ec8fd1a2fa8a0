/*
 * Models a table type with id, capacity label and sort position, parcelled as long, string, int in
 * that order.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描述：桌型, deskType为容量, 如"4人"
 */
public class TableType implements Parcelable {

    public long typeID;
    public String deskType;
    public int sortIndex;

    public TableType() {
    }

    /**
     * Reads back in write order, so changing a field means editing both this constructor and
     * writeToParcel at the same position.
     */
    protected TableType(Parcel in) {
        typeID = in.readLong();
        deskType = in.readString();
        sortIndex = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(typeID);
        dest.writeString(deskType);
        dest.writeInt(sortIndex);
    }

    /**
     * Lets Android rebuild table types and arrays of them from a parcel.
     */
    public static final Creator<TableType> CREATOR = new Creator<TableType>() {
        @Override
        public TableType createFromParcel(Parcel in) {
            return new TableType(in);
        }

        @Override
        public TableType[] newArray(int size) {
            return new TableType[size];
        }
    };
}
