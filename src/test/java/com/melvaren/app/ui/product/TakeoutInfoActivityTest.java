/*
 * Checks that a takeout code typed into TakeoutInfoActivity reaches the stored dish. The editor is
 * opened for a new dish, and its takeout row starts TakeoutInfoActivity for a result. The test
 * builds that activity from the captured intent, fills the first input and confirms. The result is
 * handed back to the editor by hand, the editor saves on its finish menu item, and the dish is
 * then read again through the product service.
 */
package com.melvaren.app.ui.product;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melvaren.app.catering.R;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.useragent.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static com.melvaren.app.ui.product.ProductTestData.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TakeoutInfoActivityTest {

    private final ProductTestData data = new ProductTestData();

    @Test
    public void editsADishsTakeoutCodes() throws Exception {
        Cuisine dish = new Cuisine();
        // Stock 0 gives the dish no opening stock record.
        dish.uuid = data.addGoods(2, "红烧肉", data.addCategory("热菜"), data.addUnit("份"), 38, 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductEditActivity.class)
                .putExtra("extra.productType", 2).putExtra("extra.product", dish);
        ProductEditActivity editor = Robolectric.buildActivity(ProductEditActivity.class, intent).setup().get();

        editor.findViewById(R.id.info_cuisine_ly).performClick();
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        TakeoutInfoActivity info = Robolectric.buildActivity(TakeoutInfoActivity.class, started.intent).setup().get();
        ViewGroup inputs = info.findViewById(R.id.takeout_info_ll);
        assertEquals("红烧肉 美团编号", ((EditText) inputs.getChildAt(0)).getHint().toString());
        ((EditText) inputs.getChildAt(0)).setText("mt-8");
        info.findViewById(R.id.common_title_function_tv).performClick();

        // Activities built separately are not linked, so the result code and intent are delivered
        // to the editor through its shadow.
        shadowOf(editor).receiveResult(started.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        // Runs the editor's handling of the result before the finish click saves.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(editor).clickMenuItem(R.id.menu_item_finished);
        // Polls until the editor is finishing, pumping the looper so the save can run.
        waitUntil(editor::isFinishing);

        Cuisine stored = SessionManager.getInstance(RuntimeEnvironment.getApplication()).getCurrentSession()
                .getServiceManager().getProductService().getCuisine(dish.uuid);
        assertEquals("mt-8", stored.takeout.getBindID(1));
        // Only the first input was filled, so the second code stays unset.
        assertNull(stored.takeout.getBindID(2));
    }
}
