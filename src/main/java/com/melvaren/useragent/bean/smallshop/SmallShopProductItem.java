/*
 * One SKU's shelf state: its id, an on-shelf flag and a stock amount.
 * SmallShopApi.queryShelfProduct decodes these from the "items" array with fastjson, which relies
 * on the public no-argument constructor. They can also be passed as Parcelables.
 */
package com.melvaren.useragent.bean.smallshop;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描述：小麦铺货架上的一个SKU
 */
public class SmallShopProductItem implements Parcelable {

    public String skuId;
    public int onShelf;
    public double inventory;

    public SmallShopProductItem() {
    }

    protected SmallShopProductItem(Parcel in) {
        // The read order must mirror writeToParcel exactly: String, then int, then double. A
        // mismatch would misread the bytes.
        skuId = in.readString();
        onShelf = in.readInt();
        inventory = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(skuId);
        dest.writeInt(onShelf);
        dest.writeDouble(inventory);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SmallShopProductItem> CREATOR = new Creator<SmallShopProductItem>() {
        @Override
        public SmallShopProductItem createFromParcel(Parcel in) {
            return new SmallShopProductItem(in);
        }

        @Override
        public SmallShopProductItem[] newArray(int size) {
            return new SmallShopProductItem[size];
        }
    };
}
