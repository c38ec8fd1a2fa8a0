/*
 * Exercises the product editor end to end. Each test opens ProductEditActivity with a product type
 * extra, and with an existing product when editing, drives its rows and child screens, and saves
 * with the finished menu item. It then reads what reached the content provider and services. Child
 * screens are built by hand from the intent the editor recorded, filled and finished, and their
 * result code and intent are fed back to the editor, with the main looper idled so the editor
 * applies them. Saves are polled for with waitUntil rather than asserted at once.
 */
package com.melvaren.app.ui.product;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.melvaren.app.catering.R;
import com.melvaren.app.ui.type.CategoryListActivity;
import com.melvaren.app.ui.unit.UnitListActivity;
import com.melvaren.lib.common.util.FileUtils;
import com.melvaren.lib.modcore.ProductService;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.useragent.SessionManager;
import com.melvaren.useragent.config.ShopConfig;

import cloud.CloudServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.melvaren.app.ui.product.ProductTestData.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The product editor and the screens it opens, through the real presenters, provider and database.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductEditActivityTest {

    /**
     * Seeding and lookup helper that holds the resolver and package name used in every provider
     * query here.
     */
    private final ProductTestData data = new ProductTestData();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static ProductEditActivity open(Intent intent) {
        return Robolectric.buildActivity(ProductEditActivity.class, intent).setup().get();
    }

    private static Intent addIntent(int type) {
        // Type 1 is used for the material test (title 添加原料) and 2 for dishes (修改菜品, 请输入菜品名称);
        // storedGoods and storedNames take the same number.
        return new Intent(RuntimeEnvironment.getApplication(), ProductEditActivity.class).putExtra("extra.productType", type);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a row of the editor and returns the screen it started for a result.
     */
    private static ShadowActivity.IntentForResult clickFor(Activity editor, int id) {
        editor.findViewById(id).performClick();
        // Consumes the next recorded start, so each call must pair with one click that starts a
        // screen.
        return shadowOf(editor).getNextStartedActivityForResult();
    }

    /**
     * Hands the child's result back to the editor.
     */
    private static void giveBack(Activity editor, ShadowActivity.IntentForResult started, Activity child) {
        // The child must have called finish; the result code and intent it set are what is handed
        // back.
        assertTrue(child.isFinishing());
        // The original request intent is passed so Robolectric can match it to the request code
        // the editor used.
        shadowOf(editor).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Runs the posted work so the editor's rows show the result before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Types the values into the rows of a child form screen, in order, and presses 完成.
     */
    private static <T extends Activity> T fillForm(Class<T> screen, Intent intent, String... values) {
        T child = Robolectric.buildActivity(screen, intent).setup().get();
        ViewGroup form = child.findViewById(R.id.product_form_ll);
        // One value per form row; the price form here has three rows and the barcode form two.
        assertEquals(values.length, form.getChildCount());
        for (int i = 0; i < values.length; i++) {
            ((EditText) form.getChildAt(i).findViewById(R.id.product_form_value_et)).setText(values[i]);
        }
        // Pressing 完成 sets the result and finishes the child; giveBack then checks isFinishing.
        shadowOf(child).clickMenuItem(R.id.menu_item_finished);
        return child;
    }

    private static <T extends Activity> T pickFromList(Class<T> screen, Intent intent, String name) throws Exception {
        T child = Robolectric.buildActivity(screen, intent).setup().get();
        ListView list = child.findViewById(R.id.sku_list_lv);
        // Waits for both adapter items and laid-out rows, since the click below takes the child
        // view at the same index as the adapter item.
        waitUntil(() -> list.getAdapter().getCount() > 0 && list.getChildCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((com.melvaren.app.ui.sku.SkuBaseListActivity.SkuItem2) list.getAdapter().getItem(i)).getName())) {
                // getChildAt(i) uses the adapter index as a child index, which holds only while
                // the matching row is laid out from the top of the list.
                list.performItemClick(list.getChildAt(i), i, 0);
            }
        }
        return child;
    }

    private ProductService productService() {
        // Reads from SessionManager's current session, so a session must exist when this runs.
        return SessionManager.getInstance(RuntimeEnvironment.getApplication()).getCurrentSession().getServiceManager().getProductService();
    }

    private Cursor storedGoods(int type) {
        // No selection is given, so every goods row of the type comes back; callers read only the
        // first row and close the cursor.
        Cursor cursor = data.resolver.query(data.goodsUri(type), null, null, null, null);
        // Positioned on the first row so callers can read columns directly.
        cursor.moveToFirst();
        return cursor;
    }

    @Test
    public void addsMaterialWithSkuPricesBarcodesStockAndPhoto() throws Exception {
        // The seeds return new UUIDs, later compared with the stored categoryUUID and unitUUID.
        String clothes = data.addCategory("服装");
        String piece = data.addUnit("件");
        // The SKU type 尺码 with values 大 and 小 is what the SKU screen offers and what the items are
        // later split by.
        data.addSkuType("尺码", "大", "小");
        // Granted at the application level before the editor opens, so permission checks in the
        // photo flow pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ProductEditActivity editor = open(addIntent(1));
        assertEquals("添加原料", text(editor, R.id.common_title_content_tv));

        type(editor, R.id.name_product_et, "T恤");
        ShadowActivity.IntentForResult started = clickFor(editor, R.id.category_product_ly);
        giveBack(editor, started, pickFromList(CategoryListActivity.class, started.intent, "服装"));
        started = clickFor(editor, R.id.unit_product_ly);
        giveBack(editor, started, pickFromList(UnitListActivity.class, started.intent, "件"));
        assertEquals("服装", text(editor, R.id.category_product_tv));
        assertEquals("件", text(editor, R.id.unit_product_tv));
        ((CheckBox) editor.findViewById(R.id.sell_material_cb)).setChecked(true);

        // 属性: 多规格
        editor.findViewById(R.id.attribute_name_product_ly).performClick();
        ((NumberPicker) editor.findViewById(R.id.wheel_select_np)).setValue(1);
        // Wheel value 1 selects 多规格, as the assertion below shows; completing it raises a dialog
        // whose positive button must be pressed before the attribute changes.
        editor.findViewById(R.id.wheel_select_complete_tv).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle so the dialog's click handling reaches the attribute text view.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("多规格", text(editor, R.id.attribute_name_product_tv));

        started = clickFor(editor, R.id.sku_name_ly);
        // Built directly rather than through fillForm because this form holds CheckBoxes, not
        // EditText rows; checking children 1 and 2 gives 大/小.
        ProductSkuActivity skuScreen = Robolectric.buildActivity(ProductSkuActivity.class, started.intent).setup().get();
        ViewGroup form = skuScreen.findViewById(R.id.product_form_ll);
        ((CheckBox) form.getChildAt(1)).setChecked(true);
        ((CheckBox) form.getChildAt(2)).setChecked(true);
        shadowOf(skuScreen).clickMenuItem(R.id.menu_item_finished);
        giveBack(editor, started, skuScreen);
        assertEquals("大/小", text(editor, R.id.sku_name_tv));

        started = clickFor(editor, R.id.price_sku_ly);
        // Values fill the form rows in order; the stored items later read 大 59.0 and 小 49.0, so
        // the second and third rows carry the two SKUs.
        giveBack(editor, started, fillForm(SellPriceBarcodeActivity.class, started.intent, "", "59", "49"));
        assertEquals("已录入", text(editor, R.id.price_sku_tv));
        started = clickFor(editor, R.id.bar_code_sku_ly);
        // Barcodes 690001 and 690002 end up on 大 and 小 in the product items.
        giveBack(editor, started, fillForm(SellPriceBarcodeActivity.class, started.intent, "690001", "690002"));
        started = clickFor(editor, R.id.begin_inventory_sku_ly);
        // Beginning stock 10 and 20, read back from queryBeginningInventory as 大 10.0 and 小 20.0.
        giveBack(editor, started, fillForm(BeginInventoryActivity.class, started.intent, "10", "20"));
        assertEquals("已录入", text(editor, R.id.begin_inventory_sku_tv));

        pickPhoto(editor);

        shadowOf(editor).clickMenuItem(R.id.menu_item_finished);
        // Polls until the editor finishes before checking the toast and stored rows.
        waitUntil(editor::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

        String uuid;
        String skuUuid;
        // try-with-resources closes each cursor even when an assertion inside fails.
        try (Cursor goods = storedGoods(1)) {
            assertEquals("T恤", goods.getString(goods.getColumnIndex("name")));
            assertEquals(clothes, goods.getString(goods.getColumnIndex("categoryUUID")));
            assertEquals(piece, goods.getString(goods.getColumnIndex("unitUUID")));
            assertEquals(0, goods.getInt(goods.getColumnIndex("isSKUHidden")));
            String imageName = goods.getString(goods.getColumnIndex("imageName"));
            // The image name must start with product_ and name a non-empty file in the photo cache
            // dir, so the picked picture was written there.
            assertTrue(imageName.startsWith("product_"));
            assertTrue(new File(FileUtils.getPhotoCacheDir(editor), imageName).length() > 0);
            uuid = goods.getString(goods.getColumnIndex("uuid"));
            skuUuid = goods.getString(goods.getColumnIndex("skuUUID"));
        }
        List<String> items = new ArrayList<>();
        // The item URI takes the product UUID appended straight to the base URI string.
        try (Cursor cursor = data.resolver.query(Uri.parse(ManifestNotifier.Products.productItemsUri(data.pkg) + uuid), null, null, null, null)) {
            while (cursor.moveToNext()) {
                items.add(cursor.getString(cursor.getColumnIndex("skuName")) + " " + cursor.getDouble(cursor.getColumnIndex("itemPrice"))
                        + " " + cursor.getString(cursor.getColumnIndex("itemBarCode")));
            }
        }
        // Order is asserted too: 大 then 小.
        assertEquals(Arrays.asList("大 59.0 690001", "小 49.0 690002"), items);
        List<String> stock = new ArrayList<>();
        // Stock is read through the current session's product service rather than the resolver.
        try (Cursor cursor = productService().queryBeginningInventory(uuid)) {
            while (cursor.moveToNext()) {
                stock.add(cursor.getString(cursor.getColumnIndex("name")) + " " + cursor.getDouble(cursor.getColumnIndex("beginningCount")));
            }
        }
        assertEquals(Arrays.asList("大 10.0", "小 20.0"), stock);
        List<String> values = new ArrayList<>();
        // SKU values are looked up with the skuUUID stored on the goods row, not the product UUID.
        try (Cursor cursor = data.resolver.query(Uri.parse(ManifestNotifier.Skus.valuesBySkuUri(data.pkg) + skuUuid), null, null, null, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(cursor.getColumnIndex("skuValue")));
            }
        }
        assertEquals(Arrays.asList("大", "小"), values);
    }

    /**
     * A photo chosen from the device's files for the first slot.
     */
    private static void pickPhoto(ProductEditActivity editor) throws Exception {
        // The first child of the photo RecyclerView is the first slot; tapping it shows a popup
        // found through the application's latest popup window.
        RecyclerView photos = editor.findViewById(R.id.photos_product_rv);
        photos.getChildAt(0).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pick_photo_bt).performClick();
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        // The chooser must ask with ACTION_GET_CONTENT; the result is delivered below with a file
        // URI.
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shirt.png");
        // A 40 by 30 solid red PNG gives a real, decodable image file for the editor to store.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivered as RESULT_OK with the file URI as the intent data, then the looper is idled so
        // the editor takes the photo in.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void photoThatCannotBeUploadedIsNotSaved() throws Exception {
        // A cloud server on port 0, so the system picks a free port, storing its data in a
        // temporary folder, so an account can be registered and signed in against it.
        CloudServer cloud = CloudServer.start(0, tmp.newFolder("cloud"));
        ShopConfig.setServerUrl("http://127.0.0.1:" + cloud.getPort());
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).register("13900000039", "pw");
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).signIn("13900000039", "pw");
        // Stopped after sign-in, so the session exists but the server no longer answers when the
        // photo is saved.
        cloud.stop();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Cuisine dish = new Cuisine();
        dish.uuid = data.addGoods(2, "酸辣汤", data.addCategory("汤"), data.addUnit("碗"), 18, 0);
        // extra.product opens the existing dish for editing, identified only by its UUID.
        ProductEditActivity editor = open(addIntent(2).putExtra("extra.product", dish));
        pickPhoto(editor);

        shadowOf(editor).clickMenuItem(R.id.menu_item_finished);
        // The failed save toasts 保存失败 and leaves the editor open.
        waitUntil(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(editor.isFinishing());
        try (Cursor goods = storedGoods(2)) {
            // The stored row keeps no image name, so a failed upload leaves no photo on the
            // product.
            assertTrue(TextUtils.isEmpty(goods.getString(goods.getColumnIndex("imageName"))));
        }
    }

    @Test
    public void editsAndSavesDish() throws Exception {
        String hot = data.addCategory("热菜");
        String plate = data.addUnit("份");
        Cuisine dish = new Cuisine();
        dish.uuid = data.addGoods(2, "宫保鸡丁", hot, plate, 28, 0);
        ProductEditActivity editor = open(addIntent(2).putExtra("extra.product", dish));
        assertEquals("修改菜品", text(editor, R.id.common_title_content_tv));
        assertEquals("宫保鸡丁", text(editor, R.id.name_product_et));
        assertEquals("热菜", text(editor, R.id.category_product_tv));
        // The price field shows the stored double as 28.0, not formatted to two places.
        assertEquals("28.0", text(editor, R.id.price_no_sku_et));

        type(editor, R.id.name_product_et, "宫保鸡丁(大)");
        type(editor, R.id.price_no_sku_et, "32");
        type(editor, R.id.bar_code_no_sku_et, "6901234");
        shadowOf(editor).clickMenuItem(R.id.menu_item_finished);
        waitUntil(editor::isFinishing);

        try (Cursor goods = storedGoods(2)) {
            // One goods row only: editing updates the existing product instead of adding a second.
            assertEquals(1, goods.getCount());
            assertEquals("宫保鸡丁(大)", goods.getString(goods.getColumnIndex("name")));
            assertEquals(32.0, goods.getDouble(goods.getColumnIndex("sellPrice")), 0);
            assertEquals("6901234", goods.getString(goods.getColumnIndex("productBarCode")));
            // The unit is kept from the seed although the editor never touched it.
            assertEquals(plate, goods.getString(goods.getColumnIndex("unitUUID")));
        }
    }

    @Test
    public void refusesMissingNameOrPrice() throws Exception {
        ProductEditActivity editor = open(addIntent(2));
        shadowOf(editor).clickMenuItem(R.id.menu_item_finished);
        // Each save attempt stops at the first missing field and toasts it: name, then category,
        // then price.
        assertEquals("请输入菜品名称", ShadowToast.getTextOfLatestToast());

        type(editor, R.id.name_product_et, "酸辣汤");
        shadowOf(editor).clickMenuItem(R.id.menu_item_finished);
        assertEquals("请选择菜品类型", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult started = clickFor(editor, R.id.category_product_ly);
        // The category and unit screens are never built; their results carry the extra keys the
        // editor reads for the name and UUID.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                .putExtra("extra_key_select_category_name", "汤").putExtra("extra_key_select_category_uuid", data.addCategory("汤")));
        started = clickFor(editor, R.id.unit_product_ly);
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                .putExtra("extra_key_select_unit_name", "碗").putExtra("extra_key_select_unit_uuid", data.addUnit("碗")));

        shadowOf(editor).clickMenuItem(R.id.menu_item_finished);
        assertEquals("请输入出售价", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        // Nothing is written while validation fails.
        assertEquals(new ArrayList<String>(), data.storedNames(2));

        type(editor, R.id.price_no_sku_et, "18");
        shadowOf(editor).clickMenuItem(R.id.menu_item_finished);
        waitUntil(editor::isFinishing);
        // Once the price is set, the save goes through and the one dish is stored.
        assertEquals(Arrays.asList("酸辣汤"), data.storedNames(2));
    }
}
