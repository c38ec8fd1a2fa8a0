/*
 * Callbacks the SKU edit page implements: toasts, a delete warning, showing the value list, and
 * closing after save.
 */
package com.melvaren.app.view.sku;

import com.melvaren.lib.modcore.model.SKUValue;

import java.util.List;

/**
 * 描述：规格编辑页面
 */
public interface SkuEditView {

    void showToast(String tips);

    /**
     * 属性不能删除时的提示
     */
    void showDeleteConfirm(String msg);

    void showSkuValues(List<SKUValue> values);

    /**
     * 保存后关闭页面
     */
    void finish();
}
