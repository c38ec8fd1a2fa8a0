/*
 * Registers a local broadcast receiver that keeps every reply to "action.returnManifest". It then
 * starts three returns with ManifestOperateService.startReturnManifest, runs each with
 * runStartedJobs, and waits for each one by reply count. A scan-paid sale is returned: the reply
 * is true, the sale is marked returned, and the stock goes from 9 back to 10. A second scan-paid
 * sale, with payAccountCode set to 1002002, is refused: the reply is false, the description starts
 * with 退款失败, and the sale is not returned. The same sale, reloaded with the code set to NULL, is
 * then returned, and the stock goes from 9 back to 10.
 */
package com.melvaren.app.ui.checkout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.service.ManifestOperateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.melvaren.app.ui.checkout.CheckoutTestData.services;
import static com.melvaren.app.ui.checkout.CheckoutTestData.stock;
import static com.melvaren.app.ui.checkout.CheckoutTestData.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Whole returns through the checkout service: a scan-paid sale refunded through the gateway stand-in
 * first; a gateway with no such payment refuses the refund; a sale not paid online is returned at once.
 */
@RunWith(RobolectricTestRunner.class)
public class ReturnManifestTest {

    @Test
    public void returnsWithAndWithoutRefund() throws InterruptedException {
        CheckoutTestData data = new CheckoutTestData();
        data.addGoods(2, "红烧肉", 38, 10);
        // Replies are appended in arrival order, so indexes 0, 1 and 2 match the three returns.
        final List<Intent> replies = new ArrayList<>();
        LocalBroadcastManager.getInstance(data.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, new IntentFilter("action.returnManifest"));

        Manifest scanned = MsPayActivityTest.payByScan(data);
        // The opening stock of 10 minus the unit sold by scan.
        assertEquals(9, stock("红烧肉"), 0.001);
        ManifestOperateService.startReturnManifest(data.app, scanned, "");
        data.runStartedJobs();
        // Each return is expected to broadcast exactly one reply, so the count tells when it has
        // finished.
        waitUntil(() -> replies.size() == 1);
        assertTrue(replies.get(0).getBooleanExtra("extra.result", false));
        assertTrue(services().getManifestService().getManifest(scanned.getId()).isReturned());
        assertEquals(10, stock("红烧肉"), 0.001);

        Manifest refused = MsPayActivityTest.payByScan(data);
        // Both the object handed to the service and the stored row get the new code, so the two
        // agree.
        refused.payAccountCode = "1002002";
        services().getDatabaseService().getWritableDatabase().execSQL(
                "UPDATE t_manifest SET payAccountCode = ? WHERE uuid = ?", new Object[]{"1002002", refused.getId()});
        ManifestOperateService.startReturnManifest(data.app, refused, "");
        data.runStartedJobs();
        waitUntil(() -> replies.size() == 2);
        // The default is true, so only an explicit false result passes.
        assertFalse(replies.get(1).getBooleanExtra("extra.result", true));
        assertTrue(replies.get(1).getStringExtra("extra.resultDesc").startsWith("退款失败"));
        assertFalse(services().getManifestService().getManifest(refused.getId()).isReturned());

        // Reloaded from the database, so the object reflects the stored row after the refused
        // return.
        Manifest noGateway = services().getManifestService().getManifest(refused.getId());
        services().getDatabaseService().getWritableDatabase().execSQL(
                "UPDATE t_manifest SET payAccountCode = NULL WHERE uuid = ?", new Object[]{noGateway.getId()});
        ManifestOperateService.startReturnManifest(data.app, noGateway, "");
        data.runStartedJobs();
        waitUntil(() -> replies.size() == 3);
        assertTrue(replies.get(2).getBooleanExtra("extra.result", false));
        // The second sale took the stock to 9 and the refused return left it there; this return
        // brings it back to 10.
        assertEquals(10, stock("红烧肉"), 0.001);
    }
}
