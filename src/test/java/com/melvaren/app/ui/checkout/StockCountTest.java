/*
 * Runs a stock count on the inventory product screen. Each material row is tapped and a counted
 * amount is typed into its dialog, then the title button saves the count. The count helper idles
 * the looper after every dialog so the next tap sees the updated list. The save is awaited before
 * stock and the saved manifest are read through the shared services.
 */
package com.melvaren.app.ui.checkout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.melvaren.app.catering.R;
import com.melvaren.app.ui.product.ChooseInventoryProductActivity;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestCondition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static com.melvaren.app.ui.checkout.CheckoutTestData.click;
import static com.melvaren.app.ui.checkout.CheckoutTestData.editTextIn;
import static com.melvaren.app.ui.checkout.CheckoutTestData.idle;
import static com.melvaren.app.ui.checkout.CheckoutTestData.services;
import static com.melvaren.app.ui.checkout.CheckoutTestData.stock;
import static com.melvaren.app.ui.checkout.CheckoutTestData.tapRow;
import static com.melvaren.app.ui.checkout.CheckoutTestData.waitFinished;
import static org.junit.Assert.assertEquals;

/**
 * A stock count from the stock tab's 原料盘点: counted amounts typed per material, the count saved and
 * the stock set to the counted amounts.
 */
@RunWith(RobolectricTestRunner.class)
public class StockCountTest {

    /**
     * Taps a material row, fills the dialog's edit text with the counted amount and confirms it.
     */
    private static void count(ChooseInventoryProductActivity screen, int row, String counted) throws InterruptedException {
        tapRow(screen, R.id.simple_list_lv, row);
        // This screen builds a platform android.app.AlertDialog, so the latest one is taken from
        // ShadowAlertDialog rather than ShadowDialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        editTextIn(dialog.getWindow().getDecorView()).setText(counted);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the confirmed count is handled before the next row is tapped.
        idle();
    }

    @Test
    public void countsAndAdjustsStock() throws InterruptedException {
        CheckoutTestData data = new CheckoutTestData();
        data.addGoods(1, "面粉", 2, 10);
        data.addGoods(1, "白糖", 3, 5);
        // the stock tab's 原料盘点 opens the screen in its default mode
        ChooseInventoryProductActivity screen = CheckoutTestData.open(ChooseInventoryProductActivity.class,
                new Intent(data.app, ChooseInventoryProductActivity.class));
        count(screen, 0, "8");
        count(screen, 1, "6.5");
        // Each counted material adds one operation, so two typed rows give two.
        assertEquals(2, data.service.getOperationCount());

        // The title's function text saves the count. The screen finishes once the save is done,
        // hence waitFinished before anything is read.
        click(screen, R.id.common_title_function_tv);
        waitFinished(screen);
        // Stock equals the counted amount rather than a change to it, and 6.5 shows that
        // fractional counts are kept.
        assertEquals(8, stock("面粉"), 0.001);
        assertEquals(6.5, stock("白糖"), 0.001);
        // With a default ManifestCondition the count is the first manifest returned, and it
        // carries one counting transaction per counted material.
        List<Manifest> saved = services().getManifestService().queryManifests(new ManifestCondition());
        assertEquals(8, saved.get(0).type);
        assertEquals(2, saved.get(0).countingTransactions.length);
    }
}
