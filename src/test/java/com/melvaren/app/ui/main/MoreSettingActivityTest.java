/*
 * Checks the more-settings grid. Every tile's tap must start the expected screen. When
 * extra.hasBoss is false, tiles 1, 2 and 13 start the upgrade screen instead, while tile 0 still
 * opens the product list.
 */
package com.melvaren.app.ui.main;

import android.content.Intent;
import android.widget.GridView;

import com.melvaren.app.catering.R;
import com.melvaren.app.ui.MoreSettingActivity;
import com.melvaren.app.ui.applypayway.OnlinePayWayListActivity;
import com.melvaren.app.ui.devices.CateringPrinterManagerActivity;
import com.melvaren.app.ui.devices.PersonalSettingActivity;
import com.melvaren.app.ui.pos.CashRegisterManagerActivity;
import com.melvaren.app.ui.product.PackageListActivity;
import com.melvaren.app.ui.product.ProductListActivity;
import com.melvaren.app.ui.professional.UpgradeProfessionalActivity;
import com.melvaren.app.ui.role.RoleActivity;
import com.melvaren.app.ui.sku.SkuTypeListActivity;
import com.melvaren.app.ui.storedcard.StoredCardDiscountActivity;
import com.melvaren.app.ui.table.DiningTableListActivity;
import com.melvaren.app.ui.type.CategoryListActivity;
import com.melvaren.app.ui.unit.UnitListActivity;
import com.melvaren.app.ui.warehouse.WarehouseListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoreSettingActivityTest {

    /**
     * Builds the screen through its full lifecycle with the hasBoss flag as its only extra.
     */
    private static MoreSettingActivity open(boolean hasBoss) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreSettingActivity.class);
        intent.putExtra("extra.hasBoss", hasBoss);
        return Robolectric.buildActivity(MoreSettingActivity.class, intent).setup().get();
    }

    private static Intent tap(MoreSettingActivity activity, int position) {
        GridView grid = activity.findViewById(R.id.more_setting_gv);
        // The laid-out child at the position is passed as the clicked view. The started intent is
        // then taken from the activity's queue, which removes it, so each tap reads its own
        // intent.
        grid.performItemClick(grid.getChildAt(position), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachTileOpensItsScreen() {
        MoreSettingActivity activity = open(true);
        // The array index is the tile position, and positions 0 and 3 both open
        // ProductListActivity.
        Class<?>[] screens = {ProductListActivity.class, PackageListActivity.class, DiningTableListActivity.class,
                ProductListActivity.class, CashRegisterManagerActivity.class, StoredCardDiscountActivity.class,
                CateringPrinterManagerActivity.class, OnlinePayWayListActivity.class, WarehouseListActivity.class,
                CategoryListActivity.class, SkuTypeListActivity.class, UnitListActivity.class,
                PersonalSettingActivity.class, RoleActivity.class};
        for (int i = 0; i < screens.length; i++) {
            Intent next = tap(activity, i);
            assertEquals("tile " + i, screens[i].getName(), next.getComponent().getClassName());
        }
        // Tile 3 is told apart from tile 0 by extra.productType, which it sets to 2; the 0 passed
        // is the default returned when the extra is missing.
        assertEquals(2, tap(activity, 3).getIntExtra("extra.productType", 0));
    }

    @Test
    public void withoutOwnerPackagesTablesAndRolesOfferTheUpgrade() {
        MoreSettingActivity activity = open(false);
        // These are the same positions the offline shop tab test expects to lead to the upgrade.
        for (int position : new int[]{1, 2, 13}) {
            assertEquals(UpgradeProfessionalActivity.class.getName(), tap(activity, position).getComponent().getClassName());
        }
        assertEquals(ProductListActivity.class.getName(), tap(activity, 0).getComponent().getClassName());
    }
}
