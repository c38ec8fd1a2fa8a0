/*
 * Moves sync data between the local database and line-based JSON files, and keeps book settings as
 * key-value rows in t_profile. Local edits sit in t_sync_log with a pushed flag. exportPushData
 * writes the unpushed rows, and updatePushData marks them pushed once the server has the file.
 * importPullData writes pulled changes straight into the tables without touching t_sync_log.
 */
package com.melvaren.lib.modcore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 描述：同步的本地数据操作. 上传和下载文件每行一条修改:
 * {"seq":本地序号,"table":表名,"uuid":主键,"op":"upsert"|"delete","row":{整行}}.
 * 账本的同步配置(服务器地址、账本id、节点)存在t_profile里.
 */
public class SyncDataOpService {

    /**
     * 参与同步的表
     */
    private static final Set<String> SYNC_TABLES = new HashSet<>(Arrays.asList("t_category",
            "t_table_region", "t_table_type", "t_dining_table",
            "t_unit", "t_goods", "t_product_item", "t_beginning_inventory", "t_bom",
            "t_manifest", "t_manifest_transaction", "t_counting_transaction", "t_payment", "t_fee", "t_warehouse", "t_contacts",
            "t_stored_value", "t_book_info", "t_book_member"));

    private final DatabaseService databaseService;

    SyncDataOpService(DatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    public String getProfile(String key) {
        try (Cursor cursor = databaseService.getReadableDatabase().query("t_profile", new String[]{"value"},
                "key = ?", new String[]{key}, null, null, null)) {
            // Returns null when the key has no row.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public void setProfile(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // CONFLICT_REPLACE makes a write that collides on a unique column replace the old row
        // instead of failing.
        databaseService.getWritableDatabase().insertWithOnConflict("t_profile", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * 拉取请求: 写入拉取方式和本地未推送的修改数. 返回0, 写文件失败返回-1.
     */
    public int exportPullData(String fileName, int pullMode) {
        JSONObject request = new JSONObject();
        request.put("pullMode", pullMode);
        request.put("pending", countPending());
        // The whole request is one JSON line, such as pullMode 2 with pending 5 when five local
        // changes are waiting.
        return writeLines(fileName, request.toJSONString()) ? 0 : -1;
    }

    /**
     * 导入拉取到的修改, 不记入本地修改. 不同步的表跳过; 本地还有未推送修改的行也跳过, 本地的修改随后推送.
     * 返回1已更新, 3无修改, -1数据错误.
     */
    public int importPullData(String fileName) {
        SQLiteDatabase db = databaseService.getWritableDatabase();
        int applied = 0;
        db.beginTransaction();
        // All lines run in one transaction. A read error or a bad JSON line returns -1 and rolls
        // back every change applied before it.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                JSONObject change = JSONObject.parseObject(line);
                String table = change.getString("table");
                // The table name goes into SQL as given, and only SYNC_TABLES names get that far.
                // A row with an unpushed local entry is skipped, so the local edit wins.
                if (!SYNC_TABLES.contains(table) || DatabaseUtils.queryNumEntries(db, "t_sync_log",
                        "pushed = 0 AND tableName = ? AND uuid = ?", new String[]{table, change.getString("uuid")}) > 0) {
                    continue;
                }
                if ("delete".equals(change.getString("op"))) {
                    // Deleting a row that is not there still counts as applied.
                    db.delete(table, "uuid = ?", new String[]{change.getString("uuid")});
                } else {
                    JSONObject row = change.getJSONObject("row");
                    ContentValues values = new ContentValues();
                    for (String key : row.keySet()) {
                        // Every field is stored as a string, whatever its JSON type.
                        values.put(key, row.getString(key));
                    }
                    // Replace writes the full row whether it exists or not. These writes are not
                    // logged, so they are never pushed back.
                    db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                applied++;
            }
            db.setTransactionSuccessful();
        } catch (IOException | RuntimeException e) {
            return -1;
        } finally {
            db.endTransaction();
        }
        // A file whose lines were all skipped or blank gives 3, the same as an empty file.
        return applied > 0 ? 1 : 3;
    }

    /**
     * 导出未推送的修改. 返回1已导出, 2没有修改, -1数据错误.
     */
    public int exportPushData(String fileName) {
        StringBuilder lines = new StringBuilder();
        // Rows are read in ascending seq, which keeps the file in log order.
        try (Cursor cursor = databaseService.getReadableDatabase().query("t_sync_log", null, "pushed = 0", null, null, null, "seq")) {
            while (cursor.moveToNext()) {
                JSONObject change = new JSONObject();
                change.put("seq", cursor.getLong(cursor.getColumnIndexOrThrow("seq")));
                change.put("table", cursor.getString(cursor.getColumnIndexOrThrow("tableName")));
                change.put("uuid", cursor.getString(cursor.getColumnIndexOrThrow("uuid")));
                change.put("op", cursor.getString(cursor.getColumnIndexOrThrow("op")));
                String row = cursor.getString(cursor.getColumnIndexOrThrow("row"));
                // A log row whose row column is null is written without a row key.
                if (row != null) {
                    change.put("row", JSONObject.parseObject(row));
                }
                lines.append(change.toJSONString()).append('\n');
            }
        }
        if (lines.length() == 0) {
            // With nothing pending, no file is written.
            return 2;
        }
        return writeLines(fileName, lines.toString()) ? 1 : -1;
    }

    /**
     * 服务器已收下推送文件: 把文件里的修改标记为已推送. 返回1, 读文件失败返回-1.
     */
    public int updatePushData(String fileName) {
        long maxSeq = -1;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    maxSeq = Math.max(maxSeq, JSONObject.parseObject(line).getLongValue("seq"));
                }
            }
        } catch (IOException | RuntimeException e) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put("pushed", 1);
        // Every row with seq at or below the maximum is marked, including rows absent from the
        // file. For example, lines with seq 7, 9 and 12 mark every row up to 12.
        databaseService.getWritableDatabase().update("t_sync_log", values, "seq <= ?", new String[]{String.valueOf(maxSeq)});
        return 1;
    }

    /**
     * 记录服务器与本机的时间差, (0, 0) 清除
     */
    public void setTimeDiff(long serverTime, long localTime) {
        // Stores serverTime minus localTime as text. Server time 1000 and local time 400 store
        // 600, and (0, 0) stores 0.
        setProfile("time.diff", String.valueOf(serverTime - localTime));
    }

    /**
     * 账本已连接(同步配置齐全)时返回0, 否则-1
     */
    public int checkBookLock() {
        String bookUri = getProfile("book.uri");
        // Only book.uri is checked; a missing or empty value means the book is not connected.
        return bookUri == null || bookUri.isEmpty() ? -1 : 0;
    }

    /**
     * 拉取列的请求; 本账本没有自定义列, 返回3(无列更新)
     */
    public int exportPullColumn(String fileName) {
        return 3;
    }

    /**
     * 导入列; 没有自定义列可导入, 返回3(无修改)
     */
    public int importPullColumn(String fileName) {
        return 3;
    }

    private int countPending() {
        try (Cursor cursor = databaseService.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM t_sync_log WHERE pushed = 0", null)) {
            // COUNT(*) always yields one row, so moveToFirst needs no check.
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    private static boolean writeLines(String fileName, String text) {
        File file = new File(fileName);
        // FileOutputStream truncates an existing file, so each call replaces its contents with
        // UTF-8 text.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(text);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
