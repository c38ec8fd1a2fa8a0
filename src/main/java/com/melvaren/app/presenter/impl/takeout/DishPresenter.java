/*
 * Sends put-off, shelve and price-query requests for one delivery platform to DishService and
 * returns at once. The outcomes come back only as the three local broadcasts listed in
 * registerLocalReceivers. onLocalReceive maps each of them to its view callback.
 */
package com.melvaren.app.presenter.impl.takeout;

import android.content.Intent;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.takeout.IDishPresenter;
import com.melvaren.app.view.takeout.IDishView;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modservice.service.takeout.DishService;
import com.melvaren.useragent.bean.takeout.DishesBean;
import com.melvaren.useragent.bean.takeout.SkuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：外卖平台上的菜品, 经DishService上架、下架和查询, 结果由其本地广播带回
 */
public class DishPresenter extends BasePresenter implements IDishPresenter {

    private IDishView mView;

    public DishPresenter(IDishView view) {
        super(view);
        mView = view;
    }

    @Override
    public void takeOff(List<Cuisine> cuisines, int platformIndex) {
        // The caller's list is copied into a new ArrayList, so later changes to it do not reach
        // the request.
        DishService.startPutOff(mContext, new ArrayList<>(cuisines), platformIndex);
    }

    @Override
    public void putOn(ArrayList<Cuisine> cuisines, int platformIndex, List<SkuItem> skus) {
        DishService.startShelve(mContext, platformIndex, cuisines, skus);
    }

    @Override
    public void queryDishes(int platformIndex, List<String> dishIds) {
        DishService.startQueryDishPrice(mContext, platformIndex, dishIds);
    }

    @Override
    public String[] registerLocalReceivers() {
        // These actions must match the strings tested in onLocalReceive; an action missing here
        // never reaches it.
        return new String[]{"action.putOff", "action.shelve", "action.queryDishPrice"};
    }

    @Override
    public void onLocalReceive(Intent intent) {
        // A missing extra counts as failure.
        boolean result = intent.getBooleanExtra("extra.result", false);
        if ("action.putOff".equals(intent.getAction())) {
            mView.onTakeOffResult(result);
        } else if ("action.shelve".equals(intent.getAction())) {
            mView.onDishUpdated(result);
        } else {
            // Any action other than the first two lands here. The dish list is passed on only when
            // result is true, otherwise null.
            List<DishesBean> dishes = intent.getParcelableArrayListExtra("extra.dishBean");
            mView.onDishesLoaded(result ? dishes : null);
        }
    }
}
