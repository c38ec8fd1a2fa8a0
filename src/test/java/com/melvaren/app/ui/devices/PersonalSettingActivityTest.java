/*
 * Toggles two rows on the personal settings list, opened from tile 12 of the more-settings grid,
 * and checks that each click writes an AppPreferences flag. Row 1 drives manifest detail printing
 * and row 3 drives automatic printer connection. Both rows are clicked again at the end so the
 * flags are back where the first checks expect them.
 */
package com.melvaren.app.ui.devices;

import android.content.Intent;
import android.widget.ListView;

import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.catering.R;
import com.melvaren.app.ui.MoreSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.melvaren.app.ui.product.PackageListActivityTest.openFromTile;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PersonalSettingActivityTest {

    @Test
    public void detailPrintingTurnedOffFromItsTile() {
        MoreSettingActivity more = Robolectric.buildActivity(MoreSettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MoreSettingActivity.class)).setup().get();
        PersonalSettingActivity settings = openFromTile(more, R.id.more_setting_gv, 12, PersonalSettingActivity.class);
        ListView list = settings.findViewById(R.id.simple_list_lv);
        // In the starting state detail printing is on and automatic printer connection is off.
        assertTrue(list.isItemChecked(1));
        assertFalse(list.isItemChecked(3));

        // One click on a checked row clears its flag, and one click on an unchecked row sets it.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertFalse(AppPreferences.isKeyManifestDetailCanPrint());
        list.performItemClick(list.getChildAt(3), 3, 3);
        assertTrue(AppPreferences.isKeyAutoConnectPrinter());
        // and back, as the preferences outlive a test
        list.performItemClick(list.getChildAt(1), 1, 1);
        list.performItemClick(list.getChildAt(3), 3, 3);
        assertTrue(AppPreferences.isKeyManifestDetailCanPrint());
        assertFalse(AppPreferences.isKeyAutoConnectPrinter());
    }
}
