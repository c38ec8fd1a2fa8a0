/*
 * Shows a grid of fourteen basic-setting shortcuts and opens the matching management screen when
 * one is tapped. start records whether the user is the boss as an intent extra. onCreate inflates
 * the layout, then calls findWidget, initWidget and setListener in that order. The grid's items
 * come from the static menuItems array through a MenuGridAdapter. onItemClick maps the tapped
 * item's title to a target screen, and for three titles it sends non-bosses to
 * UpgradeProfessionalActivity instead.
 */
package com.melvaren.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.library.resource.R;
import com.melvaren.app.ui.applypayway.OnlinePayWayListActivity;
import com.melvaren.app.ui.devices.CateringPrinterManagerActivity;
import com.melvaren.app.ui.devices.PersonalSettingActivity;
import com.melvaren.app.ui.pos.CashRegisterManagerActivity;
import com.melvaren.app.ui.product.PackageListActivity;
import com.melvaren.app.ui.product.ProductListActivity;
import com.melvaren.app.ui.professional.UpgradeProfessionalActivity;
import com.melvaren.app.ui.role.RoleActivity;
import com.melvaren.app.ui.sku.SkuTypeListActivity;
import com.melvaren.app.ui.storedcard.StoredCardDiscountActivity;
import com.melvaren.app.ui.table.DiningTableListActivity;
import com.melvaren.app.ui.type.CategoryListActivity;
import com.melvaren.app.ui.unit.UnitListActivity;
import com.melvaren.app.ui.warehouse.WarehouseListActivity;
import com.melvaren.app.widget.LineGridView;

import java.util.Arrays;

/**
 * 更多基础设置
 */
public class MoreSettingActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Titles double as switch keys in onItemClick, so a title edited here must be edited there
     * too. Entry order is grid order: position 0 is "原料" and position 13 is "角色". The third
     * argument differs per entry, and "个性化" is the only one with 0.
     */
    private static final MenuGridAdapter.MenuItem[] menuItems = {
            new MenuGridAdapter.MenuItem("原料", R.drawable.mystore_icon_material, 26),
            new MenuGridAdapter.MenuItem("套餐", R.drawable.mystore_icon_packages, 26),
            new MenuGridAdapter.MenuItem("桌台", R.drawable.mystore_icon_table, 26),
            new MenuGridAdapter.MenuItem("菜品", R.drawable.mystore_icon_dish, 26),
            new MenuGridAdapter.MenuItem("收银设备", R.drawable.mystore_icon_pos, 33),
            new MenuGridAdapter.MenuItem("储值卡", R.drawable.icon_storedvaluecard, 31),
            new MenuGridAdapter.MenuItem("打印机", R.drawable.mystore_icon_printer, 28),
            new MenuGridAdapter.MenuItem("结算", R.drawable.mystore_icon_checkout, 30),
            new MenuGridAdapter.MenuItem("仓库", R.drawable.mystore_icon_warehouse_setting, 32),
            new MenuGridAdapter.MenuItem("类型", R.drawable.mystore_icon_category, 25),
            new MenuGridAdapter.MenuItem("规格", R.drawable.mystore_icon_sku, 29),
            new MenuGridAdapter.MenuItem("单位", R.drawable.mystore_icon_unit, 27),
            new MenuGridAdapter.MenuItem("个性化", R.drawable.mystore_icon_individual, 0),
            new MenuGridAdapter.MenuItem("角色", R.drawable.mystore_icon_role, 34)

    };

    private LineGridView gridView;
    private MenuGridAdapter adapter;

    /**
     * 开启更多基础设置功能
     *
     * @param context 上下文
     * @param hasBoss 是否是老板
     */
    public static void start(Context context, boolean hasBoss) {
        Intent intent = new Intent(context, MoreSettingActivity.class);
        // Same key string that onItemClick reads back with a false default.
        intent.putExtra("extra.hasBoss", hasBoss);

        context.startActivity(intent);
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        // Relies on the activity_catering_more_setting layout set in onCreate containing
        // more_setting_gv; otherwise gridView is null and initWidget fails.
        gridView = (LineGridView) findViewById(R.id.more_setting_gv);
    }

    @Override
    protected String getPageId() {
        return "更多基础设置";
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        // Uses setTitle here, while the operation screen writes its title text view directly.
        setTitle("基础设置");

        adapter = new MenuGridAdapter(this);
        // The list is backed by the static array, so every instance shows the same fourteen items.
        adapter.setItems(Arrays.asList(menuItems));
        gridView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catering_more_setting);

        // gridView is assigned in findWidget and used by both initWidget and setListener, so these
        // three calls cannot be reordered.
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes the adapter's list, which is the menuItems order set in initWidget.
        String title = adapter.getMenuItem(position).title;
        // Re-read per click rather than cached; a missing extra means non-boss.
        boolean hasBoss = getIntent().getBooleanExtra("extra.hasBoss", false);

        // Only "套餐", "桌台" and "角色" check hasBoss. Every other matched title opens its screen for
        // anyone. For example, position 1 ("套餐") with hasBoss false opens
        // UpgradeProfessionalActivity.
        switch (title) {
            case "原料":
                // ProductListActivity serves both "原料" and "菜品"; the two are told apart only by
                // this int, 1 here and 2 below.
                ProductListActivity.start(mContext, 1);
                break;
            case "套餐":
                if (hasBoss) {
                    PackageListActivity.start(mContext);
                } else {
                    UpgradeProfessionalActivity.start(mContext);
                }
                break;
            case "类型":
                // 类型
                CategoryListActivity.launch(mContext);
                break;
            case "桌台":
                if (hasBoss) {
                    DiningTableListActivity.start(mContext);
                } else {
                    UpgradeProfessionalActivity.start(mContext);
                }
                break;
            case "菜品":
                // Same screen as "原料", opened with 2 instead of 1.
                ProductListActivity.start(mContext, 2);
                break;
            case "收银设备":
                CashRegisterManagerActivity.start(mContext);
                break;
            case "结算":
                OnlinePayWayListActivity.start(mContext);
                break;
            case "打印机":
                CateringPrinterManagerActivity.start(mContext);
                break;
            case "仓库" :
                WarehouseListActivity.start(mContext);
                break;
            case "角色":
                if (hasBoss) {
                    RoleActivity.start(mContext);
                } else {
                    UpgradeProfessionalActivity.start(mContext);
                }
                break;
            case "规格":
                SkuTypeListActivity.start(mContext);
                break;
            case "单位":
                UnitListActivity.start(mContext);
                break;
            case "个性化":
                PersonalSettingActivity.start(mContext);
                break;
            case "储值卡":
                StoredCardDiscountActivity.start(mContext);
                break;
            // Reached only if a title in menuItems has no case above; the tap then does nothing.
            default:
                break;
        }
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Registered after initWidget, so the adapter is already in place before any click can
        // arrive.
        gridView.setOnItemClickListener(this);
    }
}
