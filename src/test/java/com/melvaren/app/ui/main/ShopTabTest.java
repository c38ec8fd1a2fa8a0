package com.melvaren.app.ui.main;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.melvaren.app.catering.R;
import com.melvaren.app.ui.MoreOperationActivity;
import com.melvaren.app.ui.contacts.ContactsListActivity;
import com.melvaren.app.ui.devices.CateringPrinterManagerActivity;
import com.melvaren.app.ui.inventory.InventoryActivity;
import com.melvaren.app.ui.product.ProductListActivity;
import com.melvaren.app.ui.shop.SmallShopQrActivity;
import com.melvaren.app.ui.sku.SkuTypeListActivity;
import com.melvaren.app.ui.store.MemberActivity;
import com.melvaren.app.ui.table.DiningTableListActivity;
import com.melvaren.app.ui.type.CategoryListActivity;
import com.melvaren.app.ui.unit.UnitListActivity;
import com.melvaren.app.ui.warehouse.WarehouseListActivity;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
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

import cloud.CloudServer;

import static com.melvaren.app.ui.main.MainTabsTest.openTab;
import static com.melvaren.app.ui.main.MainTabsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shop tab (管店) and the stock tab of a signed-in user: members, the menu grids, the operations
 * screen, and the tabs following a change of the user's role.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTabTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer cloud;
    private String me;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0, tmp.newFolder("cloud"));
        ShopConfig.setServerUrl("http://127.0.0.1:" + cloud.getPort());
        SessionManager manager = SessionManager.getInstance(app);
        manager.register("13700000020", "pw");
        manager.signIn("13700000020", "pw");
        me = manager.getUserInfo().getUserId();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private void addMember(String userId, String nickname, String roleUUID) {
        ContentValues values = new ContentValues();
        values.put("userId", userId);
        values.put("nickname", nickname);
        values.put("roleUUID", roleUUID);
        app.getContentResolver().insert(ManifestNotifier.Member.getUri(app.getPackageName()), values);
    }

    private static String tap(Activity activity, int gridId, int position) {
        GridView grid = activity.findViewById(gridId);
        grid.performItemClick(grid.getChildAt(position), position, position);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private MainActivity openShopTab() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openTab(main, StoreManageFragment.class);
        return main;
    }

    @Test
    public void membersShownAndOneOpened() throws Exception {
        addMember(me, "老板", Role.OWNER_UUID);
        addMember("90001", "小王", Role.CLERK_UUID);
        MainActivity main = openShopTab();
        GridView members = main.findViewById(R.id.fragment_setting_member_view);
        waitUntil(() -> members.getChildCount() == 3);
        assertEquals("店铺成员(2)", ((TextView) main.findViewById(R.id.fragment_setting_member_title_tv)).getText().toString());
        View clerk = members.getChildAt(1);
        assertEquals("小王", ((TextView) clerk.findViewById(R.id.member_name)).getText().toString());

        clerk.findViewById(R.id.member_icon).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MemberActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("90001", next.getStringExtra("extra.userId"));
    }

    @Test
    public void gridsOpenEachScreenThatExists() throws Exception {
        addMember(me, "老板", Role.OWNER_UUID);
        MainActivity main = openShopTab();
        waitUntil(() -> ((GridView) main.findViewById(R.id.fragment_setting_member_view)).getChildCount() > 0);
        // tile position and the screen it opens
        Object[][] store = {{0, ProductListActivity.class}, {2, DiningTableListActivity.class},
                {3, ProductListActivity.class}, {6, CateringPrinterManagerActivity.class},
                {8, WarehouseListActivity.class}, {9, CategoryListActivity.class}, {10, SkuTypeListActivity.class},
                {11, UnitListActivity.class}};
        for (Object[] tile : store) {
            assertEquals(((Class<?>) tile[1]).getName(), tap(main, R.id.setting_container_gv, (int) tile[0]));
        }
        Object[][] operate = {{0, InventoryActivity.class}, {1, ContactsListActivity.class}, {2, SmallShopQrActivity.class}};
        for (Object[] tile : operate) {
            assertEquals(((Class<?>) tile[1]).getName(), tap(main, R.id.store_operate_gv, (int) tile[0]));
        }

        main.findViewById(R.id.setting_fragment_more_operate_btn).performClick();
        Intent more = shadowOf(main).getNextStartedActivity();
        MoreOperationActivity operations = Robolectric.buildActivity(MoreOperationActivity.class, more).setup().get();
        for (Object[] tile : operate) {
            assertEquals(((Class<?>) tile[1]).getName(), tap(operations, R.id.more_operation_gv, (int) tile[0]));
        }
    }

    @Test
    public void roleChangeRefreshesTheTabs() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openTab(main, InventoryFragment.class);
        View operations = main.findViewById(R.id.right_function_iv);
        View back = main.findViewById(R.id.left_function_iv);
        assertEquals(View.VISIBLE, operations.getVisibility());
        assertEquals(View.GONE, back.getVisibility());

        addMember(me, "小李", Role.CLERK_UUID);
        waitUntil(() -> operations.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, back.getVisibility());
    }
}
