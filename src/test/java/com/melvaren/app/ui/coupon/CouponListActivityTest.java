/*
 * Adds two coupons and deletes one on the coupon list, reached from a tile of the more-operations
 * grid opened with the hasBoss extra. Rows are read back as the adapter's items, each showing a
 * name and a face value.
 */
package com.melvaren.app.ui.coupon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.melvaren.app.catering.R;
import com.melvaren.app.ui.MoreOperationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.melvaren.app.ui.product.PackageListActivityTest.add;
import static com.melvaren.app.ui.product.PackageListActivityTest.openFromTile;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CouponListActivityTest {

    @Test
    public void couponAddedAndDeletedFromItsTile() {
        // The grid screen is built with hasBoss set before the coupon tile at position 5 is opened
        // from it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreOperationActivity.class).putExtra("extra.hasBoss", true);
        MoreOperationActivity more = Robolectric.buildActivity(MoreOperationActivity.class, intent).setup().get();
        CouponListActivity coupons = openFromTile(more, R.id.more_operation_gv, 5, CouponListActivity.class);
        ListView list = coupons.findViewById(R.id.simple_list_lv);

        add(coupons, "满100减10", "10");
        add(coupons, "代金券", "5.5");
        // The face value shows two decimals: 10 becomes 10.00 and 5.5 becomes 5.50.
        assertEquals("满100减10  面额 10.00", list.getAdapter().getItem(0));
        assertEquals("代金券  面额 5.50", list.getAdapter().getItem(1));

        // Tapping row 0 asks for confirmation, and the positive button deletes it. Idling the
        // looper lets the list redraw, so 代金券 moves up to row 0.
        list.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getCount());
        assertEquals("代金券  面额 5.50", list.getAdapter().getItem(0));
    }
}
