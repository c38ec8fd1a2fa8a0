package com.melvaren.app.ui.checkout;

import com.melvaren.app.catering.R;
import com.melvaren.app.ui.manifest.SaleManifestActivity;
import com.melvaren.app.ui.pay.CreditPayActivity;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestCondition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.melvaren.app.ui.checkout.CheckoutTestData.addContact;
import static com.melvaren.app.ui.checkout.CheckoutTestData.click;
import static com.melvaren.app.ui.checkout.CheckoutTestData.next;
import static com.melvaren.app.ui.checkout.CheckoutTestData.services;
import static com.melvaren.app.ui.checkout.CheckoutTestData.tapRow;
import static com.melvaren.app.ui.checkout.CheckoutTestData.text;
import static com.melvaren.app.ui.checkout.CheckoutTestData.type;
import static com.melvaren.app.ui.checkout.CheckoutTestData.waitUntil;
import static org.junit.Assert.assertEquals;

/**
 * On credit: refused until a customer is found by phone, then saved as 赊销 for that customer.
 */
@RunWith(RobolectricTestRunner.class)
public class CreditPayActivityTest {

    @Test
    public void paysOnCreditForACustomer() throws InterruptedException {
        CheckoutTestData data = new CheckoutTestData();
        data.addGoods(2, "红烧肉", 38, 10);
        addContact("老王", "13800000001", "供应商");
        addContact("张三", "13800000002", "客户");
        SaleManifestActivity sale = SaleManifestActivityTest.startSale(data);
        tapRow(sale, R.id.sale_product_lv, 0);

        click(sale, R.id.sale_credit_btn);
        CreditPayActivity pay = next(sale, CreditPayActivity.class);
        assertEquals("赊账金额 ￥38.00", text(pay, R.id.credit_pay_info_tv));
        type(pay, R.id.credit_pay_phone_et, "13800000001");
        assertEquals("未找到往来单位", text(pay, R.id.credit_pay_contacts_tv));
        click(pay, R.id.credit_pay_btn);
        assertEquals("请先选择往来单位", ShadowToast.getTextOfLatestToast());

        type(pay, R.id.credit_pay_phone_et, "13800000002");
        assertEquals("张三 13800000002", text(pay, R.id.credit_pay_contacts_tv));
        click(pay, R.id.credit_pay_btn);
        waitUntil(pay::isFinishing);

        Manifest saved = services().getManifestService().queryManifests(new ManifestCondition()).get(0);
        assertEquals("赊销", saved.getManifestPayMethod());
        assertEquals("张三", saved.consigneeName);
        assertEquals(38, saved.payments[0].amount, 0.001);
    }
}
