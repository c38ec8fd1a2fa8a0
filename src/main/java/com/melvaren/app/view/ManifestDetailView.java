/*
 * Callbacks for the manifest detail page: an invalid-id error, the loaded book info and manifest,
 * and signals to redraw the transactions or to print.
 */
package com.melvaren.app.view;

import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modcore.model.Manifest;

/**
 * 描述：单据详情(IManifestDetailPresenter)的结果
 */
public interface ManifestDetailView {

    void onManifestIdError();

    void onBookInfoLoaded(BookInfo bookInfo);

    void onManifestLoaded(Manifest manifest);

    /**
     * 明细的规格已补全
     */
    void refreshTransactions();

    /**
     * 打印数据已备好
     */
    void print();
}
