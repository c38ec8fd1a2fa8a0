/*
 * Recharges a member's stored-value card. The member is added as a contact, the members' discount
 * is set on the card screen and the member is found there by phone, then the cash payment screen
 * started from it takes the money. After the payment screen finishes, the balance is read through
 * the manifest service and the discount straight from t_contacts, keyed by the contact's uuid.
 */
package com.melvaren.app.ui.checkout;

import android.content.Intent;
import android.database.Cursor;

import com.melvaren.app.catering.R;
import com.melvaren.app.ui.pay.PayCashActivity;
import com.melvaren.app.ui.storedcard.StoredCardDiscountActivity;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestCondition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.melvaren.app.ui.checkout.CheckoutTestData.click;
import static com.melvaren.app.ui.checkout.CheckoutTestData.next;
import static com.melvaren.app.ui.checkout.CheckoutTestData.services;
import static com.melvaren.app.ui.checkout.CheckoutTestData.text;
import static com.melvaren.app.ui.checkout.CheckoutTestData.type;
import static com.melvaren.app.ui.checkout.CheckoutTestData.waitFinished;
import static org.junit.Assert.assertEquals;

/**
 * The stored-value card: the members' discount set, a member found by phone recharged in cash, the
 * balance and the discount on the member, the recharge saved.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredCardRechargeTest {

    @Test
    public void rechargesAMemberInCash() throws InterruptedException {
        CheckoutTestData data = new CheckoutTestData();
        // addContact returns the contact's uuid, which is used below as the key for both the
        // balance and the t_contacts row.
        String member = CheckoutTestData.addContact("张三", "13800000001", "会员");
        StoredCardDiscountActivity card = CheckoutTestData.open(StoredCardDiscountActivity.class,
                new Intent(data.app, StoredCardDiscountActivity.class));
        // The discount is applied before the recharge, and the check below reads it back from the
        // member's row.
        type(card, R.id.stored_card_discount_et, "0.9");
        click(card, R.id.stored_card_discount_btn);
        type(card, R.id.stored_card_phone_et, "13800000001");
        type(card, R.id.stored_card_amount_et, "100");
        // Recharging opens PayCashActivity, whose amount due equals the 100 typed here.
        click(card, R.id.stored_card_recharge_btn);

        PayCashActivity pay = next(card, PayCashActivity.class);
        assertEquals("应收 ￥100.00", text(pay, R.id.pay_cash_info_tv));
        type(pay, R.id.pay_cash_received_et, "100");
        click(pay, R.id.pay_cash_btn);
        // Blocks until the cash screen has finished, so the recharge is saved before anything is
        // read.
        waitFinished(pay);

        // A first recharge of 100 on a new member leaves a balance of 100.
        assertEquals(100, services().getManifestService().getStoredValueBalance(member), 0.001);
        // The discount is checked in the database row itself, not through a screen.
        try (Cursor cursor = services().getDatabaseService().getReadableDatabase()
                .rawQuery("SELECT discount FROM t_contacts WHERE uuid = ?", new String[]{member})) {
            cursor.moveToFirst();
            assertEquals(0.9, cursor.getDouble(0), 0.001);
        }
        // The recharge is saved as a manifest of its own, the first one the query returns.
        List<Manifest> saved = services().getManifestService().queryManifests(new ManifestCondition());
        assertEquals(18, saved.get(0).type);
    }
}
