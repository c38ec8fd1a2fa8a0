/*
 * Drives the table-type list, its editor and its picker mode with Robolectric against the app's
 * real content provider, and checks both what the list shows and what the provider stores. Each
 * test seeds rows with addType and opens the list through open, which blocks until the shown names
 * match. It then acts through menu clicks, item clicks or swipes and waits again until the list
 * reflects the change. Editor runs go through save, which types a name, presses save and drains
 * the main looper before any assertion. Picker tests start the list through
 * TableTypeListActivity.start from a plain caller activity and read the result intent the list
 * sets.
 */
package com.melvaren.app.ui.table;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.catering.R;
import com.melvaren.lib.modservice.provider.ManifestNotifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static com.melvaren.app.ui.table.TableData.addType;
import static com.melvaren.app.ui.table.TableData.pkg;
import static com.melvaren.app.ui.table.TableData.shownNames;
import static com.melvaren.app.ui.table.TableData.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The table type list, picker and editor through the real provider and database.
 */
@RunWith(RobolectricTestRunner.class)
public class TableTypeListActivityTest {

    /**
     * Reads the deskType column of every stored table-type row, so assertions see the provider's
     * state rather than the adapter's.
     */
    private static List<String> storedNames() {
        return TableData.stored(ManifestNotifier.TableTypeUris.getContentUri(pkg()), "deskType");
    }

    /**
     * setup runs create, start and resume. The wait then covers any loading done after that,
     * returning only once the list shows exactly the expected names in that order.
     */
    private static TableTypeListActivity open(Intent intent, List<String> expected) throws InterruptedException {
        TableTypeListActivity activity = Robolectric.buildActivity(TableTypeListActivity.class, intent).setup().get();
        waitUntil(() -> shownNames(activity).equals(expected));
        return activity;
    }

    /**
     * Each call builds a fresh editor from the same intent, so a refused save, which shows a toast
     * and does not finish, leaves nothing behind for the next attempt.
     */
    private static TableTypeEditActivity save(Intent editorIntent, String name) {
        TableTypeEditActivity editor = Robolectric.buildActivity(TableTypeEditActivity.class, editorIntent).setup().get();
        ((EditText) editor.findViewById(R.id.type_name_et)).setText(name);
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        // Idling the main looper runs the work the save posted, so the toast or the finishing
        // state is visible when save returns.
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    /**
     * Starts the list as a picker for a caller, as the table list does
     */
    private static Intent pickIntent(Activity caller, String current) {
        // start records the launch on the caller's shadow, and getNextStartedActivityForResult
        // takes that intent back so the list can be built in picker mode with the extras start put
        // in.
        TableTypeListActivity.start(caller, 5, current);
        return shadowOf(caller).getNextStartedActivityForResult().intent;
    }

    /**
     * From an empty list, the add menu item starts the editor with a plain start, not for result,
     * so nothing has to be fed back to the list.
     */
    @Test
    public void addsType() throws Exception {
        TableTypeListActivity activity = open(new Intent(), Arrays.asList());
        shadowOf(activity).clickMenuItem(R.id.menu_item_add);
        Intent editorIntent = shadowOf(activity).getNextStartedActivity();

        // An empty name is refused with a toast. The second save finishes the editor, and the new
        // row then shows up both in the list and in the provider.
        save(editorIntent, "");
        assertEquals("请输入桌型容量", ShadowToast.getTextOfLatestToast());
        assertTrue(save(editorIntent, "4人").isFinishing());
        waitUntil(() -> shownNames(activity).equals(Arrays.asList("4人")));
        assertEquals(Arrays.asList("4人"), storedNames());
    }

    @Test
    public void tapEditsType() throws Exception {
        addType("4人");
        addType("6人");
        TableTypeListActivity activity = open(new Intent(), Arrays.asList("4人", "6人"));
        ListView list = activity.findViewById(R.id.sku_list_lv);
        // Clicking position 1 with id 1 opens the editor for the second row, the one seeded as 6人.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent editorIntent = shadowOf(activity).getNextStartedActivity();

        // A name another row already has is refused. A distinct name then replaces the second row
        // in place, keeping the order 4人, 5-8人.
        save(editorIntent, "4人");
        assertEquals("该名称已存在", ShadowToast.getTextOfLatestToast());
        TableTypeEditActivity editor = save(editorIntent, "5-8人");
        assertEquals("编辑桌型", ((TextView) editor.findViewById(R.id.common_title_content_tv)).getText().toString());
        waitUntil(() -> shownNames(activity).equals(Arrays.asList("4人", "5-8人")));
        assertEquals(Arrays.asList("4人", "5-8人"), storedNames());
    }

    @Test
    public void swipeDeletesType() throws Exception {
        addType("2人");
        addType("4人");
        TableTypeListActivity activity = open(new Intent(), Arrays.asList("2人", "4人"));

        // Deleting row 0 by swipe leaves the one remaining row, both on screen and in the store.
        TableData.swipeDelete(activity.findViewById(R.id.sku_list_lv), 0);

        waitUntil(() -> shownNames(activity).equals(Arrays.asList("4人")));
        assertEquals(Arrays.asList("4人"), storedNames());
    }

    @Test
    public void pickerReturnsTappedType() throws Exception {
        addType("2人");
        long four = addType("4人");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The caller passes 2人 as its current type, which is why deleting that row is refused
        // below.
        TableTypeListActivity activity = open(pickIntent(caller, "2人"), Arrays.asList("2人", "4人"));

        // the caller's current type cannot be deleted
        TableData.swipeDelete(activity.findViewById(R.id.sku_list_lv), 0);
        assertEquals("\"2人\"被其他桌台使用,无法删除.", ShadowToast.getTextOfLatestToast());

        ListView list = activity.findViewById(R.id.sku_list_lv);
        // In picker mode, tapping the second row finishes with RESULT_OK and returns that row's
        // name, plus the id addType returned for it as four.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("4人", shadowOf(activity).getResultIntent().getStringExtra("extra_key_select_type_name"));
        assertEquals(four, shadowOf(activity).getResultIntent().getLongExtra("extra_key_select_type_id", 0));
    }

    @Test
    public void typeAddedInPickerGoesBackWithItsId() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        TableTypeListActivity activity = open(pickIntent(caller, null), Arrays.asList());
        shadowOf(activity).clickMenuItem(R.id.menu_item_add);
        // In picker mode the add item starts the editor for result, unlike the plain start in
        // addsType, so the editor's result is delivered by hand with receiveResult.
        Intent editorIntent = shadowOf(activity).getNextStartedActivityForResult().intent;

        TableTypeEditActivity editor = save(editorIntent, "10人");
        shadowOf(activity).receiveResult(editorIntent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

        // The picker finishes as soon as it gets the editor's result, passing on the new type's
        // name and id.
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("10人", result.getStringExtra("extra_key_select_type_name"));
        // The only stored typeID must equal the returned id, which ties the result to the row the
        // editor inserted.
        assertEquals(TableData.stored(ManifestNotifier.TableTypeUris.getContentUri(pkg()), "typeID"),
                Arrays.asList(String.valueOf(result.getLongExtra("extra_key_select_type_id", 0))));
    }
}
