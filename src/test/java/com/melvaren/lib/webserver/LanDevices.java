/*
 * Helpers that play two app installs in one Robolectric process against a cloud started on a free
 * loopback port. Each device is the same Application, told apart by its wireless address and by
 * the databases and session left after `freshInstall`, so only one device is current at a time.
 * `signIn` registers, signs in, sets the address and syncs. `sync` runs MMRDataService's handler
 * directly. `startMainRegister` brings up MMRWebService for the owner, and `stop` shuts the web
 * service and the cloud down.
 */
package com.melvaren.lib.webserver;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.melvaren.lib.common.http.HttpParams;
import com.melvaren.lib.modservice.service.MMRDataService;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.useragent.AppSession;
import com.melvaren.useragent.SessionManager;
import com.melvaren.useragent.api.UserApi;
import com.melvaren.useragent.config.ShopConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import cloud.CloudServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Two copies of the app in one process, on loopback: the main register (the owner's device, its
 * wireless address 127.0.0.1, its web server on 127.0.0.1:6688) and a second device (a fresh
 * install, 127.0.0.2) signed in to the same account, whose book brings it the main register's
 * address through the cloud sync. Each device gets the book's members from the cloud when it syncs.
 */
public class LanDevices {

    /**
     * One shared Application for every device; switching device always means wiping it with
     * freshInstall.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final CloudServer cloud;
    public AppSession mainRegister;
    public AppSession second;
    /**
     * Set by startMainRegister and left null otherwise; stop destroys it only when set.
     */
    public ServiceController<MMRWebService> mainService;

    public LanDevices(File dir) throws Exception {
        // ShopConfig's server URL is process-wide, so each new LanDevices repoints every later
        // request at its own cloud.
        cloud = CloudServer.start(0, dir);
        ShopConfig.setServerUrl("http://127.0.0.1:" + cloud.getPort());
    }

    /**
     * The device's wireless network: its address and the network's name
     */
    public void useNetwork(String ip) throws Exception {
        // Sets the address, a fixed network name and network id 1 on the shadow WifiManager, so
        // the app reads this device's address from its connection info.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(info).setSSID("店内WiFi");
        shadowOf(info).setNetworkId(1);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /**
     * Registers the account if it is new, signs in and syncs the book
     */
    public AppSession signIn(String phone, String ip) throws Exception {
        SessionManager manager = SessionManager.getInstance(app);
        // The register result is ignored, so an account that already exists just proceeds to
        // sign-in.
        manager.register(phone, "pw");
        manager.signIn(phone, "pw");
        // The address is set before the sync, so the sync runs with this device's address in
        // place.
        useNetwork(ip);
        sync();
        return manager.getCurrentSession();
    }

    /**
     * The member's own app: registers the account and joins the book of the invite code
     */
    public static void join(String phone, String bookId) {
        UserApi api = new UserApi();
        api.register(phone, "pw");
        // The token is read from the login response's data JSON, without touching SessionManager,
        // so the current device's session is unchanged.
        String token = JSONObject.parseObject(api.login(phone, "pw").getData()).getString("token");
        // The join response is not checked; a test sees the result only at its next sync.
        new HttpParams().put("token", token).put("bookId", bookId).post(ShopConfig.getServerUrl() + "/book/join");
    }

    public void signInMainRegister() throws Exception {
        mainRegister = signIn("13700000041", "127.0.0.1");
    }

    /**
     * The main register's web service, started as MMRWebService.launch starts it
     */
    public void startMainRegister() throws Exception {
        signInMainRegister();
        // Flags 0 and start id 1 deliver the start command once, as a launch from the app would.
        mainService = Robolectric.buildService(MMRWebService.class, new Intent(app, MMRWebService.class)).create()
                .startCommand(0, 1);
    }

    /**
     * The book sync that MMRWebService starts (MMRDataService.startDataSync), run on the current device
     */
    public static void sync() throws Exception {
        // onHandleIntent is looked up on MMRDataService and opened by reflection because this
        // class sits in another package.
        Method handle = MMRDataService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildService(MMRDataService.class).create().get(),
                new Intent(MMRDataService.ACTION_DATA_SYNC));
        // The idle lets the sync's toast and broadcasts reach the main looper before the caller
        // checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The main register syncs its book; the second device, a fresh install (no databases, no
     * session), signs in to the same account and syncs it
     */
    public void signInSecond() throws Exception {
        // Syncs the main register's book to the cloud before the wipe, so the second device finds
        // it there.
        sync();
        freshInstall();
        second = signIn("13700000041", "127.0.0.2");
    }

    /**
     * A fresh install of the app: no databases, no session
     */
    public static void freshInstall() {
        Application app = RuntimeEnvironment.getApplication();
        for (String db : app.databaseList()) {
            app.deleteDatabase(db);
        }
        // Clearing the "session" preferences and re-running SessionManager.init drops the
        // signed-in session along with the databases.
        app.getSharedPreferences("session", 0).edit().clear().commit();
        SessionManager.init(app);
    }

    public long addTable(String name) {
        String pkg = app.getPackageName();
        ContentValues region = new ContentValues();
        region.put("regionName", "大厅");
        // Each call inserts a new "大厅" region; its id is the last path segment of the returned
        // URI, and the table is linked to it.
        long regionId = Long.parseLong(app.getContentResolver().insert(ManifestNotifier.TableRegionUris.getContentUri(pkg),
                region).getLastPathSegment());
        ContentValues values = new ContentValues();
        values.put("tableName", name);
        values.put("regionID", regionId);
        return Long.parseLong(app.getContentResolver().insert(ManifestNotifier.DiningTableUris.getContentUri(pkg), values)
                .getLastPathSegment());
    }

    public void addDish(String name, double price) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("sellPrice", price);
        // The dish is stored with "isSKUHidden" set to true.
        values.put("isSKUHidden", true);
        app.getContentResolver().insert(ManifestNotifier.Products.cuisineUri(app.getPackageName()), values);
    }

    /**
     * Runs the MMRWebService intents started since the last call on the given device's service
     */
    public static void runStarted(Application app, ServiceController<MMRWebService> service) {
        Intent intent;
        // Drains every queued service start; only MMRWebService intents are delivered to the given
        // controller, and the rest are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (MMRWebService.class.getName().equals(intent.getComponent().getClassName())) {
                service.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 tries of 20 ms looper time plus 10 ms real sleep, at least 5 s of wall time
        // before failing.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    public void stop() {
        if (mainService != null) {
            mainService.destroy();
        }
        cloud.stop();
    }
}
