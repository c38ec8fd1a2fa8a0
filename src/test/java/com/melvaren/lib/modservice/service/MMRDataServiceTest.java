/*
 * Runs MMRDataService's data sync in the test thread against a cloud started per test on a free
 * loopback port. Categories written through the content provider make up the book data.
 * `freshInstall` wipes the databases and the "session" preferences to stand for a second device.
 * Each test mixes sign-in, category edits, `sync` and fresh installs, then checks the categories,
 * the last toast, or the cloud's own data folder.
 */
package com.melvaren.lib.modservice.service;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.melvaren.lib.common.http.HttpParams;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.useragent.OnlineSession;
import com.melvaren.useragent.SessionManager;
import com.melvaren.useragent.config.ShopConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cloud.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Cloud sync of the account book against the cloud stand-in, started on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class MMRDataServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CloudServer cloud;
    private File cloudData;
    private Application app;

    @Before
    public void setUp() throws Exception {
        cloudData = tmp.newFolder("cloud");
        // The folder is kept so signedOutSyncDoesNothing can look inside the cloud's stored books.
        cloud = CloudServer.start(0, cloudData);
        ShopConfig.setServerUrl("http://127.0.0.1:" + cloud.getPort());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private void signIn() {
        SessionManager manager = SessionManager.getInstance(app);
        manager.register("13800000001", "secret");
        // A null result from signIn is what counts as a successful sign-in here.
        assertNull(manager.signIn("13800000001", "secret"));
    }

    private void addCategory(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // Inserts go through the provider URI built from the app's package, the same path the
        // app's own screens use.
        app.getContentResolver().insert(ManifestNotifier.CategoryUris.getContentUri(app.getPackageName()), values);
    }

    private List<String> categories() {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(ManifestNotifier.CategoryUris.getContentUri(app.getPackageName()), null, null, null, null)) {
            // Names come back in the cursor's order, which the list assertions rely on.
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        }
        return names;
    }

    /**
     * Runs one data sync as the service's worker thread would, then delivers its broadcast.
     */
    private void sync() {
        MMRDataService service = Robolectric.buildService(MMRDataService.class).create().get();
        // Calling onHandleIntent directly runs the sync synchronously on the test thread; the idle
        // then lets the main looper show the result toast.
        service.onHandleIntent(new Intent(MMRDataService.ACTION_DATA_SYNC));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A second, fresh install of the app: no databases, no session.
     */
    private void freshInstall() {
        for (String db : app.databaseList()) {
            app.deleteDatabase(db);
        }
        // Clearing the "session" preferences and re-running SessionManager.init drops the
        // signed-in session, which the database wipe alone leaves in place.
        app.getSharedPreferences("session", 0).edit().clear().commit();
        SessionManager.init(app);
    }

    @Test
    public void pushedCategoriesArriveOnSecondInstall() {
        signIn();
        addCategory("热菜");
        addCategory("凉菜");
        sync();
        assertEquals("账本同步成功", ShadowToast.getTextOfLatestToast());

        freshInstall();
        // The wipe leaves no categories before the account's book is pulled.
        assertEquals(new ArrayList<String>(), categories());
        signIn();
        sync();
        assertEquals(Arrays.asList("热菜", "凉菜"), categories());

        // a change made on the second install travels back in a full sync of the first
        addCategory("主食");
        sync();
        assertEquals(Arrays.asList("热菜", "凉菜", "主食"), categories());
    }

    @Test
    public void bookLockedByAnotherDeviceRefusesSyncUntilReleased() {
        signIn();
        sync();
        OnlineSession session = (OnlineSession) SessionManager.getInstance(app).getCurrentSession();
        // Uses the same token and book id as this device but its own "key", so the cloud sees
        // another device of the same account.
        HttpParams other = new HttpParams().put("token", session.getUserInfo().getToken())
                .put("bid", session.getBookId()).put("key", "other-device");
        // The "control" command takes the book's sync lock for the other key.
        assertEquals("success", other.copy().put("cmd", "control").post(ShopConfig.getServerUrl() + "/service/bookControl").getStatus());

        addCategory("饮料");
        sync();
        assertEquals("账本正被其他设备同步", ShadowToast.getTextOfLatestToast());

        // The "release" command frees the lock, and the next sync from this device succeeds.
        assertEquals("success", other.copy().put("cmd", "release").post(ShopConfig.getServerUrl() + "/service/bookControl").getStatus());
        sync();
        assertEquals("账本同步成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineBookBecomesTheAccountBookAtFirstSignInOnly() {
        addCategory("面食");
        addCategory("甜品");
        // Categories written before any sign-in sit in the offline book, and the first sync after
        // sign-in uploads them as the account's book.
        signIn();
        sync();
        assertEquals("账本同步成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("面食", "甜品"), categories());

        // a fresh install with its own offline book signs in: the account's book already holds data
        freshInstall();
        addCategory("饮料");
        signIn();
        sync();
        // The second install's offline "饮料" is not in the result: the account's book already has
        // data, so the pulled book replaces the offline one.
        assertEquals(Arrays.asList("面食", "甜品"), categories());
    }

    @Test
    public void signedOutSyncDoesNothing() {
        addCategory("离线类型");
        sync();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // A missing books folder counts as zero books, since File.list returns null for a
        // directory that does not exist.
        assertEquals(0, new File(cloudData, "books").list() == null ? 0 : new File(cloudData, "books").list().length);
    }
}
