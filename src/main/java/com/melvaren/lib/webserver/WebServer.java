/*
 * Runs an HTTP server on the main cashier for assistant cashiers. serve parses the form body,
 * dispatches on the URI and wraps the outcome with reply. Each handler returns a message string,
 * and an empty string means success. All work runs against the session captured in the
 * constructor, so a later session switch in SessionManager is not seen by a running server.
 * preinsert holds that session's write lock while it replaces and saves manifests.
 */
package com.melvaren.lib.webserver;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melvaren.app.print.ReceiptPrintManager;
import com.melvaren.lib.common.util.NetworkUtils;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.model.Fee;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.modservice.cashier.CashierServiceBase;
import com.melvaren.useragent.AppSession;
import com.melvaren.useragent.SessionManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * 描述：主收银机上的web服务(本机局域网IP的6688端口), 副收银机经CashierApiClient来开台、撤台、换台、下单和检测主收银机.
 * 操作在启动时的会话(账本)上执行, 同本机的CashierServiceBase与下单保存.
 * 应答 {"code":200,"status":"success|failure","message":"","data":{...}}
 */
public class WebServer extends NanoHTTPD {

    private final AppSession session;

    public WebServer(Context context) {
        // Binds to the local network address so other devices can reach it. The session is fixed
        // here, once, at construction.
        super(NetworkUtils.getLocalIpAddress(context), 6688);
        session = SessionManager.getInstance(context).getCurrentSession();
    }

    public void startServer() throws IOException {
        // The true argument makes NanoHTTPD run its listener as a daemon thread, so the server
        // does not keep the process alive.
        start(SOCKET_READ_TIMEOUT, true);
    }

    public void stopServer() {
        stop();
    }

    public boolean isRunning() {
        return isAlive();
    }

    @Override
    public Response serve(IHTTPSession request) {
        try {
            // Parsing the body first puts the POST form fields into getParms. A parse failure is
            // answered with a failure reply that has code 200 and null data.
            request.parseBody(new HashMap<String, String>());
        } catch (IOException | ResponseException e) {
            return reply(e.toString(), null);
        }
        Map<String, String> p = request.getParms();
        // A new CashierServiceBase is built for each request, always bound to the captured
        // session.
        CashierServiceBase cashier = new CashierServiceBase(session);
        JSONObject data = new JSONObject();
        String message;
        switch (request.getUri()) {
            case "/book/table/lock":
                TableUsage usage = new TableUsage();
                usage.tableID = Long.parseLong(p.get("tableID"));
                usage.orderID = p.get("orderID");
                usage.operatorID = Long.parseLong(p.get("operatorID"));
                // The form field num carries the number of customers seated at the table.
                usage.numOfCustomer = Integer.parseInt(p.get("num"));
                message = cashier.openTable(usage);
                break;
            case "/book/table/release":
                message = cashier.unlockTable(Long.parseLong(p.get("tableID")), p.get("thirdPartOrderID"));
                break;
            case "/book/table/change":
                Intent result = cashier.buildChangeTableIntent(Long.parseLong(p.get("tableID")),
                        Long.parseLong(p.get("oldTableID")), p.get("manifestID"));
                // The change-table result comes back as an Intent. extra.desc holds the message
                // and extra.manifest the moved order. A receipt prints only when doPrint is "1"
                // and a manifest came back, and its header is the table name followed by the head
                // info.
                message = result.getStringExtra("extra.desc");
                Manifest changed = result.getParcelableExtra("extra.manifest");
                if ("1".equals(p.get("doPrint")) && changed != null) {
                    ReceiptPrintManager.getInstance().print(1, null, changed,
                            result.getStringExtra("extra.tableName") + result.getStringExtra("extra.headInfo"), null);
                }
                break;
            case "/book/manifest/preinsert":
                message = preinsert(p);
                break;
            case "/device/heartbeat":
                // 应答主收银机的用户id
                data.put("deviceId", session.getUserInfo().getUserId());
                message = "";
                break;
            default:
                // Unknown paths get a plain-text 404 with an empty body, not the JSON envelope.
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
        }
        return reply(message, data);
    }

    /**
     * 把副收银机下的单存为本机该桌台的预点单(结算方式"下单"), 同一单号先删去旧的; doPrint为1时打印厨打单
     */
    private String preinsert(Map<String, String> p) {
        // The manifest field is a JSON object, and its trans and fees arrays are mapped to model
        // arrays with fastjson. All parsing and mapping happens before the write lock is taken.
        JSONObject json = JSON.parseObject(p.get("manifest"));
        Manifest manifest = new Manifest();
        manifest.id = json.getString("manifestID");
        manifest.type = json.getIntValue("manifestType");
        manifest.dateInSecond = json.getLongValue("manifestTime");
        manifest.thirdPartOrderId = json.getString("thirdPartOrderId");
        manifest.thirdPartType = json.getIntValue("thirdPartType");
        manifest.manifestRemark = json.getString("remark");
        // The pay method is the literal 下单 and the order is marked unpaid.
        manifest.manifestPayMethod = "下单";
        manifest.hasManifestPayed = false;
        Manifest.ManifestTransaction[] transactions = json.getJSONArray("trans")
                .toJavaList(Manifest.ManifestTransaction.class).toArray(new Manifest.ManifestTransaction[0]);
        Fee[] fees = json.getJSONArray("fees").toJavaList(Fee.class).toArray(new Fee[0]);
        int result;
        // Delete and save run under one write lock, so readers never see the order missing between
        // the two steps. The finally block releases the lock even if saving throws.
        session.beginWrite();
        try {
            ManifestService manifestService = session.getServiceManager().getManifestService();
            // Sending the same manifestID again replaces the earlier copy. A null id skips the
            // lookup and only saves.
            if (manifest.id != null && manifestService.getManifest(manifest.id) != null) {
                manifestService.deleteManifest(manifest.id);
            }
            // The table id comes from the tableID form field, not from the manifest JSON. Any
            // non-zero result from saveTableManifest counts as a failure.
            result = manifestService.saveTableManifest(manifest, transactions, json.getDoubleValue("discount"),
                    json.getDoubleValue("eraseAmount"), null, json.getString("payAccountUUID"),
                    Long.parseLong(p.get("tableID")), fees);
        } finally {
            session.endWrite();
        }
        if (result != 0) {
            return "保存失败";
        }
        // Printing happens only after a successful save, and after the lock has been released.
        if ("1".equals(p.get("doPrint"))) {
            ReceiptPrintManager.getInstance().print(1, null, manifest, p.get("tableName"), null);
        }
        return "";
    }

    private static Response reply(String message, JSONObject data) {
        JSONObject json = new JSONObject();
        json.put("code", 200);
        // code is always 200. Success and failure differ only in whether message is empty; for
        // example, "保存失败" gives status failure.
        json.put("status", message.isEmpty() ? "success" : "failure");
        json.put("message", message);
        json.put("data", data);
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=UTF-8", json.toJSONString());
    }
}
