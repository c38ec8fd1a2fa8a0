/*
 * Runs one book's data sync against a relay server. The constructor builds the upload and download
 * cache folders and reads the relay URLs, book URI, book node and server URL from the profile, and
 * it throws if any step fails. Each pull or push first exports a request file through
 * SyncDataOpService while holding the session, then releases it and sends the file with
 * SyncConnection. If the server accepts, it takes the session again to import or apply the result.
 * connect and migrate are static and need no instance. Every network call stores its HttpResult in
 * the shared lastResult.
 */
package com.melvaren.sync;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melvaren.lib.common.http.HttpParams;
import com.melvaren.lib.common.http.HttpResult;
import com.melvaren.lib.common.log.TraceLog;
import com.melvaren.lib.common.util.FileUtils;
import com.melvaren.lib.common.util.IpUtils;
import com.melvaren.lib.modcore.DatabaseService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.SyncDataOpService;

import java.io.File;
import java.util.Date;

/**
 * 执行拉取，推送，账本迁移，同步配置初始化
 */
public class SyncAgent {
    /**
     * Static, so it is shared by all instances and by the static calls; each network call
     * overwrites it, and getLastResult returns whichever call ran last.
     */
    private static HttpResult lastResult;
    private String relayPushUrl;
    private String relayPullUrl;
    private String bookUri;
    private String bookNode;
    private String serverUrl;
    private String uploadDir;
    private String downloadDir;
    /**
     * Copied into the "dataType" post field by the pull and push methods; loadSyncConfig sets it
     * from the service manager.
     */
    private int dataType = 0;
    private SyncSession session;

    /**
     * The order matters: folders are made first, then the config is read, and the session is
     * stored only after both succeed, so a throwing constructor returns no agent.
     */
    public SyncAgent(SyncSession session, String cacheDir) {
        if (session == null || IpUtils.isEmpty(cacheDir)) {
            throw new RuntimeException("sync agent 初始化失败");
        }

        if (!initCacheDirs(cacheDir)) {
            throw new RuntimeException("无法建立同步缓存目录");
        }

        if (!loadSyncConfig(session)) {
            throw new RuntimeException("读取同步配置信息失败");
        }

        this.session = session;
    }

    /**
     * Returns 1 on success, -5 when the server code is 20102 and -3 for any other non-success
     * status. It adds "dataType" (and "exclude" when forced) to the caller's postData; the
     * piece-info flag goes only on the copy that is sent.
     */
    public static int connect(String connectUrl, String oid, String uid, String token, HttpParams postData, int version, boolean isForceRemove) {
        SyncConnection tempConn = new SyncConnection(ServiceManager.getCoreVersion());
        postData.put("dataType", ServiceManager.getDBType(version));
        // With forced removal, the two transaction tables are sent as an "exclude" list.
        if (isForceRemove) {
            JSONArray excludedTables = new JSONArray();
            excludedTables.add("t_transaction");
            excludedTables.add("t_pre_transaction");
            postData.put("exclude", excludedTables);
        }
        TraceLog.begin("/P/SyncAgent/connect", true);
        HttpParams connectData = postData.copy();
        connectData.setUseLastPieceInfo(true);
        lastResult = tempConn.connect(connectUrl, oid, uid, token, connectData);
        TraceLog.endWithThreshold("/P/SyncAgent/connect", 10000L);
        // The code is tested before the status, so 20102 yields -5 whatever the status text says.
        if (lastResult.getCode() == 20102) {
            TraceLog.fail("/F/SyncAgent/connect", "授权失效", null);
            return -5;
        } else if (!lastResult.getStatus().equals("success")) {
            TraceLog.fail("/F/SyncAgent/connect", lastResult.getCode() + " " + lastResult.getMessage(), null);
            return -3;
        } else {
            return 1;
        }
    }

