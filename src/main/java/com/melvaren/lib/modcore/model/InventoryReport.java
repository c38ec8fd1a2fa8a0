/*
 * Container for inventory report rows; each ProductReport holds one product's totals and exposes
 * them through getters.
 */
package com.melvaren.lib.modcore.model;

/**
 * 描述：库存报表
 */
public class InventoryReport {

    /**
     * 一种商品的库存数量、金额和占总金额的比例(小数)
     */
    public static class ProductReport {
        public String categoryName;
        public String productName;
        public double totalCount;
        public double totalAmount;
        /**
         * A fraction of the total amount, not a percentage: a product worth 250 out of a total of
         * 1000 has a rate of 0.25.
         */
        public double rate;

        public String getCategoryName() {
            return categoryName;
        }

        public String getProductName() {
            return productName;
        }

        public double getTotalCount() {
            return totalCount;
        }

        public double getTotalAmount() {
            return totalAmount;
        }

        public double getRate() {
            return rate;
        }
    }
}
