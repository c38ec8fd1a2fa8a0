/*
 * Registers and signs in an account on a freshly started cloud, then opens and releases table 7
 * with order "S001" twice through CashierServiceBase. The test watches the strings returned and
 * the table usages kept by the session's TableUsageService.
 */
package com.melvaren.lib.modservice.cashier;

import com.melvaren.lib.modcore.TableUsageService;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.useragent.AppSession;
import com.melvaren.useragent.SessionManager;
import com.melvaren.useragent.config.ShopConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloud.CloudServer;

import static org.junit.Assert.assertEquals;

/**
 * Releasing a table that has a small-shop order cancels the order on the cloud first; a cancel the
 * cloud refuses keeps the table open.
 */
@RunWith(RobolectricTestRunner.class)
public class CashierServiceBaseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void releaseWithOrderCancelsItOnTheCloud() throws Exception {
        CloudServer cloud = CloudServer.start(0, tmp.newFolder("cloud"));
        try {
            ShopConfig.setServerUrl("http://127.0.0.1:" + cloud.getPort());
            SessionManager manager = SessionManager.getInstance(RuntimeEnvironment.getApplication());
            // The account is new on this cloud, so the register result is not checked before
            // signing in.
            manager.register("13700000020", "pw");
            manager.signIn("13700000020", "pw");
            AppSession session = manager.getCurrentSession();
            TableUsageService usages = session.getServiceManager().getTableUsageService();
            CashierServiceBase cashier = new CashierServiceBase(session);

            TableUsage usage = new TableUsage();
            usage.tableID = 7;
            usage.orderID = "S001";
            // An empty string is what openTable and unlockTable return on success.
            assertEquals("", cashier.openTable(usage));
            assertEquals("", cashier.unlockTable(7, "S001"));
            // A release that succeeds leaves no usage behind.
            assertEquals(0, usages.getTableUsages().size());

            assertEquals("", cashier.openTable(usage));
            // The second release cancels the same order "S001" again; the cloud refuses, the
            // message comes back, and the usage from the second open stays.
            assertEquals("订单已撤销", cashier.unlockTable(7, "S001"));
            assertEquals(1, usages.getTableUsages().size());
        } finally {
            cloud.stop();
        }
    }
}
