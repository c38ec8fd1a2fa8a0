/*
 * Signs an owner in on the cloud, then stops it, and opens the settings screen from the shop tab's
 * settings button. The test checks that row 0 toggles the shop mode in the stored book info and
 * that row 1 opens AboutActivity.
 */
package com.melvaren.app.ui.user;

import android.content.Intent;
import android.widget.ListView;

import com.melvaren.app.catering.R;
import com.melvaren.app.ui.AboutActivity;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.lib.webserver.LanDevices;
import com.melvaren.useragent.SessionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.melvaren.app.ui.user.ClerkManageActivityTest.openShopTab;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void ownerSwitchesTheShopModeFromTheSettingsButton() throws Exception {
        LanDevices lan = new LanDevices(tmp.newFolder("cloud"));
        lan.signIn("13700000035", "127.0.0.1");
        // Stopping right after sign-in leaves no web service and no cloud running, so the rest of
        // the test runs on the local book only.
        lan.stop();
        MainActivity main = openShopTab();
        main.findViewById(R.id.base_settings_iv).performClick();
        // The settings button only queues an intent; the activity is built from it by hand.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = settings.findViewById(R.id.simple_list_lv);
        assertEquals("店铺模式: 快餐", list.getAdapter().getItem(0));

        // One click moves the mode from "快餐" to "桌台", and the book info's shopMode becomes 1.
        list.performItemClick(null, 0, 0);
        assertEquals("店铺模式: 桌台", list.getAdapter().getItem(0));
        assertEquals(1, SessionManager.getInstance(settings).getCurrentSession().getServiceManager()
                .getBookInfoService().getBookInfo().shopMode);
        list.performItemClick(null, 1, 1);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
    }
}
