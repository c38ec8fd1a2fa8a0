/*
 * A callback with the query outcome, its description and the binding info.
 */
package com.melvaren.app.view.pay;

import com.melvaren.useragent.bean.MMRPayBindInfo;

/**
 * 描述：线上收款方式列表页
 */
public interface OnlinePayWayView {

    void onQueryBindInfoResult(boolean result, String resultDesc, MMRPayBindInfo bindInfo);
}
