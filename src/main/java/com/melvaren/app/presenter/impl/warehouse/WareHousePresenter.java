/*
 * Reads all warehouses, or one by id, on the shared AsyncTask pool and posts the result to the
 * main thread. There it is routed by the view's runtime type. The view is held as Object, so one
 * presenter serves both WareHouseView and ServiceView pages, and onDestroyView clears it so late
 * results are dropped.
 */
package com.melvaren.app.presenter.impl.warehouse;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.IWareHousePresenter;
import com.melvaren.app.view.ServiceView;
import com.melvaren.app.view.WareHouseView;
import com.melvaren.lib.modcore.WarehouseService;
import com.melvaren.lib.modcore.model.Warehouse;
import com.melvaren.useragent.SessionManager;

import java.util.List;

/**
 * 描述：在后台线程读仓库, 结果在主线程送回页面(WareHouseView 或 ServiceView)
 */
public class WareHousePresenter extends BasePresenter implements IWareHousePresenter {

    /**
     * Typed as Object so either view interface can be passed. A view implementing both gets both
     * callbacks for the full list.
     */
    private Object mView;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public WareHousePresenter(Object view) {
        super(view);
        mView = view;
    }

    /**
     * Looked up from the current session on every call, never cached.
     */
    private WarehouseService service() {
        return SessionManager.getInstance(mContext).getCurrentSession().getServiceManager().getWarehouseService();
    }

    @Override
    public void queryAllWareHouse() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final List<Warehouse> warehouses = service().getWarehouses();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // After onDestroyView, mView is null and both instanceof checks fail, so
                        // the result is dropped.
                        if (mView instanceof WareHouseView) {
                            ((WareHouseView) mView).onWarehousesLoaded(warehouses);
                        }
                        // Checked separately, not with else, so a view of both types is told
                        // twice.
                        if (mView instanceof ServiceView) {
                            ((ServiceView) mView).onWarehouseListLoaded(warehouses);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void queryWarehouse(final String warehouseId) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // warehouseId must parse as a long. Text that does not parse throws on the pool
                // thread and nothing is posted.
                final Warehouse warehouse = service().getWarehouse(Long.parseLong(warehouseId));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A warehouse not found is not reported at all, and WareHouseView pages
                        // never get a single warehouse.
                        if (warehouse != null && mView instanceof ServiceView) {
                            ((ServiceView) mView).onWarehouseLoaded(warehouse);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onDestroyView() {
        // mView is cleared after the base teardown. Any post that runs later sees null and skips.
        super.onDestroyView();
        mView = null;
    }
}
