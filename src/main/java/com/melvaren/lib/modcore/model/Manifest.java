package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描述：订单(台账)及其明细
 */
public class Manifest extends ManifestInfo implements Parcelable {

    private String id;
    private ManifestTransaction[] manifestTransactions;

    public Manifest() {
    }

    protected Manifest(Parcel in) {
        thirdPartOrderId = in.readString();
        thirdPartType = in.readInt();
        id = in.readString();
        manifestTransactions = in.createTypedArray(ManifestTransaction.CREATOR);
    }

    public String getId() {
        return id;
    }

    public ManifestTransaction[] getManifestTransactions() {
        return manifestTransactions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(thirdPartOrderId);
        dest.writeInt(thirdPartType);
        dest.writeString(id);
        dest.writeTypedArray(manifestTransactions, flags);
    }

    public static final Creator<Manifest> CREATOR = new Creator<Manifest>() {
        @Override
        public Manifest createFromParcel(Parcel in) {
            return new Manifest(in);
        }

        @Override
        public Manifest[] newArray(int size) {
            return new Manifest[size];
        }
    };

    /**
     * 订单的一行商品
     */
    public static class ManifestTransaction implements Parcelable {

        public long warehouseID;
        public String property;
        private String productCategory;
        private String productCategoryUUID;
        private String productName;
        private String productUUID;
        private String productUnit;
        private String productUnitUUID;
        private String productImageName;
        private String productSKUUUID;
        private double productCount;
        private double productDiscount;
        private double productPrice;
        private int unitDigits;
        private int operatorID;
        private String[] skuUUIDs;
        private SKUValue[] skuValues;

        public ManifestTransaction() {
        }

        protected ManifestTransaction(Parcel in) {
            warehouseID = in.readLong();
            property = in.readString();
            productCategory = in.readString();
            productCategoryUUID = in.readString();
            productName = in.readString();
            productUUID = in.readString();
            productUnit = in.readString();
            productUnitUUID = in.readString();
            productImageName = in.readString();
            productSKUUUID = in.readString();
            productCount = in.readDouble();
            productDiscount = in.readDouble();
            productPrice = in.readDouble();
            unitDigits = in.readInt();
            operatorID = in.readInt();
            skuUUIDs = in.createStringArray();
            skuValues = in.createTypedArray(SKUValue.CREATOR);
        }

        public String getProductCategory() {
            return productCategory;
        }

        public String getProductCategoryUUID() {
            return productCategoryUUID;
        }

        public String getProductName() {
            return productName;
        }

        public String getProductUUID() {
            return productUUID;
        }

        public String getProductUnit() {
            return productUnit;
        }

        public String getProductUnitUUID() {
            return productUnitUUID;
        }

        public String getProductImageName() {
            return productImageName;
        }

        public String getProductSKUUUID() {
            return productSKUUUID;
        }

        public double getProductCount() {
            return productCount;
        }

        public double getProductDiscount() {
            return productDiscount;
        }

        public double getProductPrice() {
            return productPrice;
        }

        public int getUnitDigits() {
            return unitDigits;
        }

        public int getOperatorID() {
            return operatorID;
        }

        public String[] getSkuUUIDs() {
            return skuUUIDs;
        }

        public SKUValue[] getSkuValues() {
            return skuValues;
        }

        public void setSkuValues(SKUValue[] skuValues) {
            this.skuValues = skuValues;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(warehouseID);
            dest.writeString(property);
            dest.writeString(productCategory);
            dest.writeString(productCategoryUUID);
            dest.writeString(productName);
            dest.writeString(productUUID);
            dest.writeString(productUnit);
            dest.writeString(productUnitUUID);
            dest.writeString(productImageName);
            dest.writeString(productSKUUUID);
            dest.writeDouble(productCount);
            dest.writeDouble(productDiscount);
            dest.writeDouble(productPrice);
            dest.writeInt(unitDigits);
            dest.writeInt(operatorID);
            dest.writeStringArray(skuUUIDs);
            dest.writeTypedArray(skuValues, flags);
        }

        public static final Creator<ManifestTransaction> CREATOR = new Creator<ManifestTransaction>() {
            @Override
            public ManifestTransaction createFromParcel(Parcel in) {
                return new ManifestTransaction(in);
            }

            @Override
            public ManifestTransaction[] newArray(int size) {
                return new ManifestTransaction[size];
            }
        };
    }
}
