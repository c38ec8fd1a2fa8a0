/*
 * Signs in online, then adds flour as type 1 with 10 in stock and buns as type 2 with no stock. It
 * saves a bill of materials that uses 0.5 flour per bun. ChooseProductActivity is opened with mode
 * 3, the first row is tapped twice, and the title action confirms. The assembly job is then run on
 * the checkout service. The result is 2 buns and 10 − 2 × 0.5 = 9 flour.
 */
package com.melvaren.app.ui.checkout;

import android.content.ContentValues;
import android.content.Intent;

import com.melvaren.app.catering.R;
import com.melvaren.app.ui.product.ChooseProductActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudServer;

import static com.melvaren.app.ui.checkout.CheckoutTestData.click;
import static com.melvaren.app.ui.checkout.CheckoutTestData.services;
import static com.melvaren.app.ui.checkout.CheckoutTestData.stock;
import static com.melvaren.app.ui.checkout.CheckoutTestData.tapRow;
import static com.melvaren.app.ui.checkout.CheckoutTestData.waitFinished;
import static org.junit.Assert.assertEquals;

/**
 * Assembly from the stock tab's 原料拆装: two dishes made, their materials taken from stock.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductAssembleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void assemblesDishesFromMaterials() throws Exception {
        CloudServer cloud = CheckoutTestData.signIn(tmp.newFolder(), "13700000032");
        try {
            CheckoutTestData data = new CheckoutTestData();
            String flour = data.addGoods(1, "面粉", 2, 10);
            // A stock of 0 writes no beginningInventory, so the bun has no opening count.
            String bun = data.addGoods(2, "馒头", 3, 0);
            ContentValues bom = new ContentValues();
            bom.put("cuisineUUID", bun);
            // The material is referenced by the id that addGoods returned for the flour.
            bom.put("boms", "[{\"materialUUID\":\"" + flour + "\",\"materialName\":\"面粉\",\"count\":0.5}]");
            services().getProductService().saveBoms(bom);

            ChooseProductActivity screen = CheckoutTestData.open(ChooseProductActivity.class,
                    new Intent(data.app, ChooseProductActivity.class).putExtra("extra.mode", 3));
            // Two taps on row 0 are expected to set a count of 2.
            tapRow(screen, R.id.simple_list_lv, 0);
            tapRow(screen, R.id.simple_list_lv, 0);
            click(screen, R.id.common_title_function_tv);
            // Confirming only queues a service job; the assembly happens here, before the screen
            // is awaited.
            data.runStartedJobs();
            waitFinished(screen);
            // 10 − 2 × 0.5 = 9.
            assertEquals(9, stock("面粉"), 0.001);
            assertEquals(2, stock("馒头"), 0.001);
        } finally {
            // The server is stopped even when an assertion fails.
            cloud.stop();
        }
    }
}
