/*
 * Runs TableRegionListActivity and TableRegionEditActivity against the real provider and database,
 * checking both the shown names, read from the adapter, and the stored names, read by querying the
 * provider. save builds an editor from the intent the list started and presses its save menu item,
 * so one intent can serve several attempts. The tests cover refusing a duplicate name, renaming,
 * reordering by dragging, and refusing to delete a region that a table uses.
 */
package com.melvaren.app.ui.table;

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

import static com.melvaren.app.ui.table.TableData.addRegion;
import static com.melvaren.app.ui.table.TableData.addTable;
import static com.melvaren.app.ui.table.TableData.addType;
import static com.melvaren.app.ui.table.TableData.pkg;
import static com.melvaren.app.ui.table.TableData.shownNames;
import static com.melvaren.app.ui.table.TableData.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The region list and editor through the real provider and database.
 */
@RunWith(RobolectricTestRunner.class)
public class TableRegionListActivityTest {

    private static List<String> storedNames() {
        // Stored order is whatever order the provider returns for a query with no sort order.
        return TableData.stored(ManifestNotifier.TableRegionUris.getContentUri(pkg()), "regionName");
    }

    private static TableRegionListActivity open(List<String> expected) throws InterruptedException {
        TableRegionListActivity activity = Robolectric.buildActivity(TableRegionListActivity.class).setup().get();
        waitUntil(() -> shownNames(activity).equals(expected));
        return activity;
    }

    /**
     * Runs the editor that the list started, types the name and presses save.
     */
    private static TableRegionEditActivity save(Intent editorIntent, String name) {
        // A fresh editor is built on each call, so a second attempt does not start from what the
        // first one left behind.
        TableRegionEditActivity editor = Robolectric.buildActivity(TableRegionEditActivity.class, editorIntent).setup().get();
        ((EditText) editor.findViewById(R.id.type_name_et)).setText(name);
        shadowOf(editor).clickMenuItem(R.id.menu_item_save);
        // Idling the looper lets the save's toast and finish take effect before the caller checks
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    @Test
    public void addRegionRefusesDuplicateName() throws Exception {
        addRegion("大厅");
        TableRegionListActivity activity = open(Arrays.asList("大厅"));
        shadowOf(activity).clickMenuItem(R.id.menu_item_add);
        // The add intent is taken once and reused for both save attempts below.
        Intent editorIntent = shadowOf(activity).getNextStartedActivity();

        TableRegionEditActivity editor = save(editorIntent, "大厅");
        assertEquals("该名称已存在", ShadowToast.getTextOfLatestToast());
        // A duplicate name is refused with a toast, and the editor stays open.
        assertFalse(editor.isFinishing());

        editor = save(editorIntent, "包间");
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
        // The new region is added after the existing one.
        waitUntil(() -> shownNames(activity).equals(Arrays.asList("大厅", "包间")));
        assertEquals(Arrays.asList("大厅", "包间"), storedNames());
    }

    @Test
    public void tapRenamesRegion() throws Exception {
        addRegion("大厅");
        TableRegionListActivity activity = open(Arrays.asList("大厅"));
        ListView list = activity.findViewById(R.id.sku_list_lv);
        // Tapping a row starts the editor for that region, so the editor opens in edit mode with
        // the name filled in.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent editorIntent = shadowOf(activity).getNextStartedActivity();

        TableRegionEditActivity editor = Robolectric.buildActivity(TableRegionEditActivity.class, editorIntent).setup().get();
        assertEquals("编辑区域", ((TextView) editor.findViewById(R.id.common_title_content_tv)).getText().toString());
        assertEquals("大厅", ((EditText) editor.findViewById(R.id.type_name_et)).getText().toString());
        // save builds a second editor from the same intent; the one checked above is left unused.
        save(editorIntent, "大堂");
        waitUntil(() -> shownNames(activity).equals(Arrays.asList("大堂")));
        assertEquals(Arrays.asList("大堂"), storedNames());
    }

    @Test
    public void dragReordersRegions() throws Exception {
        addRegion("A");
        addRegion("B");
        addRegion("C");
        TableRegionListActivity activity = open(Arrays.asList("A", "B", "C"));
        shadowOf(activity).clickMenuItem(R.id.menu_item_sort);
        // The sort menu switches to the sort list; idling makes sure it is shown before the drag.
        shadowOf(Looper.getMainLooper()).idle();

        // Dragging row 0 (A) onto row 2 (C) moves A to the end.
        TableData.drag(activity.findViewById(R.id.sku_sort_lv), 0, 2);

        // The new order is written to the provider, so the stored rows follow it.
        waitUntil(() -> storedNames().equals(Arrays.asList("B", "C", "A")));
        waitUntil(() -> shownNames(activity).equals(Arrays.asList("B", "C", "A")));
    }

    @Test
    public void swipeDeletesRegionNotUsedByTables() throws Exception {
        long hall = addRegion("大厅");
        addRegion("露台");
        addTable("1", hall, addType("4人"));
        TableRegionListActivity activity = open(Arrays.asList("大厅", "露台"));
        ListView list = activity.findViewById(R.id.sku_list_lv);

        TableData.swipeDelete(list, 0);
        // Row 0 is 大厅, used by table 1, so the delete is refused with a toast naming it.
        assertEquals("\"大厅\"被其他桌台使用,无法删除.", ShadowToast.getTextOfLatestToast());

        TableData.swipeDelete(list, 1);
        // 露台 has no tables and is removed both from the list and from storage.
        waitUntil(() -> shownNames(activity).equals(Arrays.asList("大厅")));
        assertEquals(Arrays.asList("大厅"), storedNames());
    }
}
