/*
 * Drives the owner's shop tab and the member list to check that a member who joins the owner's
 * book gets a role, and that role changes reach every device. Roles are changed from the member
 * list, and `LanDevices.sync` pushes or pulls the book through the cloud.
 * `LanDevices.freshInstall` wipes the single Robolectric application so that one process can play
 * each device in turn. `runStartedSyncs` drains the MMRDataService starts the app queued and runs
 * one sync for each. It repeats this round after round so a test can count how many rounds passed
 * before the syncs stopped starting new ones.
 */
package com.melvaren.app.ui.user;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.catering.R;
import com.melvaren.app.ui.main.InventoryFragment;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.app.ui.main.StoreManageFragment;
import com.melvaren.app.ui.qrcode.QrCodeActivity;
import com.melvaren.app.ui.store.MemberActivity;
import com.melvaren.lib.modservice.service.MMRDataService;
import com.melvaren.lib.webserver.LanDevices;
import com.melvaren.useragent.AccountSession;
import com.melvaren.useragent.OnlineSession;
import com.melvaren.useragent.SessionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.melvaren.app.ui.main.MainTabsTest.openTab;
import static com.melvaren.app.ui.main.MainTabsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClerkManageActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The shop tab once its members have loaded
     */
    static MainActivity openShopTab() throws InterruptedException {
        // Builds and shows a new MainActivity each call, so a test that changes devices gets a tab
        // that reads the current install's data, not an activity left over from the previous
        // device.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openTab(main, StoreManageFragment.class);
        waitUntil(() -> ((GridView) main.findViewById(R.id.fragment_setting_member_view)).getChildCount() > 0);
        return main;
    }

    private static ListView moreMembers(MainActivity main) {
        main.findViewById(R.id.setting_fragment_more_member_btn).performClick();
        // The button only queues an intent, so the next started activity is taken from the shadow
        // and built by hand; the returned list belongs to that new ClerkManageActivity.
        return Robolectric.buildActivity(ClerkManageActivity.class, shadowOf(main).getNextStartedActivity()).setup().get()
                .findViewById(R.id.simple_list_lv);
    }

    /**
     * Picks the second member's role: the owner is not offered, so 0 is 店长 and 1 店员
     */
    private static void setRole(ListView list, int choice) {
        // Position 1 is the second row; row 0 is the owner, whose role this helper never changes.
        list.performItemClick(null, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, choice);
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    @Test
    public void memberJoinsAndHisRoleReachesTheBooksDevices() throws Exception {
        // Starts the cloud on a free port and points ShopConfig at it; the finally block stops the
        // cloud even when an assertion fails.
        LanDevices lan = new LanDevices(tmp.newFolder("cloud"));
        try {
            lan.signIn("13700000030", "127.0.0.1");
            MainActivity main = openShopTab();
            GridView members = main.findViewById(R.id.fragment_setting_member_view);
            // Before anyone joins, child 1 of the grid is the invite cell, whose click starts
            // QrCodeActivity with the book id in "extra.data".
            members.getChildAt(1).findViewById(R.id.member_icon).performClick();
            Intent invite = shadowOf(main).getNextStartedActivity();
            assertEquals(QrCodeActivity.class.getName(), invite.getComponent().getClassName());
            String bookId = invite.getStringExtra("extra.data");
            // Joins through the member's own account against the cloud, leaving this device's
            // session as the owner's.
            LanDevices.join("13700000031", bookId);

            LanDevices.sync();
            // Three cells after the sync: owner, the new member, and the invite cell that moves
            // behind them.
            waitUntil(() -> members.getChildCount() == 3);
            assertEquals("13700000031", text(members.getChildAt(1), R.id.member_name));
            assertEquals("员", text(members.getChildAt(1), R.id.member_role));
            // The same cell now opens MemberActivity, since it holds a member instead of the
            // invite.
            members.getChildAt(1).findViewById(R.id.member_icon).performClick();
            assertEquals(MemberActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            ListView list = moreMembers(main);
            // Each row is the phone, two spaces, then the role text; row 1 reads "店员" before the
            // change.
            assertEquals("13700000031  店员", list.getAdapter().getItem(1));
            setRole(list, 0);
            assertEquals("13700000031  店长", list.getAdapter().getItem(1));
            // Pushes the role change to the cloud before the wipe below, which would otherwise
            // lose it.
            LanDevices.sync();

            // the member's own device opens the owner's book as 店长
            LanDevices.freshInstall();
            lan.signIn("13700000031", "127.0.0.2");
            assertEquals(bookId, ((OnlineSession) SessionManager.getInstance(lan.app).getCurrentSession()).getBookId());
            assertTrue(AccountSession.isManager());

            // the owner on another device has the role from the book, and sets it back
            LanDevices.freshInstall();
            lan.signIn("13700000030", "127.0.0.3");
            list = moreMembers(openShopTab());
            assertEquals("13700000031  店长", list.getAdapter().getItem(1));
            // Choice 1 in the role dialog sets the member back to "店员".
            setRole(list, 1);
            LanDevices.sync();

            // the member's device follows at its next sync, and its tabs with it
            LanDevices.freshInstall();
            // Signs in directly rather than through lan.signIn, so no sync runs yet and the role
            // the device acts on is the one it holds before the sync below.
            SessionManager.getInstance(lan.app).signIn("13700000031", "pw");
            MainActivity mine = Robolectric.buildActivity(MainActivity.class).setup().get();
            openTab(mine, InventoryFragment.class);
            View operations = mine.findViewById(R.id.right_function_iv);
            assertEquals(View.VISIBLE, operations.getVisibility());
            LanDevices.sync();
            // The operations button is hidden once the sync delivers the "店员" role and the
            // inventory tab refreshes.
            waitUntil(() -> operations.getVisibility() == View.GONE);
            assertTrue(AccountSession.isClerk());
        } finally {
            lan.stop();
        }
    }

    /**
     * Runs the book syncs that the app started (MMRDataService.startDataSync), round after round,
     * until none waits; the rounds it took, 3 when a third round still finds some waiting
     */
    private static int runStartedSyncs(Application app) throws Exception {
        // Each round first drains every queued service start, counting only MMRDataService ones
        // and dropping the rest. For example, if round 0 finds 1 and runs it, round 1 finds 1 and
        // runs it, and round 2 finds 0, the method returns 2. The cap at round 3 ends a chain
        // where every sync starts another.
        for (int round = 0; ; round++) {
            int syncs = 0;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                syncs += MMRDataService.class.getName().equals(intent.getComponent().getClassName()) ? 1 : 0;
            }
            // Returning before running the syncs means the result counts the rounds that found
            // syncs queued, not the syncs themselves.
            if (syncs == 0 || round == 3) {
                return round;
            }
            for (int i = 0; i < syncs; i++) {
                LanDevices.sync();
            }
        }
    }

    @Test
    public void syncsStartedWithTheStockTabOpenSettle() throws Exception {
        LanDevices lan = new LanDevices(tmp.newFolder("cloud"));
        try {
            lan.signIn("13700000032", "127.0.0.1");
            // Joins the member to the owner's book while the owner's session is still current,
            // since its book id is read from it.
            LanDevices.join("13700000033", ((OnlineSession) SessionManager.getInstance(lan.app).getCurrentSession()).getBookId());
            LanDevices.freshInstall();
            RegisterGuideActivity signIn = Robolectric.buildActivity(RegisterGuideActivity.class).setup().get();
            ((EditText) signIn.findViewById(R.id.register_phone_et)).setText("13700000033");
            ((EditText) signIn.findViewById(R.id.register_password_et)).setText("pw");
            // Signs in through the sign-in screen, which queues its own data sync instead of
            // running one as lan.signIn does.
            RegisterGuideActivityTest.press(signIn, R.id.register_login_btn, "已登录: 13700000033");
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            openTab(main, InventoryFragment.class);
            View operations = main.findViewById(R.id.right_function_iv);
            assertEquals(View.VISIBLE, operations.getVisibility());

            // the sign-in's sync brings his 店员 role: the tabs refresh once, and the sync that starts brings nothing
            assertEquals(2, runStartedSyncs(lan.app));
            assertEquals(View.GONE, operations.getVisibility());
            LanDevices.sync();
            // An explicit sync with no change in role queues no further sync, so zero rounds run.
            assertEquals(0, runStartedSyncs(lan.app));
        } finally {
            lan.stop();
        }
    }
}
