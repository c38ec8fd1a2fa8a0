/*
 * Loads a single manifest, fills in missing SKU attributes on its lines, and loads the book info
 * for the detail screen. Each load runs on AsyncTask's shared thread pool and resolves the current
 * session's services on that thread. It hands its result back through post, which runs it on the
 * main looper only while a view is still attached. Printing needs no load and goes to the view at
 * once.
 */
package com.melvaren.app.presenter.impl.manifest;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.IManifestDetailPresenter;
import com.melvaren.app.view.ManifestDetailView;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.util.CursorParser;
import com.melvaren.useragent.SessionManager;

import java.util.List;

/**
 * 描述：单据详情. 读取在后台线程进行, 结果在主线程送回
 */
public class ManifestDetailPresenter extends BasePresenter implements IManifestDetailPresenter {

    private ManifestDetailView mView;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ManifestDetailPresenter(@NonNull ManifestDetailView view) {
        super(view);
        mView = view;
    }

    private ServiceManager services() {
        return SessionManager.getInstance(mContext).getCurrentSession().getServiceManager();
    }

    /**
     * Results that arrive after onDestroyView are dropped, because mView is checked on the main
     * thread at delivery time rather than when the work started.
     */
    private void post(Runnable result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mView != null) {
                    result.run();
                }
            }
        });
    }

    @Override
    public void loadManifest(final String manifestId) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Manifest manifest = services().getManifestService().getManifest(manifestId);
                post(new Runnable() {
                    @Override
                    public void run() {
                        // A null result from the manifest service is reported as a bad id instead
                        // of passing null to the view.
                        if (manifest == null) {
                            mView.onManifestIdError();
                        } else {
                            mView.onManifestLoaded(manifest);
                        }
                    }
                });
            }
        });
    }

    /**
     * 有规格(productSKUUUID)却没带规格属性的明细, 补上该规格的属性
     */
    @Override
    public void loadDetailSku(final List<Manifest.ManifestTransaction> transactions) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Transactions are changed in place, so the view only needs a refresh afterwards.
                // A line is skipped when it has no SKU UUID or already has at least one SKU value,
                // so only lines with a SKU but a null or empty value array trigger a query.
                for (Manifest.ManifestTransaction transaction : transactions) {
                    String skuUUID = transaction.getProductSKUUUID();
                    if (TextUtils.isEmpty(skuUUID) || (transaction.getSkuValues() != null && transaction.getSkuValues().length > 0)) {
                        continue;
                    }
                    // The cursor is closed by try-with-resources even when parsing throws.
                    try (Cursor cursor = services().getSKUService().querySkuValuesBySku(skuUUID)) {
                        transaction.setSkuValues(CursorParser.parseSkuValues(cursor).toArray(new SKUValue[0]));
                    }
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        mView.refreshTransactions();
                    }
                });
            }
        });
    }

    @Override
    public void loadBookInfo() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final BookInfo bookInfo = services().getBookInfoService().getBookInfo();
                post(new Runnable() {
                    @Override
                    public void run() {
                        mView.onBookInfoLoaded(bookInfo);
                    }
                });
            }
        });
    }

    /**
     * 单据已带齐明细和收款, 直接打印
     */
    @Override
    public void preparePrintData(Manifest manifest) {
        // Runs synchronously on the calling thread with no background step, so the view must still
        // be attached.
        mView.print();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
    }
}
