/*
 * Loads pre-insert manifests through two cursor loaders on the manifest content provider and hands
 * the results to the view. queryAllPreInsertManifest starts a loader that filters by a
 * JSON-serialized ManifestCondition. queryPreInsertManifest restarts a second loader on an item
 * URI built from the given id. onLoadFinished parses either cursor into a manifest list and routes
 * it by loader id; the single-item loader is destroyed once it delivers. A local broadcast
 * forwards newly saved manifests, and deletePreInsertManifest deletes synchronously through the
 * content resolver.
 */
package com.melvaren.app.presenter.impl.manifest;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.alibaba.fastjson.JSON;
import com.melvaren.app.view.manifest.PreInsertManifestView;
import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.manifest.IPreInsertManifestPresenter;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestCondition;
import com.melvaren.lib.modservice.util.CursorParser;
import com.melvaren.lib.modservice.provider.ManifestNotifier;

import java.util.List;

public class PreInsertManifestPresenter extends BasePresenter implements LoaderManager.LoaderCallbacks<Cursor>, IPreInsertManifestPresenter {

    /**
     * Cleared in onDestroyView; callbacks that touch the view return early or skip it once it is
     * null, so late loader, broadcast or delete results are dropped.
     */
    private PreInsertManifestView mView;

    /**
     * These ids select the query in onCreateLoader and the routing in onLoadFinished, so the two
     * values must differ from each other.
     */
    private static final int INIT_ALL_PRE_INSERT_LOADER_ID = 803;
    private static final int QUERY_PRE_INSERT_MANIFEST_LOADER_ID = 804;

    /**
     * Bundle key that carries the manifest id from queryPreInsertManifest to onCreateLoader.
     */
    public static final String KEY_MANIFEST_ID = "key.manifestId";

    public PreInsertManifestPresenter(@NonNull PreInsertManifestView view) {
        super(view);
        this.mView = view;
    }

    /**
     * Builds a CursorLoader for either known id and returns null for any other id. The
     * all-manifests query puts its filter in a single "manifestCondition=?" placeholder, with the
     * condition's JSON text as the one selection argument.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Loader<Cursor> cursorLoader = null;
        if (id == INIT_ALL_PRE_INSERT_LOADER_ID) {
            Uri uri = ManifestNotifier.ManifestTable.getConditionUri(mContext.getPackageName());
            ManifestCondition condition = new ManifestCondition();
            condition.paymentAccounts = new int[]{6};
            condition.thirdPartTypes = new int[]{};//至少给个空值

            // Serialized with fastjson so the whole condition object travels as one string
            // argument matching the single placeholder.
            String conditionJson = JSON.toJSONString(condition);
            String selection = "manifestCondition=?";
            String[] selectionArgs = new String[]{conditionJson};
            cursorLoader = new CursorLoader(mContext, uri, null, selection, selectionArgs, null);

        } else if (id == QUERY_PRE_INSERT_MANIFEST_LOADER_ID) {
            // args is the Bundle built in queryPreInsertManifest, which always puts
            // KEY_MANIFEST_ID in it; the id becomes the last path segment of the item base URI.
            String insertId = args.getString(KEY_MANIFEST_ID);
            Uri baseUri = ManifestNotifier.ManifestTable.getItemBaseUri(mContext.getPackageName());
            Uri itemUri = Uri.withAppendedPath(baseUri, insertId);
            cursorLoader = new CursorLoader(mContext, itemUri, null, null, null, null);
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (mView == null) {
            return;
        }
        int loaderId = loader.getId();
        // Both loaders produce a list; for the single-item query only the first entry is used, and
        // an empty list shows nothing.
        List<Manifest> manifestList = CursorParser.parseManifestList(cursor);
        if (loaderId == INIT_ALL_PRE_INSERT_LOADER_ID) {
            mView.showPreInsertManifestList(manifestList);
        } else if (loaderId == QUERY_PRE_INSERT_MANIFEST_LOADER_ID) {
            if (!manifestList.isEmpty()) {
                Manifest manifest = manifestList.get(0);
                mView.showPreInsertManifest(manifest);
            }
            // Destroying the one-shot loader after delivery keeps later content changes from
            // calling onLoadFinished again for this id.
            mLoaderManager.destroyLoader(QUERY_PRE_INSERT_MANIFEST_LOADER_ID);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{
                "action.addManifestFinished"
        };
    }

    @Override
    public void onLocalReceive(Intent intent) {
        String action = intent.getAction();
        if (mView == null) {
            return;
        }
        // Only manifests whose pay method equals the literal 下单 reach the view; other saved
        // manifests and a missing extra are ignored.
        if ("action.addManifestFinished".equals(action)) {
            Manifest manifest = intent.getParcelableExtra("extra.manifest");
            if (manifest != null) {
                String payMethod = manifest.getManifestPayMethod();
                if ("下单".equals(payMethod)) {
                    mView.onPreInsertManifestAdded(manifest);
                }
            }
        }
    }


    @Override
    public void onDestroyView() {
        mView = null;
        // Both loaders are destroyed with the view, so no cursor callbacks arrive after teardown.
        mLoaderManager.destroyLoader(INIT_ALL_PRE_INSERT_LOADER_ID);
        mLoaderManager.destroyLoader(QUERY_PRE_INSERT_MANIFEST_LOADER_ID);
        super.onDestroyView();
    }

    @Override
    public void queryAllPreInsertManifest() {
        // initLoader reuses an existing loader with this id, so repeated calls deliver the cached
        // result instead of building a new query.
        mLoaderManager.initLoader(INIT_ALL_PRE_INSERT_LOADER_ID, null, this);
    }

    @Override
    public void queryPreInsertManifest(String manifestId) {
        // Destroying first makes initLoader create a new loader with the new args; otherwise the
        // existing loader would be reused and the new id ignored.
        mLoaderManager.destroyLoader(QUERY_PRE_INSERT_MANIFEST_LOADER_ID);
        Bundle args = new Bundle();
        args.putString(KEY_MANIFEST_ID, manifestId);
        mLoaderManager.initLoader(QUERY_PRE_INSERT_MANIFEST_LOADER_ID, args, this);
    }

    @Override
    public void deletePreInsertManifest(String manifestId) {
        Uri uri = ManifestNotifier.ManifestTable.getDeleteUri(mActivity.getPackageName(), manifestId);
        // The delete runs on the calling thread; the view is told of success only when exactly one
        // row went, so zero or several rows both report failure.
        int rows = mActivity.getContentResolver().delete(uri, null, null);

        if (mView != null) {
            mView.onDeleteResult(rows == 1);
        }
    }
}
