/*
 * Computes the dashboard figures from the current session's manifest and inventory services and
 * pushes them to the view synchronously. All ranges are in Unix seconds, starting at local
 * midnight.
 */
package com.melvaren.app.presenter.impl.main;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.IMainInfoPresenter;
import com.melvaren.app.util.MoneyFormatter;
import com.melvaren.app.view.MainInfoView;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.useragent.SessionManager;

import java.util.Calendar;
import java.util.Map;

/**
 * 描述：店长首页的数字. 进货为进货单(0)、出货为出货单(1)的金额; 本月利润为本月出货金额减去出货按平均成本价的成本
 */
public class MainInfoPresenter extends BasePresenter implements IMainInfoPresenter {

    private MainInfoView mView;

    public MainInfoPresenter(MainInfoView view) {
        super(view);
        mView = view;
    }

    private ServiceManager services() {
        return SessionManager.getInstance(mContext).getCurrentSession().getServiceManager();
    }

    @Override
    public void loadMainInfo(int day) {
        Calendar calendar = Calendar.getInstance();
        // day counts backward, with 0 for today. Example: day 1 at any hour on the 10th gives a
        // range from midnight on the 9th to midnight on the 10th.
        calendar.add(Calendar.DAY_OF_MONTH, -day);
        long from = dayStart(calendar);
        // A fixed span of 86400 seconds, so on a daylight-saving change day it ends an hour away
        // from the next local midnight.
        long to = from + 24 * 3600;
        ManifestService manifestService = services().getManifestService();
        mView.onTodayPurchaseAmountLoaded(MoneyFormatter.formatMoney(manifestService.sumAmount(0, from, to)));
        mView.onTodayShipmentAmountLoaded(MoneyFormatter.formatMoney(manifestService.sumAmount(1, from, to)));
        // The dashboard receives the current time in seconds and that day's type-1 payment sum as
        // a float.
        mView.updateDashboard((int) (System.currentTimeMillis() / 1000), (float) manifestService.sumPayments(1, from, to));
    }

    @Override
    public void loadManagerInfo() {
        Calendar calendar = Calendar.getInstance();
        // Setting the first day, then adding a month, gives the range from the first of this month
        // to the first of next month, both at local midnight.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        long from = dayStart(calendar);
        calendar.add(Calendar.MONTH, 1);
        long to = dayStart(calendar);
        ManifestService manifestService = services().getManifestService();
        double profit = manifestService.sumAmount(1, from, to);
        Map<String, Double> counts = manifestService.getShipmentCounts(from, to);
        // Cost uses the rows returned by getInventory(0) and their current average cost price;
        // shipped products missing from those rows add no cost.
        for (InventoryDetail detail : services().getInventoryService().getInventory(0)) {
            Double count = counts.get(detail.productUUID);
            if (count != null) {
                profit -= count * detail.averageCostPrice;
            }
        }
        mView.onThisMonthProfitLoaded(MoneyFormatter.formatMoney(profit));
    }

    private static long dayStart(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Milliseconds divided by 1000, to match the second-based ranges passed to the manifest
        // service.
        return calendar.getTimeInMillis() / 1000;
    }

    @Override
    public void destroyLoader() {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
    }
}
