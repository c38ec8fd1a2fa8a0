/*
 * Exercises the shop's QR code screen against a local server and a local printer. One test
 * switches to the retail app type and checks the single shop code, saving it to a file and sending
 * it by ACTION_SEND. The other adds two tables, connects a NetworkPrinter to a PrinterStandIn that
 * writes to a file, and batch-prints one code per table. tearDown restores the catering type and
 * drops every printer connection, so neither carries over into the next test.
 */
package com.melvaren.app.ui.shop;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.catering.R;
import com.melvaren.app.helper.FeatureHelper;
import com.melvaren.app.print.NetworkPrinter;
import com.melvaren.app.printer.PrinterConnection;
import com.melvaren.app.printer.PrinterConnectionManager;
import com.melvaren.app.util.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import printer.PrinterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The small shop's QR code page: one code saved and shared; with tables, one code per table, printed.
 */
@RunWith(RobolectricTestRunner.class)
public class SmallShopQrActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ShopTestData shop;

    @Before
    public void setUp() throws Exception {
        shop = new ShopTestData(tmp.newFolder("cloud"), "13700000017");
        // a file name the test machine can store whatever its locale
        shop.openShop("Corner");
    }

    @After
    public void tearDown() {
        // FeatureHelper keeps the app type set by shopCodeShownSavedAndShared, so it is put back
        // to catering here.
        FeatureHelper.init("catering", FeatureHelper.APP_TYPE_CATERING);
        for (PrinterConnection connection : PrinterConnectionManager.getInstance().getConnections()) {
            connection.stop();
            // Connections live in the PrinterConnectionManager instance rather than in the test,
            // so each is stopped and removed by its address.
            PrinterConnectionManager.getInstance().unregister(connection.getAddress());
        }
        shop.stop();
    }

    @Test
    public void shopCodeShownSavedAndShared() throws Exception {
        FeatureHelper.init("retail", FeatureHelper.APP_TYPE_RETAIL);
        SmallShopQrActivity qr = Robolectric.buildActivity(SmallShopQrActivity.class).setup().get();
        TextView name = qr.findViewById(R.id.small_shop_name_tv);
        // The name appears once the page has loaded the shop, which happens during waitUntil's
        // service and looper rounds.
        shop.waitUntil(() -> "Corner".equals(name.getText().toString()));
        assertEquals(View.VISIBLE, qr.findViewById(R.id.small_shop_qr_dw).getVisibility());

        qr.findViewById(R.id.small_shop_save_qr_code_tv).performClick();
        shop.waitUntil(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        // The saved image is looked up under the shop's name.
        assertTrue(ImageLoader.getShareFile(shop.app, "Corner").exists());

        ResolveInfo sharer = new ResolveInfo();
        sharer.activityInfo = new ActivityInfo();
        sharer.activityInfo.packageName = "com.example.chat";
        sharer.activityInfo.name = "Share";
        shadowOf(shop.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), sharer);
        qr.findViewById(R.id.small_shop_share_tv).performClick();
        Intent shared = shadowOf(qr).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The shared Uri points at the saved image, Corner.png.
        assertTrue(shared.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("Corner.png"));
    }

    @Test
    public void oneCodePerTableListedAndPrinted() throws Exception {
        shop.addTable("大厅", "1");
        // Two tables in two regions, so the page should list two codes.
        shop.addTable("包间", "8");
        File printed = tmp.newFile("printed.bin");
        // Whatever the printer side receives ends up in printed, which text() reads back.
        PrinterStandIn standIn = PrinterStandIn.start(0, printed);
        try {
            new NetworkPrinter(shop.app, "127.0.0.1:" + standIn.getPort(), "前台", "127.0.0.1", standIn.getPort()).connect();
            // Waits until the manager lists the connection before the page is opened.
            shop.waitUntil(() -> !PrinterConnectionManager.getInstance().getConnections().isEmpty());

            SmallShopQrActivity qr = Robolectric.buildActivity(SmallShopQrActivity.class).setup().get();
            ListView list = qr.findViewById(R.id.small_shop_qr_code_lv);
            shop.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

            shadowOf(qr).clickMenuItem(R.id.menu_batch_print);
            // 包间8 is the region name and table name run together; the wait ends once that table's
            // code has been printed.
            shop.waitUntil(() -> text(printed).contains("包间8"));
            String page = text(printed);
            // The page is passed as the message so a failure shows what was printed; each code
            // carries the menu URL with this shop and a tableId.
            assertTrue(page, page.contains("大厅1") && page.contains("/smallshop/menu?shopId=" + shop.shopId + "&tableId="));
        } finally {
            // The printer side is stopped even when an assertion fails.
            standIn.stop();
        }
    }

    private static String text(File file) {
        try {
            // The bytes are decoded as GBK; any read error gives "", so a polling condition reads
            // as not yet true instead of throwing.
            return new String(Files.readAllBytes(file.toPath()), Charset.forName("GBK"));
        } catch (Exception e) {
            return "";
        }
    }
}
