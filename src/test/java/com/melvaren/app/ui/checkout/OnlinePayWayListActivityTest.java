/*
 * Signs in to a local CloudServer, opens the online pay-way list, and waits for its three rows.
 * For each row it taps the row and checks the URL in the started activity's data against the
 * expected page under /h5/cmbc/ on the server's port. It then fetches the page over HTTP, rebuilds
 * the form from the hidden inputs, and posts the form to its action. After that, pause and resume
 * are sent to the list, and the row is polled until it shows its bound text. Finally the
 * presenter's URL for status 2 is fetched and must contain 审核中.
 */
package com.melvaren.app.ui.checkout;

import android.content.Intent;

import com.melvaren.app.catering.R;
import com.melvaren.app.presenter.impl.pay.OnlinePayWayPresenter;
import com.melvaren.app.ui.applypayway.OnlinePayWayListActivity;
import com.melvaren.useragent.SessionManager;
import com.melvaren.useragent.config.ShopConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cloud.CloudServer;

import static com.melvaren.app.ui.checkout.CheckoutTestData.row;
import static com.melvaren.app.ui.checkout.CheckoutTestData.rowCount;
import static com.melvaren.app.ui.checkout.CheckoutTestData.tapRow;
import static com.melvaren.app.ui.checkout.CheckoutTestData.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Online pay ways: the bind status from the cloud, a row opening its bind page on the server set, the page's
 * form binding the way, and the status after.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlinePayWayListActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The page at url as a browser shows it; with form, the form posted to it
     */
    private static String browse(URL url, String form) throws Exception {
        // With a null form this is a plain GET. With a form, setDoOutput makes HttpURLConnection
        // send the body as a POST. Any response code other than 200 fails the test, and the body
        // is read as UTF-8.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            // The output stream is closed before the response code is requested, which completes
            // the request body.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void eachPayWayBoundOnItsPage() throws Exception {
        // signIn sets the server URL and leaves a signed-in session, which the list needs to load
        // the bind status.
        CloudServer cloud = CheckoutTestData.signIn(tmp.newFolder(), "13700000031");
        try {
            OnlinePayWayListActivity list = CheckoutTestData.open(OnlinePayWayListActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), OnlinePayWayListActivity.class));
            // Rows come from the cloud asynchronously, so the count is polled.
            waitUntil(() -> rowCount(list, R.id.simple_list_lv) == 3);
            // Row 1 shows its unbound text before any binding.
            assertEquals("微信  未开通", row(list, R.id.simple_list_lv, 1));
            String bookId = SessionManager.getInstance(list).getUserInfo().getBookId();
            // Row 0 opens regist.jsp with status 0, and rows 1 and 2 open wxbind.jsp and
            // alipaybind.jsp with status 1. Every page carries the user's book id and UA=Android.
            String[] pages = {"regist.jsp?bindId=" + bookId + "&UA=Android&status=0",
                    "wxbind.jsp?bindId=" + bookId + "&UA=Android&status=1", "alipaybind.jsp?bindId=" + bookId + "&UA=Android&status=1"};
            String[] bound = {"民生收款账户  已开通", "微信  已开通", "支付宝  已开通"};
            for (int way = 0; way < 3; way++) {
                tapRow(list, R.id.simple_list_lv, way);
                // The tapped row starts an activity whose data string is the page URL. Reading it
                // consumes that started activity.
                URL page = new URL(shadowOf(list).getNextStartedActivity().getDataString());
                assertEquals(new URL("http://127.0.0.1:" + cloud.getPort() + "/h5/cmbc/" + pages[way]), page);

                // the user submits the page's form
                String html = browse(page, null);
                // The patterns depend on the exact attribute order and double quotes in the served
                // HTML. A miss fails the test with the whole page as the message.
                Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\"").matcher(html);
                assertTrue(html, action.find());
                StringBuilder form = new StringBuilder();
                Matcher input = Pattern.compile("<input type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(html);
                while (input.find()) {
                    // Joins the inputs in page order as name=value pairs with '&'. Only values are
                    // URL-encoded, since names matched by \w+ need no encoding. For example,
                    // inputs bindId and status give "bindId=…&status=1".
                    form.append(form.length() == 0 ? "" : "&").append(input.group(1)).append('=')
                            .append(URLEncoder.encode(input.group(2), "UTF-8"));
                }
                // The action is resolved against the page URL, so a relative action posts back to
                // the same server.
                browse(new URL(page, action.group(1)), form.toString());

                // Leaving and coming back is what the test does before polling for the updated
                // status.
                CheckoutTestData.comeBack(list);
                // Copied into an effectively final variable so the lambda can use it.
                int at = way;
                waitUntil(() -> row(list, R.id.simple_list_lv, at).equals(bound[at]));
            }

            // a way under audit (status 2) opens the audit notice
            String notice = browse(new URL(new OnlinePayWayPresenter(list).getBindUrl(3, bookId, 2)), null);
            assertTrue(notice, notice.contains("审核中"));
        } finally {
            cloud.stop();
        }
    }
}
