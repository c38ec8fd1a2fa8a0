/*
 * Saving takes the full region plus the newId switch, deletion takes only the id string, and
 * sorting takes the whole reordered list. Example: saveTableRegion(region, 0) updates that region,
 * while a nonzero newId adds it under that id.
 */
package com.melvaren.app.presenter.table;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.TableRegion;

import java.util.List;

/**
 * 桌台区域的保存、删除和排序
 */
public interface ITableRegionPresenter extends IPresenter {

    /**
     * newId不为0时以它为id新增区域, 为0时修改该区域; 结果经RegionView.onSaveResult送回
     */
    void saveTableRegion(TableRegion region, long newId);

    void deleteTableRegion(String regionId);

    /**
     * 保存这些区域的排序号, 返回之前经RegionView.setUpdateSucceeded送回结果
     */
    void updateTableRegionSort(List<TableRegion> regions);
}
