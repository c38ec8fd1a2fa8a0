/*
 * Holds one sellable item of a product, either a SKU combination or a unit with its rate to the
 * main unit, and moves it between Android components as a Parcelable. The parcel constructor reads
 * exactly the sequence writeToParcel writes: the uuids, unit name and rate, SKU name, price,
 * barcode, row id, then the nested TakeoutInfo.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描述：单品, 商品的一个规格组合(skuName, 如"红/大")或一个单位(主辅单位, unitRate为折合主单位的数量)
 */
public class ProductItem implements Parcelable {

    public String uuid;
    public String goodsUUID;
    public String unitUUID;
    public String unitName;
    /**
     * Defaults to 1, so an item built without a rate counts as one main unit; a rate of 12 means
     * one of this unit equals 12 main units.
     */
    public double unitRate = 1;
    public String skuName;
    public double itemPrice;
    public String itemBarCode;
    /**
     * 作为菜品用料时: 原料名、类型和规格
     */
    public String goodsName;
    public String categoryUUID;
    public String categoryName;
    public SKUValue[] skuValues;
    /**
     * 商品项的序号(t_product_item的rowid), 小麦铺以它为SKU的id; 规格值的uuid
     */
    public long itemId;
    public String[] skuUUIDs;
    public TakeoutInfo takeout = new TakeoutInfo();

    public ProductItem() {
    }

    /**
     * Reads fields in write order. goodsName, the category fields, skuValues and skuUUIDs are not
     * in the parcel, so an item rebuilt from it has them null.
     */
    protected ProductItem(Parcel in) {
        uuid = in.readString();
        goodsUUID = in.readString();
        unitUUID = in.readString();
        unitName = in.readString();
        unitRate = in.readDouble();
        skuName = in.readString();
        itemPrice = in.readDouble();
        itemBarCode = in.readString();
        itemId = in.readLong();
        takeout = in.readParcelable(TakeoutInfo.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(goodsUUID);
        dest.writeString(unitUUID);
        dest.writeString(unitName);
        dest.writeDouble(unitRate);
        dest.writeString(skuName);
        dest.writeDouble(itemPrice);
        dest.writeString(itemBarCode);
        dest.writeLong(itemId);
        dest.writeParcelable(takeout, flags);
    }

    public static final Creator<ProductItem> CREATOR = new Creator<ProductItem>() {
        @Override
        public ProductItem createFromParcel(Parcel in) {
            return new ProductItem(in);
        }

        @Override
        public ProductItem[] newArray(int size) {
            return new ProductItem[size];
        }
    };
}
