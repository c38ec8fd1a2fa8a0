/*
 * Image helpers for avatars, cached photos and the shop QR share image. display() reads a file
 * from the photo cache directory and falls back to a resource. getImageResId() maps the last path
 * segment of an avatar URL to a bundled drawable through ResourceUtils. getShareFile() and
 * saveBitmap() agree on one PNG path per shop name, so a later save for the same name overwrites
 * the file.
 */
package com.melvaren.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ImageView;

import com.melvaren.app.catering.R;
import com.melvaren.lib.common.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 描述：显示图片
 */
public class ImageLoader {

    /**
     * 显示照片缓存目录里名为imageName的图片, 没有时显示defaultRes
     */
    public static void display(Context context, String imageName, ImageView imageView, int defaultRes) {
        File dir = FileUtils.getPhotoCacheDir(context);
        Bitmap bitmap = null;
        // A missing cache directory, an empty name, an absent file or a failed decode all leave
        // bitmap null, which selects defaultRes.
        if (dir != null && !TextUtils.isEmpty(imageName)) {
            File file = new File(dir, imageName);
            if (file.isFile()) {
                bitmap = BitmapFactory.decodeFile(file.getPath());
            }
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(defaultRes);
        }
    }

    /**
     * 头像地址对应的内置头像(地址末段的文件名), 没有时为默认头像
     */
    public static int getImageResId(Context context, String avatarUrl) {
        // A URL ending in "/a.png" yields "a.png"; ResourceUtils strips the extension before the
        // lookup.
        String name = Uri.parse(avatarUrl).getLastPathSegment();
        int resId = name == null ? 0 : ResourceUtils.getDrawableId(context, name);
        // A resource id of 0 means no drawable has that name, so the default avatar is used.
        return resId != 0 ? resId : R.drawable.avatar_default;
    }

    /**
     * 店铺二维码图片的文件: 外部图片目录(没有时为应用目录)下的"店名.png"
     */
    public static File getShareFile(Context context, String shopName) {
        // getExternalFilesDir returns null when external storage is unavailable; in that case the
        // internal files directory is used.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return new File(dir, shopName + ".png");
    }

    /**
     * 把图片存为getShareFile的文件
     */
    public static boolean saveBitmap(Context context, Bitmap bitmap, String shopName) {
        if (bitmap == null) {
            return false;
        }
        File file = getShareFile(context, shopName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect. The method returns
            // compress()'s success flag, and try-with-resources closes the stream on every path.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }
}
