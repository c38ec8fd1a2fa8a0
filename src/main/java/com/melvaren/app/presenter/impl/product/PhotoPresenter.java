/*
 * Gets a product photo from the camera or the gallery and stores it as a new JPEG in the photo
 * cache directory. capturePhoto and pickPhoto start the external activity from mContext, which
 * must be an Activity. onActivityResult writes the returned image to a fresh file before telling
 * the view. Instance state and permission callbacks are left empty.
 */
package com.melvaren.app.presenter.impl.product;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.IPhotoPresenter;
import com.melvaren.app.view.IPhotoView;
import com.melvaren.lib.common.util.FileUtils;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.utils.BusinessUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 描述：拍照(相机返回的缩略图)或从相册选图, 存为照片缓存目录里的 product_*.jpg 后交给页面.
 * 没有裁剪页, cutPhoto 原样交回照片.
 */
public class PhotoPresenter extends BasePresenter implements IPhotoPresenter {

    private static final int REQUEST_CAPTURE = 1001;
    private static final int REQUEST_PICK = 1003;

    private IPhotoView mView;

    public PhotoPresenter(IPhotoView view) {
        super(view);
        mView = view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void capturePhoto() {
        ((Activity) mContext).startActivityForResult(new Intent("android.media.action.IMAGE_CAPTURE"), REQUEST_CAPTURE);
    }

    @Override
    public void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        ((Activity) mContext).startActivityForResult(intent, REQUEST_PICK);
    }

    @Override
    public void cutPhoto(File file, int width) {
        mView.onPhotoCut(file);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled requests and results without data return silently, before any file name is
        // made.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        File file = newPhotoFile();
        if (file == null) {
            ToastUtils.show(mContext, "无法保存照片");
            return;
        }
        try {
            if (requestCode == REQUEST_CAPTURE) {
                // With no output URI in the request, the camera returns only a bitmap in the
                // "data" extra, which is written as a JPEG at quality 90.
                Bitmap bitmap = data.getParcelableExtra("data");
                try (OutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                mView.onPhotoCaptured(file);
            } else if (requestCode == REQUEST_PICK) {
                try (InputStream in = mContext.getContentResolver().openInputStream(data.getData());
                     OutputStream out = new FileOutputStream(file)) {
                    // Copies the picked content stream to the file in 8 KB chunks until read
                    // reports the end.
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
                mView.onPhotoPicked(file);
            }
        } catch (IOException | RuntimeException e) {
            ToastUtils.show(mContext, "无法读取照片");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    private File newPhotoFile() {
        File dir = FileUtils.getPhotoCacheDir(mContext);
        // A null cache directory returns null, which the caller reports with a toast. The random
        // UUID keeps each name unique, so earlier photos are not overwritten.
        return dir == null ? null : new File(dir, "product_" + BusinessUtils.generateUUID() + ".jpg");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
    }
}
