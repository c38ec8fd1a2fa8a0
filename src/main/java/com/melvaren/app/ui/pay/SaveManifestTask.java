/*
 * Runs the manifest service's finishAddManifest call off the main thread. The task returns
 * nothing, so callers learn the outcome only from the broadcast the service sends.
 */
package com.melvaren.app.ui.pay;

import android.content.Context;
import android.os.AsyncTask;

import com.melvaren.lib.modservice.service.ManifestOperateService;

/**
 * 描述：在后台保存录入的单据; 结果由服务以 action.addManifestFinished 广播
 */
public class SaveManifestTask extends AsyncTask<Void, Void, Void> {

    private final ManifestOperateService service;

    public SaveManifestTask(Context context, ManifestOperateService service) {
        this.service = service;
    }

    @Override
    protected Void doInBackground(Void... params) {
        service.finishAddManifest();
        return null;
    }
}
