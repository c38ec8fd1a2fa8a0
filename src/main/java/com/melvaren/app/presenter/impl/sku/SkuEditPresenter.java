/*
 * Edits the values of one SKU type, and loadSkuValue must run first because it stores the type
 * that add, remove and save read. The values list is the same object given to the view. Changes
 * the view makes land on these objects, and adds or removes here show on the next showSkuValues.
 * Saving leaves out blank values, writes through the session's SKU service, then notifies
 * observers of the SKU type table.
 */
package com.melvaren.app.presenter.impl.sku;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.sku.ISkuEditPresenter;
import com.melvaren.app.view.sku.SkuEditView;
import com.melvaren.lib.modcore.SKUService;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.lib.modservice.util.CursorParser;
import com.melvaren.useragent.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：规格编辑. 属性列表与页面的适配器共用, 页面里的修改直接改在属性上; 保存时略去空属性.
 */
public class SkuEditPresenter extends BasePresenter implements ISkuEditPresenter {

    private SkuEditView mView;
    /**
     * Set only by loadSkuValue; addSkuValue and save read it without a null check.
     */
    private SKUType skuType;
    private List<SKUValue> values = new ArrayList<>();

    public SkuEditPresenter(SkuEditView view) {
        super(view);
        this.mView = view;
    }

    private SKUService skuService() {
        return SessionManager.getInstance(mContext).getCurrentSession().getServiceManager().getSKUService();
    }

    @Override
    public void loadSkuValue(SKUType skuType) {
        this.skuType = skuType;
        // A type with no uuid, such as a new one, keeps the current list, which starts empty.
        if (!TextUtils.isEmpty(skuType.getSkuTypeUUID())) {
            Uri uri = Uri.parse(ManifestNotifier.Skus.valuesByTypeUri(mContext.getPackageName()) + skuType.getSkuTypeUUID());
            try (Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null)) {
                // This replaces the list reference, so the view only sees the loaded values
                // through the showSkuValues call below.
                values = CursorParser.parseSkuValues(cursor);
            }
        }
        mView.showSkuValues(values);
    }

    @Override
    public void addSkuValue(String value) {
        SKUValue skuValue = new SKUValue();
        skuValue.setSkuValue(value);
        // A new value gets no value uuid; only the type's uuid and name are copied, and both may
        // be empty for an unsaved type.
        skuValue.setSkuTypeUUID(skuType.getSkuTypeUUID());
        skuValue.setSkuType(skuType.getSkuTypeName());
        values.add(skuValue);
        mView.showSkuValues(values);
    }

    @Override
    public void removeSkuValue(SKUValue skuValue) {
        // A value without a uuid has never been saved and is removed without asking the service. A
        // saved value stays in the list when the service reports it in use, and the view shows a
        // message instead.
        if (!TextUtils.isEmpty(skuValue.getSkuValueUUID()) && skuService().isSkuValueUsed(skuValue.getSkuValueUUID())) {
            mView.showDeleteConfirm("\"" + skuValue.getSkuValue() + "\"被其他商品使用,无法删除");
            return;
        }
        // Removes the first element the list considers equal to the argument.
        values.remove(skuValue);
        mView.showSkuValues(values);
    }

    @Override
    public void save() {
        // A name of only spaces, such as "  ", fails the trim check, so save stops before touching
        // the service.
        if (TextUtils.isEmpty(skuType.getSkuTypeName()) || skuType.getSkuTypeName().trim().isEmpty()) {
            mView.showToast("请输入规格名称");
            return;
        }
        List<SKUValue> filled = new ArrayList<>();
        for (SKUValue value : values) {
            // A blank value, such as one added and left as " ", is not saved but stays in the list
            // the view shows.
            if (!TextUtils.isEmpty(value.getSkuValue()) && !value.getSkuValue().trim().isEmpty()) {
                filled.add(value);
            }
        }
        // Any nonzero return from saveSku counts as failure, and the page then stays open.
        if (skuService().saveSku(skuType, filled) != 0) {
            mView.showToast("保存失败");
            return;
        }
        // Notifying the SKU type table URI makes observers and loaders of that URI reload before
        // the page finishes.
        mContext.getContentResolver().notifyChange(ManifestNotifier.SkuTypeTable.getContentUri(mContext.getPackageName()), null);
        mView.showToast("保存成功");
        mView.finish();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
    }
}
