package com.melvaren.app.presenter.impl.takeout;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.takeout.IDishPresenter;
import com.melvaren.app.view.takeout.IDishView;
import com.melvaren.lib.modcore.model.Cuisine;

import java.util.List;

/**
 * 描述：外卖平台上的菜品. 外卖平台的接口随外卖功能接入, 在此之前下架答复失败.
 */
public class DishPresenter extends BasePresenter implements IDishPresenter {

    private IDishView mView;

    public DishPresenter(IDishView view) {
        super(view);
        mView = view;
    }

    @Override
    public void takeOff(List<Cuisine> cuisines, int platformIndex) {
        mView.onTakeOffResult(false);
    }
}
