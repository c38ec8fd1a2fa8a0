package com.melvaren.app.view.takeout;

import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.useragent.bean.takeout.DishesBean;

import java.util.List;

/**
 * 描述：IDishPresenter 的页面回调
 */
public interface IDishView {

    void onCuisineUpdated(Cuisine cuisine);

    void onCuisinesLoaded(List<Cuisine> cuisineList);

    void onDishesLoaded(List<DishesBean> dishesBeanList);

    void onDishUpdated(Boolean success);

    void onTakeOffResult(boolean success);
}
