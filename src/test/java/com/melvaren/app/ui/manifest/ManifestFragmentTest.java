/*
 * Stores four orders, opens the main screen's orders tab and walks its three pager pages, then the
 * state tabs nested in the third page, reading rows through the ManifestTestData helpers. Two
 * orders are written with save and two with store. The checks show which page lists which order:
 * the first page shows only the two from save, the second page the order with a target warehouse,
 * and the third page the one built with thirdPartType. Finally the main pager moves away and back,
 * and the check confirms that the rebuilt page views load the same rows again.
 */
package com.melvaren.app.ui.manifest;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.melvaren.app.adapter.FragmentTabAdapter;
import com.melvaren.app.catering.R;
import com.melvaren.lib.modcore.model.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static com.melvaren.app.ui.manifest.ManifestTestData.line;
import static com.melvaren.app.ui.manifest.ManifestTestData.listOf;
import static com.melvaren.app.ui.manifest.ManifestTestData.now;
import static com.melvaren.app.ui.manifest.ManifestTestData.rows;
import static com.melvaren.app.ui.manifest.ManifestTestData.save;
import static com.melvaren.app.ui.manifest.ManifestTestData.services;
import static com.melvaren.app.ui.manifest.ManifestTestData.store;
import static com.melvaren.app.ui.manifest.ManifestTestData.waitUntil;

/**
 * The orders tab of the main screen: 货单 (sales and purchases), 仓单 (warehouse orders) and 订单 (online
 * orders by state).
 */
@RunWith(RobolectricTestRunner.class)
public class ManifestFragmentTest {

    /**
     * Returns the page fragment's view. That is null until the pager has created the page, so
     * callers select the tab before asking for any page other than the first.
     */
    private static View page(View pagerHolder, int pagerId, int index) {
        ViewPager pager = pagerHolder.findViewById(pagerId);
        return ((FragmentTabAdapter) pager.getAdapter()).getTab(index).getView();
    }

    @Test
    public void ordersTabShowsNormalAndShopPages() throws Exception {
        services().getWarehouseService().createShopWarehouse();
        long now = now();
        // Rows are amount and product: 2 × 3 gives "+6 可乐", and 1 × 20 gives "-20 面粉". The
        // 60-second-old order is listed above the 120-second-old one.
        save(1, now - 60, "", line("可乐", 2, 3));
        save(0, now - 120, "", line("面粉", 1, 20));
        Manifest move = new Manifest();
        move.type = 6;
        move.dateInSecond = now - 180;
        move.targetWarehouseID = 1;
        // Written with store, not save, so it carries no payment. Its row is expected to show the
        // warehouse route instead of an amount.
        store(move, new Manifest.ManifestTransaction[]{line("面粉", 5, 0)}, null);
        Manifest online = new Manifest();
        online.type = 1;
        online.thirdPartType = 1;
        online.status = 3;
        online.dateInSecond = now - 240;
        store(online, new Manifest.ManifestTransaction[]{line("外卖套餐", 1, 30)}, null);

        ManifestFragment ordersTab = ManifestTestData.openOrdersTab();
        View orders = ordersTab.getView();
        View normal = page(orders, R.id.manifest_list_view_pager, 0);
        // Only the two orders written through save appear here. The other two are expected on the
        // next pages.
        waitUntil(() -> rows(listOf(normal)).equals(Arrays.asList("+6 可乐", "-20 面粉")));

        TabLayout tabs = orders.findViewById(R.id.manifest_type_tab_layout);
        tabs.getTabAt(1).select();
        View store = page(orders, R.id.manifest_list_view_pager, 1);
        waitUntil(() -> rows(listOf(store)).equals(Collections.singletonList("默认仓库 > 网店仓库 面粉")));

        tabs.getTabAt(2).select();
        View shop = page(orders, R.id.manifest_list_view_pager, 2);
        View all = page(shop, R.id.shop_manifest_vp, 0);
        // One line of 1 × 30 gives "+30 外卖套餐".
        waitUntil(() -> rows(listOf(all)).equals(Collections.singletonList("+30 外卖套餐")));
        ((TabLayout) shop.findViewById(R.id.shop_manifest_type_tl)).getTabAt(2).select();
        View received = page(shop, R.id.shop_manifest_vp, 2);
        // An empty row list alone would also match an unbound list, because rows() returns nothing
        // when there is no adapter. The adapter check makes sure the list really loaded empty.
        waitUntil(() -> rows(listOf(received)).isEmpty() && listOf(received).getAdapter() != null);

        // Leaving the orders tab and coming back rebuilds the pages' views; the lists stay.
        ViewPager main = ordersTab.getActivity().findViewById(R.id.main_pager);
        // Index 3 is used as a tab away from the orders tab, and index 1 as the orders tab itself.
        // Without animation the switch takes effect at once.
        main.setCurrentItem(3, false);
        // The fragment's view is gone once the pager has torn the tab down. Waiting for null
        // proves the rows checked afterwards come from a fresh view.
        waitUntil(() -> ordersTab.getView() == null);
        main.setCurrentItem(1, false);
        waitUntil(() -> ordersTab.getView() != null);
        View again = page(ordersTab.getView(), R.id.manifest_list_view_pager, 0);
        waitUntil(() -> rows(listOf(again)).equals(Arrays.asList("+6 可乐", "-20 面粉")));
    }
}
