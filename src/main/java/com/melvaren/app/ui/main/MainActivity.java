/*
 * Shows the main screen as a ViewPager of four tab fragments linked to a TabLayout, and listens
 * for account role changes. initWidget builds the fragment array once, hands it to
 * FragmentTabAdapter and fills in missing tab labels. onRoleChanged later walks the same array.
 * The listener added in initWidget is removed in onDestroy.
 */
package com.melvaren.app.ui.main;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.melvaren.app.adapter.FragmentTabAdapter;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.catering.R;
import com.melvaren.app.ui.manifest.ManifestFragment;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.useragent.AccountSession;
import com.melvaren.useragent.listener.AccountStateListener;

/**
 * 描述：主界面, 以标签页承载店长首页、货单、库存、管店
 */
public class MainActivity extends BaseActivity implements AccountStateListener {

    private ViewPager mPager;
    private TabLayout mTabs;
    /**
     * Position in this array is the tab position; it is both the adapter's page source and the
     * list refreshed on a role change.
     */
    private BaseFragment[] tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findWidget();
        initWidget();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        findViewById(R.id.common_title_back_btn).setVisibility(View.GONE);
        mPager = findViewById(R.id.main_pager);
        mTabs = findViewById(R.id.main_tabs);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText(R.string.melvaren_app_name);
        tabs = new BaseFragment[]{new ShopManagerFragment(), new ManifestFragment(),
                InventoryFragment.newInstance(false), new StoreManageFragment()};
        mPager.setAdapter(new FragmentTabAdapter(getSupportFragmentManager(), tabs));
        // setupWithViewPager creates the tabs from the adapter first, so getTabAt(i) below matches
        // tabs[i].
        mTabs.setupWithViewPager(mPager);
        // 没有标签标题的页面(如货单)以页面名作标题
        for (int i = 0; i < tabs.length; i++) {
            if (TextUtils.isEmpty(tabs[i].getTitle())) {
                mTabs.getTabAt(i).setText(tabs[i].getPageTitle());
            }
        }
        // Paired with removeListener in onDestroy, so the session does not keep calling a
        // destroyed activity.
        AccountSession.addListener(this);
    }

    /**
     * 角色变了, 已建好的标签页刷新(库存页的按钮随角色显示)
     */
    @Override
    public void onRoleChanged(Role role) {
        for (BaseFragment tab : tabs) {
            // Only fragments already initialized are refreshed; onRefresh is never called on a
            // page not yet built.
            if (tab.isInitialized()) {
                tab.onRefresh();
            }
        }
    }

    @Override
    protected void onDestroy() {
        AccountSession.removeListener(this);
        super.onDestroy();
    }

    @Override
    protected String getPageId() {
        return "MainActivity";
    }
}
