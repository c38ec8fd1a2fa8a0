/*
 * Runs a stored-value refund off the main thread, taking the contact, operation id and amount all
 * from the given service. The result is then reported on the main thread.
 */
package com.melvaren.app.ui.pay;

import android.content.Context;
import android.os.AsyncTask;

import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modservice.service.ManifestOperateService;

/**
 * 描述：储值退款(类型19): 从会员的储值中退还录入的金额; 成功时服务广播 action.refundStoredValueCard
 */
public class RefundTask extends AsyncTask<Void, Void, Integer> {

    private final Context context;
    private final ManifestOperateService service;

    public RefundTask(Context context, ManifestOperateService service) {
        this.context = context;
        this.service = service;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return service.refundStoredValue(service.getContacts(), service.getOperationId(), service.getOperationAmount());
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Only -1 is treated as failure; any other result is silent.
        if (result == -1) {
            ToastUtils.show(context, "退款失败");
        }
    }
}