    /**
     * Copies the file at oldPathName into the folder newPathName under the same name, uploads that
     * copy, then compares sizes. Returns -2 if the source is missing or any exception is thrown,
     * -3 on a non-success status, -4 if the copy is smaller than the source, and 1 otherwise.
     */
    public static int migrate(String migrateUrl, String oldPathName, String oid, String newPathName, String uid, HttpParams postData, int version) {
        try {
            File oldFile = new File(oldPathName);
            if (!oldFile.exists()) {
                return -2;
            }

            String newFileFullName = newPathName + File.separator + oldFile.getName();
            FileUtils.copyFile(oldPathName, newFileFullName);

            SyncConnection tempConn = new SyncConnection(ServiceManager.getCoreVersion());
            postData.put("dataType", ServiceManager.getDBType(version));

            lastResult = tempConn.migrate(migrateUrl, newFileFullName, oid, uid, postData);
            if (!lastResult.getStatus().equals("success")) {
                TraceLog.fail("/F/SyncAgent/migrate", "与同步服务器初始化失败", null);
                return -3;
            } else {
                File newFile = new File(newFileFullName);
                File compareFile = new File(oldPathName);
                // Example: a 4096-byte source and a 4000-byte copy give -4, even though the upload
                // succeeded.
                if (newFile.length() < compareFile.length()) {
                    TraceLog.fail("/F/SyncAgent/migrate", "数据大小异常", null);
                    return -4;
                }
                return 1;
            }
        } catch (Exception ex) {
            TraceLog.fail("/F/SyncAgent/migrate", "本地数据异常", ex);
            return -2;
        }
    }

    public static HttpResult getLastResult() {
        return lastResult;
    }

    /**
     * Returns true only if both the "upload" and "download" subfolders exist or could be made; on
     * failure both paths are reset to "".
     */
    private boolean initCacheDirs(String cacheDir) {
        boolean succeeded = false;
        if (!IpUtils.isEmpty(cacheDir)) {
            uploadDir = cacheDir + File.separatorChar + "upload";
            downloadDir = cacheDir + File.separatorChar + "download";
            File upDir = new File(uploadDir);
            File downDir = new File(downloadDir);
            // Each folder is checked for existence first, so mkdirs runs only when the folder is
            // absent.
            if ((!upDir.exists() && !upDir.mkdirs()) || (!downDir.exists() && !downDir.mkdirs())) {
                uploadDir = "";
                downloadDir = "";
            } else {
                succeeded = true;
            }
        }
        return succeeded;
    }

    /**
     * Reads dataType and five profile entries while holding the session; the finally block
     * releases it even when a read throws.
     */
    private boolean loadSyncConfig(SyncSession session) {

        ServiceManager serviceManager = session.getServiceManager();
        try {
            dataType = serviceManager.getDataType();

            SyncDataOpService syncDataOpService = serviceManager.getSyncDataOpService();
            relayPullUrl = syncDataOpService.getProfile("book.server.relay.pull");
            relayPushUrl = syncDataOpService.getProfile("book.server.relay.push");
            bookUri = syncDataOpService.getProfile("book.uri");
            bookNode = syncDataOpService.getProfile("book.node");
            serverUrl = syncDataOpService.getProfile("book.server");

        } finally {
            session.release();
        }

        // If any of the five values is empty, the method returns false and clears the relay URLs,
        // book URI and book node to null.
        if (IpUtils.isEmpty(relayPullUrl)
                || IpUtils.isEmpty(relayPushUrl)
                || IpUtils.isEmpty(bookUri)
                || IpUtils.isEmpty(bookNode)
                || IpUtils.isEmpty(serverUrl)) {

            relayPullUrl = null;
            relayPushUrl = null;
            bookUri = null;
            bookNode = null;

            return false;
        }
        return true;
    }


