/*
 * Checks the takeout binding screen against a local CloudServer started for each test in a
 * temporary folder. The screen lists each platform with its bound state, binds one on tap, and
 * shows the bound state again in a fresh activity, so the state is read back rather than held by
 * the first screen.
 */
package com.melvaren.app.ui.takeout;

import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.catering.R;
import com.melvaren.app.ui.binding.BindingListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BindingListActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TakeoutTestData data;

    @Before
    public void setUp() throws Exception {
        data = new TakeoutTestData(tmp.newFolder("cloud"));
        // Registers and signs an account in before any screen is built, so every test starts with
        // a session.
        data.signIn();
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp.
        data.stop();
    }

    private static String row(BindingListActivity activity, int position) {
        // Rows are compared through the adapter item's toString, expected as the platform name,
        // two spaces, then the state.
        return ((ListView) activity.findViewById(R.id.simple_list_lv)).getAdapter().getItem(position).toString();
    }

    @Test
    public void bindsAPlatformAndListsTheBindings() throws Exception {
        BindingListActivity activity = Robolectric.buildActivity(BindingListActivity.class).setup().get();
        assertEquals("外卖绑定", ((TextView) activity.findViewById(R.id.common_title_content_tv)).getText().toString());
        assertEquals("美团  未绑定", row(activity, 0));

        ListView list = activity.findViewById(R.id.simple_list_lv);
        // Tapping row 0 binds the first platform. waitUntil runs the services the app started
        // until the row text flips, and the second row stays unbound.
        list.performItemClick(null, 0, 0);
        data.waitUntil(() -> "美团  已绑定".equals(row(activity, 0)));
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals("饿了么  未绑定", row(activity, 1));

        BindingListActivity again = Robolectric.buildActivity(BindingListActivity.class).setup().get();
        data.waitUntil(() -> "美团  已绑定".equals(row(again, 0)));
    }
}
