/*
 * Covers scan payment through MsPayActivity, where MsSettleService decides whether a trade counts
 * as paid. The test shows that both the QR button and the auth-code scan report 用户未支付 and save
 * nothing until markPaid is called. The trade number is the one the checkout service reports as
 * its payment note. payByScan is the same path with the trade marked paid before the scan, and
 * ReturnManifestTest uses it to get a scan-paid sale.
 */
package com.melvaren.app.ui.checkout;

import com.melvaren.app.catering.R;
import com.melvaren.app.ui.manifest.SaleManifestActivity;
import com.melvaren.app.ui.pay.MsPayActivity;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestCondition;
import com.melvaren.lib.modservice.service.MsSettleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.melvaren.app.ui.checkout.CheckoutTestData.click;
import static com.melvaren.app.ui.checkout.CheckoutTestData.next;
import static com.melvaren.app.ui.checkout.CheckoutTestData.services;
import static com.melvaren.app.ui.checkout.CheckoutTestData.tapRow;
import static com.melvaren.app.ui.checkout.CheckoutTestData.text;
import static com.melvaren.app.ui.checkout.CheckoutTestData.type;
import static com.melvaren.app.ui.checkout.CheckoutTestData.waitFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Scan to pay through the gateway stand-in: unpaid until the test marks the trade paid.
 */
@RunWith(RobolectricTestRunner.class)
public class MsPayActivityTest {

    /**
     * Sells one unit of the first product row and pays it by scan. It returns the element at index
     * 0 of the unfiltered manifest query.
     */
    public static Manifest payByScan(CheckoutTestData data) throws InterruptedException {
        SaleManifestActivity sale = SaleManifestActivityTest.startSale(data);
        tapRow(sale, R.id.sale_product_lv, 0);
        click(sale, R.id.sale_scan_btn);
        MsPayActivity pay = next(sale, MsPayActivity.class);
        // Reads the trade number from the service after the pay screen has opened, and marks it
        // paid before the scan, so the first scan succeeds.
        MsSettleService.markPaid(data.service.getPaymentNote());
        type(pay, R.id.ms_pay_auth_et, "134567890123456789");
        click(pay, R.id.ms_pay_scan_btn);
        waitFinished(pay);
        return services().getManifestService().queryManifests(new ManifestCondition()).get(0);
    }

    @Test
    public void unpaidUntilTheCustomerPays() throws InterruptedException {
        CheckoutTestData data = new CheckoutTestData();
        data.addGoods(2, "红烧肉", 38, 10);
        SaleManifestActivity sale = SaleManifestActivityTest.startSale(data);
        tapRow(sale, R.id.sale_product_lv, 0);
        click(sale, R.id.sale_scan_btn);
        MsPayActivity pay = next(sale, MsPayActivity.class);
        assertEquals("应收 ￥38.00", text(pay, R.id.ms_pay_debt_tv));

        click(pay, R.id.ms_pay_wx_qr_btn);
        // Only the prefix of the QR text is checked.
        assertTrue(text(pay, R.id.ms_pay_qr_tv).startsWith("请顾客扫码付款"));
        // The QR step already leaves the unpaid result on screen.
        assertEquals("付款失败: 用户未支付", text(pay, R.id.ms_pay_result_tv));
        type(pay, R.id.ms_pay_auth_et, "134567890123456789");
        click(pay, R.id.ms_pay_scan_btn);
        assertEquals("付款失败: 用户未支付", text(pay, R.id.ms_pay_result_tv));
        assertFalse(pay.isFinishing());
        // While the trade is unpaid, no sale is saved.
        assertTrue(services().getManifestService().queryManifests(new ManifestCondition()).isEmpty());

        // The service's payment note becomes the saved sale's id, as the assertion below checks.
        String tradeNo = data.service.getPaymentNote();
        MsSettleService.markPaid(tradeNo);
        click(pay, R.id.ms_pay_scan_btn);
        waitFinished(pay);
        Manifest saved = services().getManifestService().queryManifests(new ManifestCondition()).get(0);
        assertEquals(tradeNo, saved.getId());
        // The scan-paid sale carries payAccountCode 1002001. ReturnManifestTest changes this field
        // to choose how a return is handled.
        assertEquals("1002001", saved.payAccountCode);
        assertEquals("扫码支付", saved.getManifestPayMethod());
        // paid into the WeChat account, which the first scan payment makes
        assertFalse(services().getManifestService().getWeChatAccountUUID().isEmpty());
        assertEquals(services().getManifestService().getWeChatAccountUUID(), saved.payments[0].paymentUUID);
    }
}
