package com.melvaren.app.ui.product;

import android.app.Activity;
import android.content.Intent;

import com.melvaren.app.base.BaseListActivity;
import com.melvaren.app.util.MoneyFormatter;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.useragent.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择要盘点或损耗的原料: 原料及其在默认仓库的库存
 */
public class ChooseInventoryProductActivity extends BaseListActivity {

    /**
     * 1 盘点, 2 损耗
     */
    private static final String EXTRA_MODE = "extra.mode";

    public static void startStockTake(Activity activity) {
        start(activity, 1);
    }

    public static void startLoss(Activity activity) {
        start(activity, 2);
    }

    private static void start(Activity activity, int mode) {
        Intent intent = new Intent(activity, ChooseInventoryProductActivity.class);
        intent.putExtra(EXTRA_MODE, mode);
        activity.startActivity(intent);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle(getIntent().getIntExtra(EXTRA_MODE, 1) == 1 ? "原料盘点" : "原料损耗");
    }

    @Override
    protected List<String> loadRows() {
        List<String> rows = new ArrayList<>();
        for (InventoryDetail detail : SessionManager.getInstance(this).getCurrentSession().getServiceManager()
                .getInventoryService().getInventory(0)) {
            if (detail.goodsType == 1) {
                rows.add(detail.productName + "  库存 " + MoneyFormatter.formatNumber(detail.stockCount)
                        + (detail.productUnit == null ? "" : detail.productUnit));
            }
        }
        return rows;
    }

    @Override
    protected String getPageId() {
        return "ChooseInventoryProductActivity";
    }
}
