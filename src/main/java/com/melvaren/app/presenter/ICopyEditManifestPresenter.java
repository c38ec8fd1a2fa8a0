/*
 * Takes a whole Manifest, either to edit it after a check or to copy it; neither call returns a
 * result.
 */
package com.melvaren.app.presenter;

import com.melvaren.lib.modcore.model.Manifest;

/**
 * 描述：编辑或复制一张单据到开单
 */
public interface ICopyEditManifestPresenter extends IPresenter {

    void checkAndEditManifest(Manifest manifest);

    void copyManifest(Manifest manifest);
}
