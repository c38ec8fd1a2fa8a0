/*
 * Puts two units of a 38.00 dish in the sale and pays cash, with 76.00 due. Receiving 50 shows
 * 26.00 short and is refused, while receiving 100 shows 24.00 change. The AsyncTask executor is
 * replaced with a list so the save cannot finish between two quick taps, and the second tap must
 * show the saving toast. The held tasks are then run. The pay screen and the sale screen finish,
 * one cash sale of 76 is stored, and the stock falls from 10 to 8.
 */
package com.melvaren.app.ui.checkout;

import com.melvaren.app.catering.R;
import com.melvaren.app.ui.manifest.SaleManifestActivity;
import com.melvaren.app.ui.pay.PayCashActivity;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestCondition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.melvaren.app.ui.checkout.CheckoutTestData.click;
import static com.melvaren.app.ui.checkout.CheckoutTestData.next;
import static com.melvaren.app.ui.checkout.CheckoutTestData.services;
import static com.melvaren.app.ui.checkout.CheckoutTestData.stock;
import static com.melvaren.app.ui.checkout.CheckoutTestData.tapRow;
import static com.melvaren.app.ui.checkout.CheckoutTestData.text;
import static com.melvaren.app.ui.checkout.CheckoutTestData.type;
import static com.melvaren.app.ui.checkout.CheckoutTestData.waitFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Cash: the change shown, a short amount refused, the sale saved paid in cash and the stock reduced.
 */
@RunWith(RobolectricTestRunner.class)
public class PayCashActivityTest {

    @Test
    public void paysCashAndSavesTheSale() throws InterruptedException {
        CheckoutTestData data = new CheckoutTestData();
        data.addGoods(2, "红烧肉", 38, 10);
        SaleManifestActivity sale = SaleManifestActivityTest.startSale(data);
        tapRow(sale, R.id.sale_product_lv, 0);
        // Two taps on the same row give a quantity of 2, so 2 × 38 = 76.00 is due.
        tapRow(sale, R.id.sale_product_lv, 0);

        click(sale, R.id.sale_cash_btn);
        PayCashActivity pay = next(sale, PayCashActivity.class);
        assertEquals("应收 ￥76.00", text(pay, R.id.pay_cash_info_tv));
        type(pay, R.id.pay_cash_received_et, "50");
        // 76 − 50 leaves 26.00 short.
        assertEquals("还差 ￥26.00", text(pay, R.id.pay_cash_change_tv));
        click(pay, R.id.pay_cash_btn);
        assertEquals("实收现金不足", ShadowToast.getTextOfLatestToast());
        // The shortfall is refused with a toast, and the screen stays open.
        assertFalse(pay.isFinishing());

        type(pay, R.id.pay_cash_received_et, "100");
        // 100 − 76 gives 24.00 change.
        assertEquals("找零 ￥24.00", text(pay, R.id.pay_cash_change_tv));
        // A second tap while the save still runs
        List<Runnable> saving = new ArrayList<>();
        // AsyncTasks are only collected, not run, so the first save stays in progress.
        ShadowPausedAsyncTask.overrideExecutor(saving::add);
        // Clicks directly instead of through click(), so the looper does not idle between the two
        // taps.
        pay.findViewById(R.id.pay_cash_btn).performClick();
        pay.findViewById(R.id.pay_cash_btn).performClick();
        assertEquals("正在保存, 请稍候", ShadowToast.getTextOfLatestToast());
        // The executor is restored before the held saves run, so anything they start runs
        // normally.
        ShadowPausedAsyncTask.reset();
        saving.forEach(Runnable::run);
        waitFinished(pay);
        // Finishing the payment also finishes the sale screen that opened it.
        assertTrue(sale.isFinishing());

        List<Manifest> saved = services().getManifestService().queryManifests(new ManifestCondition());
        assertEquals(1, saved.size());
        assertEquals(1, saved.get(0).type);
        assertEquals("现金", saved.get(0).getManifestPayMethod());
        assertEquals(76, saved.get(0).calculateFinalAmount(), 0.001);
        // The opening stock of 10 minus the 2 units sold leaves 8.
        assertEquals(8, stock("红烧肉"), 0.001);
    }
}
