/*
 * Opens RoleActivity from a tile of a MoreSettingActivity started with extra.hasBoss, and grants
 * the role in the third row one more permission through its dialog. Both the row text and the
 * stored role have to change. The list shows the role name and its permissions on two lines, and
 * the role read back through the permission service must carry permission 1.
 */
package com.melvaren.app.ui.role;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.melvaren.app.catering.R;
import com.melvaren.app.ui.MoreSettingActivity;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.lib.modservice.util.CursorParser;
import com.melvaren.useragent.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.melvaren.app.ui.product.PackageListActivityTest.openFromTile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoleActivityTest {

    @Test
    public void clerkGrantedPurchasingFromTheRolesTile() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreSettingActivity.class).putExtra("extra.hasBoss", true);
        MoreSettingActivity more = Robolectric.buildActivity(MoreSettingActivity.class, intent).setup().get();
        RoleActivity roles = openFromTile(more, R.id.more_setting_gv, 13, RoleActivity.class);
        ListView list = roles.findViewById(R.id.simple_list_lv);
        assertEquals("店员\n销售", list.getAdapter().getItem(2));

        list.performItemClick(null, 2, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks the first permission in the dialog's list, then confirms with the positive
        // button.
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that work queued by the confirm runs before the list is read
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("店员\n采购、销售", list.getAdapter().getItem(2));
        Role[] stored = CursorParser.parseRoles(SessionManager.getInstance(roles).getCurrentSession().getServiceManager()
                .getPermissionService().queryRoles());
        // Index 2 is first checked to be the clerk role, so the permission test applies to the row
        // edited above.
        assertEquals(Role.CLERK_UUID, stored[2].roleUUID);
        assertTrue(stored[2].hasPermission(1));
    }
}
