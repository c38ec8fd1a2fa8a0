package com.melvaren.useragent.callback;

/**
 * 描述：上传完成的回调, 每次上传一次
 */
public interface UploadCallback {

    /**
     * @param key 图片保存的名称
     */
    boolean onUploadFinished(boolean succeed, String key);
}
