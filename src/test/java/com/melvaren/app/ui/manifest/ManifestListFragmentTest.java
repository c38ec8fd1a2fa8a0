/*
 * Tests the order lists under the orders tab. Orders are stored through ManifestTestData, the tab
 * is opened, and each test reads rows, applies the type, time and payment filters, opens detail
 * screens, or uses a row's menu. Every test first assigns the orders field, and page() then
 * selects a tab within it. Popups are reached as the application's latest popup window, and
 * dialogs as the latest dialog. Rows are built fresh with the adapter's getView, so clicks land on
 * listeners set up for that position. Asynchronous results are always awaited with waitUntil.
 */
package com.melvaren.app.ui.manifest;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvaren.app.adapter.FragmentTabAdapter;
import com.melvaren.app.catering.R;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modservice.service.ManifestOperateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.melvaren.app.ui.manifest.ManifestTestData.line;
import static com.melvaren.app.ui.manifest.ManifestTestData.listOf;
import static com.melvaren.app.ui.manifest.ManifestTestData.now;
import static com.melvaren.app.ui.manifest.ManifestTestData.rows;
import static com.melvaren.app.ui.manifest.ManifestTestData.save;
import static com.melvaren.app.ui.manifest.ManifestTestData.services;
import static com.melvaren.app.ui.manifest.ManifestTestData.store;
import static com.melvaren.app.ui.manifest.ManifestTestData.text;
import static com.melvaren.app.ui.manifest.ManifestTestData.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The order lists of the orders tab: filters, the detail screens a row opens, and the row menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ManifestListFragmentTest {

    /**
     * The orders tab's root view. Each test assigns it before page() is called, and page() reads
     * it.
     */
    private View orders;

    /**
     * Selects the tab, then waits until its list has an adapter. Until then, rows() would report
     * an empty list that looks loaded.
     */
    private View page(int index) throws InterruptedException {
        ((android.support.design.widget.TabLayout) orders.findViewById(R.id.manifest_type_tab_layout)).getTabAt(index).select();
        ViewPager pager = orders.findViewById(R.id.manifest_list_view_pager);
        View page = ((FragmentTabAdapter) pager.getAdapter()).getTab(index).getView();
        waitUntil(() -> listOf(page).getAdapter() != null);
        return page;
    }

    /**
     * Clicks the first view under root that shows the text.
     */
    private static boolean clickText(View root, String text) {
        // contentEquals compares the CharSequence as it is, so styled text matches too. The search
        // is depth-first, only the first match is clicked, and false means nothing matched.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            root.performClick();
            return true;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (clickText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void choose(String option) throws InterruptedException {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // If the option is missing, the failure message lists every visible text in the popup.
        // Afterwards the popup has to close, so this fits options that dismiss it.
        assertTrue(texts(popup.getContentView()).toString(), clickText(popup.getContentView(), option));
        waitUntil(() -> !popup.isShowing());
    }

    /**
     * Matches on the first line's product name and skips items that are not Manifests, such as
     * date titles. The first matching position wins.
     */
    private static int position(ListView list, String product) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Manifest && product.equals(((Manifest) item).getManifestTransactions()[0].getProductName())) {
                return i;
            }
        }
        throw new AssertionError(product + " not listed");
    }

    /**
     * Taps a row's more icon, then the menu item, then confirms the dialog that follows.
     */
    private static void moreAndConfirm(ListView list, String product, String item) throws InterruptedException {
        // getView with a null convert view builds an unattached row, whose more icon still has the
        // listener for that position. The menu dialog opens first. Clicking the item then opens a
        // second dialog, which becomes the latest dialog, so the wait is for its confirm view.
        int position = position(list, product);
        list.getAdapter().getView(position, null, list).findViewById(R.id.new_manifest_more_iv).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item));
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_not_delete_confirm_tv) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_not_delete_confirm_tv).performClick();
    }

    private static Activity openRow(ListView list, String product) {
        int position = position(list, product);
        // The click is handled like a tap on that row. The activity it starts is read from the
        // application's queue and built with its own intent, so the detail screen gets exactly
        // what the list sent.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class),
                    started).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Collects visible TextViews depth-first. A RecyclerView instead has each adapter item bound
     * into a new holder of view type 0, with that item's texts joined by spaces into one string,
     * for example "可乐 2 x 4 = 8". That way rows off screen are read too.
     */
    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        if (root instanceof TextView && root.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) root).getText().toString());
        } else if (root instanceof RecyclerView) {
            RecyclerView recycler = (RecyclerView) root;
            for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder holder = recycler.getAdapter().createViewHolder(recycler, 0);
                recycler.getAdapter().bindViewHolder(holder, i);
                texts.add(String.join(" ", texts(holder.itemView)));
            }
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void listsByTypeTimeAndPayWay() throws Exception {
        long now = now();
        save(1, now - 60, "", line("可乐", 2, 3));
        save(0, now - 120, "", line("面粉", 1, 20));
        // Dated 400 days back, so the "今天" filter below has something to drop.
        save(1, now - 400L * 24 * 3600, "", line("雪碧", 1, 5));
        Manifest wechat = new Manifest();
        wechat.type = 1;
        wechat.dateInSecond = now - 30;
        Payment payment = new Payment();
        payment.paymentName = "微信";
        payment.amount = 10;
        wechat.payments = new Payment[]{payment};
        // Paid through a "微信" payment of 10, which the payment filter below selects. Its row is
        // "+10 鸡蛋".
        store(wechat, new Manifest.ManifestTransaction[]{line("鸡蛋", 10, 1)}, null);

        orders = ManifestTestData.openOrdersTab().getView();
        View page = page(0);
        ListView list = listOf(page);
        waitUntil(() -> rows(list).size() == 4);

        page.findViewById(R.id.normal_manifest_type_ll).performClick();
        choose("出货单");
        assertEquals("出货单", text(page, R.id.normal_manifest_type_tv));
        // The three kept are the orders stored with type 1, newest first. "面粉" (type 0) drops out.
        waitUntil(() -> rows(list).equals(Arrays.asList("+10 鸡蛋", "+6 可乐", "+5 雪碧")));

        page.findViewById(R.id.normal_manifest_time_ll).performClick();
        // Drops "雪碧", the only order not dated within the last minutes.
        choose("今天");
        waitUntil(() -> rows(list).equals(Arrays.asList("+10 鸡蛋", "+6 可乐")));

        page.findViewById(R.id.normal_manifest_filter_ll).performClick();
        // A plain click, not choose, because ticking the payment keeps the popup open. "确定" then
        // closes it.
        clickText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "微信");
        choose("确定");
        waitUntil(() -> rows(list).equals(Collections.singletonList("+10 鸡蛋")));
        // The count label matches the single remaining row.
        assertEquals("1", text(page, R.id.normal_manifest_count_tv));
    }

    @Test
    public void opensEachKindOfDetail() throws Exception {
        services().getWarehouseService().createShopWarehouse();
        long now = now();
        Manifest sale = new Manifest();
        sale.type = 1;
        sale.dateInSecond = now - 60;
        sale.operator = "店长";
        Payment cash = new Payment();
        cash.paymentName = "现金";
        cash.amount = 8;
        Payment wechat = new Payment();
        wechat.paymentName = "微信";
        wechat.amount = 10;
        sale.payments = new Payment[]{cash, wechat};
        store(sale, new Manifest.ManifestTransaction[]{line("可乐", 2, 4), line("鸡蛋", 10, 1)}, null);
        Manifest made = new Manifest();
        made.type = 23;
        made.dateInSecond = now - 120;
        made.operator = "店长";
        made.manifestRemark = "早班";
        store(made, new Manifest.ManifestTransaction[]{line("馒头", 30, 0)}, null);
        Manifest move = new Manifest();
        move.type = 6;
        move.dateInSecond = now - 180;
        move.operator = "店长";
        move.targetWarehouseID = 1;
        store(move, new Manifest.ManifestTransaction[]{line("面粉", 5, 0), line("鸡蛋", 30, 0)}, null);

        orders = ManifestTestData.openOrdersTab().getView();
        ListView sales = listOf(page(0));
        waitUntil(() -> rows(sales).size() == 1);
        Activity detail = openRow(sales, "可乐");
        // The detail fills in after loading, so this waits for the warehouse line before checking
        // the rest in a single pass. sale.getId() is read from the same object that store saved.
        waitUntil(() -> texts(detail.getWindow().getDecorView()).contains("仓库 默认仓库"));
        List<String> shown = texts(detail.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("单号: " + sale.getId(), "可乐 2 x 4 = 8", "鸡蛋 10 x 1 = 10",
                "合计 18", "现金 8", "微信 10")));

        ListView stores = listOf(page(1));
        // This page lists the other two orders and not the sale.
        waitUntil(() -> rows(stores).size() == 2);
        Activity manufacturing = openRow(stores, "馒头");
        // Checked right after setup without waiting, so this screen must show its fields by the
        // time setup returns.
        assertTrue(texts(manufacturing.getWindow().getDecorView()).toString(), texts(manufacturing.getWindow().getDecorView()).containsAll(Arrays.asList("生产单详情", "单号: " + made.getId(),
                "操作人: 店长", "馒头", "30", "备注: 早班")));
        Activity migrate = openRow(stores, "面粉");
        // The route line names both warehouses. The warehouse that createShopWarehouse added at
        // the start is the target.
        waitUntil(() -> texts(migrate.getWindow().getDecorView()).contains("源仓库: 默认仓库  目标仓库: 网店仓库"));
        assertTrue(texts(migrate.getWindow().getDecorView()).containsAll(Arrays.asList("移库人: 店长", "共移出2种商品",
                "面粉 5", "鸡蛋 30")));
    }

    @Test
    public void deletesAnOrder() throws Exception {
        long now = now();
        save(1, now - 60, "", line("可乐", 2, 3));
        Manifest flour = save(0, now - 120, "", line("面粉", 1, 20));

        orders = ManifestTestData.openOrdersTab().getView();
        ListView list = listOf(page(0));
        waitUntil(() -> rows(list).size() == 2);
        moreAndConfirm(list, "面粉", "删除订单");
        // The list drops the row, and the service no longer returns the order by its id.
        waitUntil(() -> rows(list).equals(Collections.singletonList("+6 可乐")));
        assertNull(services().getManifestService().getManifest(flour.getId()));
    }

    @Test
    public void copiesAnOrderIntoTheOrderScreen() throws Exception {
        // A real service instance is created, and bindService calls for its component are wired to
        // its binder. That lets the screen's copy request reach this instance, which is checked at
        // the end.
        ManifestOperateService service = Robolectric.setupService(ManifestOperateService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ManifestOperateService.class), service.onBind(null));
        save(1, now() - 60, "", line("可乐", 2, 3));

        orders = ManifestTestData.openOrdersTab().getView();
        ListView list = listOf(page(0));
        waitUntil(() -> rows(list).size() == 1);
        list.getAdapter().getView(position(list, "可乐"), null, list).findViewById(R.id.new_manifest_more_iv).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Unlike delete and return, copying shows no confirm dialog, so moreAndConfirm is not
        // used.
        assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "复制订单"));
        Intent[] started = new Intent[1];
        // A one-element array lets the lambda store the intent it found. The poll also drains the
        // queue, so the intent is kept here.
        waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        SaleManifestActivity sale = Robolectric.buildActivity(SaleManifestActivity.class, started[0]).setup().get();
        waitUntil(() -> ((ListView) sale.findViewById(R.id.sale_line_lv)).getCount() == 1);
        assertTrue(((ListView) sale.findViewById(R.id.sale_line_lv)).getAdapter().getItem(0).toString().startsWith("可乐"));
        // The operation type is read from the service instance that was bound above.
        assertEquals(1, service.getOperationType());
    }

    @Test
    public void returnsAWholeOrder() throws Exception {
        Manifest sale = save(1, now() - 60, "", line("可乐", 2, 3));

        orders = ManifestTestData.openOrdersTab().getView();
        ListView list = listOf(page(0));
        waitUntil(() -> rows(list).size() == 1);
        moreAndConfirm(list, "可乐", "整单退单");
        // The checkout service runs the return it was started with (no online payment: no refund)
        Intent started;
        // Started services without an action are skipped. The first one with an action is the
        // return that the confirm button asked for.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started.getAction() == null);
        // The service is created separately and handed the intent directly, with start id 1,
        // because nothing else runs started services here.
        Robolectric.setupService(ManifestOperateService.class).onStartCommand(started, 0, 1);
        // The row is rebuilt on each poll, so the description reflects the list's current data.
        waitUntil(() -> "已退单".equals(text(list.getAdapter().getView(position(list, "可乐"), null, list), R.id.new_manifest_desc_tv)));
        Manifest stored = services().getManifestService().getManifest(sale.getId());
        assertTrue(stored.isReturned());
        // The saved order now links a return order, whose type is 3.
        assertEquals(3, stored.returnManifests[0].getType());

        // A returned order offers no menu any more
        View row = list.getAdapter().getView(position(list, "可乐"), null, list);
        assertEquals(View.GONE, row.findViewById(R.id.new_manifest_more_iv).getVisibility());
    }
}
