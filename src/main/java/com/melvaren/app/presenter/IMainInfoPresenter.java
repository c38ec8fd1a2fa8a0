/*
 * Dashboard contract; both loads report through the view, and destroyLoader is the teardown hook.
 */
package com.melvaren.app.presenter;

/**
 * 描述：店长首页的数字
 */
public interface IMainInfoPresenter extends IPresenter {

    /**
     * 今日进货、今日出货与仪表盘; day为距今天的天数
     */
    void loadMainInfo(int day);

    /**
     * 本月利润
     */
    void loadManagerInfo();

    void destroyLoader();
}
