/*
 * Photo contract that only works if the page forwards its lifecycle, saved state, activity results
 * and permission results, because capture, pick and crop finish through those callbacks.
 */
package com.melvaren.app.presenter;

import android.content.Intent;
import android.os.Bundle;

import java.io.File;

/**
 * 描述：拍照或从相册选图, 结果经 IPhotoView 返回. 页面把请求码1001、1003、1004、1006、6709的结果转给它.
 */
public interface IPhotoPresenter extends IPresenter {

    void onCreate(Bundle savedInstanceState);

    void onSaveInstanceState(Bundle outState);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void capturePhoto();

    void pickPhoto();

    void cutPhoto(File file, int width);
}
