package com.melvaren.app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.melvaren.app.base.BaseFragment;

/**
 * @brief adapter for fragment tabs with page titles
 */
public class FragmentTabAdapter extends FragmentPagerAdapter {

    private BaseFragment[] tabs;

    public FragmentTabAdapter(FragmentManager fm, BaseFragment[] tabs) {
        super(fm);
        this.tabs = tabs;
    }

    public BaseFragment getTab(int position) {
        return tabs[position];
    }

    @Override
    public int getCount() {
        return tabs.length;
    }

    @Override
    public Fragment getItem(int position) {
        return getTab(position);
    }

    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter tags fragments by this ID, so page keys must have distinct hashes
        // or two pages resolve to the same fragment.
        return getTab(position).getPageKey().hashCode();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs[position].getTitle();
    }

    /**
     * Called to instantiate the fragment for the given page.
     * Here we keep the instantiated fragment at its position so later lookups return it.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The fragment manager may return a restored fragment instead of the one from getItem.
        // Writing it back into the caller's array keeps getTab pointing at the live instance.
        Object f = super.instantiateItem(container, position);
        if (f instanceof BaseFragment)
            tabs[position] = (BaseFragment) f;
        return f;
    }
}
