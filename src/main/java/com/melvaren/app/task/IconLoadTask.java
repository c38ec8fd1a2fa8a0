/*
 * Loads a product image from the photo cache directory off the UI thread and shows it in an
 * ImageView. The view's tag must be set to the icon name before execution. onPostExecute compares
 * the tag so a recycled row does not get another product's image. A missing file or a failed
 * decode shows the fallback drawable.
 */
package com.melvaren.app.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.melvaren.lib.common.util.FileUtils;

import java.io.File;

/**
 * 描述：在后台读取照片缓存目录里的商品图片并显示; 没有图片时显示fallback
 */
public class IconLoadTask extends AsyncTask<Void, Void, Bitmap> {

    private final String iconName;
    private final ImageView target;
    private final Drawable fallback;
    private final File dir;

    /**
     * @param original 为true时读原图, 否则按图标大小缩小
     */
    private final boolean original;

    public IconLoadTask(String iconName, ImageView target, boolean original, Drawable fallback) {
        this.iconName = iconName;
        this.target = target;
        this.original = original;
        this.fallback = fallback;
        // Resolved on the constructing thread, using the view's context.
        this.dir = FileUtils.getPhotoCacheDir(target.getContext());
    }


    @Override
    protected Bitmap doInBackground(Void... voids) {
        // A null cache directory or a missing or non-regular file yields null, and that leads to
        // the fallback.
        File file = dir == null ? null : new File(dir, iconName);
        if (file == null || !file.isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 4 divides each side by four, so a 1600x1200 photo decodes to 400x300,
        // about one sixteenth of the memory.
        options.inSampleSize = original ? 1 : 4;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // 行已被复用给别的商品时不再显示
        if (!iconName.equals(target.getTag())) {
            return;
        }
        if (bitmap != null) {
            target.setImageBitmap(bitmap);
        } else {
            // Also reached when the file exists but decodeFile returns null.
            target.setImageDrawable(fallback);
        }
    }
}
