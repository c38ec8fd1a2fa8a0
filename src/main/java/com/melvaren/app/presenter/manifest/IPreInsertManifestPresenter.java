/*
 * Declares list-all, load-one and delete-one calls on pre-insert manifests. The last two are keyed
 * by the manifest id string.
 */
package com.melvaren.app.presenter.manifest;

import com.melvaren.app.presenter.IPresenter;

/**
 * 预点单(已下单未结账的订单)
 */
public interface IPreInsertManifestPresenter extends IPresenter {

    void queryAllPreInsertManifest();

    void queryPreInsertManifest(String manifestId);

    void deletePreInsertManifest(String manifestId);
}
