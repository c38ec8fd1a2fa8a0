/*
 * Shows the online payment channels and their status. It reloads the binding info from the
 * presenter on every resume, then rebuilds the rows when the result arrives. Until the info has
 * loaded the list is empty, so a row click always has bindInfo. A click passes the channel type
 * and status to the presenter and opens the returned URL in a browser.
 */
package com.melvaren.app.ui.applypayway;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.melvaren.app.base.BaseListActivity;
import com.melvaren.app.presenter.pay.IOnlinePayWayPresenter;
import com.melvaren.app.view.pay.OnlinePayWayView;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.useragent.bean.MMRPayBindInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 在线收款方式: 民生收款账户、微信、支付宝的开通情况; 点一行打开它的开通(或公告)网页
 */
public class OnlinePayWayListActivity extends BaseListActivity implements OnlinePayWayView {

    protected IOnlinePayWayPresenter onlinePayWayPresenter;

    /**
     * Row order: index 0 is the collection account, 1 is WeChat and 2 is Alipay. The same order is
     * used by status() and by the channel type sent in onItemClick.
     */
    private static final String[] NAMES = {"民生收款账户", "微信", "支付宝"};
    /**
     * Indexed directly by the status code in bindInfo.
     */
    private static final String[] STATUS = {"未开通", "已开通", "审核中"};

    private MMRPayBindInfo bindInfo;

    public static void start(Context context) {
        context.startActivity(new Intent(context, OnlinePayWayListActivity.class));
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("在线收款方式");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on resume shows status changes made in the web page after returning from it.
        onlinePayWayPresenter.getMsBindInfo();
    }

    private int status(int position) {
        return position == 0 ? bindInfo.msStatus : position == 1 ? bindInfo.wxStatus : bindInfo.aliStatus;
    }

    @Override
    protected List<String> loadRows() {
        List<String> rows = new ArrayList<>();
        // The loop condition returns an empty list while bindInfo is null.
        for (int i = 0; bindInfo != null && i < NAMES.length; i++) {
            int status = status(i);
            // A status outside 0-2 shows only the channel name.
            rows.add(NAMES[i] + "  " + (status >= 0 && status < STATUS.length ? STATUS[status] : ""));
        }
        return rows;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Channel types start at 1, so row 1 (WeChat) sends type 2.
        String url = onlinePayWayPresenter.getBindUrl(position + 1, bindInfo.name, status(position));
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void onQueryBindInfoResult(boolean result, String resultDesc, MMRPayBindInfo bindInfo) {
        if (result) {
            // Stored before refresh, since loadRows and status() read this field.
            this.bindInfo = bindInfo;
            refresh();
        } else {
            ToastUtils.show(this, resultDesc);
        }
    }

    @Override
    protected String getPageId() {
        return "OnlinePayWayListActivity";
    }
}
