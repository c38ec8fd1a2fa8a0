/*
 * Drives DiningTableListActivity under Robolectric, seeding regions, types and one table through
 * TableData's provider helpers and then adding tables from the screen. shownRows flattens the list
 * into strings, with a region header giving its title and a table row giving "number type". pick
 * makes the round trip to a picker screen: it clicks the field, builds the picker from the intent
 * just started, taps the named row and hands the picker's result back to the list screen. The test
 * checks that adding without a region is refused, and that tables added after picking appear under
 * their region with the count in its header.
 */
package com.melvaren.app.ui.table;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.catering.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.melvaren.app.ui.table.TableData.addRegion;
import static com.melvaren.app.ui.table.TableData.addTable;
import static com.melvaren.app.ui.table.TableData.addType;
import static com.melvaren.app.ui.table.TableData.shownNames;
import static com.melvaren.app.ui.table.TableData.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The table list: tables grouped by region, added with a picked region and type.
 */
@RunWith(RobolectricTestRunner.class)
public class DiningTableListActivityTest {

    /**
     * Region titles and "table type" rows as the list shows them
     */
    private static List<String> shownRows(Activity activity) {
        ListView list = activity.findViewById(R.id.dining_table_lv);
        // Measuring and laying out at a fixed 480x4000 makes the ListView create child views, so
        // getChildCount is not zero; only rows that fit in that height are read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.item_title_tv);
            // A row with item_title_tv is a region header; any other row is read as a table row
            // and must hold table_num_tv and table_type_tv.
            rows.add(title != null ? title.getText().toString()
                    : ((TextView) list.getChildAt(i).findViewById(R.id.table_num_tv)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.table_type_tv)).getText());
        }
        return rows;
    }

    /**
     * Taps the picker field, then the row with that name in the list it opened
     */
    private static void pick(DiningTableListActivity activity, int fieldId, Class<? extends Activity> listType, String name)
            throws InterruptedException {
        activity.findViewById(fieldId).performClick();
        // The intent is taken off the queue here and reused in receiveResult, so the result is
        // matched to the request that started the picker.
        Intent pickIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(listType, pickIntent).setup().get();
        waitUntil(() -> shownNames(picker).contains(name));
        ListView list = picker.findViewById(R.id.sku_list_lv);
        // Names come from the adapter but are clicked through getChildAt, so adapter position and
        // child index must agree, with every row on screen.
        int position = shownNames(picker).indexOf(name);
        list.performItemClick(list.getChildAt(position), position, position);
        // Delivers the picker's result code and intent to the list screen, as though the picker
        // had finished.
        shadowOf(activity).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void addsTablesToRegionAndTypeAndListsThem() throws Exception {
        long hall = addRegion("大厅");
        addRegion("包间");
        addType("4人");
        addTable("1", hall, addType("2人"));
        DiningTableListActivity activity = Robolectric.buildActivity(DiningTableListActivity.class).setup().get();
        // 包间 has no table yet and does not appear, and 大厅's header counts its single table as
        // 大厅(1桌).
        waitUntil(() -> shownRows(activity).equals(Arrays.asList("大厅(1桌)", "1 2人")));

        EditText nameEt = activity.findViewById(R.id.dining_table_name_et);
        nameEt.setText("8");
        activity.findViewById(R.id.dining_table_add_tv).performClick();
        // A name alone is not enough: with no region picked the add is refused with this toast.
        assertEquals("请选择区域", ShadowToast.getTextOfLatestToast());

        pick(activity, R.id.dining_table_region_tv, TableRegionListActivity.class, "包间");
        pick(activity, R.id.dining_table_type_tv, TableTypeListActivity.class, "4人");
        assertEquals("包间", ((TextView) activity.findViewById(R.id.dining_table_region_tv)).getText().toString());
        activity.findViewById(R.id.dining_table_add_tv).performClick();
        // The picked region and type stay in place after the first add, so table 9 gets them too.
        nameEt.setText("9");
        activity.findViewById(R.id.dining_table_add_tv).performClick();

        // Both new tables fall under 包间, whose header now counts 2, after the 大厅 group and in the
        // order they were added.
        waitUntil(() -> shownRows(activity).equals(Arrays.asList("大厅(1桌)", "1 2人", "包间(2桌)", "8 4人", "9 4人")));
    }
}
