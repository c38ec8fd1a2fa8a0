/*
 * Walks every entry point that offers the professional upgrade, checks that each starts
 * UpgradeProfessionalActivity, then shows that the upgrade screen refuses without a purchase. A
 * local CloudServer serves a newly registered and signed-in account. ManifestOperateService is
 * bound through Robolectric, and takeout use is switched on before MainActivity is built. The
 * intent from the last tile builds the upgrade screen, whose first row must read the same after
 * the refused purchase. The finally block undoes the preference and stops the server.
 */
package com.melvaren.app.ui.professional;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.catering.R;
import com.melvaren.app.ui.MoreOperationActivity;
import com.melvaren.app.ui.MoreSettingActivity;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.ui.main.ShopManagerFragment;
import com.melvaren.app.ui.main.StoreManageFragment;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.useragent.SessionManager;
import com.melvaren.useragent.config.ShopConfig;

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
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeProfessionalActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    private static Intent upgradeStarted(Activity from) {
        // getNextStartedActivity takes the next queued start off the shadow, so consecutive checks
        // each consume one start.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(UpgradeProfessionalActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static Intent tap(Activity activity, int gridId, int position) {
        GridView grid = activity.findViewById(gridId);
        // The position doubles as the item id; getChildAt counts laid-out children, so the tile is
        // found by its position only while the grid shows from its first item.
        grid.performItemClick(grid.getChildAt(position), position, position);
        return upgradeStarted(activity);
    }

    @Test
    public void eachCallerOffersTheUpgradeWhichRefusesWithoutAPurchase() throws Exception {
        // Port 0 lets the server take any free port, which getPort reads back.
        CloudServer cloud = CloudServer.start(0, tmp.newFolder("cloud"));
        try {
            ShopConfig.setServerUrl("http://127.0.0.1:" + cloud.getPort());
            SessionManager.getInstance(app).register("13700000040", "pw");
            SessionManager.getInstance(app).signIn("13700000040", "pw");
            // Any bindService to this component receives the binder from a service that
            // Robolectric set up.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ManifestOperateService.class),
                    Robolectric.setupService(ManifestOperateService.class).onBind(null));
            AppPreferences.setUseTakeout(true);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

            // home: taking orders needs the professional version; shop tab: its tip and the owner's tiles
            openTab(main, ShopManagerFragment.class);
            main.findViewById(R.id.main_purchase_btn).performClick();
            upgradeStarted(main);
            StoreManageFragment shop = openTab(main, StoreManageFragment.class);
            shop.getView().findViewById(R.id.base_professional_btn).performClick();
            upgradeStarted(main);
            tap(main, R.id.setting_container_gv, 1);
            tap(main, R.id.store_operate_gv, 5);
            // MoreSettingActivity and MoreOperationActivity are built on their own rather than
            // reached from main, and their tiles are checked the same way.
            tap(Robolectric.buildActivity(MoreSettingActivity.class, new Intent(app, MoreSettingActivity.class)).setup().get(),
                    R.id.more_setting_gv, 13);
            Intent intent = tap(Robolectric.buildActivity(MoreOperationActivity.class, new Intent(app, MoreOperationActivity.class))
                    .setup().get(), R.id.more_operation_gv, 3);

            UpgradeProfessionalActivity upgrade = Robolectric.buildActivity(UpgradeProfessionalActivity.class, intent).setup().get();
            ListView list = upgrade.findViewById(R.id.simple_list_lv);
            assertEquals("专业版: 未开通", list.getAdapter().getItem(0));
            // With no purchase made, picking the third row must show the refusal toast and leave
            // the status row unchanged.
            list.performItemClick(null, 2, 2);
            assertEquals("未完成购买, 专业版未开通", ShadowToast.getTextOfLatestToast());
            assertEquals("专业版: 未开通", list.getAdapter().getItem(0));
        } finally {
            // the preferences outlive a test
            AppPreferences.setUseTakeout(false);
            cloud.stop();
        }
    }
}
