/*
 * Manifest detail contract: each step is a separate call that reports to the view, and
 * preparePrintData takes a Manifest that is already loaded.
 */
package com.melvaren.app.presenter;

import com.melvaren.lib.modcore.model.Manifest;

import java.util.List;

/**
 * 描述：单据详情: 读单据, 补全明细的规格, 读账本信息, 备好打印
 */
public interface IManifestDetailPresenter extends IPresenter {

    void loadManifest(String manifestId);

    void loadDetailSku(List<Manifest.ManifestTransaction> transactions);

    void loadBookInfo();

    void preparePrintData(Manifest manifest);
}
