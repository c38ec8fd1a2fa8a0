/*
 * Saves, deletes and reorders table types through the content provider. Saving inserts when given
 * a nonzero new id and otherwise updates by the type's own id, then posts the result to the main
 * thread. Reordering sends all types in one ContentValues with a single update.
 */
package com.melvaren.app.presenter.impl.table;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.table.ITableTypePresenter;
import com.melvaren.app.view.table.TypeView;
import com.melvaren.lib.modcore.model.TableType;
import com.melvaren.lib.modservice.provider.ManifestNotifier;

import java.util.List;

/**
 * 经ContentProvider保存桌型
 */
public class TableTypePresenter extends BasePresenter implements ITableTypePresenter {

    private TypeView mView;

    public TableTypePresenter(@NonNull TypeView view) {
        super(view);
        mView = view;
    }

    /**
     * newId chooses the path: for example, newId 7 inserts with uuid 7 and sets typeID to 7 on
     * success, while newId 0 updates the row whose uuid is the type's typeID.
     */
    @Override
    public void saveTableType(TableType tableType, long newId) {
        Uri uri = ManifestNotifier.TableTypeUris.getContentUri(mContext.getPackageName());
        ContentValues values = new ContentValues();
        values.put("deskType", tableType.deskType);
        final boolean saved;
        if (newId != 0) {
            values.put("uuid", newId);
            // A non-null URI from insert counts as saved, and only then is typeID changed.
            saved = mContext.getContentResolver().insert(uri, values) != null;
            if (saved) {
                tableType.typeID = newId;
            }
        } else {
            values.put("uuid", tableType.typeID);
            // No selection is passed, so the provider finds the row by the uuid in the values; the
            // save succeeds only when exactly one row changes.
            saved = mContext.getContentResolver().update(uri, values, null, null) == 1;
        }
        // 编辑页在调用之后才显示"保存中", 所以结果随后送回
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The view is checked at run time, because it may be destroyed between the post
                // and the run.
                if (mView != null) {
                    mView.onSaveResult(saved);
                }
            }
        });
    }

    @Override
    public void deleteTableType(String typeId) {
        Uri baseUri = ManifestNotifier.TableTypeUris.getItemBaseUri(mContext.getPackageName());
        // The delete result is ignored and the view gets no callback.
        mContext.getContentResolver().delete(Uri.withAppendedPath(baseUri, typeId), null, null);
    }

    @Override
    public void updateTableTypeSort(List<TableType> types) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < types.size(); i++) {
            // The index suffix keeps each type's keys apart: index 0 uses uuid and sortIndex, and
            // index 2 uses uuid2 and sortIndex2.
            String suffix = i == 0 ? "" : String.valueOf(i);
            values.put("uuid" + suffix, types.get(i).typeID);
            values.put("sortIndex" + suffix, types.get(i).sortIndex);
        }
        int rows = mContext.getContentResolver().update(ManifestNotifier.TableTypeUris.getContentUri(mContext.getPackageName()),
                values, null, null);
        // Success requires one updated row per type; for example, four types need four rows.
        mView.setUpdateSucceeded(rows == types.size());
    }

    @Override
    public void onDestroyView() {
        mView = null;
        super.onDestroyView();
    }
}
