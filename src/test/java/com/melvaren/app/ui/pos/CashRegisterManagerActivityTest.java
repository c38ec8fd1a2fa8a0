/*
 * Runs the cash register manager screen against a LAN setup that LanDevices builds in a temporary
 * folder: a main register signs in, a second device joins the same book, and a web service is
 * created. The screen must first report that no main register is set. After the set button is
 * pressed, it must name this device as main with its service host and list the joined device as
 * assistant. The book info service must store that host, and a heartbeat post to it must answer
 * success.
 */
package com.melvaren.app.ui.pos;

import android.widget.TextView;

import com.melvaren.app.res.common.R;
import com.melvaren.lib.common.http.HttpParams;
import com.melvaren.lib.common.http.HttpResult;
import com.melvaren.lib.webserver.LanDevices;
import com.melvaren.lib.webserver.MMRWebService;
import com.melvaren.useragent.OnlineSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.melvaren.lib.webserver.LanDevices.waitUntil;
import static org.junit.Assert.assertEquals;

/**
 * The owner makes this device the main register on the cash register screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CashRegisterManagerActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LanDevices lan;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh folder for the stored cloud data, and tearDown stops what this
        // creates.
        lan = new LanDevices(tmp.newFolder("cloud"));
    }

    @After
    public void tearDown() {
        lan.stop();
    }

    private static String text(CashRegisterManagerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void makesThisDeviceTheMainRegister() throws Exception {
        lan.signInMainRegister();
        LanDevices.join("13700000042", ((OnlineSession) lan.mainRegister).getBookId());
        LanDevices.sync();
        lan.mainService = Robolectric.buildService(MMRWebService.class).create();
        CashRegisterManagerActivity activity = Robolectric.buildActivity(CashRegisterManagerActivity.class).setup().get();
        LanDevices.runStarted(lan.app, lan.mainService);
        waitUntil(() -> "当前没有设置主收银机".equals(text(activity, R.id.main_cr_tv)));

        activity.findViewById(R.id.set_main_cr_btn).performClick();
        LanDevices.runStarted(lan.app, lan.mainService);
        waitUntil(() -> text(activity, R.id.main_cr_tv).equals("主收银机: 13700000041(本机) http://127.0.0.1:6688"));
        assertEquals("副收银机: 13700000042", text(activity, R.id.assistant_cr_tv));
        assertEquals("http://127.0.0.1:6688",
                lan.mainRegister.getServiceManager().getBookInfoService().getMainCashierHost());
        HttpResult answer = new HttpParams().put("bid", "").put("deviceId", "99").post("http://127.0.0.1:6688/device/heartbeat");
        assertEquals("success", answer.getStatus());
    }
}
