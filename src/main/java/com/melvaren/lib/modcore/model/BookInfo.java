/*
 * Plain holder for the shop mode and the shop name; shopMode 0 selects the fast-food flow and any
 * other value selects the table flow.
 */
package com.melvaren.lib.modcore.model;

/**
 * 描述：账本(店铺)信息
 */
public class BookInfo {

    /**
     * 0 快餐(点菜), 其他 桌台(开台)
     */
    public int shopMode;

    /**
     * 店铺名称, 打印在小票抬头
     */
    public String bookName;

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }
}
