/*
 * Hosts an InventoryFragment created with newInstance(true) in its container, and start launches
 * it.
 */
package com.melvaren.app.ui.inventory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.catering.R;
import com.melvaren.app.ui.main.InventoryFragment;

/**
 * 库存页面: 带返回按钮的库存标签页
 */
public class InventoryActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, InventoryActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory);
        // Runs only on a fresh create. After recreation the fragment manager restores the fragment
        // it already holds, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.inventory_container_fl, InventoryFragment.newInstance(true)).commit();
        }
    }

    @Override
    protected String getPageId() {
        return "InventoryActivity";
    }
}
