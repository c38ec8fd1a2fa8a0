/*
 * Models a full order: the ManifestInfo header plus line items, stock-count lines, payments, fees,
 * partial-return orders and print-time totals. Parcel transfer, clone and fromJson all go through
 * fastjson. writeToParcel writes the whole object as one JSON string, CREATOR parses it back with
 * fromJson, and clone does the same round trip in memory. calculateFinalAmount works out the
 * payable total from the lines, the header discount, eraseAmount and the fees. ManifestTransaction
 * has its own field-by-field Parcelable layout for when a line is parcelled on its own.
 */
package com.melvaren.lib.modcore.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

/**
 * 描述：订单(台账)及其明细. 跨进程/页面传递时整单以JSON写入Parcel
 */
public class Manifest extends ManifestInfo implements Parcelable {

    /**
     * Every array starts empty rather than null, so calculateFinalAmount and loops over a fresh
     * order work without null checks.
     */
    public ManifestTransaction[] manifestTransactions = new ManifestTransaction[0];
    /**
     * 盘点单(type 8)的明细
     */
    public CountingTransaction[] countingTransactions = new CountingTransaction[0];
    public Payment[] payments = new Payment[0];
    public Fee[] fees = new Fee[0];
    /**
     * 本单的退货单(部分退)
     */
    public Manifest[] returnManifests = new Manifest[0];
    /**
     * 打印时算出的应收(付)金额和优惠金额
     */
    public double amount;
    /**
     * Set by the caller; calculateFinalAmount returns its result and writes neither amount nor
     * lessAmount.
     */
    public double lessAmount;
    /**
     * 出货单的卖方为本店, 买方为往来单位; 进货单相反
     */
    public String sellerName;
    public String buyerName;

    /**
     * fromJson parses into Manifest.class and needs an empty instance to fill, which this
     * constructor provides.
     */
    public Manifest() {
    }

    /**
     * These accessors mostly expose ManifestInfo fields. fastjson also reads getters when it
     * writes JSON, so renaming or adding one can change what writeToParcel and clone carry.
     */
    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public long getDateInSecond() {
        return dateInSecond;
    }

    public void setDateInSecond(long dateInSecond) {
        this.dateInSecond = dateInSecond;
    }

    public long getOperateTime() {
        return operateTime;
    }

    public String getOperator() {
        return operator;
    }

    public int getOperatorId() {
        return operatorID;
    }

    public String getManifestRemark() {
        return manifestRemark;
    }

    public void setManifestRemark(String manifestRemark) {
        this.manifestRemark = manifestRemark;
    }

    public String getManifestPayMethod() {
        return manifestPayMethod;
    }

    public void setManifestPayMethod(String manifestPayMethod) {
        this.manifestPayMethod = manifestPayMethod;
    }

    public double getDiscount() {
        return discount;
    }

    public double getEraseAmount() {
        return eraseAmount;
    }

    public void setEraseAmount(double eraseAmount) {
        this.eraseAmount = eraseAmount;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }

    public ManifestTransaction[] getManifestTransactions() {
        return manifestTransactions;
    }

