/*
 * Describes one product category and passes it through a Parcel. The protected constructor reads
 * uuid, name, memo, property and sortIndex in exactly the order writeToParcel writes them. Only
 * sortIndex has a setter, so the other fields change only by direct assignment.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描述：商品类型
 */
public class Category implements Parcelable {

    public String uuid;
    public String name;
    public String memo;
    public String property;
    public int sortIndex;

    public Category() {
    }

    /**
     * The field order here must stay in step with writeToParcel; a new field has to be added to
     * both methods at the same position.
     */
    protected Category(Parcel in) {
        uuid = in.readString();
        name = in.readString();
        memo = in.readString();
        property = in.readString();
        sortIndex = in.readInt();
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getMemo() {
        return memo;
    }

    public String getProperty() {
        return property;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes four strings and then an int; null strings come back as null through writeString
        // and readString.
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeString(memo);
        dest.writeString(property);
        dest.writeInt(sortIndex);
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
