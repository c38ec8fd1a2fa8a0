/*
 * Process-wide static settings: device and app identity, debug and private-cloud flags, and the
 * server base URL that every API client joins with its request paths. The URL and H5_URL are kept
 * in step by setServerUrl. The identity fields are only set through init and the setters.
 */
package com.melvaren.useragent.config;

/**
 * 描述：用户中心配置
 */
public class ShopConfig {

    private static String deviceId;
    private static String imei;
    private static String channel;
    private static String appName;
    private static int versionCode;
    private static boolean debug;
    private static int appType;
    private static boolean privateCloud;
    /**
     * 云端服务器根地址，默认是本机上的云端替身（stubs/server/cloud/CloudServer.java）
     */
    private static String serverUrl = "http://127.0.0.1:8090";
    /**
     * 网页(开通收款方式等)的根地址, 以"/"结尾
     */
    public static String H5_URL = serverUrl + "/h5/";

    public static void init(String deviceId, String imei, String channel, String appName) {
        ShopConfig.deviceId = deviceId;
        ShopConfig.imei = imei;
        ShopConfig.channel = channel;
        ShopConfig.appName = appName;
    }

    public static void setVersionCode(int versionCode) {
        ShopConfig.versionCode = versionCode;
    }

    public static void setDebug(boolean debug) {
        ShopConfig.debug = debug;
    }

    /**
     * 使用私有云(本店自己的服务器)
     */
    public static boolean isPrivateCloud() {
        return privateCloud;
    }

    public static void setPrivateCloud(boolean privateCloud) {
        ShopConfig.privateCloud = privateCloud;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setAppType(int appType) {
        ShopConfig.appType = appType;
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    public static void setServerUrl(String serverUrl) {
        ShopConfig.serverUrl = serverUrl;
        H5_URL = serverUrl + "/h5/";
    }

    /**
     * 小麦铺库存模式: 0 上架、下架时本地库存在默认仓库与网店仓库之间移库
     */
    public static int getInventoryMode() {
        // Always returns 0; no setter exists for this value.
        return 0;
    }
}
