package com.melvaren.app.ui.user;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.widget.GridView;
import android.widget.ListView;

import com.melvaren.app.catering.R;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.ui.main.StoreManageFragment;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.useragent.SessionManager;
import com.melvaren.useragent.config.ShopConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cloud.CloudServer;

import static com.melvaren.app.ui.main.MainTabsTest.openTab;
import static com.melvaren.app.ui.main.MainTabsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClerkManageActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static void addMember(String userId, String nickname, String roleUUID) {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put("userId", userId);
        values.put("nickname", nickname);
        values.put("roleUUID", roleUUID);
        app.getContentResolver().insert(ManifestNotifier.Member.getUri(app.getPackageName()), values);
    }

    /**
     * The shop tab once its members have loaded
     */
    static MainActivity openShopTab() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openTab(main, StoreManageFragment.class);
        waitUntil(() -> ((GridView) main.findViewById(R.id.fragment_setting_member_view)).getChildCount() > 0);
        return main;
    }

    @Test
    public void clerkMadeManagerFromMoreMembers() throws Exception {
        CloudServer cloud = CloudServer.start(0, tmp.newFolder("cloud"));
        try {
            ShopConfig.setServerUrl("http://127.0.0.1:" + cloud.getPort());
            SessionManager manager = SessionManager.getInstance(RuntimeEnvironment.getApplication());
            manager.register("13700000030", "pw");
            manager.signIn("13700000030", "pw");
            addMember(manager.getUserInfo().getUserId(), "老板", Role.OWNER_UUID);
            addMember("90001", "小王", Role.CLERK_UUID);
            MainActivity main = openShopTab();

            main.findViewById(R.id.setting_fragment_more_member_btn).performClick();
            ClerkManageActivity clerks = Robolectric.buildActivity(ClerkManageActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup().get();
            ListView list = clerks.findViewById(R.id.simple_list_lv);
            assertEquals("老板  店主", list.getAdapter().getItem(0));
            assertEquals("小王  店员", list.getAdapter().getItem(1));

            list.performItemClick(null, 1, 1);
            // the owner is not offered: 店长, 店员
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            assertEquals("小王  店长", list.getAdapter().getItem(1));
        } finally {
            cloud.stop();
        }
    }
}
