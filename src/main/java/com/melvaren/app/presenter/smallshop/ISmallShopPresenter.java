/*
 * printTableQrCode is the only call that answers directly; the others return nothing. getAreaInfo
 * is called level by level, passing the chosen area's id as parentId for the next level. For
 * example, a province id with level 2000 lists that province's cities.
 */
package com.melvaren.app.presenter.smallshop;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.DiningTable;
import com.melvaren.useragent.bean.OpenSmallShopParamBean;

import java.util.List;

/**
 * 描述：小麦铺的信息, 结果给SkuDataView; 开通小麦铺, 结果给SmallShopView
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

    /**
     * 读取一级地区
     *
     * @param level    1000省 2000市 3000区 4000街道
     * @param parentId 上一级的id, 省级为""
     */
    void getAreaInfo(int level, String parentId);

    void openSmallShop(OpenSmallShopParamBean param);
}
