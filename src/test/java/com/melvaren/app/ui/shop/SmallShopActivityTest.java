/*
 * Drives the small shop's entry screens with an account that has not opened a shop yet. The first
 * test follows the QR screen's refusal to the enable screen and on to the open form. The second
 * fills the open form through its popups, checks that a missing phone is refused, and then reads
 * the opened shop back from the server.
 */
package com.melvaren.app.ui.shop;

import android.widget.EditText;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSON;
import com.melvaren.app.catering.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.melvaren.app.ui.shop.ShopTestData.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Enabling and opening the small shop, signed in against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SmallShopActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ShopTestData shop;

    @Before
    public void setUp() throws Exception {
        // No openShop here: both tests need an account without a shop.
        shop = new ShopTestData(tmp.newFolder("cloud"), "13700000016");
    }

    @After
    public void tearDown() {
        shop.stop();
    }

    @Test
    public void shopNotOpenedLeadsThroughEnableToTheOpenForm() throws Exception {
        SmallShopQrActivity qr = Robolectric.buildActivity(SmallShopQrActivity.class).setup().get();
        // waitUntil runs any services the screen starts and returns once the screen has finished.
        shop.waitUntil(qr::isFinishing);
        assertEquals("小麦铺未开通", ShadowToast.getTextOfLatestToast());

        EnableSmallShopActivity enable = next(qr, EnableSmallShopActivity.class);
        enable.findViewById(R.id.enable_small_shop_tv).performClick();
        // Checked without waitUntil, because the click finishes the screen at once.
        assertTrue(enable.isFinishing());
        next(enable, OpenSmallShopActivity.class);
    }

    @Test
    public void openWithNamePhoneAndAddressPickedDownToTheStreet() throws Exception {
        OpenSmallShopActivity form = Robolectric.buildActivity(OpenSmallShopActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.small_shop_name_et)).setText("街角小店");
        form.findViewById(R.id.small_shop_choose_time_tv).performClick();
        PopupWindow hours = shadowOf(shop.app).getLatestPopupWindow();
        // The time popup's default range is accepted as it is.
        hours.getContentView().findViewById(R.id.time_range_confirm_tv).performClick();

        form.findViewById(R.id.small_shop_choose_area_tv).performClick();
        // Province, then city, then district on successive wheels; pick waits for each name to
        // appear, so a wheel filled late still works.
        shop.pick("北京市");
        shop.pick("北京市");
        shop.pick("朝阳区");
        form.findViewById(R.id.small_shop_choose_street_tv).performClick();
        shop.pick("建外街道");
        ((EditText) form.findViewById(R.id.small_shop_detail_et)).setText("建国路1号");
        ((EditText) form.findViewById(R.id.small_shop_manager_et)).setText("王五");

        form.findViewById(R.id.open_small_shop_tv).performClick();
        assertEquals("请填写手机号", ShadowToast.getTextOfLatestToast());
        // Everything but the phone is filled, so the refusal is about the phone alone and the form
        // stays open.
        assertFalse(form.isFinishing());

        ((EditText) form.findViewById(R.id.small_shop_phone_et)).setText("13800000000");
        form.findViewById(R.id.open_small_shop_tv).performClick();
        shop.waitUntil(form::isFinishing);
        assertEquals("开通成功", ShadowToast.getTextOfLatestToast());
        // A successful open lands on the QR screen.
        next(form, SmallShopQrActivity.class);

        // The shop name in the menu is the one typed into the form.
        String menu = shop.call("menu", "shopId", shop.shopId).getData();
        assertEquals("街角小店", JSON.parseObject(menu).getString("shopName"));
    }
}
