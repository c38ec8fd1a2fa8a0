/*
 * Page callbacks that each receive the resulting image file after a capture, a pick or a crop.
 */
package com.melvaren.app.view;

import java.io.File;

/**
 * 描述：IPhotoPresenter 的页面回调
 */
public interface IPhotoView {

    void onPhotoCaptured(File file);

    void onPhotoPicked(File file);

    void onPhotoCut(File file);
}
