/*
 * Hosts a three-page tab screen of manifest lists: pages 0 and 1 are NormalManifestFragment pages
 * for types 0 and 1, and page 2 is a ShopManifestFragment. onCreate builds the child array once.
 * onCreateView then inflates the layout and wires the pager, the tabs and the search icon to it.
 * The child pages do not load themselves: lazyLoad loads page 0, and a page-change listener loads
 * each page as it becomes selected. The search icon opens ManifestSearchActivity.
 */
package com.melvaren.app.ui.manifest;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvaren.app.adapter.FragmentTabAdapter;
import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.lib.res.R;

/**
 * description：新的单据列表
 */

public class ManifestFragment extends BaseFragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private FragmentTabAdapter adapter;
    private ImageView searchIcon;
    /**
     * Fixed order of child pages; the array index equals the pager position, which onPageSelected
     * relies on to pick the page to load.
     */
    private BaseFragment[] fragments;

    public ManifestFragment() {
        // Required empty public constructor
    }

    @Override
    protected void lazyLoad() {
        // Needs both onCreate and onCreateView to have run, since it reads fragments and
        // viewPager. Page 0 is loaded directly because the page listener fires only when the
        // selected page changes.
        fragments[0].loadData();
        viewPager.setCurrentItem(0);
    }

    private void initFragments() {
        if (fragments == null) {
            fragments = new BaseFragment[3];
            fragments[0] = NormalManifestFragment.newInstance(0);
            fragments[1] = NormalManifestFragment.newInstance(1);
            fragments[2] = ShopManifestFragment.newInstance();
        }
    }

    private void initViewPager() {
        adapter = new FragmentTabAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        // A limit of 2 with three pages keeps every page alive whichever one is shown, so
        // switching tabs does not destroy and rebuild them.
        viewPager.setOffscreenPageLimit(2);
        tabLayout.setupWithViewPager(viewPager);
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
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFragments();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_manifest_list, container, false);
        tabLayout = (TabLayout) view.findViewById(R.id.manifest_type_tab_layout);
        viewPager = (ViewPager) view.findViewById(R.id.manifest_list_view_pager);
        searchIcon = (ImageView) view.findViewById(R.id.manifest_search_iv);
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ManifestSearchActivity.start(context);
            }
        });

        initViewPager();

        return view;
    }

    @Override
    public String getPageTitle() {
        return "货单列表";
    }
}
