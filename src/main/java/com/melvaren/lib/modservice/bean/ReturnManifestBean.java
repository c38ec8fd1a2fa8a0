/*
 * Carries a partial-return request between Android components: the original manifest's type and
 * id, the returned lines, the refund amount and a remark.
 */
package com.melvaren.lib.modservice.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvaren.lib.modcore.model.Manifest;

/**
 * 描述：部分退货的请求: 原单、所退的明细、退款额和备注
 */
public class ReturnManifestBean implements Parcelable {

    public int manifestType;
    public String manifestId;
    /**
     * Starts empty, so a request with no lines parcels as a zero-length array rather than null.
     */
    public Manifest.ManifestTransaction[] returnTransactions = new Manifest.ManifestTransaction[0];
    public double returnAmount;
    public String remark;

    public ReturnManifestBean() {
    }

    protected ReturnManifestBean(Parcel in) {
        manifestType = in.readInt();
        manifestId = in.readString();
        // Uses ManifestTransaction.CREATOR to rebuild each line, matching writeTypedArray in
        // writeToParcel; the int, string, array, double, string order must stay the same on both
        // sides.
        returnTransactions = in.createTypedArray(Manifest.ManifestTransaction.CREATOR);
        returnAmount = in.readDouble();
        remark = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(manifestType);
        dest.writeString(manifestId);
        dest.writeTypedArray(returnTransactions, flags);
        dest.writeDouble(returnAmount);
        dest.writeString(remark);
    }

    public static final Creator<ReturnManifestBean> CREATOR = new Creator<ReturnManifestBean>() {
        @Override
        public ReturnManifestBean createFromParcel(Parcel in) {
            return new ReturnManifestBean(in);
        }

        @Override
        public ReturnManifestBean[] newArray(int size) {
            return new ReturnManifestBean[size];
        }
    };
}