    /**
     * Pull runs in three phases: export a request under the session, exchange files with the
     * relay, then import the download under the session. pullMode is passed to both the export and
     * the relay; SyncStrategy uses 1 for a full pull and 2 or 3 otherwise.
     */
    public int pullData(HttpParams postData, int pullMode) {
        // A leftover request file is deleted first, so the export starts from nothing.
        String filenameUp = uploadDir + File.separatorChar + "pullupload.sulb";//确认上次没有uload数据
        File tempFileUp = new File(filenameUp);
        if (tempFileUp.exists()) {
            tempFileUp.delete();
        }

        SyncSession session = this.session;
        try {
            ServiceManager serviceManager = session.getServiceManager();

            TraceLog.begin("/P/SyncAgent/pull/step1", true);
            SyncDataOpService syncDataOpService = serviceManager.getSyncDataOpService();

            syncDataOpService.exportPullData(filenameUp, pullMode);
            TraceLog.end("/P/SyncAgent/pull/step1");
        } finally {
            session.release();
        }

        // The download target is cleared too, so the import never reads a file left by an earlier
        // pull.
        String filenameDown = downloadDir + File.separatorChar + "pulldownload.sdlb";//确认上次没有dowload数据
        File tempFileDown = new File(filenameDown);
        if (tempFileDown.exists()) {
            tempFileDown.delete();
        }

        SyncConnection tempConn = new SyncConnection(ServiceManager.getCoreVersion());
        postData.put("dataType", this.dataType);
        lastResult = tempConn.pull(relayPullUrl, filenameUp, filenameDown, bookUri, bookNode, postData, pullMode);

        // Server codes are tested before the status: 10000 returns 2 with no import, 20102 returns
        // -5, 20005 returns -7 and 20103 returns -6. Only code 220 with a status other than
        // "failure" goes on to the import; anything else returns -3.
        int resultCode = lastResult.getCode();
        session = this.session;
        if (resultCode == 10000) {
            return 2;
        } else if (resultCode == 20102) {
            TraceLog.fail("/F/SyncAgent/pull", "授权失效", null);
            return -5;
        } else if (resultCode == 20005) {
            return -7;
        } else if (resultCode == 20103) {
            return -6;
        } else if (resultCode != 220 || lastResult.getStatus().equals("failure")) {
            TraceLog.fail("/F/SyncAgent/pull", "网络异常", null);
            return -3;
        } else {
            try {
                ServiceManager serviceManager = session.getServiceManager();

                TraceLog.begin("/P/SyncAgent/pull/step2", true);
                SyncDataOpService syncDataOpService = serviceManager.getSyncDataOpService();
                // Import results are mapped: -5→-140, -4→-120, -3→-110, -2→-100, -1→-4, 1→1, 2→10,
                // 3→2, 4→4, and any other value →-4. SyncStrategy treats -100 as "push first" and
                // treats 10 and 4 as grounds for one more pull.
                int updatePullRes = syncDataOpService.importPullData(filenameDown);

                TraceLog.end("/P/SyncAgent/pull/step2");
                switch (updatePullRes) {
                    case -5:
                        TraceLog.fail("/F/SyncAgent/pull", "警告:不匹配，下行库校验身份失败，拒绝更新", null);
                        return -140;
                    case -4:
                        TraceLog.fail("/F/SyncAgent/pull", "失败:本地版本太低", null);
                        return -120;
                    case -3:
                        TraceLog.fail("/F/SyncAgent/pull", "失败:更新冲突", null);
                        return -110;
                    case -2:
                        TraceLog.fail("/F/SyncAgent/pull", "本地数据拒绝更新，先推送", null);
                        return -100;
                    case -1:
                        TraceLog.fail("/F/SyncAgent/pull", "数据访问异常", null);
                        return -4;
                    case 1:
                        return 1;
                    case 2:
                        TraceLog.fail("/F/SyncAgent/pull", "警告:校验不匹配，需要重新同步", null);
                        return 10;
                    case 3:
                        return 2;
                    case 4:
                        return 4;
                    default:
                        TraceLog.fail("/F/SyncAgent/pull", "未预期返回值", null);
                        return -4;
                }
            } finally {
                session.release();
            }
        }
    }

