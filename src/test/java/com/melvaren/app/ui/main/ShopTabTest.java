/*
 * Runs the main activity's shop tab against a local CloudServer, started fresh for each test and
 * addressed through ShopConfig. The sign-up test registers a phone number and waits for the member
 * grid to show the owner. It then taps every checked tile in the tab's two grids, the two
 * more-screens and the clerk list. Finally it signs the same account in on a fresh device. The
 * offline test opens the tab without signing up and expects the upgrade screen behind the owner
 * tiles.
 */
package com.melvaren.app.ui.main;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.catering.R;
import com.melvaren.app.ui.MoreOperationActivity;
import com.melvaren.app.ui.MoreSettingActivity;
import com.melvaren.app.ui.binding.BindingListActivity;
import com.melvaren.app.ui.contacts.ContactsListActivity;
import com.melvaren.app.ui.coupon.CouponListActivity;
import com.melvaren.app.ui.devices.CateringPrinterManagerActivity;
import com.melvaren.app.ui.inventory.InventoryActivity;
import com.melvaren.app.ui.order.OrderListActivity;
import com.melvaren.app.ui.product.PackageListActivity;
import com.melvaren.app.ui.product.ProductListActivity;
import com.melvaren.app.ui.professional.UpgradeProfessionalActivity;
import com.melvaren.app.ui.role.RoleActivity;
import com.melvaren.app.ui.shop.SmallShopQrActivity;
import com.melvaren.app.ui.sku.SkuTypeListActivity;
import com.melvaren.app.ui.table.DiningTableListActivity;
import com.melvaren.app.ui.type.CategoryListActivity;
import com.melvaren.app.ui.unit.UnitListActivity;
import com.melvaren.app.ui.user.ClerkManageActivity;
import com.melvaren.app.ui.user.RegisterGuideActivity;
import com.melvaren.app.ui.warehouse.WarehouseListActivity;
import com.melvaren.lib.modservice.service.MMRDataService;
import com.melvaren.lib.webserver.LanDevices;
import com.melvaren.useragent.SessionManager;
import com.melvaren.useragent.config.ShopConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;

