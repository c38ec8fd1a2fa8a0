/*
 * Checks the about screen by building it twice in one test. The release build shows the version,
 * hides the server switch and shows nothing when the wechat row is tapped. Debug is then turned on
 * and the server URL is pointed at a local CloudServer, so the switch flips its label and the same
 * tap ends in a toast reading success.
 */
package com.melvaren.app.ui.main;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melvaren.app.catering.R;
import com.melvaren.app.ui.AboutActivity;
import com.melvaren.useragent.config.ShopConfig;

import org.junit.After;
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
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // ShopConfig keeps static settings that outlive this test, so debug is switched off again
        // here even when an assertion failed.
        ShopConfig.setDebug(false);
    }

    @Test
    public void showsVersionAndInDebugTestsTheCloudConnection() throws Exception {
        AboutActivity release = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Melvaren 1.0 版", ((TextView) release.findViewById(R.id.activity_about_version_tv)).getText().toString());
        assertEquals(View.GONE, release.findViewById(R.id.activity_about_change_server_ly).getVisibility());
        release.findViewById(R.id.activity_about_wechat_ll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The looper has drained, so no toast here means the release screen gave no visible result
        // for the tap.
        assertNull(ShadowToast.getLatestToast());

        // Port 0 is passed and the real port is read back with getPort to build the server URL.
        CloudServer cloud = CloudServer.start(0, tmp.newFolder("cloud"));
        try {
            ShopConfig.setServerUrl("http://127.0.0.1:" + cloud.getPort());
            ShopConfig.setDebug(true);
            AboutActivity debug = Robolectric.buildActivity(AboutActivity.class).setup().get();
            TextView server = debug.findViewById(R.id.activity_about_server_tv);
            assertEquals("当前: 公有云", server.getText().toString());
            debug.findViewById(R.id.activity_about_change_server_ly).performClick();
            assertEquals("当前: 私有云", server.getText().toString());
            ShopConfig.setPrivateCloud(false);

            debug.findViewById(R.id.activity_about_wechat_ll).performClick();
            // The reply arrives asynchronously, so this polls for it. Each of up to 300 rounds
            // advances the looper 20 ms and sleeps 10 ms of real time, roughly 3 s of wall time,
            // and the loop stops at the first toast.
            for (int i = 0; i < 300 && ShadowToast.getLatestToast() == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(10);
            }
            assertEquals("success", ShadowToast.getTextOfLatestToast());
        } finally {
            cloud.stop();
        }
    }
}
