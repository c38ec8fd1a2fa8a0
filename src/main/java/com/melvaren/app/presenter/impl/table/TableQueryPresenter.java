/*
 * Loads table regions, table types and dining tables from the provider through CursorLoaders, one
 * loader per kind, and hands the parsed lists to the view. The loader ID chooses the URI in
 * onCreateLoader and the parser and callback in onLoadFinished, so the three must stay in step.
 * initLoader reuses an existing loader with the same ID, and that loader delivers again when its
 * data changes.
 */
package com.melvaren.app.presenter.impl.table;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.table.ITableQueryPresenter;
import com.melvaren.app.view.table.TableQueryView;
import com.melvaren.lib.modcore.DiningTableService;
import com.melvaren.lib.modservice.provider.ManifestNotifier;

/**
 * 用CursorLoader读取区域、桌型和桌台; 数据改动时loader重新读取, 结果再送一次
 */
public class TableQueryPresenter extends BasePresenter implements ITableQueryPresenter, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The IDs only need to differ from each other and from any other loader on the same manager.
     */
    private static final int REGIONS_LOADER_ID = 901;
    private static final int TYPES_LOADER_ID = 902;
    private static final int TABLES_LOADER_ID = 903;

    private TableQueryView mView;

    public TableQueryPresenter(@NonNull TableQueryView view) {
        super(view);
        mView = view;
    }

    @Override
    public void queryAllTableRegions() {
        // No arguments are passed because onCreateLoader derives everything from the ID.
        mLoaderManager.initLoader(REGIONS_LOADER_ID, null, this);
    }

    @Override
    public void queryAllDiningTables() {
        mLoaderManager.initLoader(TABLES_LOADER_ID, null, this);
    }

    @Override
    public void queryAllTableTypes() {
        mLoaderManager.initLoader(TYPES_LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String pkg = mContext.getPackageName();
        // Any ID other than regions or types falls through to the dining tables URI.
        Uri uri = id == REGIONS_LOADER_ID ? ManifestNotifier.TableRegionUris.getContentUri(pkg)
                : id == TYPES_LOADER_ID ? ManifestNotifier.TableTypeUris.getContentUri(pkg)
                : ManifestNotifier.DiningTableUris.getContentUri(pkg);
        return new CursorLoader(mContext, uri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Results that arrive after the view is destroyed, or with a null cursor, are ignored; the
        // cursor belongs to the loader, which closes it.
        if (mView == null || cursor == null) {
            return;
        }
        if (loader.getId() == REGIONS_LOADER_ID) {
            mView.onRegionsLoaded(DiningTableService.parseRegions(cursor));
        } else if (loader.getId() == TYPES_LOADER_ID) {
            mView.onTableTypesLoaded(DiningTableService.parseTypes(cursor));
        } else {
            mView.onTablesLoaded(DiningTableService.parseTables(cursor));
        }
    }

    /**
     * Nothing from the cursor is kept here, so there is nothing to release on reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onDestroyView() {
        // mView is cleared before the base teardown so any later load result is dropped.
        mView = null;
        super.onDestroyView();
    }
}