import static com.melvaren.app.ui.main.MainTabsTest.openTab;
import static com.melvaren.app.ui.main.MainTabsTest.waitUntil;
import static com.melvaren.app.ui.user.RegisterGuideActivityTest.press;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shop tab (管店): an owner who signs up has his members from the book, and his tiles open their
 * screens; an offline book's owner tiles offer the upgrade.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTabTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed and the bound port is read back, so each test gets its own server and
        // URL.
        cloud = CloudServer.start(0, tmp.newFolder("cloud"));
        ShopConfig.setServerUrl("http://127.0.0.1:" + cloud.getPort());
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private static String tap(Activity activity, int gridId, int position) {
        GridView grid = activity.findViewById(gridId);
        grid.performItemClick(grid.getChildAt(position), position, position);
        // getNextStartedActivity removes the intent from the queue, so consecutive taps on one
        // activity never read an earlier intent.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static MainActivity openShopTabAsOwner() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openTab(main, StoreManageFragment.class);
        GridView members = main.findViewById(R.id.fragment_setting_member_view);
        // Member rows appear asynchronously, so this polls until the grid holds two children. The
        // title must still report one member, and the first child must be the owner.
        waitUntil(() -> members.getChildCount() == 2);
        assertEquals("店铺成员(1)", ((TextView) main.findViewById(R.id.fragment_setting_member_title_tv)).getText().toString());
        assertEquals("我", ((TextView) members.getChildAt(0).findViewById(R.id.member_name)).getText().toString());
        assertEquals("主", ((TextView) members.getChildAt(0).findViewById(R.id.member_role)).getText().toString());
        return main;
    }

    @Test
    public void newOwnerSignsUpAndOpensEveryScreenOfHisShop() throws Exception {
        RegisterGuideActivity register = Robolectric.buildActivity(RegisterGuideActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.register_phone_et)).setText("13700000020");
        ((EditText) register.findViewById(R.id.register_password_et)).setText("pw");
        press(register, R.id.register_register_btn, "已登录: 13700000020");
        // Registration must have started MMRDataService before the shop tab is opened.
        assertEquals(MMRDataService.class.getName(), shadowOf(register).getNextStartedService().getComponent().getClassName());
        LanDevices.sync();
        MainActivity main = openShopTabAsOwner();
        // tile position and the screen it opens
        Object[][] store = {{0, ProductListActivity.class}, {1, PackageListActivity.class}, {2, DiningTableListActivity.class},
                {3, ProductListActivity.class}, {6, CateringPrinterManagerActivity.class}, {8, WarehouseListActivity.class},
                {9, CategoryListActivity.class}, {10, SkuTypeListActivity.class}, {11, UnitListActivity.class},
                {13, RoleActivity.class}};
        // Positions 4, 5, 7 and 12 are not tapped, and positions 0 and 3 both lead to
        // ProductListActivity.
        for (Object[] tile : store) {
            assertEquals(((Class<?>) tile[1]).getName(), tap(main, R.id.setting_container_gv, (int) tile[0]));
        }
        // The operate grid and the more-operations screen must list the same six screens in the
        // same order, so one array checks both.
        Class<?>[] operate = {InventoryActivity.class, ContactsListActivity.class, SmallShopQrActivity.class,
                OrderListActivity.class, BindingListActivity.class, CouponListActivity.class};
        for (int i = 0; i < operate.length; i++) {
            assertEquals(operate[i].getName(), tap(main, R.id.store_operate_gv, i));
        }
        main.findViewById(R.id.setting_fragment_more_operate_btn).performClick();
        MoreOperationActivity operations = Robolectric.buildActivity(MoreOperationActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        for (int i = 0; i < operate.length; i++) {
            assertEquals(operate[i].getName(), tap(operations, R.id.more_operation_gv, i));
        }
        main.findViewById(R.id.setting_fragment_more_base_settings_btn).performClick();
        MoreSettingActivity settings = Robolectric.buildActivity(MoreSettingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Only tile 2 is checked on the more-settings screen opened from the tab.
        assertEquals(DiningTableListActivity.class.getName(), tap(settings, R.id.more_setting_gv, 2));

        main.findViewById(R.id.setting_fragment_more_member_btn).performClick();
        ClerkManageActivity clerks = Robolectric.buildActivity(ClerkManageActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = clerks.findViewById(R.id.simple_list_lv);
        // The new shop has one clerk, the owner, whose row shows the phone number followed by 店主.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("13700000020  店主", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        assertEquals("店主的角色不能修改", ShadowToast.getTextOfLatestToast());

        // the same account on a fresh second device
        LanDevices.freshInstall();
        // After freshInstall the account is signed in directly. The owner checks in
        // openShopTabAsOwner must pass again, and tile 13 must open RoleActivity rather than the
        // upgrade.
        SessionManager.getInstance(app).signIn("13700000020", "pw");
        LanDevices.sync();
        assertEquals(RoleActivity.class.getName(), tap(openShopTabAsOwner(), R.id.setting_container_gv, 13));
    }

    @Test
    public void offlineBookOffersTheUpgradeOnTheOwnersTiles() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openTab(main, StoreManageFragment.class);
        // Without a sign-up the member grid settles at one child, against two for a signed-up
        // owner.
        waitUntil(() -> ((GridView) main.findViewById(R.id.fragment_setting_member_view)).getChildCount() == 1);
        // For the signed-up owner these positions open PackageListActivity,
        // DiningTableListActivity and RoleActivity.
        for (int position : new int[]{1, 2, 13}) {
            assertEquals(UpgradeProfessionalActivity.class.getName(), tap(main, R.id.setting_container_gv, position));
        }
    }
}
