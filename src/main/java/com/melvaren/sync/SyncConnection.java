/*
 * Wraps the sync service endpoints as POST calls, all of which go through send. Each public method
 * adds the account or book identifiers to a copy of the caller's params and names a piece key:
 * data:oid for connect and migrate, or log:book:node for the book calls. send adds the version,
 * the remembered piece number if asked, and the Base64 upload file, then posts. For downloads it
 * also records the returned pieceInfo and writes the decoded file. Piece numbers live in a static
 * map shared by all instances, so they last for the life of the process.
 */
package com.melvaren.sync;

import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.melvaren.lib.common.http.HttpParams;
import com.melvaren.lib.common.http.HttpResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 描述：与云端同步服务的文件收发，url 为服务器根地址，文件以 Base64 放在表单字段 file 里
 * <p>
 * 分片规则：每次 push / pushColumn 在账本的数据日志 / 列日志末尾追加一片，序号从 1 递增。
 * pull / pullColumn 取其他节点推送的、序号大于 from 的分片，按序拼接（每片不以换行结尾时补一个换行）
 * 写入 downFile，应答 220，data.pieceInfo 为新的末片序号；没有新分片时应答 10000。
 * from 是服务器为该节点记下的上次送达序号；参数置 useLastPieceInfo 时改用本机记下的 pieceInfo；
 * pullMode 1（恢复）时 from 为 0。
 */
public class SyncConnection {

    private static final String DATA = "data";
    private static final String COLUMN = "column";

    /**
     * 本机上次收到的分片号，键为 "日志:账本:节点"
     */
    private static final Map<String, Integer> LAST_PIECES = new ConcurrentHashMap<>();

    /**
     * The protocol version, sent with every request.
     */
    private final int version;

    public SyncConnection(int version) {
        this.version = version;
    }

    public HttpResult connect(String url, String oid, String uid, String token, HttpParams params) {
        HttpParams postData = params.copy();
        postData.put("bid", oid);
        postData.put("uid", uid);
        postData.put("token", token);
        // connect sends the account id oid as bid, together with uid and token.
        return send(url + "/sync/connect", postData, DATA + ":" + oid, null, null);
    }

    public HttpResult migrate(String url, String filePath, String oid, String uid, HttpParams params) {
        HttpParams postData = params.copy();
        postData.put("bid", oid);
        postData.put("uid", uid);
        return send(url + "/sync/migrate", postData, DATA + ":" + oid, filePath, null);
    }

    public HttpResult pull(String url, String upFile, String downFile, String bookUri, String bookNode,
                           HttpParams params, int pullMode) {
        HttpParams postData = bookParams(params, bookUri, bookNode);
        postData.put("pullMode", pullMode);
        return send(url + "/sync/pull", postData, DATA + ":" + bookUri + ":" + bookNode, upFile, downFile);
    }

    public HttpResult push(String url, String file, String bookUri, String bookNode, HttpParams params, boolean needCheck) {
        HttpParams postData = bookParams(params, bookUri, bookNode);
        // needCheck is sent as 1 or 0.
        postData.put("needCheck", needCheck ? 1 : 0);
        return send(url + "/sync/push", postData, DATA + ":" + bookUri + ":" + bookNode, file, null);
    }

    public HttpResult pushColumn(String url, String file, String bookUri, String bookNode, HttpParams params) {
        // Column logs use their own key prefix, so their piece numbers are tracked separately from
        // the data log of the same book and node.
        return send(url + "/sync/pushColumn", bookParams(params, bookUri, bookNode), COLUMN + ":" + bookUri + ":" + bookNode, file, null);
    }

    public HttpResult pullColumn(String url, String upFile, String downFile, String bookUri, String bookNode, HttpParams params) {
        return send(url + "/sync/pullColumn", bookParams(params, bookUri, bookNode), COLUMN + ":" + bookUri + ":" + bookNode, upFile, downFile);
    }

    private HttpParams bookParams(HttpParams params, String bookUri, String bookNode) {
        HttpParams postData = params.copy();
        // For book calls, bid is the book uri and key is the node.
        postData.put("bid", bookUri);
        postData.put("key", bookNode);
        return postData;
    }

    /**
     * 拉取时上行文件可以没有；推送、迁移的文件读不到时返回 exception
     */
    private HttpResult send(String url, HttpParams postData, String pieceKey, String upFile, String downFile) {
        postData.put("version", version);
        Integer last = LAST_PIECES.get(pieceKey);
        // The remembered piece is sent only when the params ask for it and a number has been
        // recorded for this key. Otherwise the server's own record of the last delivered piece
        // applies.
        if (postData.isUseLastPieceInfo() && last != null) {
            postData.put("pieceInfo", last);
        }
        try {
            // Without a downFile (push, pushColumn, migrate), the upload file is always read, so a
            // missing file becomes an exception result. With a downFile (pull), a missing upFile
            // is simply left out.
            if (upFile != null && (downFile == null || new File(upFile).exists())) {
                postData.put("file", Base64.encodeToString(readFile(upFile), Base64.NO_WRAP));
            }
            HttpResult result = postData.post(url);
            JSONObject data = JSONObject.parseObject(result.getData());
            // A missing or empty data body parses to null, and the raw result is returned
            // unchanged.
            if (data == null) {
                return result;
            }
            // pieceInfo is remembered only on downloading calls, so pushes never move the stored
            // number. For example, a pull answered with pieceInfo 12 makes the next pull that uses
            // useLastPieceInfo send 12.
            if (downFile != null && data.containsKey("pieceInfo")) {
                LAST_PIECES.put(pieceKey, data.getIntValue("pieceInfo"));
            }
            // The Base64 file is removed from data, so the returned result carries only the
            // remaining fields.
            String file = (String) data.remove("file");
            // Only code 220 with a file present writes downFile, replacing its contents. In every
            // other case the file is left as it was.
            if (downFile != null && result.getCode() == 220 && file != null) {
                try (FileOutputStream out = new FileOutputStream(downFile)) {
                    out.write(Base64.decode(file, Base64.NO_WRAP));
                }
            }
            return new HttpResult(result.getCode(), result.getStatus(), result.getMessage(), data.toJSONString());
        } catch (IOException | RuntimeException ex) {
            // IO, parse and other runtime errors all come back as an exception result instead of
            // being thrown.
            return HttpResult.exception(ex);
        }
    }

    private static byte[] readFile(String path) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            // Reads the whole file into one array, sized by the file's length.
            byte[] bytes = new byte[(int) file.length()];
            file.readFully(bytes);
            return bytes;
        }
    }
}
