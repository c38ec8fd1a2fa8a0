/*
 * Page callbacks for cuisine and dish data: loaded cuisine and dish lists, an updated cuisine or
 * dish, and take-off results. Every method does nothing unless overridden.
 */
package com.melvaren.app.view.takeout;

import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.useragent.bean.takeout.DishesBean;

import java.util.List;

/**
 * 描述：IDishPresenter 的页面回调; 页面只实现用到的
 */
public interface IDishView {

    default void onCuisineUpdated(Cuisine cuisine) {
    }

    default void onCuisinesLoaded(List<Cuisine> cuisineList) {
    }

    default void onDishesLoaded(List<DishesBean> dishesBeanList) {
    }

    default void onDishUpdated(Boolean success) {
    }

    default void onTakeOffResult(boolean success) {
    }
}
