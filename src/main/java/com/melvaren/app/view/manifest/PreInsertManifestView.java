/*
 * Callbacks for pre-orders: the whole list, a single pre-order, a newly added one, and an optional
 * delete result.
 */
package com.melvaren.app.view.manifest;

import com.melvaren.lib.modcore.model.Manifest;

import java.util.List;

/**
 * 描述：预点单(IPreInsertManifestPresenter)的结果
 */
public interface PreInsertManifestView {

    /**
     * 全部预点单, 有变化时再次送回
     */
    void showPreInsertManifestList(List<Manifest> manifests);

    void showPreInsertManifest(Manifest manifest);

    /**
     * 新下了一张预点单
     */
    void onPreInsertManifestAdded(Manifest manifest);

    default void onDeleteResult(boolean success) {
    }
}
