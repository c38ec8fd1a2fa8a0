/*
 * Tests push handling end to end against a local CloudServer. Messages are queued for an alias
 * with /push/send and fetched by MiPushClient.receive, which the asserts show returns how many it
 * took. MMRHandlePushMsgService handles them once TakeoutTestData.waitUntil builds and runs it.
 * The handler's output is observed through local broadcasts caught by a receiver registered in
 * setUp, the intents services were started with, the sound pool and posted notifications. Tests
 * that expect delivery first set the alias to the account's book id and wait until MiPushClient
 * lists it, since messages are addressed by alias.
 */
package com.melvaren.app.ui.takeout;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.SoundPool;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.melvaren.app.catering.R;
import com.melvaren.app.helper.sound.SoundPlayer;
import com.melvaren.app.service.MMRHandlePushMsgService;
import com.melvaren.app.ui.user.RegisterGuideActivity;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.useragent.bean.OpenSmallShopParamBean;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push messages queued on the cloud stand-in for the account, taken by the push connection
 * (MiPushClient.receive) and handled by MMRHandlePushMsgService.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TakeoutTestData data;
    /**
     * Filled by the receiver on the main thread. Tests clear it when only later broadcasts should
     * count.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        data = new TakeoutTestData(tmp.newFolder("cloud"));
        IntentFilter filter = new IntentFilter();
        // Only these three actions are captured, so a lookup for any other action always finds
        // nothing.
        for (String action : new String[]{"action.takeoutOrderUpdate", "action.takeoutBookStatus", "action.pullAndSaveOrders"}) {
            filter.addAction(action);
        }
        // Local broadcasts are delivered through the main looper, which waitUntil idles, so checks
        // on broadcasts must go through waitUntil.
        LocalBroadcastManager.getInstance(data.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        data.stop();
    }

    /**
     * Signs in and sets the push alias, as the sign-in screen does
     */
    private String signInWithAlias() throws Exception {
        String bookId = data.signIn();
        // Setting the alias goes through the service, and the wait runs that service until the
        // alias is registered.
        MMRHandlePushMsgService.sendSetAccount(data.app, bookId);
        data.waitUntil(() -> MiPushClient.getAllAlias(data.app).contains(bookId));
        return bookId;
    }

    private void push(String bookId, String passThrough, String... extra) {
        java.util.Map<String, String> values = new java.util.HashMap<>();
        // extra is read as key, value pairs, so an odd count throws at the last key. The map goes
        // to the server as one JSON string under extra, next to the alias and the passThrough
        // flag.
        for (int i = 0; i < extra.length; i += 2) {
            values.put(extra[i], extra[i + 1]);
        }
        data.call("/push/send", "alias", bookId, "passThrough", passThrough, "extra", JSON.toJSONString(values));
    }

    private Intent broadcast(String action) {
        // Returns the first captured broadcast with that action, or null while none has arrived.
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private List<String> handledActions() {
        // The actions of every intent a service was started with, in start order.
        List<String> actions = new ArrayList<>();
        for (Intent intent : data.started) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void setsThePushAliasForTheSignedInAccount() throws Exception {
        RegisterGuideActivity activity = Robolectric.buildActivity(RegisterGuideActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.register_phone_et)).setText("13900000018");
        ((EditText) activity.findViewById(R.id.register_password_et)).setText("pw");
        // Registers through the real screen with a phone number of its own, then waits until any
        // alias appears.
        activity.findViewById(R.id.register_register_btn).performClick();
        data.waitUntil(() -> !MiPushClient.getAllAlias(data.app).isEmpty());

        // The book id is read from the session preferences the screen wrote, and it must be the
        // only alias.
        String bookId = activity.getSharedPreferences("session", Context.MODE_PRIVATE).getString("bookId", null);
        assertEquals(Collections.singletonList(bookId), MiPushClient.getAllAlias(data.app));
        // A message addressed to that book id is taken, so routing by this alias works.
        push(bookId, "0", "method", "bind");
        assertEquals(1, MiPushClient.receive(data.app));
    }

    @Test
    public void newTakeoutOrderPlaysItsSound() throws Exception {
        String bookId = signInWithAlias();
        // With resource 1 and clientStatus moving from -1 to 0, the handler broadcasts an order
        // update carrying the order id, the resource as an int and the pages list [0], and plays
        // R.raw.music_meituan.
        push(bookId, "0", "method", "orderStatus", "resource", "1", "oldClientStatus", "-1", "clientStatus", "0",
                "orderId", "mt-100");
        assertEquals(1, MiPushClient.receive(data.app));
        data.waitUntil(() -> broadcast("action.takeoutOrderUpdate") != null);

        Intent update = broadcast("action.takeoutOrderUpdate");
        assertEquals("mt-100", update.getStringExtra("key.orderId"));
        assertEquals(1, update.getIntExtra("key.resource", 0));
        assertEquals(Arrays.asList(0), update.getIntegerArrayListExtra("extra.updatePages"));
        // The last built service is cast to the handler. The cast would fail if some other service
        // had been started after it.
        MMRHandlePushMsgService service = (MMRHandlePushMsgService) data.services.get(data.services.size() - 1);
        assertTrue(shadowOf(soundPool(service)).wasResourcePlayed(R.raw.music_meituan));
    }

    private static SoundPool soundPool(MMRHandlePushMsgService service) throws Exception {
        // Reaches the private soundPlayer field and its private soundPool by reflection so the
        // shadow can report which resources were played. Renaming either field breaks this test.
        Field player = MMRHandlePushMsgService.class.getDeclaredField("soundPlayer");
        player.setAccessible(true);
        Field pool = SoundPlayer.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        return (SoundPool) pool.get(player.get(service));
    }

    @Test
    public void newShopOrderIsBroughtIn() throws Exception {
        String bookId = signInWithAlias();
        String shop = JSON.toJSONString(new OpenSmallShopParamBean("小店", "09:00", "21:00", "11", "北京市", "1101", "北京市",
                "110105", "朝阳区", "110105001", "建外街道", "建国路1号", "王五", "13800000000", 1));
        // Opening a shop, shelving one SKU and placing an order on the server queues exactly one
        // push. The book id doubles as the shop id.
        data.call("/smallshop/open", "token", data.token(), "shop", shop);
        data.call("/smallshop/shelf", "token", data.token(), "skuList", "[{\"skuId\":\"1\",\"goodsId\":\"g1\",\"goods\":\"红烧肉\","
                + "\"category\":\"热菜\",\"categoryId\":\"c1\",\"unit\":\"份\",\"unitId\":\"u1\",\"price\":3800,\"onShelf\":1,\"inventory\":5}]");
        data.call("/smallshop/order/place", "shopId", bookId, "entries", "[{\"skuId\":\"1\",\"count\":1}]", "desk", "1",
                "payType", "11");

        assertEquals(1, MiPushClient.receive(data.app));
        data.waitUntil(() -> broadcast("action.pullAndSaveOrders") != null);
        List<Manifest> orders = broadcast("action.pullAndSaveOrders").getParcelableArrayListExtra("extra.pullManifestList");
        assertEquals(1, orders.size());
        // The pulled manifest's third-party order id is the book id followed by -1 for this first
        // order, and it is marked paid.
        assertEquals(bookId + "-1", orders.get(0).thirdPartOrderId);
        assertTrue(orders.get(0).hasManifestPayed);

        // Clearing the captured broadcasts makes the next wait see only the second order's
        // broadcast.
        broadcasts.clear();
        // The second order differs only in payType. Its pulled manifest must report 支付宝 as the pay
        // method and also be paid.
        data.call("/smallshop/order/place", "shopId", bookId, "entries", "[{\"skuId\":\"1\",\"count\":1}]", "desk", "1",
                "payType", "12");
        assertEquals(1, MiPushClient.receive(data.app));
        data.waitUntil(() -> broadcast("action.pullAndSaveOrders") != null);
        orders = broadcast("action.pullAndSaveOrders").getParcelableArrayListExtra("extra.pullManifestList");
        assertEquals("支付宝", orders.get(0).getManifestPayMethod());
        assertTrue(orders.get(0).hasManifestPayed);
    }

    @Test
    public void handlesPassThroughArrivalAndClick() throws Exception {
        String bookId = signInWithAlias();
        // One pass-through message and one ordinary message. receive takes both, and the
        // bookStatus message yields a broadcast carrying status 2.
        push(bookId, "1", "method", "bind");
        push(bookId, "0", "method", "bookStatus", "status", "2");
        assertEquals(2, MiPushClient.receive(data.app));
        data.waitUntil(() -> broadcast("action.takeoutBookStatus") != null);
        assertEquals(2, broadcast("action.takeoutBookStatus").getIntExtra("key.bookStatus", 0));

        NotificationManager notifications = (NotificationManager) data.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the first notification's content intent acts as a tap. The handler is then
        // started with the click action, and by that point the pass-through and arrival actions
        // have also been started.
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        data.waitUntil(() -> handledActions().contains("action.onNotificationMessageClicked"));
        assertTrue(handledActions().containsAll(Arrays.asList("action.onReceivePassThroughMessage",
                "action.onNotificationMessageArrived")));
    }
}
