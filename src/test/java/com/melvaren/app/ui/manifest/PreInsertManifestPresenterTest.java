/*
 * Drives the pre-insert manifest presenter against a stub activity that only records what the view
 * callbacks receive, then checks the list it shows as pre-orders are stored, announced and
 * deleted. The test stores one pre-order and one order saved another way, asks the presenter for
 * all pre-orders, sends the add-finished local broadcast for a second pre-order, and deletes that
 * one by id. Between steps it polls the recorded state with waitUntil rather than asserting at
 * once.
 */
package com.melvaren.app.ui.manifest;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.melvaren.app.presenter.PresenterBinder;
import com.melvaren.app.presenter.manifest.IPreInsertManifestPresenter;
import com.melvaren.app.view.manifest.PreInsertManifestView;
import com.melvaren.lib.modcore.model.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.melvaren.app.ui.manifest.ManifestTestData.line;
import static com.melvaren.app.ui.manifest.ManifestTestData.now;
import static com.melvaren.app.ui.manifest.ManifestTestData.save;
import static com.melvaren.app.ui.manifest.ManifestTestData.store;
import static com.melvaren.app.ui.manifest.ManifestTestData.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Pre-orders of tables (orders placed with "下单", not yet paid) as a table screen sees them.
 */
@RunWith(RobolectricTestRunner.class)
public class PreInsertManifestPresenterTest {

    /**
     * A screen that shows pre-orders, as the open-table screen does.
     */
    public static class TableScreen extends FragmentActivity implements PreInsertManifestView {

        /**
         * Product name of the first line of each manifest from the latest list call; it is cleared
         * on every call, so it always mirrors the whole list the presenter last pushed.
         */
        final List<String> shown = new ArrayList<>();
        /**
         * Ids from onPreInsertManifestAdded in arrival order; unlike shown, it is never cleared.
         */
        final List<String> added = new ArrayList<>();
        /**
         * Boxed and null until onDeleteResult runs, so assertTrue on it throws if no result came.
         */
        Boolean deleted;

        @Override
        public void showPreInsertManifestList(List<Manifest> manifests) {
            shown.clear();
            for (Manifest manifest : manifests) {
                // Only index 0 is read, so every manifest passed here needs at least one
                // transaction; preOrder builds each with exactly one line.
                shown.add(manifest.getManifestTransactions()[0].getProductName());
            }
        }

        @Override
        public void showPreInsertManifest(Manifest manifest) {
        }

        @Override
        public void onPreInsertManifestAdded(Manifest manifest) {
            added.add(manifest.getId());
        }

        @Override
        public void onDeleteResult(boolean success) {
            deleted = success;
        }
    }

    /**
     * Builds a type 1 manifest with the pay method "下单" and a single line from line(dish, 1, 28),
     * and returns what store gives back, whose id the test later matches against the view.
     */
    private static Manifest preOrder(String dish) {
        Manifest manifest = new Manifest();
        manifest.type = 1;
        manifest.dateInSecond = now();
        manifest.setManifestPayMethod("下单");
        return store(manifest, new Manifest.ManifestTransaction[]{line(dish, 1, 28)}, null);
    }

    @Test
    public void preOrdersListedAddedAndDeleted() throws Exception {
        preOrder("宫保鸡丁");
        // An order saved through save rather than preOrder; the first query must leave it out, so
        // the list holds only 宫保鸡丁.
        save(1, now(), "", line("可乐", 2, 3));
        TableScreen screen = Robolectric.buildActivity(TableScreen.class).setup().get();
        IPreInsertManifestPresenter presenter = PresenterBinder.getFactory().create(IPreInsertManifestPresenter.class, screen);

        presenter.queryAllPreInsertManifest();
        waitUntil(() -> screen.shown.equals(Collections.singletonList("宫保鸡丁")));

        // The checkout service saves the order and tells who listens, as a pre-order placed at a table
        Manifest placed = preOrder("鱼香肉丝");
        Intent finished = new Intent("action.addManifestFinished");
        finished.putExtra("extra.manifest", placed);
        // Sent through the application's LocalBroadcastManager, the instance a receiver must be
        // registered on to get it.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(finished);
        waitUntil(() -> screen.shown.size() == 2);
        assertTrue(screen.shown.containsAll(Arrays.asList("宫保鸡丁", "鱼香肉丝")));
        // Exactly one add callback carrying the broadcast manifest's id shows the broadcast was
        // handled once.
        assertEquals(Collections.singletonList(placed.getId()), screen.added);

        // deleted is read right after this call with no wait, so the delete result must reach the
        // view before deletePreInsertManifest returns, while the list refresh is polled for.
        presenter.deletePreInsertManifest(placed.getId());
        assertTrue(screen.deleted);
        waitUntil(() -> screen.shown.equals(Collections.singletonList("宫保鸡丁")));
    }
}
