/*
 * Describes a product with its category, unit, SKU, flags, price, codes, up to five image names
 * and its per-item variants, and carries all of it through a Parcel. The protected constructor
 * reads the fields in exactly the order writeToParcel writes them. Booleans are stored as ints,
 * and productItems is a typed array rebuilt by ProductItem.CREATOR. Cuisine builds on this layout
 * by calling the constructor and writeToParcel through super and then appending its own fields, so
 * the field order here is shared by both classes.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描述：商品(原料). 无规格时售价和条码在商品上; 多规格和主辅单位的售价、条码在各个单品(productItems)上.
 */
public class Product implements Parcelable {

    public String uuid;
    public String name;
    /**
     * 类型名称
     */
    public String type;
    public String categoryUUID;
    public String unit;
    public String unitUUID;
    /**
     * SKU id that ManifestTransaction.setProduct copies into productSKUUUID.
     */
    public String skuUUID;
    public boolean isSKUHidden;
    public boolean isMultiUnitEnable;
    /**
     * Price used when the product has no variants; with variants, each ProductItem carries its own
     * price.
     */
    public double sellPrice;
    public String productBarCode;
    public String productMerchantCode;
    public String memo;
    public boolean isGoodsHidden;
    public boolean forSale;
    public String imageName;
    public String imageName2;
    public String imageName3;
    public String imageName4;
    public String imageName5;
    public int sortIndex;
    /**
     * Starts empty rather than null, so a product without variants still has an array to iterate
     * over.
     */
    public ProductItem[] productItems = new ProductItem[0];

    public Product() {
    }

    /**
     * A new field must be read here at the same position where writeToParcel writes it, and before
     * Cuisine's fields, which follow in the same Parcel.
     */
    protected Product(Parcel in) {
        uuid = in.readString();
        name = in.readString();
        type = in.readString();
        categoryUUID = in.readString();
        unit = in.readString();
        unitUUID = in.readString();
        skuUUID = in.readString();
        // Booleans travel as ints: any nonzero value reads as true, which matches the 1 or 0 that
        // is written.
        isSKUHidden = in.readInt() != 0;
        isMultiUnitEnable = in.readInt() != 0;
        sellPrice = in.readDouble();
        productBarCode = in.readString();
        productMerchantCode = in.readString();
        memo = in.readString();
        isGoodsHidden = in.readInt() != 0;
        forSale = in.readInt() != 0;
        imageName = in.readString();
        imageName2 = in.readString();
        imageName3 = in.readString();
        imageName4 = in.readString();
        imageName5 = in.readString();
        sortIndex = in.readInt();
        // ProductItem.CREATOR rebuilds each element that writeTypedArray wrote at the end of
        // writeToParcel.
        productItems = in.createTypedArray(ProductItem.CREATOR);
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCategoryUUID() {
        return categoryUUID;
    }

    public void setCategoryUUID(String categoryUUID) {
        this.categoryUUID = categoryUUID;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * unitUUID has a setter but no getter; readers use the public field, as setProduct does.
     */
    public void setUnitUUID(String unitUUID) {
        this.unitUUID = unitUUID;
    }

    public String getSkuUUID() {
        return skuUUID;
    }

    public void setSkuUUID(String skuUUID) {
        this.skuUUID = skuUUID;
    }

    public String getProductMerchantCode() {
        return productMerchantCode;
    }

    public void setProductMerchantCode(String productMerchantCode) {
        this.productMerchantCode = productMerchantCode;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public boolean isGoodsHidden() {
        return isGoodsHidden;
    }

    public void setIsGoodsHidden(boolean isGoodsHidden) {
        this.isGoodsHidden = isGoodsHidden;
    }

    public void setForSale(boolean forSale) {
        this.forSale = forSale;
    }

    public String getImageName() {
        return imageName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(categoryUUID);
        dest.writeString(unit);
        dest.writeString(unitUUID);
        dest.writeString(skuUUID);
        // Written as 1 or 0 for the reading constructor's nonzero test.
        dest.writeInt(isSKUHidden ? 1 : 0);
        dest.writeInt(isMultiUnitEnable ? 1 : 0);
        dest.writeDouble(sellPrice);
        dest.writeString(productBarCode);
        dest.writeString(productMerchantCode);
        dest.writeString(memo);
        dest.writeInt(isGoodsHidden ? 1 : 0);
        dest.writeInt(forSale ? 1 : 0);
        dest.writeString(imageName);
        dest.writeString(imageName2);
        dest.writeString(imageName3);
        dest.writeString(imageName4);
        dest.writeString(imageName5);
        dest.writeInt(sortIndex);
        // Kept last so that Cuisine's appended fields start right after it.
        dest.writeTypedArray(productItems, flags);
    }

    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            // Always builds a plain Product; a Parcel written by a Cuisine has to be read with
            // Cuisine.CREATOR, or the fields after productItems are left unread.
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
}