    /**
     * Exports local changes and stops with 2, without any network call, when the export reports 2.
     * It returns -4 when the export reports -1. The connection version comes from the database
     * major version read under the session, while pull uses ServiceManager.getCoreVersion().
     */
    public int pushData(HttpParams postData, boolean needCheck) {
        String fileName = uploadDir + File.separatorChar + "pushupload.suhb";//确认上次没有upload数据
        File tempFileUp = new File(fileName);
        if (tempFileUp.exists()) {
            tempFileUp.delete();
        }

        SyncSession session = this.session;


        // The value -5 only stands until the export returns; only the results 2 and -1 end the
        // method early.
        int pushLcDataRet = -5;

        TraceLog.begin("/P/SyncAgent/push/step1", true);
        int majorVersion;
        try {
            ServiceManager serviceManager = session.getServiceManager();
            SyncDataOpService syncDataOpService = serviceManager.getSyncDataOpService();
            pushLcDataRet = syncDataOpService.exportPushData(fileName);
            TraceLog.end("/P/SyncAgent/push/step1");
            if (2 == pushLcDataRet) {
                return 2;//本地无数据更新
            }
            if (-1 == pushLcDataRet) {
                TraceLog.fail("/F/SyncAgent/push", "数据访问错误", null);
                return -4;
            }

            DatabaseService databaseService = serviceManager.getDatabaseService();
            majorVersion = databaseService.getMajorVersion();
        } finally {
            session.release();
        }

        SyncConnection tempConn = new SyncConnection(majorVersion);
        postData.put("dataType", this.dataType);
        lastResult = tempConn.push(relayPushUrl, fileName, bookUri, bookNode, postData, needCheck);

        // On a non-success status: 20102→-5, 20103→-6, 20005→-7, and any other code →-3. No local
        // update runs in these cases.
        if (!lastResult.getStatus().equals("success")) {
            int resultCode = lastResult.getCode();
            if (resultCode == 20102) {
                TraceLog.fail("/F/SyncAgent/push", "授权失效", null);
                return -5;
            } else if (resultCode == 20103) {
                TraceLog.fail("/F/SyncAgent/push", "账本验证失败,不是此店的一员", null);
                return -6;
            } else if (resultCode == 20005) {
                return -7;
            } else {
                TraceLog.fail("/F/SyncAgent/push", "网络异常", null);
                return -3;
            }
        } else {
            // On success the data is read as JSON. needCheck equal to 1 returns -510, which
            // SyncStrategy answers with a full pull (mode 1) and another push.
            JSONObject jsObj = JSONObject.parseObject(lastResult.getData());

            int needUpdate = jsObj.getIntValue("needCheck");
            if (1 == needUpdate) {
                TraceLog.fail("/F/SyncAgent/push", "push校验异常，需要全量拉取更新", null);
                return -510;//push 校验异常，需要全量拉取更新
            }

            // If "time" is not a number, parseLong throws, and the catch below logs the error and
            // returns 1 before updatePushData runs.
            String serverTimeText = jsObj.getString("time");
            try {
                long clockSkew = 0;
                long serverTime;

                // The session taken here is released by the finally block on every return path
                // below.
                SyncDataOpService syncDataOpService = this.session.getServiceManager().getSyncDataOpService();
                serverTime = Long.parseLong(serverTimeText);
                long pushEnd = new Date().getTime();
                // A server time of 0 leaves the stored offset untouched and the skew at 0.
                // Example: server 1000000, local 1020000 gives a skew of 20000, which is over 15000,
                // so the offset is recorded. A skew of 10000 resets it with (0, 0).
                if (serverTime != 0) {
                    clockSkew = Math.abs(serverTime - pushEnd);
                    if (clockSkew > 15000L) {

                        syncDataOpService.setTimeDiff(serverTime, pushEnd);
                    } else {
                        syncDataOpService.setTimeDiff(0L, 0L);
                    }
                }
                TraceLog.begin("/P/SyncAgent/push/step2", true);
                // An update result of 2 returns -500, which makes SyncStrategy push again; -1
                // returns -4.
                int updateLcDataRet = syncDataOpService.updatePushData(fileName);
                TraceLog.end("/P/SyncAgent/push/step2");
                if (2 == updateLcDataRet) {
                    TraceLog.fail("/F/SyncAgent/push", "数据更新拒绝需要重新push", null);
                    return -500;
                }
                if (-1 == updateLcDataRet) {
                    TraceLog.fail("/F/SyncAgent/push", "数据更新访问错误", null);
                    return -4;
                }

                // A skew over 15 seconds returns 3 instead of 1, after the local update has
                // already been applied.
                if (clockSkew > 15000L) {//时间差过大
                    TraceLog.fail("/F/SyncAgent/push", "本地时间偏差太大", null);
                    return 3;
                }
                //以上处理正常才推送成功
                return 1;
            } catch (NumberFormatException ex) {
                TraceLog.fail("/F/SyncAgent/push", "服务异常", ex);
                return 1;
            } finally {
                session.release();
            }
        }
    }

