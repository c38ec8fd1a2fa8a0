package com.melvaren.lib.modservice.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.melvaren.useragent.SessionManager;

/**
 * 描述：后台数据同步服务
 */
public class MMRDataService extends IntentService {

    public static final String ACTION_DATA_SYNC = "action.dataSync";

    public MMRDataService() {
        super("MMRDataService");
    }

    public static void startDataSync(Context context) {
        Intent intent = new Intent(context, MMRDataService.class);
        intent.setAction(ACTION_DATA_SYNC);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_DATA_SYNC.equals(intent.getAction())) {
            SessionManager.refresh();
        }
    }
}
