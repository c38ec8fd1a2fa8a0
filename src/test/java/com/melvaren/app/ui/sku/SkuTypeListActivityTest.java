/*
 * Tests the SKU type list and editor screens against the app's own provider and database; only the
 * last test uses a shop server. Types are made through the SKU service with addType, marked as
 * used by writing t_goods and t_sku rows directly, and read back from the provider with
 * storedTypes and storedValues. The screens load asynchronously, so waitUntil and fixed looper
 * idles sit between every action and check. List rows are reached by child index, and swipes and
 * drags are fed in as synthetic touch events.
 */
package com.melvaren.app.ui.sku;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.catering.R;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.lib.modservice.util.CursorParser;
import com.melvaren.lib.modservice.service.SmallShopDataService;
import com.melvaren.useragent.SessionManager;
import com.melvaren.useragent.config.ShopConfig;

import cloud.CloudServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SKU type list and editor through the real provider and database.
 */
@RunWith(RobolectricTestRunner.class)
public class SkuTypeListActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set per test in setUp; every helper reads the provider through these.
     */
    private ContentResolver resolver;
    private String pkg;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        pkg = RuntimeEnvironment.getApplication().getPackageName();
    }

    private String addType(String name, String... values) {
        SKUType type = new SKUType(name);
        List<SKUValue> list = new ArrayList<>();
        for (String value : values) {
            SKUValue skuValue = new SKUValue();
            skuValue.setSkuValue(value);
            list.add(skuValue);
        }
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).getCurrentSession()
                .getServiceManager().getSKUService().saveSku(type, list);
        // The uuid is read from the type after saveSku has run; storedValues and useInProduct use
        // it to find the type's values.
        return type.getSkuTypeUUID();
    }

    private List<String> storedTypes() {
        List<String> names = new ArrayList<>();
        // No sort order is given, so names come in the provider's default order;
        // dragReordersSkuTypes relies on that order following the user's sorting.
        try (Cursor cursor = resolver.query(ManifestNotifier.SkuTypeTable.getContentUri(pkg), null, null, null, null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndex("skuTypeName")));
            }
        }
        return names;
    }

    private List<String> storedValues(String typeName) {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = resolver.query(ManifestNotifier.SkuTypeTable.getContentUri(pkg), null, null, null, null)) {
            // Values are gathered from every type row with this name, and a name with no row gives
            // an empty list.
            while (cursor.moveToNext()) {
                if (typeName.equals(cursor.getString(cursor.getColumnIndex("skuTypeName")))) {
                    String uuid = cursor.getString(cursor.getColumnIndex("skuTypeUUID"));
                    // The value query Uri is the type uuid appended to valuesByTypeUri's string.
                    try (Cursor values = resolver.query(Uri.parse(ManifestNotifier.Skus.valuesByTypeUri(pkg) + uuid), null, null, null, null)) {
                        for (SKUValue value : CursorParser.parseSkuValues(values)) {
                            names.add(value.getSkuValue());
                        }
                    }
                }
            }
        }
        return names;
    }

    /**
     * A product whose SKU holds the first value of the type (t_goods: the product part's table).
     */
    private void useInProduct(String typeUuid) {
        SQLiteDatabase db = SessionManager.getInstance(RuntimeEnvironment.getApplication()).getCurrentSession()
                .getServiceManager().getDatabaseService().getWritableDatabase();
        // The product and its SKU use the fixed ids P1 and S1.
        db.execSQL("INSERT INTO t_goods (uuid, goodsType, name, skuUUID) VALUES ('P1', 1, '衬衫', 'S1')");
        // Links S1 to the type's earliest stored value by rowid: for addType("尺码", "S", "M") that
        // is S, the value the delete test expects to be refused.
        db.execSQL("INSERT INTO t_sku (skuUUID, skuValueUUID) SELECT 'S1', skuValueUUID FROM t_sku_value WHERE skuTypeUUID = ? ORDER BY rowid LIMIT 1",
                new Object[]{typeUuid});
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Works like ShopTestData.waitUntil but runs no started services: up to 1500 rounds of 20
        // ms looper time and a 10 ms sleep before failing.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    private static List<String> shownNames(Activity activity) {
        ListView list = activity.findViewById(R.id.sku_list_lv);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are SkuItem2 items read from the adapter, so names count even for rows not laid
            // out.
            names.add(((SkuBaseListActivity.SkuItem2) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private SkuTypeListActivity open(List<String> expected) throws InterruptedException {
        SkuTypeListActivity activity = Robolectric.buildActivity(SkuTypeListActivity.class).setup().get();
        // Returns only once the list shows exactly expected, in order, because loading is
        // asynchronous.
        waitUntil(() -> shownNames(activity).equals(expected));
        return activity;
    }

    private static SkuEditActivity openEditor(Intent intent) {
        SkuEditActivity editor = Robolectric.buildActivity(SkuEditActivity.class, intent).setup().get();
        // Gives the editor 100 ms of looper time to fill its value list before the test touches
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return editor;
    }

    private static EditText valueField(SkuEditActivity editor, int row) {
        // Idles first so a row just added is laid out; row is a child index, which equals the
        // adapter position while nothing has scrolled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView list = editor.findViewById(R.id.sku_list_lv);
        return list.getChildAt(row).findViewById(R.id.item_sku_value_et);
    }

    private static void addValue(SkuEditActivity editor, String text) {
        ListView list = editor.findViewById(R.id.sku_list_lv);
        editor.findViewById(R.id.activity_sku_add_property).performClick();
        // The new value's field sits at adapter position count - 2, one before the list's last
        // entry.
        valueField(editor, list.getAdapter().getCount() - 2).setText(text);
    }

    private static void gesture(View view, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        // One press at (x0, y0), five moves in equal fifths, and a release at (x1, y1), all
        // sharing the same down time.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // In swipeDelete's first gesture, x goes from width - 10 to width - 48, - 86, - 124, -
            // 162 and - 200 while y stays on the row.
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
        // 400 ms of looper time so anything the gesture posted runs before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static void swipeDelete(ListView list, int row) {
        int width = list.getWidth();
        // The row's vertical centre in list coordinates, so both gestures hit that row.
        float rowY = list.getChildAt(row).getTop() + list.getChildAt(row).getHeight() / 2f;
        // A 190 px leftward drag from near the right edge, then a press and release in place 20 px
        // from that edge on the same row.
        gesture(list, width - 10, rowY, width - 200, rowY);
        gesture(list, width - 20, rowY, width - 20, rowY);
    }

    @Test
    public void listsSkuTypesInSortOrder() throws Exception {
        addType("颜色");
        addType("尺码");
        // Shown in the order added, 颜色 before 尺码.
        SkuTypeListActivity activity = open(Arrays.asList("颜色", "尺码"));
        assertEquals("规格", ((TextView) activity.findViewById(R.id.common_title_content_tv)).getText().toString());
        // The empty-list text is checked for its wording even though the list is not empty.
        assertEquals("暂无规格", ((TextView) activity.findViewById(R.id.sku_empty_tv)).getText().toString());
    }

    @Test
    public void addTypeWithSeveralValues() throws Exception {
        SkuTypeListActivity activity = open(new ArrayList<>());
        shadowOf(activity).clickMenuItem(R.id.menu_item_add);
        // The editor started by the add item opens titled for a new type.
        SkuEditActivity editor = openEditor(shadowOf(activity).getNextStartedActivity());
        assertEquals("添加规格", ((TextView) editor.findViewById(R.id.common_title_content_tv)).getText().toString());

        ((EditText) editor.findViewById(R.id.sku_edit_type_name_et)).setText("颜色");
        addValue(editor, "红");
        addValue(editor, "蓝");
        // A blank value row is skipped on save, so only 红, 蓝 and 白 are stored, in the order typed.
        addValue(editor, "");
        addValue(editor, "白");
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);

        // Save finishes the editor at once; only the list's reload needs waiting for.
        assertTrue(editor.isFinishing());
        assertEquals(Arrays.asList("红", "蓝", "白"), storedValues("颜色"));
        waitUntil(() -> shownNames(activity).equals(Arrays.asList("颜色")));
    }

    @Test
    public void emptyNameIsRefusedThenNameOnlyTypeIsAdded() throws Exception {
        // An intent with no extras opens the editor for a new type.
        SkuEditActivity editor = openEditor(new Intent());
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        assertEquals("请输入规格名称", ShadowToast.getTextOfLatestToast());
        // The refusal leaves the editor open, so the same screen is used for the second save.
        assertFalse(editor.isFinishing());

        ((EditText) editor.findViewById(R.id.sku_edit_type_name_et)).setText("口味");
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        assertTrue(editor.isFinishing());
        assertEquals(Arrays.asList("口味"), storedTypes());
        // A name alone is enough, and the type is stored with no values.
        assertEquals(new ArrayList<>(), storedValues("口味"));
    }

    @Test
    public void openTypeAndRenameIt() throws Exception {
        addType("颜色", "红", "蓝");
        SkuTypeListActivity activity = open(Arrays.asList("颜色"));
        ListView list = activity.findViewById(R.id.sku_list_lv);
        // Tapping row 0 starts the editor for that type.
        list.performItemClick(list.getChildAt(0), 0, 0);
        SkuEditActivity editor = openEditor(shadowOf(activity).getNextStartedActivity());
        // The title is the type name followed by 编辑, and the existing values are loaded in order.
        assertEquals("颜色编辑", ((TextView) editor.findViewById(R.id.common_title_content_tv)).getText().toString());
        assertEquals("蓝", valueField(editor, 1).getText().toString());

        ((EditText) editor.findViewById(R.id.sku_edit_type_name_et)).setText("色彩");
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);

        assertTrue(editor.isFinishing());
        waitUntil(() -> shownNames(activity).equals(Arrays.asList("色彩")));
        // Renaming keeps the values under the new name.
        assertEquals(Arrays.asList("红", "蓝"), storedValues("色彩"));
    }

    @Test
    public void editValuesOfAType() throws Exception {
        String uuid = addType("尺码", "S", "M", "L");
        SKUType type = new SKUType("尺码");
        type.setSkuTypeUUID(uuid);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The type passed holds only a name and a uuid, so the editor finds the stored values by
        // uuid.
        SkuEditActivity.start(caller, type);
        SkuEditActivity editor = openEditor(shadowOf(caller).getNextStartedActivity());

        // Row 1 is renamed before row 0 is deleted, since the deletion moves M up to row 0; with
        // the added XL, S, M, L becomes 中, L, XL.
        valueField(editor, 1).setText("中");
        ListView list = editor.findViewById(R.id.sku_list_lv);
        list.getChildAt(0).findViewById(R.id.item_sku_value_delete_tv).performClick();
        addValue(editor, "XL");
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);

        assertTrue(editor.isFinishing());
        assertEquals(Arrays.asList("中", "L", "XL"), storedValues("尺码"));
    }

    @Test
    public void valueUsedByProductIsNotDeleted() throws Exception {
        String uuid = addType("尺码", "S", "M");
        useInProduct(uuid);
        SKUType type = new SKUType("尺码");
        type.setSkuTypeUUID(uuid);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        SkuEditActivity.start(caller, type);
        SkuEditActivity editor = openEditor(shadowOf(caller).getNextStartedActivity());

        ListView list = editor.findViewById(R.id.sku_list_lv);
        list.getChildAt(0).findViewById(R.id.item_sku_value_delete_tv).performClick();
        // S is the value useInProduct tied to the product, so deleting it is refused with a dialog
        // naming it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("\"S\"被其他商品使用,无法删除", shadowOf(dialog).getMessage().toString());
        // S was kept, so M is still at row 1 and its delete goes through.
        list.getChildAt(1).findViewById(R.id.item_sku_value_delete_tv).performClick();
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);

        assertEquals(Arrays.asList("S"), storedValues("尺码"));
    }

    @Test
    public void dragReordersSkuTypes() throws Exception {
        addType("A");
        addType("B");
        addType("C");
        SkuTypeListActivity activity = open(Arrays.asList("A", "B", "C"));
        shadowOf(activity).clickMenuItem(R.id.menu_item_sort);
        // Runs everything pending so the sort list is laid out before positions are read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView sortList = activity.findViewById(R.id.sku_sort_lv);
        View handle = sortList.getChildAt(0).findViewById(R.id.item_sku_handle_iv);
        // The drag goes from the centre of row 0's handle down to the centre of row 2, moving A to
        // the end.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float fromY = sortList.getChildAt(0).getTop() + sortList.getChildAt(0).getHeight() / 2f;
        float toY = sortList.getChildAt(2).getTop() + sortList.getChildAt(2).getHeight() / 2f;

        gesture(sortList, x, fromY, x, toY);

        // Both the stored order and the shown order must become B, C, A.
        waitUntil(() -> storedTypes().equals(Arrays.asList("B", "C", "A")));
        waitUntil(() -> shownNames(activity).equals(Arrays.asList("B", "C", "A")));
    }

    @Test
    public void swipeDeletesTypeUnlessAProductUsesIt() throws Exception {
        useInProduct(addType("颜色", "红"));
        addType("尺码", "S");
        SkuTypeListActivity activity = open(Arrays.asList("颜色", "尺码"));
        ListView list = activity.findViewById(R.id.sku_list_lv);

        swipeDelete(list, 0);
        // 颜色 is used by a product, so the swipe is refused with a toast and nothing is removed.
        assertEquals("\"颜色\"被其他商品使用,无法删除", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("颜色", "尺码"), storedTypes());

        // 颜色 stayed at row 0, so 尺码 is still row 1.
        swipeDelete(list, 1);
        waitUntil(() -> shownNames(activity).equals(Arrays.asList("颜色")));
        assertEquals(Arrays.asList("颜色"), storedTypes());
    }

    @Test
    public void shopDeleteFailureIsShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only this test signs in against a server and makes the shop warehouse; it then stops the
        // server so the later delete cannot reach it.
        CloudServer cloud = CloudServer.start(0, tmp.newFolder("cloud"));
        ShopConfig.setServerUrl("http://127.0.0.1:" + cloud.getPort());
        SessionManager.getInstance(app).register("13900000029", "pw");
        SessionManager.getInstance(app).signIn("13900000029", "pw");
        SessionManager.getInstance(app).getCurrentSession().getServiceManager().getWarehouseService().createShopWarehouse();
        cloud.stop();
        addType("尺码", "S");
        SkuTypeListActivity activity = open(Arrays.asList("尺码"));

        swipeDelete(activity.findViewById(R.id.sku_list_lv), 0);
        // The latest dialog is the loading one, shown while the delete is pending.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // No helper runs services in this class, so the next start the delete queued is built and
        // given its intent here.
        Robolectric.buildService(SmallShopDataService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitUntil(() -> !loading.isShowing());
        // The toast carries the failed connection's message as it is.
        assertEquals("Connection refused", ShadowToast.getTextOfLatestToast());
    }
}
