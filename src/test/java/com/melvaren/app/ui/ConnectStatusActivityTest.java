/*
 * Drives the connection-status screen of a second device against a main register that LanDevices
 * runs in the same process, with its data kept in a per-test temporary folder. setUp starts the
 * main register and signs in the second device before each test, and tearDown stops them
 * afterwards. The test alternates a retry click with LanDevices.runStarted, which runs the work
 * queued on the second device's service. It then polls with waitUntil until the expected panel is
 * visible. Destroying the main service between two retries makes the later attempt end on the
 * failure panel.
 */
package com.melvaren.app.ui;

import android.view.View;
import android.widget.TextView;

import com.melvaren.app.res.common.R;
import com.melvaren.lib.webserver.LanDevices;
import com.melvaren.lib.webserver.MMRWebService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import static com.melvaren.lib.webserver.LanDevices.waitUntil;
import static org.junit.Assert.assertEquals;

/**
 * The connection status of a second device: retrying finds the main register, and after the main
 * register stops a retry shows the connection lost.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectStatusActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LanDevices lan;

    @Before
    public void setUp() throws Exception {
        // A new folder from the rule per test, so each test's cloud data lives in its own
        // directory that the rule deletes afterwards.
        lan = new LanDevices(tmp.newFolder("cloud"));
        lan.startMainRegister();
        lan.signInSecond();
    }

    @After
    public void tearDown() {
        // Stops what setUp started, so the next test's setUp does not find a register already
        // running.
        lan.stop();
    }

    private static boolean shown(ConnectStatusActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(ConnectStatusActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void retryFindsTheMainRegisterAndThenItsLoss() throws Exception {
        // Only created, not started: its started work runs only when the test calls runStarted, so
        // the test decides when each lookup happens.
        ServiceController<MMRWebService> secondService = Robolectric.buildService(MMRWebService.class).create();
        ConnectStatusActivity activity = Robolectric.buildActivity(ConnectStatusActivity.class).setup().get();
        // Runs the work that opening the screen queued on the second service; after it, the
        // failure panel is expected to be visible.
        LanDevices.runStarted(lan.app, secondService);
        assertEquals(true, shown(activity, R.id.connect_fail_ll));

        // The retrying panel is asserted at once, before any service work has run.
        activity.findViewById(R.id.connect_retry_tv).performClick();
        assertEquals(true, shown(activity, R.id.connect_retry_ll));
        LanDevices.runStarted(lan.app, secondService);
        // The main info arrives through asynchronous service work, so this polls instead of
        // asserting once.
        waitUntil(() -> shown(activity, R.id.show_main_info_ll));
        assertEquals("13700000041", text(activity, R.id.main_machine_name_tv));
        assertEquals("127.0.0.1", text(activity, R.id.main_machine_host_tv));

        // Takes the main register off the network so that the next retry cannot reach it.
        lan.mainService.destroy();
        lan.mainService = null;
        activity.findViewById(R.id.connect_retry_tv).performClick();
        LanDevices.runStarted(lan.app, secondService);
        waitUntil(() -> shown(activity, R.id.connect_fail_ll));
        // A lost connection must also hide the main info panel that the earlier retry made
        // visible.
        assertEquals(false, shown(activity, R.id.show_main_info_ll));
        // This service was built by the test, not by lan, so the test destroys it itself.
        secondService.destroy();
    }
}
