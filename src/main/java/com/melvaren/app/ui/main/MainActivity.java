package com.melvaren.app.ui.main;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.melvaren.app.catering.R;

/**
 * 描述：主界面, 以标签页承载店长首页、货单、库存、管店
 */
public class MainActivity extends AppCompatActivity {

    private ViewPager mPager;
    private TabLayout mTabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mPager = findViewById(R.id.main_pager);
        mTabs = findViewById(R.id.main_tabs);
        mTabs.setupWithViewPager(mPager);
    }
}
