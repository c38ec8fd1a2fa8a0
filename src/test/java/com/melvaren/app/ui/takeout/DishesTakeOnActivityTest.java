/*
 * Exercises putting a dish on a takeout platform and taking it off from the dish list, with
 * DishService and the other app services run by TakeoutTestData against a local CloudServer. Setup
 * signs in and binds platform 1 on the server before any shelving. shelf clicks the row's on-shelf
 * or off-shelf button and then the first entry of the platform popup. waitUntil pumps the started
 * services until the take-on screen finishes or the expected toast arrives. Results are checked in
 * the dish's stored takeout status and in the dish list the server reports for the platform.
 */
package com.melvaren.app.ui.takeout;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.catering.R;
import com.melvaren.app.ui.product.ProductListActivity;
import com.melvaren.app.ui.shelve.DishesTakeOnActivity;
import com.melvaren.useragent.net.takeout.TakeoutApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A dish put on 美团 and taken off from the dish list, through DishService and the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DishesTakeOnActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TakeoutTestData data;

    @Before
    public void setUp() throws Exception {
        data = new TakeoutTestData(tmp.newFolder("cloud"));
        data.signIn();
        // Binds platform 1 for the signed-in token before any dish is put on.
        new TakeoutApiClient().bind(data.token(), "", 1);
    }

    @After
    public void tearDown() {
        data.stop();
    }

    private static ProductListActivity dishList(TakeoutTestData data) {
        Intent intent = new Intent(data.app, ProductListActivity.class).putExtra("extra.productType", 2);
        return Robolectric.buildActivity(ProductListActivity.class, intent).setup().get();
    }

    /**
     * Taps 上架 or 下架 on the dish's row, then 美团 in the platform popup
     */
    private void shelf(ProductListActivity list, int buttonId) {
        ListView rows = list.findViewById(R.id.product_list_lv);
        // Clicks the button on every visible row that has it. Each test adds only one dish, so
        // exactly one button is tapped.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View button = rows.getChildAt(i).findViewById(buttonId);
            if (button != null) {
                button.performClick();
            }
        }
        // The popup is taken from the application shadow. Its child 1 is the list whose item 0 is
        // clicked to pick the platform.
        ViewGroup popup = (ViewGroup) shadowOf(data.app).getLatestPopupWindow().getContentView();
        ((ListView) popup.getChildAt(1)).performItemClick(null, 0, 0);
    }

    private static String header(DishesTakeOnActivity activity) {
        ListView list = activity.findViewById(R.id.simple_list_lv);
        // Child 0 of the list is a TextView header telling how the dish stands on the platform.
        return ((TextView) list.getChildAt(0)).getText().toString();
    }

    @Test
    public void putsADishOnAndTakesItOff() throws Exception {
        String uuid = data.addDish("红烧肉", 38, "mt-1");
        ProductListActivity list = dishList(data);

        // A freshly added dish has status 1 in every slot, so taking it off is refused with a
        // toast.
        shelf(list, R.id.product_shelf_off_tv);
        assertEquals("该菜品无需下架", ShadowToast.getTextOfLatestToast());

        // Putting on does not act at once. It starts DishesTakeOnActivity, which the test builds
        // from the started intent and confirms through the title's function view.
        shelf(list, R.id.product_shelf_on_tv);
        Intent started = shadowOf(list).getNextStartedActivity();
        DishesTakeOnActivity takeOn = Robolectric.buildActivity(DishesTakeOnActivity.class, started).setup().get();
        assertEquals("上架到美团", ((TextView) takeOn.findViewById(R.id.common_title_content_tv)).getText().toString());
        takeOn.findViewById(R.id.common_title_function_tv).performClick();
        data.waitUntil(takeOn::isFinishing);
        assertEquals("上架成功", ShadowToast.getTextOfLatestToast());
        // After putting on, slot 1 of the dish's status is 0. After taking off it is back to 1,
        // and the server lists no dishes for platform 1.
        assertEquals(0, data.dish(uuid).takeout.getStatus(1));

        shelf(list, R.id.product_shelf_off_tv);
        data.waitUntil(() -> "下架成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, data.dish(uuid).takeout.getStatus(1));
        assertEquals(0, new TakeoutApiClient().queryDishes(data.token(), "", 1, new java.util.ArrayList<>()).size());
    }

    @Test
    public void showsTheDishAsListedOnThePlatform() throws Exception {
        String uuid = data.addDish("红烧肉", 38, "mt-1");
        Intent intent = new Intent(data.app, DishesTakeOnActivity.class).putExtra("extra.cuisine", data.dish(uuid))
                .putExtra("extra.platform", 1);
        DishesTakeOnActivity first = Robolectric.buildActivity(DishesTakeOnActivity.class, intent).setup().get();
        // Before any shelving the header says the platform has no such dish. After confirming, a
        // second screen built from the same intent shows the name and the price 38 with two
        // decimals.
        data.waitUntil(() -> "美团上没有该菜品".equals(header(first)));

        first.findViewById(R.id.common_title_function_tv).performClick();
        data.waitUntil(first::isFinishing);
        DishesTakeOnActivity again = Robolectric.buildActivity(DishesTakeOnActivity.class, intent).setup().get();
        data.waitUntil(() -> "美团上: 红烧肉  ￥38.00".equals(header(again)));
    }
}
