package com.melvaren.app.presenter.takeout;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.lib.modcore.model.Cuisine;

import java.util.List;

/**
 * 描述：外卖平台上的菜品
 */
public interface IDishPresenter extends IPresenter {

    /**
     * 从外卖平台(1、2)下架菜品
     */
    void takeOff(List<Cuisine> cuisines, int platformIndex);
}
