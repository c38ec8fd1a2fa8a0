package com.melvaren.app.presenter.smallshop;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.DiningTable;

import java.util.List;

/**
 * 描述：小麦铺的信息; 结果给SkuDataView
 */
public interface ISmallShopPresenter extends IPresenter {

    /**
     * 读取小麦铺的二维码和店名
     */
    void getSmallShopInfo();

    /**
     * 同步账本后重新读取
     */
    void syncData();

    /**
     * 打印各桌台的二维码; 没有连接的打印机时返回false
     */
    boolean printTableQrCode(String qrContent, List<DiningTable> tables);
}
