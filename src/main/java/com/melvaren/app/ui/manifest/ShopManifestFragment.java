/*
 * Hosts the online order lists as NormalManifestFragment pages with types 2 to 5, or only type 2
 * when ConfigHelper says tabs should be hidden. onCreate builds the page array once. onCreateView
 * wires the array to a ViewPager and, unless the tabs are hidden, to the TabLayout, then widens
 * the gaps between tabs. As in ManifestFragment, lazyLoad loads page 0 and a page-change listener
 * loads each newly selected page.
 */
package com.melvaren.app.ui.manifest;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvaren.app.adapter.FragmentTabAdapter;
import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.helper.ConfigHelper;
import com.melvaren.app.lib.res.R;
import com.melvaren.app.utils.DensityUtils;

/**
 * description：订单
 */

public class ShopManifestFragment extends BaseFragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;

    private boolean hideTabs;
    private BaseFragment[] fragments;

    public ShopManifestFragment() {
        // Read at construction, so it is fixed for this instance. initFragments and initViewPager
        // both branch on it and must agree on the page count.
        hideTabs = ConfigHelper.shouldHideTabs();
    }

    private void setTabMargins(TabLayout tabs, int margin) {
        // The TabLayout's first child is taken as the strip that holds the tab views; the
        // instanceof checks skip the change if the structure differs.
        View tabStrip = tabs.getChildAt(0);
        if (tabStrip instanceof ViewGroup) {
            ViewGroup tabStripGroup = (ViewGroup) tabStrip;
            for (int i = 0; i < tabStripGroup.getChildCount(); i++) {
                View tabView = tabStripGroup.getChildAt(i);
                if (tabView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) tabView.getLayoutParams()).leftMargin = margin;
                    ((ViewGroup.MarginLayoutParams) tabView.getLayoutParams()).rightMargin = margin;
                }
            }

            // Margins changed in place on existing layout params take effect only after a new
            // layout pass.
            tabs.requestLayout();
        }
    }

    public static ShopManifestFragment newInstance() {
        return new ShopManifestFragment();
    }

    private void initFragments() {
        if (fragments == null) {
            if (hideTabs) {
                fragments = new BaseFragment[1];
                fragments[0] = NormalManifestFragment.newInstance(2);
            } else {
                fragments = new BaseFragment[4];
                fragments[0] = NormalManifestFragment.newInstance(2);
                fragments[1] = NormalManifestFragment.newInstance(3);
                fragments[2] = NormalManifestFragment.newInstance(4);
                fragments[3] = NormalManifestFragment.newInstance(5);
            }
        }
    }

    private void initViewPager() {
        FragmentTabAdapter adapter = new FragmentTabAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        if (!hideTabs) {
            tabLayout.setupWithViewPager(viewPager);
            // With four pages, a limit of 3 keeps all of them alive.
            viewPager.setOffscreenPageLimit(3);
        } else {
            // With a single page the tab bar is hidden and never set up, so it holds no tabs.
            tabLayout.setVisibility(View.GONE);
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                BaseFragment fragment = fragments[position];
                if (fragment != null) {
                    fragment.loadData();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public String getTitle() {
        return "订单";
    }

    @Override
    protected void lazyLoad() {
        // Unlike ManifestFragment, this does not reset the current item.
        fragments[0].loadData();
    }

    @Override
    public String getPageTitle() {
        return "在线订单列表";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFragments();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop_manifest_list, container, false);
        tabLayout = (TabLayout) view.findViewById(R.id.shop_manifest_type_tl);
        viewPager = (ViewPager) view.findViewById(R.id.shop_manifest_vp);
        initViewPager();

        // Runs after initViewPager because the tabs exist only once setupWithViewPager has built
        // them. 12 dp is converted to pixels for the current screen density.
        setTabMargins(tabLayout, DensityUtils.dp2px(context, 12.0F));

        return view;
    }
}
