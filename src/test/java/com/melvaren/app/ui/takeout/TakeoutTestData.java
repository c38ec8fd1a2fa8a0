/*
 * Shared setup for the takeout tests. It starts a CloudServer in the given folder, points
 * ShopConfig and the mipush.server system property at it, signs an account in through
 * SessionManager and seeds dishes through the content provider. Because Robolectric only records
 * service starts, waitUntil plays the system's role: it pulls each recorded intent, builds and
 * starts the matching service from SERVICES, and keeps both the intent and the service in started
 * and services. It then idles the main looper and checks the condition. Tests call stop in
 * tearDown to shut the server down.
 */
package com.melvaren.app.ui.takeout;

import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.melvaren.app.service.MMRHandlePushMsgService;
import com.melvaren.lib.common.http.HttpRequest;
import com.melvaren.lib.common.http.HttpResult;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.lib.modservice.service.SmallShopService;
import com.melvaren.lib.modservice.service.takeout.DishService;
import com.melvaren.lib.modservice.service.takeout.OrderService;
import com.melvaren.useragent.SessionManager;
import com.melvaren.useragent.config.ShopConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import cloud.CloudServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cloud stand-in (also the push server), a signed-in account, and the services the app starts.
 */
class TakeoutTestData {

    /**
     * Only these services are run by waitUntil. An intent for any other component is still drained
     * from the queue, but dropped.
     */
    private static final List<Class<? extends Service>> SERVICES = Arrays.asList(DishService.class,
            MMRHandlePushMsgService.class, SmallShopService.class, OrderService.class);

    final Application app = RuntimeEnvironment.getApplication();
    final CloudServer cloud;
    /**
     * The intents the services were started with, in order, and the services that ran them
     */
    final List<Intent> started = new ArrayList<>();
    final List<Service> services = new ArrayList<>();

    TakeoutTestData(File dir) throws IOException {
        // The server is started with port 0, and the URL is built from the port it reports back.
        cloud = CloudServer.start(0, dir);
        ShopConfig.setServerUrl("http://127.0.0.1:" + cloud.getPort());
        System.setProperty("mipush.server", ShopConfig.getServerUrl());
    }

    /**
     * Signs in as the sign-in screen does; returns the account's book id
     */
    String signIn() {
        SessionManager manager = SessionManager.getInstance(app);
        // Registers and then signs in with fixed credentials. Each test starts its own server in a
        // new folder, so the account is new each time.
        manager.register("13900000017", "pw");
        manager.signIn("13900000017", "pw");
        return manager.getUserInfo().getBookId();
    }

    String token() {
        return SessionManager.getInstance(app).getUserInfo().getToken();
    }

    /**
     * Runs the services the app started, as the system would, until the condition holds.
     */
    void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 1500 rounds of 20 ms looper time plus a 10 ms real sleep, so at least 15 s of wall
        // time pass before failing.
        for (int i = 0; i < 1500; i++) {
            Intent intent;
            // All queued service starts are drained each round, including ones started by services
            // just run in this round.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                for (Class<? extends Service> type : SERVICES) {
                    if (type.getName().equals(intent.getComponent().getClassName())) {
                        started.add(intent);
                        // Each start builds a new service instance and delivers startCommand with
                        // flags 0 and start id 1. Services are never destroyed here.
                        services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
                    }
                }
            }
            // Advancing the main looper clock by 20 ms runs posted work and delayed callbacks that
            // are due before the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            // The real sleep lets work on other threads progress between rounds.
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    /**
     * A call on the stand-in; params in pairs
     */
    HttpResult call(String path, Object... params) {
        HttpRequest request = new HttpRequest();
        // params alternate name and value. Names must be Strings, and an odd count throws at the
        // last name.
        for (int i = 0; i < params.length; i += 2) {
            request.addParam((String) params[i], params[i + 1]);
        }
        return request.post(ShopConfig.getServerUrl() + path);
    }

    /**
     * A dish without SKU, with its code on 美团 (platform 1)
     */
    String addDish(String name, double price, String meituanId) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("sellPrice", price);
        values.put("isSKUHidden", true);
        // The takeout JSON has three slots, with the given id in slot 1 and status 1 in every
        // slot, the state in which taking the dish off is refused.
        values.put("takeout", "{\"bindIDs\":[null,\"" + meituanId + "\",null],\"status\":[1,1,1]}");
        // The provider returns the new row's uri, and its last segment is the uuid that dish looks
        // up.
        return app.getContentResolver().insert(ManifestNotifier.Products.cuisineUri(app.getPackageName()), values)
                .getLastPathSegment();
    }

    Cuisine dish(String uuid) {
        // Reads the dish back through the current session's product service, so it reflects what
        // the services wrote.
        return SessionManager.getInstance(app).getCurrentSession().getServiceManager().getProductService().getCuisine(uuid);
    }

    void stop() {
        cloud.stop();
    }
}
