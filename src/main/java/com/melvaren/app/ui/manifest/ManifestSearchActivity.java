/*
 * Searches manifests across three tabs and shows the results in one ManifestListFragment. Each
 * search turns the trimmed query text and the selected tab into a Bundle of query parameters and
 * hands it to the fragment's refreshWithBundle. onCreate sets up the widgets and listeners,
 * attaches the fragment, and only then queries all warehouses, so the fragment exists before
 * onWarehouseListLoaded forwards the list to it.
 */
package com.melvaren.app.ui.manifest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.helper.FeatureHelper;
import com.melvaren.app.module.res.R;
import com.melvaren.app.presenter.IWareHousePresenter;
import com.melvaren.app.utils.DensityUtils;
import com.melvaren.app.view.ServiceView;
import com.melvaren.lib.common.util.KeyboardUtils;
import com.melvaren.lib.modcore.model.Warehouse;

import java.util.List;

/**
 * 货单搜索
 *
 */

public class ManifestSearchActivity extends BaseActivity implements ServiceView {

    private TabLayout tabLayout;
    private EditText searchEditText;
    private TextView cancelTv;

    /**
     * Written only by the tab listener and read by search() and addFragment().
     */
    private int tabIndex = 0;//tab index:0-货单 1-仓单 2-订单

    protected IWareHousePresenter warehousePresenter;

    private ManifestListFragment searchFragment;

    public static void start(Context context) {
        Intent intent = new Intent(context, ManifestSearchActivity.class);
        context.startActivity(intent);
    }

    /**
     * Called once from onCreate. A fragment restored after recreation is reused; otherwise one is
     * built with the tab index current at that moment. Later tab changes reach it through
     * refreshWithBundle.
     */
    private void addFragment() {
        // After recreation the FragmentManager restores the fragment into the container, so it is
        // looked up by container id before a new one is made.
        if (searchFragment == null) {
            searchFragment = (ManifestListFragment) getSupportFragmentManager().findFragmentById(R.id.search_manifest_fragment);
        }
        if (searchFragment == null) {
            // At this point tabIndex is still 0, because the first tab is selected in initWidget
            // before the tab listener exists.
            searchFragment = ManifestListFragment.newInstance(tabIndex);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.search_manifest_fragment, searchFragment).commit();
        }
    }

    private void setTabMargin(TabLayout tabs, int margin) {
        //拿到tabLayout的mTabStrip属性
        View tabStrip = tabs.getChildAt(0);
        if (tabStrip instanceof ViewGroup) {
            ViewGroup tabStripGroup = (ViewGroup) tabStrip;
            for (int i = 0; i < tabStripGroup.getChildCount(); i++) {
                View tabView = tabStripGroup.getChildAt(i);
                //设置tab左右的margin
                if (tabView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) tabView.getLayoutParams()).leftMargin = margin;
                    ((ViewGroup.MarginLayoutParams) tabView.getLayoutParams()).rightMargin = margin;
                }
            }
            // A new layout pass is requested because changing margins on the existing params does
            // not trigger one.
            tabs.requestLayout();
        }
    }

    private void search() {
        String searchString = searchEditText.getText().toString().trim();
        // Empty or whitespace-only input does nothing, so switching tabs with an empty box leaves
        // the fragment's results unchanged.
        if (TextUtils.isEmpty(searchString)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("searchString", searchString);

        // Each tab maps to a fixed pair of manifestType and thirdPartyType values; an index
        // outside 0 to 2 sends only the search string.
        if (tabIndex == 0) {
            bundle.putInt("manifestType", 1);
            // For the first tab the thirdPartyType depends on two FeatureHelper flags: 8192 only
            // when both are false, otherwise 16384.
            if (!FeatureHelper.isManagedEnabled() && !FeatureHelper.isManagedBound()) {
                bundle.putInt("thirdPartyType", 8192);
            } else {
                bundle.putInt("thirdPartyType", 16384);
            }
        } else if (tabIndex == 1){
            bundle.putInt("manifestType", 32);
            bundle.putInt("thirdPartyType", 8192);
        } else if (tabIndex == 2) {
            // This tab sends the same manifestType as the first tab and differs only in
            // thirdPartyType.
            bundle.putInt("manifestType", 1);
            bundle.putInt("thirdPartyType", 4096);
        }

        // The tab index is passed as well, so the fragment knows which tab the parameters belong
        // to.
        searchFragment.refreshWithBundle(bundle, tabIndex);
    }

    @Override
    public void onWarehouseListLoaded(List<Warehouse> warehouses) {
        // Forwarded without a null check; addFragment has already run in onCreate before the query
        // is made.
        searchFragment.onWarehousesLoaded(warehouses);
    }

    @Override
    public void onWarehouseLoaded(Warehouse warehouse) {

    }

    @Override
    public void onCommitResult(boolean isSucceed, String uuid) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_manifest);
        findWidget();
        initWidget();
        setListener();
        addFragment();
        warehousePresenter.queryAllWareHouse();
    }

    @Override
    protected String getPageId() {
        return "货单搜索";
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        tabLayout = (TabLayout) findViewById(R.id.search_manifest_tl);
        searchEditText = (EditText) findViewById(R.id.search_manifest_et);
        cancelTv = (TextView) findViewById(R.id.search_manifest_cancel_tv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        // Adding the first tab as selected before setListener means no search is fired at startup.
        tabLayout.addTab(tabLayout.newTab().setText("货单"), true);
        tabLayout.addTab(tabLayout.newTab().setText("仓单"));
        tabLayout.addTab(tabLayout.newTab().setText("订单"));

        // 24 dp is converted to pixels for the current screen density.
        setTabMargin(tabLayout, DensityUtils.dp2px(mContext, 24.0F));

    }

    @Override
    protected void setListener() {
        super.setListener();

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Only the keyboard's search action is handled; other actions return false so
                // default handling continues.
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    KeyboardUtils.hideSoftInput(mContext, searchEditText);
                    search();
                    result = true;
                }
                return result;
            }
        });

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The index changes at once but the search runs 300 ms later and reads tabIndex at
                // that moment, so two quick tab taps post two searches that both use the last
                // selected tab.
                tabIndex = tab.getPosition();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        search();
                    }
                }, 300);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // do nothing
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // do nothing
            }
        });

        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes the screen without further searching.
                finish();
            }
        });
    }
}
