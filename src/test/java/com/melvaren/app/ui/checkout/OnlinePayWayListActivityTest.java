package com.melvaren.app.ui.checkout;

import android.content.Intent;

import com.melvaren.app.catering.R;
import com.melvaren.app.ui.applypayway.OnlinePayWayListActivity;
import com.melvaren.useragent.SessionManager;
import com.melvaren.useragent.config.ShopConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import cloud.CloudServer;

import static com.melvaren.app.ui.checkout.CheckoutTestData.row;
import static com.melvaren.app.ui.checkout.CheckoutTestData.rowCount;
import static com.melvaren.app.ui.checkout.CheckoutTestData.tapRow;
import static com.melvaren.app.ui.checkout.CheckoutTestData.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Online pay ways: the bind status from the cloud, a row opening its bind page, and the status after
 * the bind page posted the binding.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlinePayWayListActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsAndBindsPayWays() throws Exception {
        CloudServer cloud = CheckoutTestData.signIn(tmp.newFolder(), "13700000031");
        try {
            OnlinePayWayListActivity list = CheckoutTestData.open(OnlinePayWayListActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), OnlinePayWayListActivity.class));
            waitUntil(() -> rowCount(list, R.id.simple_list_lv) == 3);
            assertEquals("微信  未开通", row(list, R.id.simple_list_lv, 1));

            tapRow(list, R.id.simple_list_lv, 1);
            Intent page = shadowOf(list).getNextStartedActivity();
            String bookId = SessionManager.getInstance(list).getUserInfo().getBookId();
            assertEquals(ShopConfig.H5_URL + "cmbc/wxbind.jsp?bindId=" + bookId + "&UA=Android&status=1",
                    page.getDataString());

            // the bind page posts the binding to the cloud
            HttpURLConnection post = (HttpURLConnection) new URL(ShopConfig.getServerUrl() + "/pay/bind").openConnection();
            post.setDoOutput(true);
            try (OutputStream out = post.getOutputStream()) {
                out.write(("type=2&token=" + SessionManager.getInstance(list).getUserInfo().getToken())
                        .getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(200, post.getResponseCode());
            CheckoutTestData.comeBack(list);
            waitUntil(() -> row(list, R.id.simple_list_lv, 1).equals("微信  已开通"));
            assertEquals("支付宝  未开通", row(list, R.id.simple_list_lv, 2));
        } finally {
            cloud.stop();
        }
    }
}
