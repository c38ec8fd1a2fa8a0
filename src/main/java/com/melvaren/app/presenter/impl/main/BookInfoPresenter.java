/*
 * Reads the current session's book info synchronously and hands it straight to the view. Nothing
 * is cached, so each call queries again, and calls must not follow onDestroyView.
 */
package com.melvaren.app.presenter.impl.main;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.IBookInfoPresenter;
import com.melvaren.app.view.BookInfoView;
import com.melvaren.useragent.SessionManager;

/**
 * 描述：读取当前账本的店铺信息
 */
public class BookInfoPresenter extends BasePresenter implements IBookInfoPresenter {

    private BookInfoView mView;

    public BookInfoPresenter(BookInfoView view) {
        super(view);
        mView = view;
    }

    @Override
    public void loadBookInfo() {
        mView.onBookInfoLoaded(SessionManager.getInstance(mContext).getCurrentSession().getServiceManager()
                .getBookInfoService().getBookInfo());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the view after the base class has unregistered its receiver.
        mView = null;
    }
}
