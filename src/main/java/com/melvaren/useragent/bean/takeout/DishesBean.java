/*
 * Dish record with an id, a name and a price. SmallShopApi is not involved:
 * TakeoutApiClient.queryDishes decodes these from the "dishes" array with fastjson, using the
 * public no-argument constructor. The class can also travel between components as a Parcelable.
 */
package com.melvaren.useragent.bean.takeout;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 描述：外卖平台上的菜品: 平台编号、名称和平台上的售价
 */
public class DishesBean implements Parcelable {

    public String dishId;
    public String name;
    public double price;

    public DishesBean() {
    }

    protected DishesBean(Parcel in) {
        // Reads dishId, name and price in exactly the order writeToParcel wrote them.
        dishId = in.readString();
        name = in.readString();
        price = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(dishId);
        dest.writeString(name);
        dest.writeDouble(price);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DishesBean> CREATOR = new Creator<DishesBean>() {
        @Override
        public DishesBean createFromParcel(Parcel in) {
            return new DishesBean(in);
        }

        @Override
        public DishesBean[] newArray(int size) {
            return new DishesBean[size];
        }
    };
}
