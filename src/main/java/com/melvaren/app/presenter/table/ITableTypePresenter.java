/*
 * Saving takes the full table type plus the newId switch, deletion takes only the id string, and
 * sorting takes the whole reordered list. Example: saveTableType(type, 0) updates that type, while
 * a nonzero newId adds it.
 */
package com.melvaren.app.presenter.table;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.TableType;

import java.util.List;

/**
 * 桌型的保存、删除和排序
 */
public interface ITableTypePresenter extends IPresenter {

    /**
     * newId不为0时以它为id新增桌型(并写入tableType.typeID), 为0时修改该桌型; 结果经TypeView.onSaveResult送回
     */
    void saveTableType(TableType tableType, long newId);

    void deleteTableType(String typeId);

    /**
     * 保存这些桌型的排序号, 返回之前经TypeView.setUpdateSucceeded送回结果
     */
    void updateTableTypeSort(List<TableType> types);
}
