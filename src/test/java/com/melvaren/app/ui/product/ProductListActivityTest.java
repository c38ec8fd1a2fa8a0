/*
 * Tests the product list screen for materials (type 1) and dishes (type 2) against seeded provider
 * data. It covers titles and counts, search by name and pinyin initials, and the category, unit
 * and SKU filters. It also covers swipe and batch delete, drag reordering in edit mode, the
 * shelf-on duplicate check and a provider delete refusal. Helpers read the adapter's
 * SelectableProduct rows, open filter popups through the application's latest popup window, and
 * build touch gestures while advancing the main looper clock. Reloads are polled with waitUntil;
 * changes that apply at once are asserted directly.
 */
package com.melvaren.app.ui.product;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvaren.app.catering.R;
import com.melvaren.app.ui.pay.PayCashActivity;
import com.melvaren.lib.modcore.model.CountingTransaction;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestCondition;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.lib.modservice.util.CursorParser;
import com.melvaren.useragent.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.melvaren.app.ui.product.ProductTestData.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The product list through the real presenters, provider and database.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductListActivityTest {

    /**
     * Seeding helper; its storedNames reads back what the provider holds, in stored order.
     */
    private final ProductTestData data = new ProductTestData();

    private ProductListActivity open(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductListActivity.class).putExtra("extra.productType", type);
        return Robolectric.buildActivity(ProductListActivity.class, intent).setup().get();
    }

    /**
     * Only SelectableProduct items count, so header rows in the same adapter are skipped: in
     * listsMaterialsAndDishesByType child 0 is the 热菜 header and child 1 the 红烧肉 row, yet the
     * result is just 红烧肉.
     */
    private static List<String> shownNames(ProductListActivity activity, int listId) {
        ListView list = activity.findViewById(listId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ProductListActivity.SelectableProduct) {
                names.add(((ProductListActivity.SelectableProduct) item).product.getName());
            }
        }
        return names;
    }

    private static List<String> shownNames(ProductListActivity activity) {
        return shownNames(activity, R.id.product_list_lv);
    }

    private static String text(ProductListActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static PopupWindow latestPopup() {
        // Robolectric tracks the last shown popup on the application, so this returns whichever
        // popup opened most recently.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Picks an entry of the category/unit filter popup that the click opened.
     */
    private static void pickFilter(ProductListActivity activity, int sortViewId, int position) {
        activity.findViewById(sortViewId).performClick();
        // The popup's content view is itself the ListView of entries; position 0 is picked to undo
        // an earlier category choice, and later positions follow seed order.
        ListView list = (ListView) latestPopup().getContentView();
        list.performItemClick(null, position, 0);
        // Idle so the list reflects the pick before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void gesture(View view, float x0, float y0, float x1, float y1) {
        // All events share the down time; the looper clock moves 10 ms before each of the five
        // moves so event times grow, and 400 ms after the lift so delayed work posted by the
        // gesture can run.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The steps walk linearly: for x0 = w-10 and x1 = w-200, the moves land at w-48, w-86,
            // w-124, w-162 and w-200.
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void listsMaterialsAndDishesByType() {
        String hot = data.addCategory("热菜");
        // Types 1 and 2 are mixed so each screen shows only its own type.
        data.addGoods(1, "牛肉", null, null, 0, 0);
        data.addGoods(2, "红烧肉", hot, null, 38, 0);

        ProductListActivity dishes = open(2);
        assertEquals("菜品", text(dishes, R.id.common_title_content_tv));
        assertEquals(Arrays.asList("红烧肉"), shownNames(dishes));
        assertEquals("1种菜品", text(dishes, R.id.bottom_product_count_tv));
        ListView list = dishes.findViewById(R.id.product_list_lv);
        // Child 0 is the category header and child 1 the first product row, with the price shown
        // as ￥38.00.
        assertEquals("热菜", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("￥38.00", ((TextView) list.getChildAt(1).findViewById(R.id.product_price_tv)).getText().toString());

        ProductListActivity materials = open(1);
        assertEquals("原料", text(materials, R.id.common_title_content_tv));
        assertEquals(Arrays.asList("牛肉"), shownNames(materials));
        assertEquals("1种原料", text(materials, R.id.bottom_product_count_tv));
    }

    @Test
    public void searchesByNameAndPinyinInitials() {
        data.addGoods(2, "红烧肉", null, null, 38, 0);
        data.addGoods(2, "红烧鱼", null, null, 42, 0);
        data.addGoods(2, "青菜", null, null, 12, 0);
        ProductListActivity activity = open(2);

        activity.findViewById(R.id.product_list_query_iv).performClick();
        EditText input = activity.findViewById(R.id.search_view_et);
        input.setText("红烧");
        // Filtering applies as the text changes, with no wait: 红烧 matches by name, while qc and
        // hsy match the pinyin initials of 青菜 and 红烧鱼 only.
        assertEquals(Arrays.asList("红烧肉", "红烧鱼"), shownNames(activity));
        input.setText("qc");
        assertEquals(Arrays.asList("青菜"), shownNames(activity));
        input.setText("hsy");
        assertEquals(Arrays.asList("红烧鱼"), shownNames(activity));

        activity.findViewById(R.id.search_view_cancel_tv).performClick();
        // Cancelling hides the search container and brings back the full list.
        assertEquals(View.GONE, activity.findViewById(R.id.product_list_search_container).getVisibility());
        assertEquals(Arrays.asList("红烧肉", "红烧鱼", "青菜"), shownNames(activity));
    }

    @Test
    public void filtersByCategoryUnitAndSku() throws Exception {
        String meat = data.addCategory("肉类");
        String drink = data.addCategory("饮料");
        String jin = data.addUnit("斤");
        String bottle = data.addUnit("瓶");
        data.addGoods(1, "牛肉", meat, jin, 0, 0);
        data.addGoods(1, "可乐", drink, bottle, 0, 0);
        String shirt = data.addGoods(1, "T恤", null, null, 0, 0);
        String hat = data.addGoods(1, "帽子", null, null, 0, 0);
        List<SKUValue> colors = data.addSkuType("颜色", "红", "蓝");
        // The shirt and hat each get their own SKU UUID tied to one color; only the shirt has 红,
        // which pickSku filters by.
        data.setSku(shirt, "sku-shirt", colors.get(0));
        data.setSku(hat, "sku-hat", colors.get(1));
        ProductListActivity activity = open(1);

        // Positions follow seed order after an entry at 0: category 1 is 肉类 and 2 is 饮料, and unit
        // 1 is 斤.
        pickFilter(activity, R.id.product_list_sort_category_ll, 2);
        assertEquals(Arrays.asList("可乐"), shownNames(activity));
        pickFilter(activity, R.id.product_list_sort_category_ll, 0);
        pickFilter(activity, R.id.product_list_sort_unit_ll, 1);
        assertEquals(Arrays.asList("牛肉"), shownNames(activity));
        assertEquals("1种原料", text(activity, R.id.bottom_product_count_tv));

        pickSku(activity);
        // The SKU result is polled, unlike the category and unit picks, which are asserted right
        // away.
        waitUntil(() -> shownNames(activity).equals(Arrays.asList("T恤")));

        // a unit, then a category picked after the SKU filter replaces it when the list reloads
        pickFilter(activity, R.id.product_list_sort_unit_ll, 1);
        // A row added after the filter was picked must show up through the reload, so the unit
        // filter is applied to fresh data.
        data.addGoods(1, "羊肉", meat, jin, 0, 0);
        waitUntil(() -> shownNames(activity).equals(Arrays.asList("牛肉", "羊肉")));
        pickSku(activity);
        waitUntil(() -> shownNames(activity).equals(Arrays.asList("T恤")));
        pickFilter(activity, R.id.product_list_sort_category_ll, 1);
        assertEquals(Arrays.asList("牛肉", "羊肉"), shownNames(activity));
        // a product deleted from the filtered list stays gone when a search is cancelled
        ListView list = activity.findViewById(R.id.product_list_lv);
        // Child 2 is 羊肉, the second row after the 肉类 header; the swipe, then a press and lift near
        // the right edge, deletes it.
        View row = list.getChildAt(2);
        float rowY = row.getTop() + row.getHeight() / 2f;
        gesture(list, list.getWidth() - 10, rowY, list.getWidth() - 200, rowY);
        gesture(list, list.getWidth() - 20, rowY, list.getWidth() - 20, rowY);
        // Four of the five seeded materials remain: 牛肉, 可乐, T恤 and 帽子.
        waitUntil(() -> data.storedNames(1).size() == 4);
        waitUntil(() -> shownNames(activity).equals(Arrays.asList("牛肉")));
        activity.findViewById(R.id.product_list_query_iv).performClick();
        activity.findViewById(R.id.search_view_cancel_tv).performClick();
        assertEquals(Arrays.asList("牛肉"), shownNames(activity));
        // the list reloaded by the delete still filters by SKU
        pickSku(activity);
        waitUntil(() -> shownNames(activity).equals(Arrays.asList("T恤")));
    }

    /**
     * Opens the SKU filter once its values are loaded and filters by 红.
     */
    private static void pickSku(ProductListActivity activity) throws Exception {
        // The click is retried inside the poll until a showing popup contains 红, with the looper
        // idled on each try.
        waitUntil(() -> {
            activity.findViewById(R.id.product_list_sort_sku_ll).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            PopupWindow popup = latestPopup();
            return popup != null && popup.isShowing() && findText(popup.getContentView(), "红") != null;
        });
        // The 红 entry and 确定 are found by their text and cast to CheckBox and Button, so those
        // must be the widgets that carry the labels.
        View popupView = latestPopup().getContentView();
        ((CheckBox) findText(popupView, "红")).setChecked(true);
        ((Button) findText(popupView, "确定")).performClick();
    }

    /**
     * The first view under root whose text is the given text.
     */
    private static View findText(View root, String text) {
        // CheckBox and Button extend TextView, so they match by their labels too; the search is
        // depth first, parent before children.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A purchase (type 0) or sale (type 1) of count of a material: entered in the checkout service as the
     * chooser enters a tapped product, then paid in cash on the screen the order screen's cash button opens.
     */
    private static void trade(ManifestOperateService service, int type, String uuid, int count) throws Exception {
        // startManifest(type) opens the order that the following addTransactions calls fill.
        service.startManifest(type);
        try (Cursor cursor = SessionManager.getInstance(RuntimeEnvironment.getApplication()).getCurrentSession()
                .getServiceManager().getProductService().queryGoods(1, uuid)) {
            // queryGoods(1, uuid) selects the material by UUID, and the first parsed row is taken.
            Product product = CursorParser.parseProducts(cursor, false).get(0);
            for (int i = 0; i < count; i++) {
                // The product's transactions are added count times, so count 5 adds them five
                // times.
                service.addTransactions(service.getManifestTransactions(product, null));
            }
        }
        // Built with a bare intent; the test has bound the checkout service beforehand, and the
        // screen pays the order that service holds.
        PayCashActivity pay = Robolectric.buildActivity(PayCashActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PayCashActivity.class)).setup().get();
        waitUntil(() -> true);
        ((EditText) pay.findViewById(R.id.pay_cash_received_et)).setText("10");
        // 10 received covers the order here: five units at the seeded price 2 make 10.
        pay.findViewById(R.id.pay_cash_btn).performClick();
        // Waits for the payment screen to finish before the next trade starts.
        waitUntil(pay::isFinishing);
    }

    @Test
    public void batchDeleteKeepsStockedProductThenForceDeletes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ManifestOperateService service = Robolectric.setupService(ManifestOperateService.class);
        // The real service is returned for bindService on its component, so screens that bind to
        // it get this same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ManifestOperateService.class),
                service.onBind(null));
        // 大米 gets stock 5 from the seed; 面粉 and 食用油 have none.
        data.addGoods(1, "大米", null, null, 0, 5);
        data.addGoods(1, "面粉", null, null, 0, 0);
        data.addGoods(1, "食用油", null, null, 0, 0);
        // stock only from a purchase; and one bought, then sold back to 0
        trade(service, 0, data.addGoods(1, "白糖", null, null, 2, 0), 5);
        String salt = data.addGoods(1, "食盐", null, null, 2, 0);
        trade(service, 0, salt, 5);
        trade(service, 1, salt, 5);
        ProductListActivity activity = open(1);

        shadowOf(activity).clickMenuItem(R.id.menu_product_list_edit);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.product_sort_list_lv).getVisibility());
        activity.findViewById(R.id.bottom_select_all_tv).performClick();
        // Select all covers all five materials.
        assertEquals("已选中5种", text(activity, R.id.bottom_select_count_tv));
        activity.findViewById(R.id.bottom_delete_tv).performClick();

        // Only 大米 and 白糖 survive the batch delete, both in the store and in the sort list.
        waitUntil(() -> data.storedNames(1).equals(Arrays.asList("大米", "白糖")));
        waitUntil(() -> shownNames(activity, R.id.product_sort_list_lv).equals(Arrays.asList("大米", "白糖")));
        AlertDialog hint = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("\"白糖\" 有库存记录,不能删除", shadowOf(hint).getMessage().toString());
        hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the ones kept are still selected; a tap on 大米 leaves 白糖 alone, deleting it offers the
        // forced delete; then 大米 alone
        assertEquals("已选中2种", text(activity, R.id.bottom_select_count_tv));
        for (String name : Arrays.asList("白糖", "大米")) {
            ListView sortList = activity.findViewById(R.id.product_sort_list_lv);
            // Child 1 is 大米 in both rounds: the first tap deselects it so only 白糖 is deleted, and
            // the second, once 白糖 is gone, selects it again.
            sortList.performItemClick(sortList.getChildAt(1), 1, 0);
            assertEquals("已选中1种", text(activity, R.id.bottom_select_count_tv));
            // The current dialog is remembered so the wait detects the new confirmation, not the
            // hint already shown.
            Object last = ShadowAlertDialog.getLatestDialog();
            activity.findViewById(R.id.bottom_delete_tv).performClick();
            waitUntil(() -> ShadowAlertDialog.getLatestDialog() != last);
            AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals(name + " 有库存记录，是否强制删除？\n库存将盘点为0。", shadowOf(confirm).getMessage().toString());
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idle before reading the toast.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("强制删除成功", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(new ArrayList<String>(), data.storedNames(1));
        assertEquals(new ArrayList<String>(), shownNames(activity, R.id.product_sort_list_lv));
        // each stock was counted to 0 before its product went
        List<String> counts = new ArrayList<>();
        for (Manifest manifest : SessionManager.getInstance(app).getCurrentSession().getServiceManager()
                .getManifestService().queryManifests(new ManifestCondition())) {
            for (CountingTransaction count : manifest.countingTransactions) {
                counts.add(manifest.type + " " + count.productName + " " + count.inventoryCount + "→" + count.productCount);
            }
        }
        // Sorted so the assertion does not depend on manifest order.
        Collections.sort(counts);
        // Two type 8 manifests each count a stock from 5.0 to 0.0, one for each forced delete.
        assertEquals(Arrays.asList("8 大米 5.0→0.0", "8 白糖 5.0→0.0"), counts);
    }

    @Test
    public void swipeDeletesProduct() throws Exception {
        data.addGoods(2, "凉拌黄瓜", null, null, 8, 0);
        data.addGoods(2, "拍蒜", null, null, 6, 0);
        ProductListActivity activity = open(2);
        ListView list = activity.findViewById(R.id.product_list_lv);
        int width = list.getWidth();
        // Child 2 is 拍蒜, since 凉拌黄瓜 is the one left after the delete.
        View row = list.getChildAt(2);
        float rowY = row.getTop() + row.getHeight() / 2f;

        // A 190 px leftward swipe from 10 px inside the right edge, then a press and lift 20 px
        // inside it, deletes the row; filtersByCategoryUnitAndSku uses the same pair.
        gesture(list, width - 10, rowY, width - 200, rowY);
        gesture(list, width - 20, rowY, width - 20, rowY);

        waitUntil(() -> shownNames(activity).equals(Arrays.asList("凉拌黄瓜")));
        assertEquals(Arrays.asList("凉拌黄瓜"), data.storedNames(2));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dragReordersWithinCategory() throws Exception {
        data.addGoods(2, "A", null, null, 1, 0);
        data.addGoods(2, "B", null, null, 1, 0);
        data.addGoods(2, "C", null, null, 1, 0);
        ProductListActivity activity = open(2);
        shadowOf(activity).clickMenuItem(R.id.menu_product_list_edit);
        // Idle so the sort list is laid out with its drag handles before positions are read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView sortList = activity.findViewById(R.id.product_sort_list_lv);
        View handle = sortList.getChildAt(1).findViewById(R.id.type_handle_drag_iv);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float fromY = sortList.getChildAt(1).getTop() + sortList.getChildAt(1).getHeight() / 2f;
        // The drop point is 40 px below child 3's bottom, past the last row, so A, held at child
        // 1, moves to the end: A, B, C becomes B, C, A.
        float toY = sortList.getChildAt(3).getBottom() + 40;

        gesture(sortList, x, fromY, x, toY);

        // storedNames gives the stored order, so the new order must be written to the store, not
        // only shown.
        waitUntil(() -> data.storedNames(2).equals(Arrays.asList("B", "C", "A")));
        waitUntil(() -> shownNames(activity, R.id.product_sort_list_lv).equals(Arrays.asList("B", "C", "A")));
    }

    @Test
    public void shelfOnRefusesDuplicateName() {
        // A material named 红烧肉 makes the dish with the same name a duplicate across types.
        data.addGoods(1, "红烧肉", null, null, 0, 0);
        data.addGoods(2, "红烧肉", null, null, 38, 0);
        data.addGoods(2, "米饭", null, null, 2, 0);
        ProductListActivity activity = open(2);
        ListView list = activity.findViewById(R.id.product_list_lv);

        // Child 1 is the 红烧肉 dish row; shelving it toasts the duplicate error, while 米饭 at child 2
        // opens the platform popup.
        list.getChildAt(1).findViewById(R.id.product_shelf_on_tv).performClick();
        assertEquals("商品名重复了，请修改后上架", ShadowToast.getTextOfLatestToast());

        list.getChildAt(2).findViewById(R.id.product_shelf_on_tv).performClick();
        PopupWindow platforms = latestPopup();
        assertEquals(true, platforms.isShowing());
        assertNotEquals(null, findText(platforms.getContentView(), "选择平台"));
    }

    @Test
    public void skuTypeUsedByProductCannotBeDeleted() {
        String shirt = data.addGoods(1, "T恤", null, null, 0, 0);
        List<SKUValue> sizes = data.addSkuType("尺码", "大", "小");
        data.setSku(shirt, "sku-shirt", sizes.get(0));
        Uri base = ManifestNotifier.SkuTypeTable.getItemBaseUri(data.pkg);

        // The provider returns -1003 instead of a row count when asked to delete the SKU type,
        // because a product uses one of its values.
        assertEquals(-1003, data.resolver.delete(Uri.withAppendedPath(base, sizes.get(0).getSkuTypeUUID()), null, null));
    }
}
