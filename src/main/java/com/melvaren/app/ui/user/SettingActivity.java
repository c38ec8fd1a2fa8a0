/*
 * A settings list page built on BaseListActivity. start() stores whether the book has a boss as an
 * intent extra. loadRows() uses that flag and the current session's BookInfoService to build the
 * rows, and onItemClick() acts on the clicked row's position. When the flag is set, row 0 shows
 * the shop mode and clicking it flips the mode. The last row always opens AboutActivity.
 */
package com.melvaren.app.ui.user;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.melvaren.app.base.BaseListActivity;
import com.melvaren.app.ui.AboutActivity;
import com.melvaren.lib.modcore.BookInfoService;
import com.melvaren.useragent.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置: 店主可切换店铺模式(快餐/桌台); 关于我们
 */
public class SettingActivity extends BaseListActivity {

    /**
     * @param hasBoss 账本有店主
     */
    public static void start(Context context, boolean hasBoss) {
        // hasBoss() reads the flag back under the same key, so both places must change together.
        Intent intent = new Intent(context, SettingActivity.class);
        intent.putExtra("extra.hasBoss", hasBoss);
        context.startActivity(intent);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("设置");
    }

    private BookInfoService bookInfoService() {
        // The current session is looked up again on every call, with no cached service reference.
        return SessionManager.getInstance(this).getCurrentSession().getServiceManager().getBookInfoService();
    }

    private boolean hasBoss() {
        // The default is false when the extra is missing, which hides the shop-mode row.
        return getIntent().getBooleanExtra("extra.hasBoss", false);
    }

    @Override
    protected List<String> loadRows() {
        List<String> rows = new ArrayList<>();
        if (hasBoss()) {
            // Only 0 is shown as fast-food mode; any other value is shown as table mode.
            rows.add("店铺模式: " + (bookInfoService().getBookInfo().shopMode == 0 ? "快餐" : "桌台"));
        }
        rows.add("关于我们");
        return rows;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the shop-mode row only when hasBoss() is true; otherwise the single row at
        // position 0 is About.
        if (position == 0 && hasBoss()) {
            // 快餐(0)与桌台(1)互换
            bookInfoService().setShopMode(1 - bookInfoService().getBookInfo().shopMode);
            // refresh() reruns loadRows() so the label shows the mode that was just set.
            refresh();
        } else {
            AboutActivity.start(this);
        }
    }

    @Override
    protected String getPageId() {
        return "SettingActivity";
    }
}
