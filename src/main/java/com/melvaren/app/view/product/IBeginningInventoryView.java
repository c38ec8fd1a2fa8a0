/*
 * A callback that delivers the opening inventory entries. The list is annotated NonNull, so an
 * empty result is an empty list, not null.
 */
package com.melvaren.app.view.product;

import android.support.annotation.NonNull;

import com.melvaren.lib.modcore.model.BeginningInventoryInfo;

import java.util.List;

/**
 * 描述：IBeginningInventoryPresenter 的页面回调
 */
public interface IBeginningInventoryView {

    void onBeginningInventoryLoaded(@NonNull List<BeginningInventoryInfo> beginningInventoryInfos);
}
