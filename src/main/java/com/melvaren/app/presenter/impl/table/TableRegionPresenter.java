/*
 * Saves, deletes and reorders table regions through the content provider. Saving inserts when
 * given a nonzero new id and otherwise updates by the region's own id, then posts the outcome to
 * the main thread. Reordering packs every region into one ContentValues and sends a single update.
 */
package com.melvaren.app.presenter.impl.table;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.table.ITableRegionPresenter;
import com.melvaren.app.view.table.RegionView;
import com.melvaren.lib.modcore.model.TableRegion;
import com.melvaren.lib.modservice.provider.ManifestNotifier;

import java.util.List;

/**
 * 经ContentProvider保存桌台区域
 */
public class TableRegionPresenter extends BasePresenter implements ITableRegionPresenter {

    private RegionView mView;

    public TableRegionPresenter(@NonNull RegionView view) {
        super(view);
        mView = view;
    }

    /**
     * newId chooses the path: for example, newId 42 inserts with uuid 42 and sets regionID to 42
     * on success, while newId 0 updates the row whose uuid is the region's regionID.
     */
    @Override
    public void saveTableRegion(TableRegion region, long newId) {
        Uri uri = ManifestNotifier.TableRegionUris.getContentUri(mContext.getPackageName());
        ContentValues values = new ContentValues();
        values.put("regionName", region.regionName);
        final boolean saved;
        if (newId != 0) {
            values.put("uuid", newId);
            // An insert counts as saved when the provider returns a non-null URI.
            saved = mContext.getContentResolver().insert(uri, values) != null;
            if (saved) {
                region.regionID = newId;
            }
        } else {
            values.put("uuid", region.regionID);
            // No selection is passed, so the row is identified only by the uuid in the values; the
            // save succeeds only if exactly one row changes.
            saved = mContext.getContentResolver().update(uri, values, null, null) == 1;
        }
        // 编辑页在调用之后才显示"保存中", 所以结果随后送回
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // mView is checked when the runnable runs, because the view may have been
                // destroyed after the post.
                if (mView != null) {
                    mView.onSaveResult(saved);
                }
            }
        });
    }

    @Override
    public void deleteTableRegion(String regionId) {
        Uri baseUri = ManifestNotifier.TableRegionUris.getItemBaseUri(mContext.getPackageName());
        // The delete result is not checked and no callback is made.
        mContext.getContentResolver().delete(Uri.withAppendedPath(baseUri, regionId), null, null);
    }

    @Override
    public void updateTableRegionSort(List<TableRegion> regions) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < regions.size(); i++) {
            // The first region uses plain keys and later ones get their index as a suffix; three
            // regions give uuid, sortIndex, uuid1, sortIndex1, uuid2, sortIndex2.
            String suffix = i == 0 ? "" : String.valueOf(i);
            values.put("uuid" + suffix, regions.get(i).regionID);
            values.put("sortIndex" + suffix, regions.get(i).sortIndex);
        }
        int rows = mContext.getContentResolver().update(ManifestNotifier.TableRegionUris.getContentUri(mContext.getPackageName()),
                values, null, null);
        // Success means the updated row count equals the list size; for example, three regions
        // need three rows.
        mView.setUpdateSucceeded(rows == regions.size());
    }

    @Override
    public void onDestroyView() {
        mView = null;
        super.onDestroyView();
    }
}
