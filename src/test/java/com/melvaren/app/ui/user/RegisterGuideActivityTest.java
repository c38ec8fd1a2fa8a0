/*
 * Drives the sign-in screen against a cloud started fresh for each test to check register,
 * sign-out and a refused password. `press` clicks a button, then steps the main looper until a
 * toast has been shown and the status line reads the expected text. Because that toast check
 * counts every toast shown, the test resets the shadow's toasts before each later press.
 */
package com.melvaren.app.ui.user;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.catering.R;
import com.melvaren.lib.modservice.service.MMRDataService;
import com.melvaren.useragent.AccountSession;
import com.melvaren.useragent.config.ShopConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cloud.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterGuideActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, and ShopConfig is pointed at whatever port it
        // got.
        cloud = CloudServer.start(0, tmp.newFolder("cloud"));
        ShopConfig.setServerUrl("http://127.0.0.1:" + cloud.getPort());
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    public static void press(RegisterGuideActivity activity, int button, String expectedStatus) throws InterruptedException {
        activity.findViewById(button).performClick();
        TextView status = activity.findViewById(R.id.register_status_tv);
        // Up to 1500 tries of 20 ms looper time plus 10 ms real sleep, so the background request
        // gets at least 15 s of wall time before failing.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Both conditions are needed: on the refused login the status already reads "未登录"
            // before the click, so only a newly shown toast shows the request has finished.
            if (ShadowToast.shownToastCount() > 0 && status.getText().toString().equals(expectedStatus)) {
                return;
            }
            Thread.sleep(10);
        }
        fail("status stayed " + status.getText());
    }

    @Test
    public void signInRefusesWrongPasswordThenSignsInAndOut() throws Exception {
        RegisterGuideActivity activity = Robolectric.buildActivity(RegisterGuideActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.register_phone_et)).setText("13900000002");
        ((EditText) activity.findViewById(R.id.register_password_et)).setText("right");
        press(activity, R.id.register_register_btn, "已登录: 13900000002");
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(AccountSession.isLoggedIn());
        // Signing in queues an MMRDataService start, which is read back from the activity's
        // shadow.
        assertEquals(MMRDataService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        ShadowToast.reset();
        press(activity, R.id.register_logout_btn, "未登录");
        assertFalse(AccountSession.isLoggedIn());

        ShadowToast.reset();
        ((EditText) activity.findViewById(R.id.register_password_et)).setText("wrong");
        press(activity, R.id.register_login_btn, "未登录");
        assertFalse(AccountSession.isLoggedIn());
        // The refused login still shows a toast, needed to end the press, but not the success
        // text.
        assertFalse("登录成功".equals(ShadowToast.getTextOfLatestToast()));
    }
}
