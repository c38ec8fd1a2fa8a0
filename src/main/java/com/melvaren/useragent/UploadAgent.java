/*
 * Stores an image in the photo cache under a key. When the current session is online, it also
 * posts the image Base64-encoded, with the user's token, to the file upload endpoint. It then
 * reports the outcome and the key to the callback on the calling thread.
 */
package com.melvaren.useragent;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.melvaren.lib.common.http.HttpRequest;
import com.melvaren.lib.common.http.HttpResult;
import com.melvaren.lib.common.util.FileUtils;
import com.melvaren.useragent.callback.UploadCallback;
import com.melvaren.useragent.config.ShopConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * 描述：图片上传. 图片以其名称存入照片缓存目录, 在线会话时再上传到云端. 在调用线程上完成.
 */
public class UploadAgent {

    private final Context context;

    private UploadAgent(Context context) {
        this.context = context;
    }

    /**
     * 上传不持有状态, 每次按当前应用给出
     */
    public static UploadAgent getInstance(Context context) {
        return new UploadAgent(context.getApplicationContext());
    }

    /**
     * @param name 图片名称, 为空时用文件名
     */
    public void upload(String name, File file, UploadCallback callback) {
        // The key names both the cached file and the uploaded file; for example, an empty name
        // with a.jpg gives the key a.jpg.
        String key = TextUtils.isEmpty(name) ? file.getName() : name;
        boolean succeed;
        try {
            File dir = FileUtils.getPhotoCacheDir(context);
            if (dir == null) {
                throw new IOException("no photo cache");
            }
            File cached = new File(dir, key);
            // Copying is skipped when the given file already is the cached copy.
            if (!cached.equals(file)) {
                FileUtils.copyFile(file.getPath(), cached.getPath());
            }
            AppSession session = SessionManager.getInstance(context).getCurrentSession();
            if (session instanceof OnlineSession) {
                HttpResult result = new HttpRequest()
                        .addParam("token", session.getUserInfo().getToken())
                        .addParam("name", key)
                        .addParam("file", Base64.encodeToString(Files.readAllBytes(cached.toPath()), Base64.NO_WRAP))
                        .post(ShopConfig.getServerUrl() + "/file/upload");
                succeed = HttpResult.SUCCESS.equals(result.getStatus());
            } else {
                // Offline, keeping the cached copy counts as success.
                succeed = true;
            }
        } catch (IOException e) {
            // A missing cache directory, a failed copy or a failed read is reported as a failure,
            // and the callback still runs.
            succeed = false;
        }
        callback.onUploadFinished(succeed, key);
    }
}
