/*
 * Shared helpers for the manifest tests. They store orders through the current session's
 * ManifestService, then notify the manifests URI so any open list reloads. They also open the main
 * screen on its orders tab and read a list's order rows back as "title product" strings. Every
 * wait goes through waitUntil, which advances the Robolectric main looper and gives background
 * threads real time to finish.
 */
package com.melvaren.app.ui.manifest;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melvaren.app.adapter.FragmentTabAdapter;
import com.melvaren.app.catering.R;
import com.melvaren.app.ui.main.MainActivity;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.CountingTransaction;
import com.melvaren.lib.modcore.model.Fee;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.useragent.SessionManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Orders stored as the checkout flow stores them (ManifestService.saveManifest), and the orders tab.
 */
class ManifestTestData {

    static ServiceManager services() {
        return SessionManager.getInstance(RuntimeEnvironment.getApplication()).getCurrentSession().getServiceManager();
    }

    static Manifest.ManifestTransaction line(String name, double count, double price) {
        // Discount is always 1. Amounts in save are computed from count × price alone.
        Manifest.ManifestTransaction transaction = new Manifest.ManifestTransaction();
        transaction.setProductName(name);
        transaction.setProductCount(count);
        transaction.setProductPrice(price);
        transaction.setProductDiscount(1);
        return transaction;
    }

    /**
     * Saves an order of the type, paid in cash when it has a price, and tells the lists as the checkout
     * service does.
     */
    static Manifest save(int type, long dateInSecond, String remark, Manifest.ManifestTransaction... lines) {
        // Paid in cash and marked paid. The operator is always "店长", which the detail screens are
        // expected to show.
        Manifest manifest = new Manifest();
        manifest.type = type;
        manifest.dateInSecond = dateInSecond;
        manifest.operator = "店长";
        manifest.manifestRemark = remark;
        manifest.manifestPayMethod = "现金";
        manifest.hasManifestPayed = true;
        // The amount is the sum of count × price over all lines, so (可乐, 2, 3) gives a single cash
        // payment of 6. At zero, payments stay unset.
        double amount = 0;
        for (Manifest.ManifestTransaction transaction : lines) {
            amount += transaction.getProductCount() * transaction.getProductPrice();
        }
        if (amount > 0) {
            Payment payment = new Payment();
            payment.paymentName = "现金";
            payment.amount = amount;
            manifest.payments = new Payment[]{payment};
        }
        return store(manifest, lines, new Fee[0]);
    }

    static Manifest store(Manifest manifest, Manifest.ManifestTransaction[] lines, Fee[] fees) {
        ManifestService service = services().getManifestService();
        // Fails the test unless saveManifest returns 0.
        assertEquals(0, service.saveManifest(manifest, lines, 1, 0, null, null, fees));
        // The notification on the manifests URI is sent here explicitly, so open lists can react
        // to the new order. Returns the same object that was saved.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(
                ManifestNotifier.Manifests.getUri(RuntimeEnvironment.getApplication().getPackageName()), null);
        return manifest;
    }

    /**
     * A counting order has no product lines. Its one counting transaction carries the count before
     * and the count made.
     */
    static Manifest saveCount(long dateInSecond, String name, double before, double counted) {
        Manifest manifest = new Manifest();
        manifest.type = 8;
        manifest.dateInSecond = dateInSecond;
        manifest.operator = "店长";
        CountingTransaction transaction = new CountingTransaction();
        transaction.productName = name;
        transaction.inventoryCount = before;
        transaction.productCount = counted;
        manifest.countingTransactions = new CountingTransaction[]{transaction};
        return store(manifest, new Manifest.ManifestTransaction[0], new Fee[0]);
    }

    static long now() {
        // Seconds, matching dateInSecond, so now() - 60 means one minute ago.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Each round advances the main looper by 20 ms of scheduled time, then checks, then sleeps 10
     * ms of real time so worker threads can post their results. After 1500 rounds the test fails.
     * The looper is idled before the first check, so even a condition that is already true runs
     * pending work once.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    /**
     * Starts the main screen and selects its orders tab.
     */
    static ManifestFragment openOrdersTab() throws InterruptedException {
        // Takes the first tab holding a ManifestFragment. The always-true wait only lets the
        // selection's posted work run once.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.main_pager);
        FragmentTabAdapter adapter = (FragmentTabAdapter) pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getTab(i) instanceof ManifestFragment) {
                pager.setCurrentItem(i);
                waitUntil(() -> true);
                return (ManifestFragment) adapter.getTab(i);
            }
        }
        throw new AssertionError("no orders tab");
    }

    /**
     * The list of the page shown under a pager: the ManifestListFragment of the current page.
     */
    static ListView listOf(View page) {
        // Returns the first list with that id, searched depth-first under the view. Callers pass
        // the innermost page so a nested pager's other lists are not picked up.
        return page.findViewById(R.id.manifest_list_lv);
    }

    /**
     * Rows as shown: date titles as they are, orders as "title product" (amount or warehouse, names).
     */
    static List<String> rows(ListView list) {
        // Returns no rows while the list has no adapter. Only Manifest items become rows and other
        // items are skipped, so rows() of an unbound list and of an empty list look the same.
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        if (adapter == null) {
            return rows;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Manifest) {
                View row = adapter.getView(i, null, list);
                // Each row is rebuilt with getView, and only the product text is trimmed, giving
                // for example "+6 可乐".
                rows.add(text(row, R.id.new_manifest_title_tv) + " " + text(row, R.id.new_manifest_product_tv).trim());
            }
        }
        return rows;
    }

    static String text(View view, int id) {
        return ((android.widget.TextView) view.findViewById(id)).getText().toString();
    }
}
