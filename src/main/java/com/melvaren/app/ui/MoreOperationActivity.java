/*
 * Shows a grid of six store-operation shortcuts and opens a different screen for whichever one is
 * tapped. The static start method passes the caller's boss flag in the intent. onCreate sets the
 * layout, then finds the grid, fills it from the static menuItems array through a MenuGridAdapter,
 * and registers this activity as the click listener. On a tap, onItemClick looks up the tapped
 * item's title, reads the flag back, and picks the target screen by title. Non-bosses are sent to
 * UpgradeProfessionalActivity for the gated entries.
 */
package com.melvaren.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.library.resource.R;
import com.melvaren.app.ui.binding.BindingListActivity;
import com.melvaren.app.ui.contacts.ContactsListActivity;
import com.melvaren.app.ui.coupon.CouponListActivity;
import com.melvaren.app.ui.inventory.InventoryActivity;
import com.melvaren.app.ui.order.OrderListActivity;
import com.melvaren.app.ui.professional.UpgradeProfessionalActivity;
import com.melvaren.app.ui.shop.SmallShopQrActivity;
import com.melvaren.app.widget.LineGridView;

import java.util.Arrays;

/**
 * 更多业务运营
 */
public class MoreOperationActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Each title is both the grid label and the key matched by the switch in onItemClick, so
     * renaming one here without also changing its case turns that tile into a no-op. Array order
     * sets grid position, and the third argument is 0 for all six entries.
     */
    private static final MenuGridAdapter.MenuItem[] menuItems = {
            new MenuGridAdapter.MenuItem("库存", R.drawable.mystore_icon_warehouse, 0),
            new MenuGridAdapter.MenuItem("通讯录", R.drawable.mystore_icon_maillist, 0),
            new MenuGridAdapter.MenuItem("小麦铺", R.drawable.mystore_icon_store, 0),
            new MenuGridAdapter.MenuItem("接单", R.drawable.mystore_icon_ordertaking, 0),
            new MenuGridAdapter.MenuItem("外卖绑定", R.drawable.mystore_icon_takeout, 0),
            new MenuGridAdapter.MenuItem("卡券", R.drawable.mystore_icon_coupon, 0)
    };

    private LineGridView gridView;
    private MenuGridAdapter adapter;

    /**
     * 开启更多业务运营功能界面
     *
     * @param context 上下文
     * @param hasBoss 是否是老板. true:是老板, false:员工
     */
    public static void start(Context context, boolean hasBoss) {
        Intent intent = new Intent(context, MoreOperationActivity.class);
        // The "extra.hasBoss" key must stay identical to the one read in onItemClick.
        intent.putExtra("extra.hasBoss", hasBoss);

        context.startActivity(intent);
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        // Needs setContentView to have run first, or findViewById finds nothing and gridView stays
        // null.
        gridView = (LineGridView) findViewById(R.id.more_operation_gv);
    }

    @Override
    protected String getPageId() {
        return "更多店铺运营";
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("店铺运营");

        adapter = new MenuGridAdapter(this);
        // Arrays.asList gives a fixed-size list backed by the shared static array.
        adapter.setItems(Arrays.asList(menuItems));
        gridView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_operation);

        // Both initWidget and setListener dereference gridView, so findWidget has to come first.
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        String title = adapter.getMenuItem(position).title;
        // Read on every click; if the extra is absent the default is false, so the user is treated
        // as an employee.
        boolean hasBoss = getIntent().getBooleanExtra("extra.hasBoss", false);

        // Example: tapping position 2 gives "小麦铺"; a boss goes to SmallShopQrActivity, anyone else
        // goes to UpgradeProfessionalActivity. A title with no case falls to default and nothing
        // opens.
        switch (title) {
            case "库存":
                // Inventory is not gated by hasBoss.
                InventoryActivity.start(mContext);
                break;
            case "通讯录":
                // 通讯录不需要权限
                ContactsListActivity.start(mContext);
                break;
            case "小麦铺":
                if (hasBoss) {
                    // 老板直接进
                    SmallShopQrActivity.start(mContext);
                } else {
                    UpgradeProfessionalActivity.start(mContext); // 非老板
                }
                break;
            case "接单":
                if (hasBoss) {
                    OrderListActivity.start(mContext);
                } else {
                    UpgradeProfessionalActivity.start(mContext);
                }
                break;
            case "外卖绑定":
                if (hasBoss) {
                    BindingListActivity.start(mContext);
                } else {
                    UpgradeProfessionalActivity.start(mContext);
                }
                break;
            case "卡券":
                if (hasBoss) {
                    CouponListActivity.start(mContext);
                } else {
                    UpgradeProfessionalActivity.start(mContext);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void setListener() {
        super.setListener();
        // This activity handles clicks itself, so it only needs to be registered once the adapter
        // is set.
        gridView.setOnItemClickListener(this);
    }
}
