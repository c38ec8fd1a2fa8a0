/*
 * Manifest entry contract: init supplies the ManifestOperateService, and the boolean start calls
 * report false while no service is bound.
 */
package com.melvaren.app.presenter;

import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.modservice.service.ManifestOperateService;

/**
 * 描述：经录单服务开单: 采购、销售(桌台点菜), 或接着录桌台的预点单
 */
public interface IManifestOpPresenter extends IPresenter {

    void init(ManifestOperateService service);

    /**
     * @return 服务尚未绑定时为false
     */
    boolean startNewPurchase();

    boolean startNewShipment();

    /**
     * Unlike the no-argument overload, this overload returns nothing.
     */
    void startNewShipment(TableUsage usage);

    void recoverManifest(Manifest manifest);

    void setDiningTable(long tableId, String tableName);

    void setOldTransactions(Manifest.ManifestTransaction[] transactions);
}
