/*
 * Drives the order screen through Robolectric with data staged by CheckoutTestData. The three
 * tests cover a shipment sale built from tapped product rows, a table order refused while it has
 * no lines, and a redraw that races the order being cleared. Each test makes its own
 * CheckoutTestData, opens the activity, taps rows and buttons, and reads back the line list and
 * the summary text. data.service is read and changed directly alongside the screen, as the third
 * test does when it finishes the order during a redraw.
 */
package com.melvaren.app.ui.checkout;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.melvaren.app.catering.R;
import com.melvaren.app.ui.manifest.SaleManifestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.melvaren.app.ui.checkout.CheckoutTestData.click;
import static com.melvaren.app.ui.checkout.CheckoutTestData.open;
import static com.melvaren.app.ui.checkout.CheckoutTestData.row;
import static com.melvaren.app.ui.checkout.CheckoutTestData.rowCount;
import static com.melvaren.app.ui.checkout.CheckoutTestData.tapRow;
import static com.melvaren.app.ui.checkout.CheckoutTestData.text;
import static com.melvaren.app.ui.checkout.CheckoutTestData.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The order screen: a sale started, dishes added, a quantity changed, a discount and an erase amount.
 */
@RunWith(RobolectricTestRunner.class)
public class SaleManifestActivityTest {

    /**
     * Opens the order screen with the isShipment extra set. It is public and static so the printer
     * tests can start their sales from the same state.
     */
    public static SaleManifestActivity startSale(CheckoutTestData data) throws InterruptedException {
        Intent intent = new Intent(data.app, SaleManifestActivity.class).putExtra("extra.isShipment", true);
        return open(SaleManifestActivity.class, intent);
    }

    @Test
    public void buildsASaleWithQuantityDiscountAndErase() throws InterruptedException {
        CheckoutTestData data = new CheckoutTestData();
        data.addGoods(2, "红烧肉", 38, 10);
        data.addGoods(2, "米饭", 2, 10);
        SaleManifestActivity sale = startSale(data);
        assertEquals("出货开单", text(sale, R.id.common_title_content_tv));
        // With the shipment extra, the service reports operation type 1 and the order button stays
        // hidden.
        assertEquals(1, data.service.getOperationType());
        assertEquals(View.GONE, sale.findViewById(R.id.sale_order_btn).getVisibility());

        // Each tapped product row adds one line with a count of 1, so two taps give two lines.
        tapRow(sale, R.id.sale_product_lv, 0);
        tapRow(sale, R.id.sale_product_lv, 1);
        assertEquals(2, rowCount(sale, R.id.sale_line_lv));

        tapRow(sale, R.id.sale_line_lv, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText count = CheckoutTestData.editTextIn(dialog.getWindow().getDecorView());
        count.setText("3");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the main looper run the list refresh before the rows are read.
        CheckoutTestData.idle();
        assertEquals(Arrays.asList("红烧肉 ×1  ￥38.00", "米饭 ×3  ￥6.00"),
                Arrays.asList(row(sale, R.id.sale_line_lv, 0), row(sale, R.id.sale_line_lv, 1)));
        // The total is 38 × 1 + 2 × 3 = 44.00, with no discount yet.
        assertEquals("合计 ￥44.00  优惠 ￥0.00  应收 ￥44.00", text(sale, R.id.sale_summary_tv));

        // A rate of 0.9 on 44.00 gives 39.60, and erasing 0.6 drops that to 39.00, so 优惠 shows
        // 44.00 − 39.00 = 5.00.
        type(sale, R.id.sale_discount_et, "0.9");
        click(sale, R.id.sale_discount_btn);
        type(sale, R.id.sale_erase_et, "0.6");
        click(sale, R.id.sale_erase_btn);
        assertEquals("合计 ￥44.00  优惠 ￥5.00  应收 ￥39.00", text(sale, R.id.sale_summary_tv));

        // A rate of 1.5 is above 1 and leaves the summary exactly as it was, discount and erase
        // included.
        type(sale, R.id.sale_discount_et, "1.5");
        click(sale, R.id.sale_discount_btn);
        assertEquals("合计 ￥44.00  优惠 ￥5.00  应收 ￥39.00", text(sale, R.id.sale_summary_tv));
    }

    @Test
    public void refusesATableOrderWithNoDishes() throws InterruptedException {
        CheckoutTestData data = new CheckoutTestData();
        // The order is started and seated at table 3 on the service before the screen opens with
        // the prepared extra, and that screen shows the order button.
        data.service.startManifest(1);
        data.service.setDiningTable(3, "大厅3");
        SaleManifestActivity sale = open(SaleManifestActivity.class,
                new Intent(data.app, SaleManifestActivity.class).putExtra("extra.prepared", true));
        assertEquals(View.VISIBLE, sale.findViewById(R.id.sale_order_btn).getVisibility());
        click(sale, R.id.sale_order_btn);
        // An order with no lines is refused with a toast, and the screen stays open.
        assertEquals("请添加商品", ShadowToast.getTextOfLatestToast());
        assertFalse(sale.isFinishing());
    }

    @Test
    public void redrawsWhileTheSaveClearsTheOrder() throws InterruptedException {
        CheckoutTestData data = new CheckoutTestData();
        data.addGoods(2, "红烧肉", 38, 10);
        data.addGoods(2, "米饭", 2, 10);
        SaleManifestActivity sale = startSale(data);
        tapRow(sale, R.id.sale_product_lv, 0);
        // the save (a worker thread) clears the open order while the screen draws its first line
        ((ListView) sale.findViewById(R.id.sale_line_lv)).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Finishes the order from inside the adapter's change notification, and only while
                // the list still reports one line, so the clear lands while the second line is
                // being drawn.
                if (rowCount(sale, R.id.sale_line_lv) == 1) {
                    data.service.finishOrderManifest();
                }
            }
        });
        tapRow(sale, R.id.sale_product_lv, 1);
        // After the order is finished underneath it, the adapter still reports both lines and the
        // activity finishes.
        assertEquals(2, rowCount(sale, R.id.sale_line_lv));
        assertTrue(sale.isFinishing());
    }
}
