/*
 * Manifest list contract: screenManifest takes its criteria as a Bundle under the documented keys,
 * and loadMoreManifest pages the current result. isManifestCanBeDeleted takes the same id and type
 * that deleteManifest does.
 */
package com.melvaren.app.presenter;

import android.os.Bundle;

import com.melvaren.lib.modcore.model.Manifest;

/**
 * 描述：单据列表的查询、删除和退单. 查询条件的键: manifestType(类型位码), thirdPartyType, orderStatus,
 * beginDate/endDate(yyyy-MM-dd), beginTime/endTime(HH:mm), minAmount/maxAmount, payWay, credit, searchString
 */
public interface IManifestPresenter extends IPresenter {

    void screenManifest(Bundle bundle);

    /**
     * 是否列出未结账的预点单
     */
    void queryAwaitPayManifest(boolean include);

    /**
     * 还有更多时加载下一页并返回true
     */
    boolean loadMoreManifest();

    boolean isManifestCanBeDeleted(String manifestId, int manifestType);

    void returnManifest(Manifest manifest, String remark);

    void deleteManifest(String manifestId, int manifestType);
}
