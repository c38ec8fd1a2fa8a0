/*
 * One call loads the book info, and the result arrives through the view rather than as a return
 * value.
 */
package com.melvaren.app.presenter;

/**
 * 描述：读取账本(店铺)信息, 结果给BookInfoView.onBookInfoLoaded
 */
public interface IBookInfoPresenter extends IPresenter {

    void loadBookInfo();
}
