package com.melvaren.app.base;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.melvaren.app.presenter.IPresenter;
import com.melvaren.app.presenter.PresenterBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：标签页fragment基类
 */
public abstract class BaseFragment extends Fragment implements PresenterBinder.Host {

    private final List<IPresenter> presenters = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        PresenterBinder.bindFields(this, BaseFragment.class);
    }

    /**
     * 标签页的标识, 不同页面的hashCode须不同
     */
    public Object getPageKey() {
        return getClass().getName();
    }

    /**
     * 标签页标题
     */
    public String getTitle() {
        return "";
    }

    @Override
    public void addPresenter(IPresenter presenter) {
        presenters.add(presenter);
    }

    @Override
    public void onDestroy() {
        for (IPresenter presenter : presenters) {
            presenter.onDestroyView();
        }
        presenters.clear();
        super.onDestroy();
    }
}