    /**
     * Callers supply this session. In this class, every getServiceManager call is followed by
     * release in a finally block, so the pair brackets each use of the services.
     */
    public interface SyncSession {
        ServiceManager getServiceManager();

        void release();
    }

    /**
     * Package-private; it swaps the session for all later calls. SyncStrategy reads it through
     * getSession.
     */
    void setSession(SyncSession session) {
        this.session = session;
    }

    //发送解锁指令
    public boolean sendRelease(HttpParams postData) {
        // Posts the book URI as "bid" and the book node as "key" to serverUrl +
        // "/service/bookControl". It returns true only when the status equals "success".
        postData.put("bid", bookUri);
        postData.put("cmd", "release");
        postData.put("key", bookNode);
        lastResult = postData.post(serverUrl + "/service/bookControl");

        if ("success".equals(lastResult.getStatus())) {
            return true;
        }

        return false;
    }

    SyncSession getSession() {
        return session;
    }

    //发送上锁指令
    public boolean sendControl(HttpParams postData) {
        // The same request as sendRelease, with cmd "control" in place of "release".
        postData.put("bid", bookUri);
        postData.put("cmd", "control");
        postData.put("key", bookNode);
        lastResult = postData.post(serverUrl + "/service/bookControl");

        if ("success".equals(lastResult.getStatus())) {
            return true;
        }

        return false;
    }

    //查询锁
    public boolean isBookReady() {
        SyncSession session = this.session;
        ServiceManager serviceManager = session.getServiceManager();
        try {
            SyncDataOpService syncDataOpService = serviceManager.getSyncDataOpService();
            // Ready means checkBookLock returned exactly 0; any other value gives false.
            return (0 == syncDataOpService.checkBookLock());
        } finally {
            session.release();
        }
    }

    /**
     * Column push: exportColumns returning 3 gives 2 with no network call, and -1 gives -4. After
     * sending, a "success" status returns 1, and failure codes map as in pushData. No local update
     * step follows.
     */
    public int pushColumns(HttpParams postData) {


        String filename = uploadDir + File.separatorChar + "pushcolumnupload.suhb";
        File tempFileUp = new File(filename);
        if (tempFileUp.exists()) {
            tempFileUp.delete();
        }

        TraceLog.begin("/P/SyncAgent/pushcolumn/step1", true);
        SyncSession session = this.session;
        int majorVersion;
        try {
            ServiceManager serviceManager = session.getServiceManager();
            DatabaseService databaseService = serviceManager.getDatabaseService();

            int pushLcColumnRet = databaseService.exportColumns(filename);
            TraceLog.end("/P/SyncAgent/pushcolumn/step1");
            if (3 == pushLcColumnRet) {
                return 2;//本地无列更新
            }
            if (-1 == pushLcColumnRet) {
                TraceLog.fail("/F/SyncAgent/pushcolumn", "数据访问错误", null);
                return -4;
            }
            majorVersion = databaseService.getMajorVersion();
        } finally {
            session.release();
        }

        SyncConnection tempConn = new SyncConnection(majorVersion);
        postData.put("dataType", this.dataType);
        lastResult = tempConn.pushColumn(relayPushUrl, filename, bookUri, bookNode, postData);

        if (lastResult.getStatus().equals("success")) {
            return 1;//推送成功
        } else if (lastResult.getCode() == 20102) {
            TraceLog.fail("/F/SyncAgent/pushcolumn", "授权失效", null);
            return -5;
        } else if (lastResult.getCode() == 20103) {
            TraceLog.fail("/F/SyncAgent/pushcolumn", "账本验证失败,不是此店的一员", null);
            return -6;
        } else if (lastResult.getCode() == 20005) {
            return -7;
        } else {
            TraceLog.fail("/F/SyncAgent/pushcolumn", "列推送网络异常", null);
            return -3;
        }
    }

