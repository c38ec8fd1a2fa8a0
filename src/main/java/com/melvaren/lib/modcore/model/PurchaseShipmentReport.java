/*
 * Carries a purchase or shipment report as amounts per time period, and as count with amount per
 * product and per category; the nested types are independent holders, not a hierarchy.
 */
package com.melvaren.lib.modcore.model;

/**
 * 描述：进货或出货报表: 按时间的金额, 按商品、类型的数量和金额
 */
public class PurchaseShipmentReport {

    /**
     * Each row array starts empty, so an unfilled report shows no rows rather than null.
     */
    public AmountReport[] amountReports = new AmountReport[0];
    public ProductReport[] productReports = new ProductReport[0];
    public CategoryReport[] categoryReports = new CategoryReport[0];

    public AmountReport[] getAmountReports() {
        return amountReports;
    }

    public ProductReport[] getProductReports() {
        return productReports;
    }

    public CategoryReport[] getCategoryReports() {
        return categoryReports;
    }

    /**
     * 一段时间(time为起始, 秒)的金额
     */
    public static class AmountReport {
        public long time;
        public double totalAmount;

        public long getTime() {
            return time;
        }

        public double getTotalAmount() {
            return totalAmount;
        }
    }

    /**
     * Shares its simple name with ProfitReport.ProductReport, as do CategoryReport and
     * AmountReport, so code using both reports must qualify these with the outer class.
     */
    public static class ProductReport {
        public String productName;
        public double totalCount;
        public double totalAmount;

        public String getProductName() {
            return productName;
        }

        public double getTotalCount() {
            return totalCount;
        }

        public double getTotalAmount() {
            return totalAmount;
        }
    }

    public static class CategoryReport {
        public String categoryName;
        public double totalCount;
        public double totalAmount;

        public String getCategoryName() {
            return categoryName;
        }

        public double getTotalCount() {
            return totalCount;
        }

        public double getTotalAmount() {
            return totalAmount;
        }
    }
}
