/*
 * Callbacks for the manifest list: the loaded manifests, operation results and the move to sale.
 * onResult is an optional no-op hook.
 */
package com.melvaren.app.view.manifest;

import com.melvaren.lib.modcore.model.Manifest;

import java.util.List;

/**
 * 描述：单据列表(IManifestPresenter)的结果
 */
public interface ManifestView {

    /**
     * 查询的结果; 加载更多时为累计的全部单据
     */
    void onManifestsLoaded(List<Manifest> manifests);

    /**
     * 删除、退单、发货的结果; 失败时message为原因
     */
    void onOperationResult(boolean success, String message);

    /**
     * 编辑或复制的单据已备好, 转到开单
     */
    void navigateToSale();

    default void onResult(boolean success, String message, boolean isComplete) {
    }
}