    /**
     * Column pull: same flow as pullData, but it has no mode, and it returns 2 early when the
     * export reports 3.
     */
    public int pullColumns(HttpParams postData) {
        String filenameUp = uploadDir + File.separatorChar + "pullcolumn.sulb";
        File tempFileUp = new File(filenameUp);
        if (tempFileUp.exists()) {
            tempFileUp.delete();
        }
        int pullLcColumnRet;
        SyncSession session = this.session;
        try {
            ServiceManager serviceManager = session.getServiceManager();
            TraceLog.begin("/P/SyncAgent/pullcolumn/step1", true);
            SyncDataOpService syncDataOpService = serviceManager.getSyncDataOpService();

            pullLcColumnRet = syncDataOpService.exportPullColumn(filenameUp);
            TraceLog.end("/P/SyncAgent/pullcolumn/step1");
        } finally {
            session.release();
        }
        // This is checked after the session is released, because only the local result is needed.
        if (3 == pullLcColumnRet) {
            return 2;//本地无列更新
        }
        String filenameDown = downloadDir + File.separatorChar + "pullcolumn.sdlb";//确认上次没有dowload数据
        File tempFileDown = new File(filenameDown);
        if (tempFileDown.exists()) {
            tempFileDown.delete();
        }
        SyncConnection tempConn = new SyncConnection(ServiceManager.getCoreVersion());
        postData.put("dataType", this.dataType);
        lastResult = tempConn.pullColumn(relayPullUrl, filenameUp, filenameDown, bookUri, bookNode, postData);
        int resultCode = lastResult.getCode();
        if (resultCode == 10000) {
            return 2;
        } else if (resultCode == 20102) {
            TraceLog.fail("/F/SyncAgent/pullcolumn", "授权失效", null);
            return -5;
        } else if (resultCode == 20005) {
            return -7;
        } else if (resultCode == 20103) {
            return -6;
        } else if (resultCode != 220 || lastResult.getStatus().equals("failure")) {
            TraceLog.fail("/F/SyncAgent/pullcolumn", "网络异常", null);
            return -3;
        } else {
            SyncDataOpService syncDataOpService;
            session = this.session;
            try {
                ServiceManager serviceManager = session.getServiceManager();

                TraceLog.begin("/P/SyncAgent/pullcolumn/step2", true);
                syncDataOpService = serviceManager.getSyncDataOpService();
                int updatePullColumn = syncDataOpService.importPullColumn(filenameDown);

                TraceLog.end("/P/SyncAgent/pullcolumn/step2");
                // Same mapping as pullData, except there is no case 4, so an import result of 4
                // falls to the default and returns -4.
                switch (updatePullColumn) {
                    case -5:
                        TraceLog.fail("/F/SyncAgent/pullcolumn", "警告:不匹配，下行库校验身份失败，拒绝更新", null);
                        return -140;
                    case -4:
                        TraceLog.fail("/F/SyncAgent/pullcolumn", "失败:本地版本太低", null);
                        return -120;
                    case -3:
                        TraceLog.fail("/F/SyncAgent/pullcolumn", "失败:更新冲突", null);
                        return -110;
                    case -2:
                        TraceLog.fail("/F/SyncAgent/pullcolumn", "本地数据拒绝更新，先推送", null);
                        return -100;
                    case -1:
                        TraceLog.fail("/F/SyncAgent/pullcolumn", "数据访问异常", null);
                        return -4;
                    case 1:
                        return 1;
                    case 2:
                        TraceLog.fail("/F/SyncAgent/pullcolumn", "警告:校验不匹配，需要重新同步", null);
                        return 10;
                    case 3:
                        return 2;
                    default:
                        TraceLog.fail("/F/SyncAgent/pullcolumn", "未预期返回值", null);
                        return -4;
                }
            } finally {
                session.release();
            }
        }

    }
}
