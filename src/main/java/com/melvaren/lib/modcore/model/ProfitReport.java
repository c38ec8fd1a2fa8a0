/*
 * Carries a profit report as three row sets (by time period, by category and by product) plus
 * overall profit totals, all exposed through plain getters.
 */
package com.melvaren.lib.modcore.model;

/**
 * 描述：利润报表: 按时间、类型、商品的销售额和利润; 利润率为小数
 */
public class ProfitReport {

    /**
     * The row arrays start empty, so a report that is never filled yields zero rows instead of
     * null.
     */
    public AmountReport[] amountReports = new AmountReport[0];
    public CategoryReport[] categoryReports = new CategoryReport[0];
    public ProductReport[] productReports = new ProductReport[0];
    public double totalProfitValue;
    public double totalProfitRate;

    public AmountReport[] getAmountReports() {
        return amountReports;
    }

    public CategoryReport[] getCategoryReports() {
        return categoryReports;
    }

    public ProductReport[] getProductReports() {
        return productReports;
    }

    public double getTotalProfitValue() {
        return totalProfitValue;
    }

    public double getTotalProfitRate() {
        return totalProfitRate;
    }

    /**
     * 一段时间(time为起始, 秒)的金额
     */
    public static class AmountReport {
        public long time;
        public double totalAmount;
        public double totalProfit;
        public double profitRate;

        public long getTime() {
            return time;
        }

        public double getTotalAmount() {
            return totalAmount;
        }

        public double getTotalProfit() {
            return totalProfit;
        }

        public double getProfitRate() {
            return profitRate;
        }
    }

    /**
     * Inherits time, amount, profit and rate from AmountReport and adds the category name, so one
     * row shape fits every grouping; ProductReport does the same with productName.
     */
    public static class CategoryReport extends AmountReport {
        public String categoryName;

        public String getCategoryName() {
            return categoryName;
        }
    }

    public static class ProductReport extends AmountReport {
        public String productName;

        public String getProductName() {
            return productName;
        }
    }
}
