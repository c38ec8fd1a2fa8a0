/*
 * Drives the category list, its picker and sort modes, and the category modify screen with
 * Robolectric against the real content provider. Rows are seeded and read back straight through
 * the ContentResolver, while the screens are driven by menu clicks, item clicks and touch
 * gestures. gesture injects a down, five moves and an up, with looper time between them, so swipe
 * and drag handling see real motion. Adding and editing go through EditActivity started for
 * result, so the tests feed its result intent back to the list with receiveResult. Every check on
 * the list goes through waitUntil, which idles the main looper until the adapter shows the
 * expected names.
 */
package com.melvaren.app.ui.type;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.melvaren.app.catering.R;
import com.melvaren.app.ui.EditActivity;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modservice.provider.ManifestNotifier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
 * The category screens through the real provider and database.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryListActivityTest {

    /**
     * Set in setUp from the Robolectric application, so every helper talks to the same provider.
     */
    private ContentResolver resolver;
    private String pkg;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        pkg = RuntimeEnvironment.getApplication().getPackageName();
    }

    /**
     * Inserts a row with only a name. The provider fills in the other columns, such as the uuid
     * the picker test reads back.
     */
    private void addCategory(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        resolver.insert(ManifestNotifier.CategoryUris.getContentUri(pkg), values);
    }

    private List<String> storedNames() {
        List<String> names = new ArrayList<>();
        // Queries with no selection and no sort order, so names come in the provider's default
        // order, which the reorder test expects to follow the new sort.
        try (Cursor cursor = resolver.query(ManifestNotifier.CategoryUris.getContentUri(pkg), null, null, null, null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        }
        return names;
    }

    /**
     * Unlike TakeoutTestData.waitUntil it runs no services, only the main looper, for up to 1500
     * rounds of 20 ms looper time and a 10 ms sleep.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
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
            // Every adapter item is cast to SkuBaseListActivity.SkuItem2, so the cast fails if the
            // adapter holds anything else.
            names.add(((com.melvaren.app.ui.sku.SkuBaseListActivity.SkuItem2) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private CategoryListActivity open(Intent intent, List<String> expected) throws InterruptedException {
        CategoryListActivity activity = Robolectric.buildActivity(CategoryListActivity.class, intent).setup().get();
        // Returns only once the adapter shows exactly the expected names, in order.
        waitUntil(() -> shownNames(activity).equals(expected));
        return activity;
    }

    /**
     * Runs the editor that the list started, types the text and presses save.
     */
    private static EditActivity runEditor(Intent editorIntent, String text) {
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, editorIntent).setup().get();
        ((EditText) editor.findViewById(R.id.activity_edit_et)).setText(text);
        // Save is the title's function view, not a menu item. The caller reads the result intent
        // from the editor's shadow.
        editor.findViewById(R.id.common_title_function_tv).performClick();
        return editor;
    }

    private static void gesture(View view, float x0, float y0, float x1, float y1) {
        // All events share the down time, as one gesture must. The event times advance because the
        // looper clock is idled 10 ms between moves.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Moves from the start to the end point in five equal steps. For the 190 px swipe from
            // width-10 to width-200, each step is 38 px.
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
        // 400 ms of looper time lets the animations and delayed callbacks triggered by the release
        // run before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void listsCategoriesInSortOrder() throws Exception {
        addCategory("热菜");
        addCategory("凉菜");
        // Rows show in insertion order, 热菜 before 凉菜, and the title must read 类型.
        CategoryListActivity activity = open(new Intent(), Arrays.asList("热菜", "凉菜"));
        assertEquals("类型", ((android.widget.TextView) activity.findViewById(R.id.common_title_content_tv)).getText().toString());
    }

    @Test
    public void addCategoryRefusesEmptyName() throws Exception {
        CategoryListActivity activity = open(new Intent(), new ArrayList<>());
        shadowOf(activity).clickMenuItem(R.id.menu_item_add);
        Intent editorIntent = shadowOf(activity).getNextStartedActivityForResult().intent;

        // An empty entry is refused with a toast and the editor stays open.
        EditActivity editor = runEditor(editorIntent, "");
        assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        editor = runEditor(editorIntent, "饮料");
        assertTrue(editor.isFinishing());
        // The list only learns of the new name when it receives the editor's result, which the
        // test delivers by hand.
        shadowOf(activity).receiveResult(editorIntent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        waitUntil(() -> shownNames(activity).equals(Arrays.asList("饮料")));
        assertEquals(Arrays.asList("饮料"), storedNames());
    }

    @Test
    public void editCategoryRenamesIt() throws Exception {
        ContentValues values = new ContentValues();
        values.put("name", "汤");
        values.put("memo", "例汤");
        resolver.insert(ManifestNotifier.CategoryUris.getContentUri(pkg), values);
        CategoryListActivity activity = open(new Intent(), Arrays.asList("汤"));
        ListView list = activity.findViewById(R.id.sku_list_lv);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent editorIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The editor is seeded with the current name through extra.defaultValue.
        assertEquals("汤", editorIntent.getStringExtra("extra.defaultValue"));

        EditActivity editor = runEditor(editorIntent, "汤品");
        shadowOf(activity).receiveResult(editorIntent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        waitUntil(() -> shownNames(activity).equals(Arrays.asList("汤品")));
        assertEquals(Arrays.asList("汤品"), storedNames());
        // The memo set at insert survives the rename, so the edit changes only the name.
        try (Cursor cursor = resolver.query(ManifestNotifier.CategoryUris.getContentUri(pkg), null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("例汤", cursor.getString(cursor.getColumnIndex("memo")));
        }
    }

    @Test
    public void swipeDeletesCategory() throws Exception {
        addCategory("主食");
        addCategory("酒水");
        CategoryListActivity activity = open(new Intent(), Arrays.asList("主食", "酒水"));
        ListView list = activity.findViewById(R.id.sku_list_lv);
        int width = list.getWidth();
        // Both gestures are made at the vertical centre of row 1, in list coordinates.
        float rowY = list.getChildAt(1).getTop() + list.getChildAt(1).getHeight() / 2f;

        // First a 190 px swipe left near the right edge, then a tap 20 px from the right edge, as
        // a gesture with no movement. Together they delete row 1.
        gesture(list, width - 10, rowY, width - 200, rowY);
        gesture(list, width - 20, rowY, width - 20, rowY);

        waitUntil(() -> shownNames(activity).equals(Arrays.asList("主食")));
        assertEquals(Arrays.asList("主食"), storedNames());
    }

    @Test
    public void dragReordersCategories() throws Exception {
        addCategory("A");
        addCategory("B");
        addCategory("C");
        CategoryListActivity activity = open(new Intent(), Arrays.asList("A", "B", "C"));
        // The sort item switches to a separate list, sku_sort_lv. The looper is idled so its rows
        // are laid out before their positions are read.
        shadowOf(activity).clickMenuItem(R.id.menu_item_sort);
        shadowOf(Looper.getMainLooper()).idle();
        ListView sortList = activity.findViewById(R.id.sku_sort_lv);
        // The drag starts on the first row's handle view, at its horizontal centre.
        View handle = sortList.getChildAt(0).findViewById(R.id.item_sku_handle_iv);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float fromY = sortList.getChildAt(0).getTop() + sortList.getChildAt(0).getHeight() / 2f;
        float toY = sortList.getChildAt(2).getTop() + sortList.getChildAt(2).getHeight() / 2f;

        // Dragging A from row 0's centre to row 2's centre moves it to the end. The store is
        // checked first, then the shown list, which must follow it.
        gesture(sortList, x, fromY, x, toY);

        waitUntil(() -> storedNames().equals(Arrays.asList("B", "C", "A")));
        waitUntil(() -> shownNames(activity).equals(Arrays.asList("B", "C", "A")));
    }

    @Test
    public void pickModeReturnsCategoryAndKeepsCurrentOne() throws Exception {
        addCategory("A");
        addCategory("B");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // B is passed as the caller's current category, which is why deleting B is refused below.
        CategoryListActivity.launchForResult(caller, 7, "B");
        Intent pickIntent = shadowOf(caller).getNextStartedActivityForResult().intent;
        CategoryListActivity activity = open(pickIntent, Arrays.asList("A", "B"));
        // the list opened as the manage screen meanwhile leaves the picker a picker
        CategoryListActivity.launch(caller);
        open(shadowOf(caller).getNextStartedActivity(), Arrays.asList("A", "B"));

        // the caller's current category cannot be deleted
        ListView list = activity.findViewById(R.id.sku_list_lv);
        int width = list.getWidth();
        float rowY = list.getChildAt(1).getTop() + list.getChildAt(1).getHeight() / 2f;
        // The same swipe-then-tap delete on row 1 is refused with a toast because B is the
        // caller's current category, and both rows stay stored.
        gesture(list, width - 10, rowY, width - 200, rowY);
        gesture(list, width - 20, rowY, width - 20, rowY);
        assertEquals("\"B\"被其他商品使用,无法删除.", ShadowToast.getTextOfLatestToast());

        // Tapping row 0 in picker mode finishes with RESULT_OK and returns A's name along with the
        // uuid of the first stored row.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("A", result.getStringExtra("extra_key_select_category_name"));
        try (Cursor cursor = resolver.query(ManifestNotifier.CategoryUris.getContentUri(pkg), null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(cursor.getString(cursor.getColumnIndex("uuid")), result.getStringExtra("extra_key_select_category_uuid"));
        }
        assertEquals(Arrays.asList("A", "B"), storedNames());
    }

    @Test
    public void modifyScreenAddsAndEdits() throws Exception {
        CategoryModifyActivity add = Robolectric.buildActivity(CategoryModifyActivity.class).setup().get();
        // Finishing with an empty name is refused with a toast and the screen stays open. With a
        // name it finishes, and the row is already stored without any looper wait.
        shadowOf(add).clickMenuItem(R.id.menu_item_finished);
        assertEquals("请输入分类名字", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        ((EditText) add.findViewById(R.id.type_name_et)).setText("海鲜");
        shadowOf(add).clickMenuItem(R.id.menu_item_finished);
        assertTrue(add.isFinishing());
        assertEquals(Arrays.asList("海鲜"), storedNames());

        Category category;
        try (Cursor cursor = resolver.query(ManifestNotifier.CategoryUris.getContentUri(pkg), null, null, null, null)) {
            // The stored row is parsed into a Category by the DAO's parser, so the edit screen
            // gets a Category built from what the provider holds.
            category = com.melvaren.lib.modservice.dao.ICategoryDaoImpl.parseCategories(cursor).get(0);
        }
        // Passing extra.category opens the screen prefilled with the name. Finishing renames that
        // same row, so exactly one row remains.
        CategoryModifyActivity edit = Robolectric.buildActivity(CategoryModifyActivity.class,
                new Intent().putExtra("extra.category", category)).setup().get();
        assertEquals("海鲜", ((EditText) edit.findViewById(R.id.type_name_et)).getText().toString());
        ((EditText) edit.findViewById(R.id.type_name_et)).setText("河鲜");
        shadowOf(edit).clickMenuItem(R.id.menu_item_finished);
        assertEquals(Arrays.asList("河鲜"), storedNames());
    }
}
