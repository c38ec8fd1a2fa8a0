/*
 * Base tab fragment. onCreateView wraps the view from createContentView in a layout with a pro tip
 * bar, QR code and settings buttons, then calls refreshViews and bindListeners; when
 * createContentView returns null the subclass supplies its own view and those hooks are not
 * called. onActivityCreated runs initData and marks the fragment initialized. lazyLoad, which
 * calls loadData by default, runs when the fragment resumes while visible and when it becomes
 * visible while resumed, so it can run many times. onDestroy removes the account listener, hides
 * the loading dialog and destroys registered presenters.
 */
package com.melvaren.app.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvaren.app.catering.R;
import com.melvaren.app.presenter.IPresenter;
import com.melvaren.app.presenter.PresenterBinder;
import com.melvaren.app.util.DialogUtils;
import com.melvaren.app.widget.LoadingDialogs;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.useragent.AccountSession;
import com.melvaren.useragent.SessionManager;
import com.melvaren.useragent.listener.AccountStateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：标签页fragment基类.
 * 页面可见时(恢复时可见, 或变为可见)调用lazyLoad, 默认即loadData; onActivityCreated里调用initData.
 * 由createContentView给出内容的页面套上顶栏(专业版提示、二维码、设置), 建好后调用refreshViews、bindListeners.
 */
public abstract class BaseFragment extends Fragment implements PresenterBinder.Host, View.OnClickListener {

    /**
     * Null when the context passed to onAttach is not an Activity.
     */
    protected Activity activity;
    protected Context context;

    private final List<IPresenter> presenters = new ArrayList<>();
    /**
     * Becomes true only after initData has returned in onActivityCreated.
     */
    private boolean initialized;
    private Dialog loadingDialog;

    private View professionalBar;
    private TextView professionalTipTv;
    private TextView professionalBtn;

    @Override
    public void onAttach(Context context) {
        // The fields are set before super.onAttach and before binding, so both can already use
        // them.
        this.context = context;
        this.activity = context instanceof Activity ? (Activity) context : null;
        super.onAttach(context);
        PresenterBinder.bindFields(this, BaseFragment.class);
    }

    /**
     * 标签页的标识, 不同页面的hashCode须不同; 同一类的多个页面以标题区分
     */
    public Object getPageKey() {
        // Class name plus title, so two pages of one class differ only when their titles differ;
        // with the default empty title they share a key.
        return getClass().getName() + getTitle();
    }

    /**
     * 标签页标题
     */
    public String getTitle() {
        return "";
    }

    /**
     * 页面名(统计用), 默认即标题
     */
    public String getPageTitle() {
        return getTitle();
    }

    public String getPageName() {
        return getTitle();
    }

    public String getStatName() {
        return getTitle();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A null content means the base bar and its buttons are not created, and
        // showProfessionalTip then does nothing.
        View content = createContentView(inflater, container, savedInstanceState);
        if (content == null) {
            return null;
        }
        // Inflated with attachToRoot false, as Fragment.onCreateView requires, because the
        // fragment manager attaches the returned view.
        View root = inflater.inflate(R.layout.fragment_base, container, false);
        ((ViewGroup) root.findViewById(R.id.base_content_fl)).addView(content);
        professionalBar = root.findViewById(R.id.base_professional_ll);
        professionalTipTv = root.findViewById(R.id.base_professional_tip_tv);
        professionalBtn = root.findViewById(R.id.base_professional_btn);
        professionalBtn.setOnClickListener(this);
        root.findViewById(R.id.base_qrcode_iv).setOnClickListener(this);
        root.findViewById(R.id.base_settings_iv).setOnClickListener(this);
        // Called after every bar view is found and its click listener set, so subclasses can use
        // the bar in these hooks.
        refreshViews();
        bindListeners();
        return root;
    }

    /**
     * 页面内容, 为null时由子类自己的onCreateView给出
     */
    protected View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
        // Set after initData so isInitialized and isLoaderAttached stay false while initData runs.
        initialized = true;
    }

    protected void initData() {
    }

    protected void refreshViews() {
    }

    protected void bindListeners() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers a page that is already visible when it resumes.
        if (getUserVisibleHint()) {
            lazyLoad();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Covers a page that becomes visible after it resumed; together with onResume, loadData
        // can run each time the page comes back into view.
        if (isVisibleToUser && isResumed()) {
            lazyLoad();
        }
    }

    /**
     * 页面可见时加载
     */
    protected void lazyLoad() {
        loadData();
    }

    public void loadData() {
    }

    /**
     * 刷新(如账号或角色变化后)
     */
    public void onRefresh() {
    }

    /**
     * 列表没有数据
     */
    protected void onEmptyData() {
    }

    /**
     * 页面离开时释放所持的资源(如loader)
     */
    protected void releaseResources() {
        releaseLoaders();
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * initData已启动过页面的loader
     */
    public boolean isLoaderAttached() {
        // Reports the same flag as isInitialized.
        return initialized;
    }

    public void releaseLoader() {
    }

    public void releaseLoaders() {
    }

    protected void showLoading() {
        // A new dialog is made only when none is showing, so repeated calls do not stack dialogs.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = LoadingDialogs.show(activity);
        }
    }

    protected void hideLoading() {
        DialogUtils.dismiss(loadingDialog);
    }

    /**
     * 顶栏显示专业版提示
     */
    protected void showProfessionalTip(Drawable drawable, String text, String buttonText) {
        // professionalBar is null before onCreateView, or when createContentView returned null.
        if (professionalBar == null) {
            return;
        }
        professionalTipTv.setCompoundDrawables(drawable, null, null, null);
        professionalTipTv.setText(text);
        professionalBtn.setText(buttonText);
        professionalBar.setVisibility(View.VISIBLE);
    }

    protected void onProfessionalClick(View v) {
    }

    protected void openSettings() {
    }

    protected void openQrCode() {
    }

    /**
     * 邀请成员的二维码内容: 当前账本id, 离线时为空串
     */
    protected String getQrCodeData() {
        UserInfo userInfo = SessionManager.getInstance(context).getUserInfo();
        // Returns the empty string when no user info is available or its book id is null.
        return userInfo == null || userInfo.getBookId() == null ? "" : userInfo.getBookId();
    }

    @Override
    public void onClick(View v) {
        // Routes clicks from the three bar views set up in onCreateView; clicks on any other view
        // do nothing.
        int id = v.getId();
        if (id == R.id.base_professional_btn) {
            onProfessionalClick(v);
        } else if (id == R.id.base_qrcode_iv) {
            openQrCode();
        } else if (id == R.id.base_settings_iv) {
            openSettings();
        }
    }

    @Override
    public void addPresenter(IPresenter presenter) {
        presenters.add(presenter);
    }

    @Override
    public void onDestroy() {
        // Fragments that implement AccountStateListener are removed as listeners here.
        if (this instanceof AccountStateListener) {
            AccountSession.removeListener((AccountStateListener) this);
        }
        // The loading dialog is hidden before presenters are destroyed and before super.onDestroy.
        hideLoading();
        for (IPresenter presenter : presenters) {
            presenter.onDestroyView();
        }
        presenters.clear();
        super.onDestroy();
    }
}
