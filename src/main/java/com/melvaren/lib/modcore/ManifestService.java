package com.melvaren.lib.modcore;

import com.melvaren.lib.modcore.model.Manifest;

/**
 * 描述：订单的读取. 账本还没有保存订单(预点单随点菜加入), 所以按id找不到订单, 返回null.
 */
public class ManifestService {

    ManifestService() {
    }

    public Manifest getManifest(String id) {
        return null;
    }
}
