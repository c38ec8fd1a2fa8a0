/*
 * Checks pull-to-refresh on a list fragment that implements InventoryView. The fragment is
 * attached to a bare FragmentActivity so its base class can fill the presenter field. Each sync
 * result is recorded in codes. Without sign-in, the sync reports code 0 at once. With a local
 * CloudServer, a registered and signed-in account, and MMRDataService run by hand, it reports code
 * 3 later on the main looper.
 */
package com.melvaren.app.presenter.impl.sync;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.presenter.ISyncPresenter;
import com.melvaren.app.view.InventoryView;
import com.melvaren.lib.modservice.service.MMRDataService;
import com.melvaren.useragent.SessionManager;
import com.melvaren.useragent.config.ShopConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cloud.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pull to refresh on a list: the list's presenter field is filled by its base class, and the
 * sync's result comes back to the list.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncPresenterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public static class ListFragment extends BaseFragment implements InventoryView {
        protected ISyncPresenter syncPresenter;
        /**
         * Collects every result code in arrival order, so the assertions also catch extra or
         * repeated callbacks.
         */
        final List<Integer> codes = new ArrayList<>();

        @Override
        public void onSyncFinished(int resultCode, String message) {
            codes.add(resultCode);
        }
    }

    private ListFragment attach() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ListFragment fragment = new ListFragment();
        // commitNow attaches the fragment synchronously, so the base class has set syncPresenter
        // before attach returns.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "list").commitNow();
        return fragment;
    }

    @Test
    public void refreshWithoutSignInReportsNoUser() {
        ListFragment list = attach();
        list.syncPresenter.startSync();
        // The result comes back during startSync itself, so no looper idling is needed before
        // checking.
        assertEquals(Arrays.asList(0), list.codes);
    }

    @Test
    public void refreshSignedInSyncsAndReportsSuccess() throws Exception {
        // Port 0 is passed and the real port is read back with getPort for the URL below.
        CloudServer cloud = CloudServer.start(0, tmp.newFolder("cloud"));
        try {
            // Changes the process-wide server URL, and H5_URL with it, for this test and for any
            // code that runs after it in the same process.
            ShopConfig.setServerUrl("http://127.0.0.1:" + cloud.getPort());
            ListFragment list = attach();
            SessionManager manager = SessionManager.getInstance(list.getContext());
            manager.register("13700000003", "pw");
            // Registration must come before sign-in, because the server has no account for this
            // phone until then.
            manager.signIn("13700000003", "pw");

            list.syncPresenter.startSync();
            Intent started = shadowOf(list.getActivity()).getNextStartedService();
            assertEquals(MMRDataService.class.getName(), started.getComponent().getClassName());
            // Robolectric only records the started intent, so the service is built and given one
            // start command here to actually run the sync.
            Robolectric.buildService(MMRDataService.class, started).create().startCommand(0, 1);
            // Polls at most 300 times, each a 10 ms sleep plus 20 ms of main-looper time, until a
            // result code arrives from the service's work.
            for (int i = 0; i < 300 && list.codes.isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            assertEquals(Arrays.asList(3), list.codes);
        } finally {
            // Stopped in finally so the server is shut down even when an assertion fails.
            cloud.stop();
        }
    }
}
