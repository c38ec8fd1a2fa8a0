/*
 * Base activity that sets mContext, binds presenters through PresenterBinder and destroys every
 * registered presenter in onDestroy. Subclasses call findWidget after setContentView, which turns
 * the layout's common title bar into the action bar, wires its back button to onBackPressed and
 * shows the activity title in mTitleTv. setTitle keeps mTitleTv in step with later title changes.
 */
package com.melvaren.app.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.melvaren.app.catering.R;
import com.melvaren.app.presenter.IPresenter;
import com.melvaren.app.presenter.PresenterBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：页面基类. 子类在setContentView之后自己调用findWidget、initWidget、setListener;
 * 布局里的公共标题栏(common_title_bar)作为页面的action bar.
 */
public abstract class BaseActivity extends AppCompatActivity implements PresenterBinder.Host {

    /**
     * Set to this activity in onCreate, so it is null before super.onCreate runs.
     */
    protected Context mContext;

    protected TextView mTitleTv;

    private final List<IPresenter> presenters = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Passes BaseActivity.class as the class bound for PresenterBinder; presenters reach this
        // activity through addPresenter.
        PresenterBinder.bindFields(this, BaseActivity.class);
    }

    /**
     * 查找公共标题栏
     */
    protected void findWidget() {
        // Every title bar view is optional, so each lookup below is checked for null before use.
        mTitleTv = findViewById(R.id.common_title_content_tv);
        Toolbar toolbar = findViewById(R.id.common_title_bar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // The built-in title is hidden so that only mTitleTv shows the title.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        View back = findViewById(R.id.common_title_back_btn);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        if (mTitleTv != null && getTitle() != null) {
            mTitleTv.setText(getTitle());
        }
    }

    protected void initWidget() {
    }

    protected void setListener() {
    }

    /**
     * 页面标识
     */
    protected abstract String getPageId();

    /**
     * 页面标题显示在公共标题栏
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // mTitleTv is null until findWidget has run; a title set earlier is still picked up by
        // findWidget from getTitle().
        if (mTitleTv != null) {
            mTitleTv.setText(title);
        }
    }

    /**
     * 所申请的权限已授予
     */
    protected void onPermissionGranted(String[] permissions) {
    }

    @Override
    public void addPresenter(IPresenter presenter) {
        presenters.add(presenter);
    }

    @Override
    protected void onDestroy() {
        // Each presenter's onDestroyView runs before the list is cleared and before
        // super.onDestroy.
        for (IPresenter presenter : presenters) {
            presenter.onDestroyView();
        }
        presenters.clear();
        super.onDestroy();
    }
}
