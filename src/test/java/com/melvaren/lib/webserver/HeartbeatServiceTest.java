/*
 * Starts a main register and a second device on loopback, then runs HeartbeatService on the second
 * device. `idleFor` advances the main looper in 100 ms steps while sleeping the same real time, so
 * both the service's delayed posts and the network threads move on. The test checks that the
 * service stays up while the web service answers, and stops itself with a toast once that service
 * is destroyed.
 */
package com.melvaren.lib.webserver;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The heartbeat of a second device: it checks the main register every 5 seconds and reports the
 * loss after the main register has not answered four times in a row.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LanDevices lan;

    @Before
    public void setUp() throws Exception {
        lan = new LanDevices(tmp.newFolder("cloud"));
        // The main register signs in and starts its web service before the second device signs in,
        // since signInSecond wipes the install.
        lan.startMainRegister();
        lan.signInSecond();
    }

    @After
    public void tearDown() {
        lan.stop();
    }

    private static void idleFor(long seconds) throws InterruptedException {
        // Ten steps per second, for example 7 seconds is 70 steps of 100 ms looper time and 100 ms
        // sleep.
        for (long i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    @Test
    public void keepsSecondDeviceConnectedAndReportsTheLoss() throws Exception {
        ServiceController<HeartbeatService> heartbeat = Robolectric.buildService(HeartbeatService.class).create();
        // Seven seconds covers a first check at the 5-second interval.
        idleFor(7);
        assertEquals("账本同步成功", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(heartbeat.get()).isStoppedBySelf());

        lan.mainService.destroy();
        // Cleared so tearDown's lan.stop does not destroy the service a second time.
        lan.mainService = null;
        // Polls second by second for up to 30 seconds, enough for the misses in a row the service
        // needs before it stops.
        for (int i = 0; i < 30 && !shadowOf(heartbeat.get()).isStoppedBySelf(); i++) {
            idleFor(1);
        }
        // One more second lets the loss toast be posted after the stop.
        idleFor(1);
        assertTrue(shadowOf(heartbeat.get()).isStoppedBySelf());
        assertTrue("无法连接至主收银机".equals(ShadowToast.getTextOfLatestToast()));
        heartbeat.destroy();
    }
}
