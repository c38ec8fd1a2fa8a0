/*
 * Opens the package list from the more-settings grid and adds a package through the title bar's
 * add dialog; the helpers are public and static so other tests can reuse them. openFromTile checks
 * that a tile tap started the expected activity and then builds it from that very intent. add
 * fills the dialog's text fields by their order in the view tree and presses the positive button.
 */
package com.melvaren.app.ui.product;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.melvaren.app.catering.R;
import com.melvaren.app.ui.MoreSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PackageListActivityTest {

    /**
     * Taps a grid's tile and opens the screen it starts
     */
    public static <T extends Activity> T openFromTile(Activity from, int gridId, int position, Class<T> type) {
        GridView grid = from.findViewById(gridId);
        grid.performItemClick(grid.getChildAt(position), position, position);
        // Robolectric records started activities instead of launching them, so the started intent
        // is read back here and built by hand below.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * Taps "新增" in the title bar, types the name and the amount and saves
     */
    public static void add(Activity list, String name, String amount) {
        list.findViewById(R.id.common_title_function_tv).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        // Fields are found by walking the dialog's decor view depth first, so the first EditText
        // must be the name and the second the amount.
        collect(dialog.getWindow().getDecorView(), fields);
        fields.get(0).setText(name);
        fields.get(1).setText(amount);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    @Test
    public void packageAddedFromItsTile() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreSettingActivity.class).putExtra("extra.hasBoss", true);
        // With extra.hasBoss set to true, tile position 1 of this screen must open
        // PackageListActivity; openFromTile asserts that.
        MoreSettingActivity more = Robolectric.buildActivity(MoreSettingActivity.class, intent).setup().get();
        PackageListActivity packages = openFromTile(more, R.id.more_setting_gv, 1, PackageListActivity.class);
        ListView list = packages.findViewById(R.id.simple_list_lv);
        assertEquals(0, list.getCount());

        add(packages, "双人套餐", "58");
        // The row shows the amount 58 with two decimals and two spaces before 售价.
        assertEquals("双人套餐  售价 58.00", list.getAdapter().getItem(0));
    }
}
