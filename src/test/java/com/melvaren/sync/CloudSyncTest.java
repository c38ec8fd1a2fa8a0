package com.melvaren.sync;

import com.alibaba.fastjson.JSONObject;
import com.melvaren.lib.common.http.HttpParams;
import com.melvaren.lib.common.http.HttpResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cloud.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CloudServer cloud;
    private String url;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudServer.start(0, tmp.newFolder("cloud"));
        url = "http://127.0.0.1:" + cloud.getPort();
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    private HttpResult account(String route, String password) {
        return new HttpParams().put("phone", "13800000001").put("password", password).post(url + route);
    }

    private JSONObject signIn() {
        account("/user/register", "pw1");
        return JSONObject.parseObject(account("/user/login", "pw1").getData());
    }

    private HttpParams control(JSONObject user, String cmd, String node) {
        return new HttpParams().put("token", user.getString("token")).put("bid", user.getString("bookId"))
                .put("cmd", cmd).put("key", node);
    }

    @Test
    public void signInRefusesWrongPasswordAndSignOutEndsToken() {
        assertEquals("success", account("/user/register", "pw1").getStatus());
        assertEquals(20100, account("/user/register", "other").getCode());
        assertEquals(20101, account("/user/login", "wrong").getCode());

        HttpResult login = account("/user/login", "pw1");
        JSONObject user = JSONObject.parseObject(login.getData());
        assertEquals("success", login.getStatus());
        assertFalse(user.getString("token").isEmpty());
        assertEquals("success", control(user, "release", "n1").post(url + "/service/bookControl").getStatus());

        assertEquals("success", new HttpParams().put("token", user.getString("token")).post(url + "/user/logout").getStatus());
        assertEquals(20102, control(user, "release", "n1").post(url + "/service/bookControl").getCode());
    }

    @Test
    public void pieceOfOneNodeIsPulledByAnother() throws Exception {
        JSONObject deviceA = signIn();
        JSONObject deviceB = JSONObject.parseObject(account("/user/login", "pw1").getData());
        String bid = deviceA.getString("bookId");
        File up = tmp.newFile("push.suhb");
        Files.write(up.toPath(), "category 1\n".getBytes(StandardCharsets.UTF_8));
        File down = new File(tmp.getRoot(), "pull.sdlb");

        HttpResult push = new SyncConnection(1).push(url, up.getPath(), bid, "nodeA",
                new HttpParams().put("token", deviceA.getString("token")), true);
        assertEquals("success", push.getStatus());
        assertEquals(0, JSONObject.parseObject(push.getData()).getIntValue("needCheck"));

        HttpParams paramsB = new HttpParams().put("token", deviceB.getString("token"));
        HttpResult pull = new SyncConnection(1).pull(url, up.getPath(), down.getPath(), bid, "nodeB", paramsB, 3);
        assertEquals(220, pull.getCode());
        assertEquals("category 1\n", new String(Files.readAllBytes(down.toPath()), StandardCharsets.UTF_8));
        assertEquals(1, JSONObject.parseObject(pull.getData()).getIntValue("pieceInfo"));

        assertEquals(10000, new SyncConnection(1).pull(url, up.getPath(), down.getPath(), bid, "nodeB", paramsB, 2).getCode());
        assertEquals(10000, new SyncConnection(1).pull(url, up.getPath(), down.getPath(), bid, "nodeA",
                new HttpParams().put("token", deviceA.getString("token")), 2).getCode());
    }

    @Test
    public void bookLockRefusesSecondNodeUntilReleased() throws Exception {
        JSONObject user = signIn();
        String control = url + "/service/bookControl";
        File up = tmp.newFile("push.suhb");

        assertEquals("success", control(user, "control", "nodeA").post(control).getStatus());
        assertEquals("failure", control(user, "control", "nodeB").post(control).getStatus());
        assertEquals(20005, new SyncConnection(1).push(url, up.getPath(), user.getString("bookId"), "nodeB",
                new HttpParams().put("token", user.getString("token")), false).getCode());
        assertEquals("failure", control(user, "release", "nodeB").post(control).getStatus());

        assertEquals("success", control(user, "release", "nodeA").post(control).getStatus());
        assertEquals("success", control(user, "control", "nodeB").post(control).getStatus());
    }
}