    public String getSellerName() {
        return sellerName;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setManifestTransactions(ManifestTransaction[] manifestTransactions) {
        this.manifestTransactions = manifestTransactions;
    }

    public boolean isReturned() {
        return returned;
    }

    /**
     * 应收(付)金额: 明细金额按整单折扣, 减去抹零, 加上费用
     */
    public double calculateFinalAmount() {
        // Example: lines of 2 × 10 × 1 and 1 × 5 × 0.8 add up to 24.
        double amount = 0;
        for (ManifestTransaction transaction : manifestTransactions) {
            amount += transaction.getProductCount() * transaction.getProductPrice() * transaction.getProductDiscount();
        }
        // The header discount applies to the line sum before eraseAmount is taken off: with
        // discount 0.9 and eraseAmount 0.6, 24 becomes 21.0.
        amount = amount * discount - eraseAmount;
        // Fees are added after the discount and erase steps, so they are never discounted; a fee
        // of 3 brings 21.0 to 24.0. With no lines and no fees the result is -eraseAmount.
        for (Fee fee : fees) {
            amount += fee.amount;
        }
        // Rounds to two decimals: 12.3456 × 100 = 1234.56, Math.round gives 1235, and dividing by
        // 100.0 gives 12.35.
        return Math.round(amount * 100) / 100.0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole order, including nested arrays and returnManifests, becomes one string; flags
        // is unused and ManifestTransaction.writeToParcel is not called on this path.
        dest.writeString(JSON.toJSONString(this));
    }

    public static final Creator<Manifest> CREATOR = new Creator<Manifest>() {
        @Override
        public Manifest createFromParcel(Parcel in) {
            // Reads back the single string that writeToParcel wrote and parses it with fromJson.
            return fromJson(in.readString());
        }

        @Override
        public Manifest[] newArray(int size) {
            return new Manifest[size];
        }
    };

    /**
     * 整单的深拷贝
     */
    @Override
    public Manifest clone() {
        // The JSON round trip gives a copy that shares no arrays or nested objects with this one;
        // anything fastjson does not write is not copied.
        return fromJson(JSON.toJSONString(this));
    }

    public static Manifest fromJson(String json) {
        // SupportNonPublicField lets fastjson set non-public fields as well as public ones while
        // filling the instance.
        return JSON.parseObject(json, Manifest.class, Feature.SupportNonPublicField);
    }

    /**
     * 订单的一行商品
     */
    public static class ManifestTransaction implements Parcelable {

        public long warehouseID;
        public String property;
        public String productCategory;
        public String productCategoryUUID;
        public String productName;
        public String productUUID;
        public String productUnit;
        public String productUnitUUID;
        public String productImageName;
        public String productSKUUUID;
        public double productCount;
        /**
         * Defaults to 1, so a line adds count × price in full to calculateFinalAmount; 0 would
         * make the line add nothing.
         */
        public double productDiscount = 1;
        public double productPrice;
        public int unitDigits;
        public int operatorID;
        /**
         * Both SKU arrays start empty; writeStringArray and writeTypedArray put them in the
         * Parcel, and createStringArray and createTypedArray rebuild them.
         */
        public String[] skuUUIDs = new String[0];
        public SKUValue[] skuValues = new SKUValue[0];
        /**
         * 菜品的用料(打印厨打单时展开), 没有时为空
         */
        public MaterialBom bom = new MaterialBom();

        public ManifestTransaction() {
        }

        @Override
        public ManifestTransaction clone() {
            // Makes a copy through the same JSON round trip as Manifest.clone, so unlike the
            // Parcel path this copy keeps bom as well.
            return JSON.parseObject(JSON.toJSONString(this), ManifestTransaction.class, Feature.SupportNonPublicField);
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them. bom is not part of this
         * layout, so a line rebuilt from a Parcel keeps the empty MaterialBom from its
         * initializer.
         */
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

        public void setProduct(Product product) {
            // Copies the uuid, name, image, category uuid, unit and SKU from the product, but not
            // the category name, price, count or discount, which callers set separately. product
            // must not be null because it is used directly.
            productUUID = product.uuid;
            productName = product.name;
            productImageName = product.imageName;
            productCategoryUUID = product.categoryUUID;
            productUnit = product.unit;
            productUnitUUID = product.unitUUID;
            productSKUUUID = product.skuUUID;
        }

        public void setProductCategory(String productCategory) {
            this.productCategory = productCategory;
        }

        public void setProductCategoryUUID(String productCategoryUUID) {
            this.productCategoryUUID = productCategoryUUID;
        }

        public void setProductName(String productName) {
            this.productName = productName;
        }

        public void setProductUUID(String productUUID) {
            this.productUUID = productUUID;
        }

        public void setProductUnit(String productUnit) {
            this.productUnit = productUnit;
        }

        public void setProductUnitUUID(String productUnitUUID) {
            this.productUnitUUID = productUnitUUID;
        }

        public void setProductCount(double productCount) {
            this.productCount = productCount;
        }

        public void setProductDiscount(double productDiscount) {
            this.productDiscount = productDiscount;
        }

        public void setProductPrice(double productPrice) {
            this.productPrice = productPrice;
        }

        public void setUnitDigits(int unitDigits) {
            this.unitDigits = unitDigits;
        }

        public void setOperatorID(int operatorID) {
            this.operatorID = operatorID;
        }

        public void setProductSKUUUID(String productSKUUUID) {
            this.productSKUUUID = productSKUUUID;
        }

        public void setSkuUUIDs(String[] skuUUIDs) {
            this.skuUUIDs = skuUUIDs;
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
            // The two arrays are written last; a new field has to be inserted at the same point in
            // the reading constructor.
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

    /**
     * 一行菜品的用料: 每份菜用materialCounts[i]的materials[i]
     */
    public static class MaterialBom {

        /**
         * Parallel arrays: materialCounts[i] belongs to materials[i], so both must have the same
         * length. For example, counts {0.2, 1} mean 0.2 of the first material and 1 of the second
         * for each portion.
         */
        public ProductItem[] materials = new ProductItem[0];
        public double[] materialCounts = new double[0];
    }
}
