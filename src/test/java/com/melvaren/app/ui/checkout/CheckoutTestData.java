/*
 * Shared fixture for the checkout screen tests. Its constructor starts one ManifestOperateService
 * and registers that service's binder with the shadow application, so screens that bind to it
 * reach this instance. Started-service intents are not run automatically; runStartedJobs drains
 * them. open keeps every activity's Robolectric controller in CONTROLLERS, so waitFinished and
 * comeBack can later drive that activity's lifecycle. Each UI helper ends with idle, which lets
 * the main looper run the posted work before the next assertion. Goods are inserted through the
 * content provider, and contacts go straight into the current session's database.
 */
package com.melvaren.app.ui.checkout;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.useragent.SessionManager;
import com.melvaren.useragent.config.ShopConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cloud.CloudServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The checkout service bound as a device binds it, goods with stock, and screen driving.
 */
public class CheckoutTestData {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The one running ManifestOperateService: binds answer with its binder, started jobs run on it.
     */
    final ManifestOperateService service = Robolectric.setupService(ManifestOperateService.class);

    public CheckoutTestData() {
        // Registered in the constructor, before any screen is opened, so that the screens' binds
        // to this component connect to the service instance held in the field.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ManifestOperateService.class),
                service.onBind(null));
    }

    /**
     * The cloud stand-in on a free port, a user registered and signed in on it (an online session).
     */
    static CloudServer signIn(java.io.File dir, String phone) throws java.io.IOException {
        // Port 0 lets the server choose a free port, and the URL is built from the port it
        // actually got.
        CloudServer cloud = CloudServer.start(0, dir);
        ShopConfig.setServerUrl("http://127.0.0.1:" + cloud.getPort());
        SessionManager manager = SessionManager.getInstance(RuntimeEnvironment.getApplication());
        // Registers and then signs in with the same phone and password, leaving a current session
        // that services() relies on.
        manager.register(phone, "pw");
        manager.signIn(phone, "pw");
        return cloud;
    }

    /**
     * Read from the current session on every call, so it needs a session to exist, for example one
     * created by signIn.
     */
    public static ServiceManager services() {
        return SessionManager.getInstance(RuntimeEnvironment.getApplication()).getCurrentSession().getServiceManager();
    }

    /**
     * Type 2 inserts through the cuisine URI and any other type through the product URI. The new
     * id is the last path segment of the returned URI. A stock of 0 or less leaves out
     * beginningInventory. Stock 10 is written as [{"name":"","beginningCount":10.0}], because the
     * double is concatenated as "10.0".
     */
    String addGoods(int type, String name, double price, double stock) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("sellPrice", price);
        values.put("isSKUHidden", true);
        if (stock > 0) {
            values.put("beginningInventory", "[{\"name\":\"\",\"beginningCount\":" + stock + "}]");
        }
        String pkg = app.getPackageName();
        return app.getContentResolver().insert(type == 2 ? ManifestNotifier.Products.cuisineUri(pkg)
                : ManifestNotifier.Products.productUri(pkg), values).getLastPathSegment();
    }

    public static String addContact(String name, String phone, String relationships) {
        ContentValues values = new ContentValues();
        // The uuid is the name and phone joined, for example "张三13800000002". The same string is
        // returned, and adding the same pair twice repeats the uuid.
        values.put("uuid", name + phone);
        values.put("name", name);
        values.put("phone", phone);
        values.put("relationships", relationships);
        services().getDatabaseService().getWritableDatabase().insert("t_contacts", null, values);
        return name + phone;
    }

    static double stock(String name) {
        // Takes the first row of getInventory(0) whose productName equals name. If no row matches,
        // the test fails with an AssertionError.
        for (InventoryDetail detail : services().getInventoryService().getInventory(0)) {
            if (name.equals(detail.productName)) {
                return detail.stockCount;
            }
        }
        throw new AssertionError("no stock row " + name);
    }

    /**
     * Runs the jobs started on the service (returns, manufacturing) as the system would.
     */
    void runStartedJobs() {
        Intent intent;
        // Loops until the queue is empty, so jobs that a job starts while it runs are drained too.
        // Every intent is delivered with flags 0 and startId 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
        }
    }

    /**
     * Maps each opened activity to its controller. Entries leave the map only in waitFinished, and
     * the map is static, so it is shared by every user of this class.
     */
    private static final java.util.Map<Activity, ActivityController<?>> CONTROLLERS = new java.util.HashMap<>();

    static <T extends Activity> T open(Class<T> type, Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start and resume before it is stored.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /**
     * Waits until the screen finishes, then destroys it as the system does.
     */
    public static void waitFinished(Activity activity) throws InterruptedException {
        // The activity must have come from open or next, because its controller is removed from
        // CONTROLLERS here and then paused, stopped and destroyed.
        waitUntil(activity::isFinishing);
        CONTROLLERS.remove(activity).pause().stop().destroy();
        idle();
    }

    /**
     * The user leaves the screen and comes back to it.
     */
    static void comeBack(Activity activity) throws InterruptedException {
        // Pause then resume without stop, so the screen goes through onPause and onResume as it
        // does when the user comes back to it.
        CONTROLLERS.get(activity).pause().resume();
        idle();
    }

    /**
     * Opens the screen the given one started last.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        // Taking the next started activity consumes it from the shadow's queue, so each started
        // screen can be opened here only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        // Compares class names so that a wrong screen fails with the name of the screen that was
        // actually started.
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName());
        }
        return open(type, intent);
    }

    static void idle() throws InterruptedException {
        // The condition is already true, so this is exactly one 20 ms idle step of the main
        // looper.
        waitUntil(() -> true);
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 1500 rounds. Each round advances the main looper by 20 ms, checks the condition,
        // and sleeps 10 ms of real time so background threads can progress. A condition never met
        // fails after about 15 s of sleep and 30 s of looper time.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    public static void click(Activity activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        idle();
    }

    public static void type(Activity activity, int id, String text) throws InterruptedException {
        ((EditText) activity.findViewById(id)).setText(text);
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void tapRow(Activity activity, int listId, int position) throws InterruptedException {
        ListView list = activity.findViewById(listId);
        // The rows are laid out first so that getChildAt(position) returns a view. The position
        // must be among the populated rows.
        shadowOf(list).populateItems();
        View row = list.getChildAt(position);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    static int rowCount(Activity activity, int listId) {
        return ((ListView) activity.findViewById(listId)).getAdapter().getCount();
    }

    static String row(Activity activity, int listId, int position) {
        // Uses String.valueOf on the adapter item, so the text is that item's toString, or "null"
        // for a null item.
        return String.valueOf(((ListView) activity.findViewById(listId)).getAdapter().getItem(position));
    }

    /**
     * Searches depth first in child order and returns the first EditText it finds, the view itself
     * included. It returns null when the tree has none.
     */
    static EditText editTextIn(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = editTextIn(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
