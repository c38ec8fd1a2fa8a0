/*
 * Callbacks that push each home-page figure to the view as a separate call, so the page can fill
 * fields one by one. Purchase, shipment and profit amounts arrive already formatted as strings.
 */
package com.melvaren.app.view;

/**
 * 描述：店长首页的数字: 今日进货、今日出货、本月利润与仪表盘
 */
public interface MainInfoView {

    void onTodayPurchaseAmountLoaded(String todayPurchaseAmount);

    void onTodayShipmentAmountLoaded(String todayShipmentAmount);

    void onThisMonthProfitLoaded(String thisMonthProfit);

    /**
     * @param timeInSeconds      数据的时间(秒), 0为今天
     * @param sumCollectionToday 今日收款
     */
    void updateDashboard(int timeInSeconds, float sumCollectionToday);

    void onBookNameLoaded(boolean ready, String bookName);

    void onShopNameLoaded(String shopName);

    void onTodayShipmentStats(int shipType);
}
