/*
 * Keeps a bind id and a listing status for each takeout platform in fixed arrays indexed by
 * platform number, and parcels the two arrays.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描述：菜品在外卖平台(1、2)上的绑定id和状态(0为已上架, 1为未上架); 以JSON存放
 */
public class TakeoutInfo implements Parcelable {

    /**
     * Three slots indexed directly by platform number, so platforms 1 and 2 use indices 1 and 2;
     * any index outside 0 to 2 makes the accessors throw ArrayIndexOutOfBoundsException.
     */
    public String[] bindIDs = new String[3];
    public int[] status = {1, 1, 1};

    public TakeoutInfo() {
    }

    /**
     * readStringArray and readIntArray fill the existing length-3 arrays in place, so the parcel
     * must hold arrays of that same length.
     */
    protected TakeoutInfo(Parcel in) {
        in.readStringArray(bindIDs);
        in.readIntArray(status);
    }

    public String getBindID(int platform) {
        return bindIDs[platform];
    }

    public int getStatus(int platform) {
        return status[platform];
    }

    public void setBindID(int platform, String bindID) {
        bindIDs[platform] = bindID;
    }

    public void setStatus(int platform, int value) {
        status[platform] = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(bindIDs);
        dest.writeIntArray(status);
    }

    public static final Creator<TakeoutInfo> CREATOR = new Creator<TakeoutInfo>() {
        @Override
        public TakeoutInfo createFromParcel(Parcel in) {
            return new TakeoutInfo(in);
        }

        @Override
        public TakeoutInfo[] newArray(int size) {
            return new TakeoutInfo[size];
        }
    };
}
