/*
 * Sets up one signed-in account against a local CloudServer and gives the shop tests helpers to
 * act on it. The constructor starts the server, points ShopConfig at its port, and registers and
 * signs in, so token() and shopId read the session it made. openShop must run before any test that
 * needs an opened shop, and stop() ends the server. Screens under test start SmallShopService and
 * SmallShopDataService, which nothing runs by itself here. waitUntil delivers their intents while
 * it polls, so every wait on the result of such work goes through it.
 */
package com.melvaren.app.ui.shop;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSON;
import com.melvaren.app.catering.R;
import com.melvaren.lib.common.http.HttpRequest;
import com.melvaren.lib.common.http.HttpResult;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.lib.modservice.service.SmallShopDataService;
import com.melvaren.lib.modservice.service.SmallShopService;
import com.melvaren.useragent.SessionManager;
import com.melvaren.useragent.bean.OpenSmallShopParamBean;
import com.melvaren.useragent.config.ShopConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import cloud.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A signed-in account on the cloud stand-in, its small shop, and the services the screens start.
 */
class ShopTestData {

    final Application app = RuntimeEnvironment.getApplication();
    final CloudServer cloud;
    /**
     * The account's book id, taken once after sign-in and used as the shopId parameter of menu
     * calls.
     */
    final String shopId;

    private ServiceController<SmallShopService> shopService;
    private ServiceController<SmallShopDataService> dataService;

    ShopTestData(File dir, String phone) throws IOException {
        cloud = CloudServer.start(0, dir);
        // The port is read from the running server, and call() builds its URLs from this same
        // setting.
        ShopConfig.setServerUrl("http://127.0.0.1:" + cloud.getPort());
        SessionManager manager = SessionManager.getInstance(app);
        manager.register(phone, "pw");
        manager.signIn(phone, "pw");
        shopId = manager.getCurrentSession().getUserInfo().getBookId();
    }

    /**
     * Runs the services the screens started, as the system would, until the condition holds.
     */
    void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 1500 rounds of 20 ms looper time plus a 10 ms real sleep, so a condition that
        // never holds fails after at least 15 s of real time.
        for (int i = 0; i < 1500; i++) {
            Intent intent;
            // Drains every queued start before idling, including starts queued while an earlier
            // intent was being handled.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                // one instance each, as the system keeps, so its worker takes the intents in order
                if (name.equals(SmallShopService.class.getName())) {
                    shopService = shopService == null ? Robolectric.buildService(SmallShopService.class).create() : shopService;
                    // A service built by Robolectric has no system to call onStartCommand, so the
                    // intent is handed in directly; intents for any other service are dropped.
                    shopService.withIntent(intent).startCommand(0, 1);
                } else if (name.equals(SmallShopDataService.class.getName())) {
                    dataService = dataService == null ? Robolectric.buildService(SmallShopDataService.class).create() : dataService;
                    dataService.withIntent(intent).startCommand(0, 1);
                }
            }
            // Advances the paused main looper by 20 ms, so posted callbacks, toasts and finishes
            // due in that time run before the condition is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            // Real time for work on other threads to advance between rounds.
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    /**
     * A call on the stand-in as a customer or the owner would make it; params in pairs
     */
    HttpResult call(String path, Object... params) {
        HttpRequest request = new HttpRequest();
        // Params alternate name and value: call("menu", "shopId", id) adds shopId=id, and an odd
        // count throws at the missing value.
        for (int i = 0; i < params.length; i += 2) {
            request.addParam((String) params[i], params[i + 1]);
        }
        return request.post(ShopConfig.getServerUrl() + "/smallshop/" + path);
    }

    /**
     * Opens the screen the given one started last
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the intent off the queue, so a second call looks at the screen started after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() runs the new screen up to resumed and visible, as the system would after the
        // start.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Picks the named entry on the wheel of the popup shown last and taps 完成
     */
    void pick(String name) throws InterruptedException {
        // Retried through waitUntil because the wheel's entries may arrive after the popup opens
        // or after the previous pick; the condition turns true only once the entry has been set
        // and 完成 tapped.
        waitUntil(() -> {
            PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            NumberPicker wheel = popup.getContentView().findViewById(R.id.wheel_select_np);
            String[] names = wheel.getDisplayedValues();
            // A wheel without displayed values counts as not yet filled.
            for (int i = 0; names != null && i < names.length; i++) {
                if (names[i].equals(name)) {
                    wheel.setValue(i);
                    popup.getContentView().findViewById(R.id.wheel_select_complete_tv).performClick();
                    return true;
                }
            }
            return false;
        });
    }

    String token() {
        return SessionManager.getInstance(app).getCurrentSession().getUserInfo().getToken();
    }

    /**
     * The shop opened on the stand-in as the open form sends it, and its warehouse made as the app does then
     */
    void openShop(String name) {
        String shop = JSON.toJSONString(new OpenSmallShopParamBean(name, "09:00", "21:00", "11", "北京市", "1101", "北京市",
                "110105", "朝阳区", "110105001", "建外街道", "建国路1号", "王五", "13800000000", 1));
        // The open call must report success, otherwise setup fails here before any screen is
        // built.
        assertEquals(HttpResult.SUCCESS, call("open", "token", token(), "shop", shop).getStatus());
        SessionManager.getInstance(app).getCurrentSession().getServiceManager().getWarehouseService().createShopWarehouse();
    }

    long addTable(String region, String name) {
        ContentValues values = new ContentValues();
        values.put("regionName", region);
        String pkg = app.getPackageName();
        // The region's id is the last path segment of the Uri the insert returns.
        values.put("regionID", Long.parseLong(app.getContentResolver().insert(
                ManifestNotifier.TableRegionUris.getContentUri(pkg), values).getLastPathSegment()));
        // The same values are reused, and regionID stays, so the table belongs to the region just
        // made.
        values.remove("regionName");
        values.put("tableName", name);
        return Long.parseLong(app.getContentResolver().insert(ManifestNotifier.DiningTableUris.getContentUri(pkg), values)
                .getLastPathSegment());
    }

    /**
     * A dish with a 大份 and a 小份 SKU (prices in yuan) in a new category; returns its uuid
     */
    String addDish(String name, String category, double bigPrice, double smallPrice) {
        String pkg = app.getPackageName();
        ContentValues values = new ContentValues();
        values.put("name", category);
        // The category's uuid is read from the insert's Uri and left in the values for the dish.
        values.put("categoryUUID", app.getContentResolver().insert(ManifestNotifier.CategoryUris.getContentUri(pkg), values)
                .getLastPathSegment());
        values.put("name", name);
        // Doubles print with a decimal, so addDish(..., 28, 18) sends itemPrice 28.0 and 18.0;
        // name now holds the dish and replaces the category name.
        values.put("productItems", "[{\"unitName\":\"份\",\"skuName\":\"大份\",\"itemPrice\":" + bigPrice
                + "},{\"unitName\":\"份\",\"skuName\":\"小份\",\"itemPrice\":" + smallPrice + "}]");
        // The dish uuid is the last segment of the returned Uri; ProductShelfOnActivityTest passes
        // it as extra.cuisineUuid.
        return app.getContentResolver().insert(ManifestNotifier.Products.cuisineUri(pkg), values).getLastPathSegment();
    }

    void stop() {
        cloud.stop();
    }
}
