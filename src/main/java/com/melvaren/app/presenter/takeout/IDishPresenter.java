package com.melvaren.app.presenter.takeout;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.useragent.bean.takeout.SkuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：外卖平台上的菜品
 */
public interface IDishPresenter extends IPresenter {

    /**
     * 从外卖平台(1、2)下架菜品
     */
    void takeOff(List<Cuisine> cuisines, int platformIndex);

    /**
     * 上架菜品及其选中的规格, 结果为onDishUpdated
     */
    void putOn(ArrayList<Cuisine> cuisines, int platformIndex, List<SkuItem> skus);

    /**
     * 平台上这些编号的菜品, 结果为onDishesLoaded(失败时为null)
     */
    void queryDishes(int platformIndex, List<String> dishIds);
}
