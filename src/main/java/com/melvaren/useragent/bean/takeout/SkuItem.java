/*
 * Wraps a single skuId so it can be passed as a Parcelable.
 */
package com.melvaren.useragent.bean.takeout;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描述：上架时选中的规格, skuId为单品在外卖平台的编号
 */
public class SkuItem implements Parcelable {

    public String skuId;

    /**
     * Unlike the other beans there is no no-argument constructor, so fastjson-style decoding into
     * this class is not set up here; instances come from this constructor or from a Parcel.
     */
    public SkuItem(String skuId) {
        this.skuId = skuId;
    }

    protected SkuItem(Parcel in) {
        skuId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(skuId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SkuItem> CREATOR = new Creator<SkuItem>() {
        @Override
        public SkuItem createFromParcel(Parcel in) {
            return new SkuItem(in);
        }

        @Override
        public SkuItem[] newArray(int size) {
            return new SkuItem[size];
        }
    };
}
