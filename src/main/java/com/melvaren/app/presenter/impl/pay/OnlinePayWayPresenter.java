/*
 * Supports the online payment account binding screen. getMsBindInfo asks OnlineAccountService to
 * query the bind status; the answer arrives as an action.queryBindInfo local broadcast, whose
 * result flag, description and bind info are passed to the view. getBindUrl builds the web page
 * address for an account type and bind status from ShopConfig.H5_URL.
 */
package com.melvaren.app.presenter.impl.pay;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.melvaren.app.view.pay.OnlinePayWayView;
import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.pay.IOnlinePayWayPresenter;
import com.melvaren.lib.modservice.service.OnlineAccountService;
import com.melvaren.useragent.bean.MMRPayBindInfo;
import com.melvaren.useragent.config.ShopConfig;

public class OnlinePayWayPresenter extends BasePresenter implements IOnlinePayWayPresenter {

    @Nullable
    private OnlinePayWayView mView;

    public OnlinePayWayPresenter(@NonNull OnlinePayWayView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{
                "action.queryBindInfo"
        };
    }

    @Override
    public void onLocalReceive(Intent intent) {
        if (mView == null) {
            return;
        }
        String action = intent.getAction();
        if ("action.queryBindInfo".equals(action)) {
            boolean result = intent.getBooleanExtra("extra.result", false);
            String resultDesc = intent.getStringExtra("extra.resultDesc");
            MMRPayBindInfo bindInfo = intent.getParcelableExtra("extra.bindInfo");
            mView.onQueryBindInfoResult(result, resultDesc, bindInfo);
        }
    }

    @Override
    public void getMsBindInfo() {
        OnlineAccountService.queryBindInfo(mContext);
    }

    /**
     * Type 1 passes the bind status through unchanged. Types 2 and 3 accept only statuses 0 and 1
     * and swap them in the query, so status 1 is sent as status=0. Every other case ends on the
     * audit notice page with the original status.
     */
    @Override
    public String getBindUrl(int accountType, String name, int bindStatus) {
        String url = "";
        switch (accountType) {
            case 1:
                url = ShopConfig.H5_URL + "cmbc/regist.jsp"
                        + "?bindId=" + name + "&UA=Android&status=" + bindStatus;
                break;
            case 2:
                if (bindStatus == 1 || bindStatus == 0) {
                    // Example: type 2, name "abc", status 1 gives H5_URL +
                    // "cmbc/wxbind.jsp?bindId=abc&UA=Android&status=0".
                    url = ShopConfig.H5_URL + "cmbc/wxbind.jsp" + "?bindId=" + name + "&UA=Android"
                            + "&status=" + (bindStatus == 1 ? 0 : 1);
                }
                break;
            case 3:
                if (bindStatus == 1 || bindStatus == 0) {
                    url = ShopConfig.H5_URL + "cmbc/alipaybind.jsp" + "?bindId=" + name + "&UA=Android"
                            + "&status=" + (bindStatus == 1 ? 0 : 1);
                }
                break;
            default:
                if (TextUtils.isEmpty("")) {
                    url = ShopConfig.H5_URL + "cmbc/auditNotice.jsp" + "?status=" + bindStatus;
                }
                break;
        }

        //如果为空，显示公告
        if (TextUtils.isEmpty(url)) {
            // Reached by types 2 and 3 with a status other than 0 or 1. For example, type 3 with
            // status 2 leads to the audit notice with status=2.
            url = ShopConfig.H5_URL + "cmbc/auditNotice.jsp" + "?status=" + bindStatus;
        }

        return url;
    }
}
