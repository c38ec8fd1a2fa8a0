package com.melvaren.useragent.bean.takeout;

/**
 * 描述：外卖平台上的菜品; 商品页只把它当作回调的参数类型
 */
public class DishesBean {
}
