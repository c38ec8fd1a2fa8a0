/*
 * Shows a toast for the result of a pushed account book and starts a full data sync through
 * MMRDataService.
 */
package com.melvaren.app.helper;

import android.content.Context;
import android.text.TextUtils;

import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modservice.service.MMRDataService;

/**
 * 描述：账本同步
 */
public class AccountBookSyncHelper {

    /**
     * 推送账本的结果
     */
    public static void onPushResult(Context context, boolean result, String description) {
        // A null or empty description is replaced by the default success or failure text, picked
        // by result.
        if (TextUtils.isEmpty(description)) {
            description = result ? "账本同步成功" : "账本同步失败";
        }
        ToastUtils.show(context, description);
    }

    /**
     * 同步所有账本
     */
    public static void syncAccountBooks(Context context) {
        MMRDataService.startDataSync(context);
    }
}
